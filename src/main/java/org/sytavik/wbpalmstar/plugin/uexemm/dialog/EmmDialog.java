/*
 * Shows the start-report dialogs, which share one title, and leads their buttons back into the
 * plugin. The update dialog wakes the EMMThread waiting on it. The failure dialog starts the
 * report again through EMMAgent. The exit action either kills the process or finishes a sub
 * widget. The erase-data dialog is kept in a static field so that a later call can dismiss it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * The dialogs of the start report. Each method may be called from a background thread: the dialog
 * is built and shown on the main looper.
 */
public class EmmDialog {

    /** Shown while app data is erased; dismissed by the EMM handler on the main thread. */
    private static AlertDialog sEraseDataDialog;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static AlertDialog.Builder builder(Context context, String msg) {
        return new AlertDialog.Builder(context).setTitle(EUExUtil.getString("plugin_uexemm_dialog_title"))
                .setMessage(msg);
    }

    private static void openUrl(Context context, String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer; a failure, such
            // as no app handling the URL, is only logged.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            LogUtils.logError("openUrl", e);
        }
    }

    /** Ends the main app's process, or closes a sub widget. */
    private static void exit(EMMWWidgetData wData) {
        // Type 0 is taken as the main app, so the whole process ends; any other type only finishes
        // the widget with this appId.
        if (wData.m_wgtType == 0) {
            Process.killProcess(Process.myPid());
        } else {
            EMMAgent.getInstance().finishWidget(null, wData.m_appId);
        }
    }

    /** Offers the new version; however the dialog ends, the waiting report thread goes on. */
    public static void showNewAppDialog(final Context context, final EMMStartReportResVO emmStatus,
                                        final EMMThread thread, EMMWWidgetData wData) {
        post(() -> {
            // Only the exact text "true" forces the update; null or any other value leaves the
            // dialog cancelable with a Cancel button.
            boolean force = "true".equals(emmStatus.forceUpdate);
            AlertDialog.Builder b = builder(context, EUExUtil.getString("plugin_uexemm_update_msg") + "\n" + emmStatus.newAppUrl)
                    .setCancelable(!force)
                    .setPositiveButton(EUExUtil.getString("plugin_uexemm_btn_update"),
                            (d, w) -> openUrl(context, emmStatus.newAppUrl))
                    .setOnDismissListener(d -> {
                        // The flag is cleared before notify so the woken thread reads false.
                        // notify needs the thread's monitor, hence the synchronized block. This
                        // runs on every dismissal, whether by a button or by cancelling.
                        thread.setIsWaitingForUpdate(false);
                        synchronized (thread) {
                            thread.notify();
                        }
                    });
            if (!force) {
                b.setNegativeButton(EUExUtil.getString("plugin_uexemm_btn_cancel"), null);
            }
            b.show();
        });
    }

    public static void showExitAppDialog(Context context, EMMWWidgetData wData, String msg) {
        showExitAppDialog(context, wData, msg, "");
    }

    /** Exit dialog; a non-empty url adds an "Open" button that opens it and keeps the dialog up. */
    public static void showExitAppDialog(final Context context, final EMMWWidgetData wData, final String msg,
                                         final String url) {
        post(() -> {
            AlertDialog.Builder b = builder(context, msg).setCancelable(false)
                    .setPositiveButton(EUExUtil.getString("plugin_uexemm_btn_exit"), (d, w) -> exit(wData));
            if (!TextUtils.isEmpty(url)) {
                // The button is added with a null listener and wired after show, because a builder
                // button dismisses the dialog on click. The listener set on the Button itself
                // keeps the dialog open, and getButton finds the button only once the dialog is
                // shown.
                b.setNeutralButton(EUExUtil.getString("plugin_uexemm_btn_open"), null);
            }
            AlertDialog dialog = b.show();
            if (!TextUtils.isEmpty(url)) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> openUrl(context, url));
            }
        });
    }

    public static void showMAMFail(Context context, EMMWWidgetData wData) {
        showExitAppDialog(context, wData, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
    }

    /** Report failure: "Retry" sends the start report again, "Exit" leaves. */
    public static void showMAMFail(final Context context, final String msg, final EUExEMM.EMMHandler handler,
                                   final EMMWWidgetData wData, final boolean isAutoReport) {
        // Retry starts a fresh start report with the same handler and auto-report flag, while the
        // dialog itself closes on the click.
        post(() -> builder(context, msg).setCancelable(false)
                .setPositiveButton(EUExUtil.getString("plugin_uexemm_btn_retry"),
                        (d, w) -> EMMAgent.getInstance().widgetStartup(context, wData, handler, isAutoReport, null))
                .setNegativeButton(EUExUtil.getString("plugin_uexemm_btn_exit"), (d, w) -> exit(wData))
                .show());
    }

    public static void showEraseDataDialog(final Context context, final String msg) {
        // The field is set only when the posted runnable runs, so dismissEraseDataDialog called
        // before that finds null and leaves the dialog up.
        post(() -> sEraseDataDialog = builder(context, msg).setCancelable(false).show());
    }

    public static void dismissEraseDataDialog() {
        if (sEraseDataDialog != null) {
            // Clearing the field after dismiss makes a second call do nothing.
            sEraseDataDialog.dismiss();
            sEraseDataDialog = null;
        }
    }
}
