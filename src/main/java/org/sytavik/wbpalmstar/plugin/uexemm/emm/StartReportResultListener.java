package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;

/**
 * Handed in by the loader; receives the plugins and windows that a start report disables.
 */
public interface StartReportResultListener {

    /**
     * Each call passes one list as a single string, with the widget type.
     */
    void disablePlugins(Context context, int wgtType, String plugins, String spName);

    void disableWindows(Context context, int wgtType, String windows, String spName);
}
