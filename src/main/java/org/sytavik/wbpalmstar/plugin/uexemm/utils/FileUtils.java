package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.io.File;

/**
 * Erases app data when the EMM server asks for it.
 */
public class FileUtils {

    /** Deletes everything inside dir (dir itself stays). */
    private static void clear(File dir) {
        // listFiles gives null for a missing or unreadable dir, which is then left alone.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Emptied first because File.delete fails on a non-empty directory. Failed
                    // deletes are ignored.
                    clear(f);
                }
                f.delete();
            }
        }
    }

    /** Wipes the main app: widget folder, files, cache, databases and every preference file. */
    public static void eraseMainAppData(Context context, String widgetPath) {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        clear(new File(widgetPath));
        clear(context.getFilesDir());
        clear(context.getCacheDir());
        clear(new File(dataDir, "databases"));
        File[] prefs = new File(dataDir, "shared_prefs").listFiles();
        if (prefs != null) {
            for (File f : prefs) {
                String name = f.getName();
                if (name.endsWith(".xml")) {
                    // Cleared through the editor before the file is deleted, so an already loaded
                    // SharedPreferences instance is emptied too and cannot write old values back.
                    // Example: "app.xml" opens "app".
                    context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE)
                            .edit().clear().commit();
                    f.delete();
                }
            }
        }
    }

    /** Wipes one sub app: its saved data, its token/domain/report entries and its widget folder. */
    public static void eraseSubAppData(Context context, String appId) {
        // These pref names must match those used by EMMTokenUtils and EMMUtils, or the sub app's
        // entries survive.
        context.getSharedPreferences("saveData" + appId, Context.MODE_PRIVATE).edit().clear().commit();
        for (String name : new String[]{"accessToken", "domainId", "reportResult", "softToken"}) {
            // commit writes right away, so the erase is done when this returns.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(appId).commit();
        }
        File dir = new File(context.getFilesDir(), "widgets/" + appId);
        clear(dir);
        // Only an empty directory can be deleted, hence clear first.
        dir.delete();
    }
}
