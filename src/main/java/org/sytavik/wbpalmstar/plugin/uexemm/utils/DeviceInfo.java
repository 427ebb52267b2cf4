package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.File;

public class DeviceInfo {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/system/app/Superuser.apk"};

    /** True when an su binary or Superuser app is present in one of Android's usual places. */
    public static boolean deviceBeRoot() {
        // The first path that exists decides, so the rest are not checked.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                LogUtils.logDebug("root found: " + path);
                return true;
            }
        }
        return false;
    }
}
