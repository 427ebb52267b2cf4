/*
 * Stand-in for the hybrid-app engine's resource look-up (the engine is not part of this project):
 * resources are found by name in the app's package.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    private static int getId(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static String getString(String name) {
        int id = getId(name, "string");
        return id == 0 ? "" : sContext.getString(id);
    }

    public static int getResStyleID(String name) {
        return getId(name, "style");
    }

    public static int getResIdID(String name) {
        return getId(name, "id");
    }

    public static int getResLayoutID(String name) {
        return getId(name, "layout");
    }
}
