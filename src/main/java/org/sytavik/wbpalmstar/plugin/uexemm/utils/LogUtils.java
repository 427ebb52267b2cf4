package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Log lines under the tag "uexEMM", and the copy of the device log into a file.
 */
public class LogUtils {

    private static final String TAG = "uexEMM";
    private static String sPackageName = "";

    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    /** A debug line that is also wanted in release logs. */
    public static void logDebugO(String msg) {
        Log.i(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logError(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }

    /**
     * Writes the output of "logcat -d -v time" to log/uexEMM_yyyyMMddHHmmss.log under the app's
     * external files dir (the internal files dir when there is none), headed by the package name.
     */
    public static void outputLogcatInfo(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File logDir = new File(dir, "log");
        logDir.mkdirs();
        File file = new File(logDir, "uexEMM_" + SystemTime.getSpecialFormatTime("yyyyMMddHHmmss") + ".log");
        try {
            // "-d" makes logcat dump the buffer and exit, so the read loop reaches end of stream.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Only the header is written as UTF-8. The logcat bytes are copied as they come.
                out.write(("--------- log of " + sPackageName + "\n").getBytes("UTF-8"));
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            // Called after the output is read to the end, so logcat cannot block on a full pipe
            // while this waits.
            process.waitFor();
            logDebugO("log file: " + file.getAbsolutePath());
        } catch (Exception e) {
            logError("outputLogcatInfo", e);
        }
    }
}
