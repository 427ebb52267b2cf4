package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {

    /** The current time in the given SimpleDateFormat pattern. */
    public static String getSpecialFormatTime(String pattern) {
        // Locale.US keeps month and day names English whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
