/*
 * Stand-in for the loader's start-report listener (the loader is the engine's part, not this
 * project's): it keeps the disabled plugins and windows in the widget's preferences.
 */
package org.sytavik.wbpalmstar.host;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.StartReportResultListener;

public class HostStartReportListener implements StartReportResultListener {

    @Override
    public void disablePlugins(Context context, int wgtType, String plugins, String spName) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString("disablePlugins", plugins).commit();
    }

    @Override
    public void disableWindows(Context context, int wgtType, String windows, String spName) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString("disableWindows", windows).commit();
    }
}
