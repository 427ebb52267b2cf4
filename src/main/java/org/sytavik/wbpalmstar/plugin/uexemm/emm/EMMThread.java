/*
 * Runs one request to the management server on a background thread, with the kind of request fixed
 * at construction by a thread type that the static factories set along with the request body,
 * certificate info, header and app fields. run() switches on that type: type 0 sends the widget
 * start-up report, retrying up to three times, then applies what the reply asks for (data erase,
 * push, update, close notices, plugin and window limits, analytics). The other types post or get
 * one URL, and all of them except type 12 pass the reply to the handler's send2Callback with a
 * callback code. The context and the update-acknowledgement receiver are static and shared by
 * every instance. During a main-widget update the thread passes itself to the updater or dialog
 * and blocks on its own monitor.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM.EMMHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequestHeadVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchUpdate;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HttpMatchUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Each instance does one job, chosen by mThreadType, so fill its fields through a factory before
 * calling start().
 */
public class EMMThread extends Thread {

    /**
     * Set only by widgetStartupThread. It chooses between the auto and manual upgrade-display
     * settings, and between callback codes 22 and 23 when the main widget's report completes.
     */
    private boolean isAutoReport;

    /**
     * Static, so every construction overwrites it. Calls that use it, such as stopSelf, get the
     * context of the most recently built thread.
     */
    private static Context mContext;
    private EMMWWidgetData mCurWData;
    /**
     * Receives every result, through send2Callback or a delayed message after a data erase.
     */
    private EUExEMM.EMMHandler mHandler;
    private String mAppId;
    /**
     * Picks the branch in run(); types 0 to 15 are handled and any other value is only logged.
     */
    private int mThreadType;
    /**
     * Request body for the post types. Threads from getGetDataThread, getGetCertDataThread and
     * widgetStartupThread leave it null.
     */
    private JSONObject mJsonData;
    /**
     * Login (type 3) reads isCaAuth from it, type 12 does nothing while it is null, and
     * queryUserCert stores the downloaded path in its certPath.
     */
    private AppCanCertVO mCertInfo;
    /**
     * Extra request header, read only by type 15.
     */
    private HttpRequestHeadVO headVO;

    /**
     * A serviceType of 0 selects the default URLs; any other value builds URLs on the grid host
     * from jwtKey. Only getUrlStartReport accepts null here, so types 1, 3 and 9 need it set.
     */
    private EMMAppVO emmAppVO;
    /**
     * Static, so at most one acknowledgement receiver is held at a time. widgetStartupThread
     * replaces it, and it is cleared by stopSelf or by the receiver itself after one matching
     * broadcast.
     */
    private static BroadcastReceiver mReceiver;
    /**
     * Lets only the first construction in the process configure EMMURLMgr; hosts read at that
     * moment stay in effect for later threads.
     */
    private static boolean urlHasInit = false;

    /**
     * Raised before a main-widget update starts and checked under this thread's monitor just
     * before waiting. A value already set to false keeps the thread from blocking.
     */
    private boolean isWaitingForUpdate = false;

    /**
     * wData must be non-null, since its appId is read at once.
     */
    private EMMThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData, int threadType) {
        if (!urlHasInit) {
            String emmHost = EMMUtils.getEMMHost(inActivity);
            String analyticsHost = EMMUtils.getAnalyticsHost();
            EMMURLMgr.initUrl(emmHost, analyticsHost);
            urlHasInit = true;
        }
        mThreadType = threadType;
        // Overwrites the shared static context for every instance, not only this one.
        mContext = inActivity;
        mHandler = handler;
        mAppId = wData.m_appId;
        mCurWData = wData;
    }

    /**
     * 取得一个获取数据的线程
     *
     * @param inActivity
     * @param wData
     * @param threadType
     * @return
     */
    public static EMMThread getGetDataThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData,
                                             int threadType) {
        LogUtils.logDebug("getGetDataThread");
        // Only type, handler and widget are set; body, certificate, header and app fields stay
        // null, so this suits types that read none of them.
        return new EMMThread(inActivity, handler, wData, threadType);
    }

    /**
     * 取得一个提交数据的线程
     *
     * @param inActivity
     * @param wData
     * @param threadType
     * @param jsonData
     * @return
     */
    public static EMMThread getPostThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData,
                                          int threadType, JSONObject jsonData) {
        // Falls through the overloads: a fresh AppCanCertVO, then (via the six-argument form) an
        // empty header and a new EMMAppVO.
        return getPostThread(inActivity, handler, wData, threadType, jsonData, new AppCanCertVO());
    }

    public static EMMThread getPostThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData,
                                          int threadType, JSONObject jsonData, HttpRequestHeadVO headVO) {
        // Passes a null emmAppVO, so a thread built here must not run types 1, 3 or 9, whose URL
        // helpers read that object.
        return getPostThread(inActivity, handler, wData,
                threadType, jsonData, new AppCanCertVO(), headVO, null);
    }

    public static EMMThread getPostThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData,
                                          int threadType, JSONObject jsonData, AppCanCertVO mCertInfo, EMMAppVO emmAppVO) {
        // Supplies an empty header, which only type 15 would send.
        return getPostThread(inActivity, handler, wData, threadType, jsonData,
                mCertInfo, new HttpRequestHeadVO("", ""), emmAppVO);
    }

    public static EMMThread getPostThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData,
                                          int threadType, JSONObject jsonData, AppCanCertVO mCertInfo) {
        return getPostThread(inActivity, handler, wData, threadType, jsonData, mCertInfo,
                new HttpRequestHeadVO("", ""), new EMMAppVO());
    }

    public static EMMThread getPostThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData,
                                          int threadType, JSONObject jsonData, AppCanCertVO mCertInfo, HttpRequestHeadVO headVO, EMMAppVO emmAppVO) {
        // Every getPostThread overload ends here; it is the single place that copies the body,
        // certificate, header and app into the new thread.
        LogUtils.logDebug("getPostThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mJsonData = jsonData;
        thread.mCertInfo = mCertInfo;
        thread.headVO = headVO;
        thread.emmAppVO = emmAppVO;
        return thread;
    }

    public static EMMThread getGetCertDataThread(Context inActivity, EMMHandler handler, EMMWWidgetData wData,
                                                 int threadType, AppCanCertVO mCertInfo) {
        // Intended for type 12, which shows the certificate dialog only when mCertInfo is
        // non-null.
        LogUtils.logDebug("getGetCertDataThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mCertInfo = mCertInfo;
        return thread;
    }

    /**
     * A non-main widget (type not 0) also registers a local receiver for update acknowledgements
     * about its appId, unregistering an earlier widget's receiver first.
     */
    public static EMMThread widgetStartupThread(final Context inActivity, EMMHandler handler,
                                                final EMMWWidgetData wData, int threadType, boolean isAutoReport, EMMAppVO emmAppVO) {
        LogUtils.logDebug("widgetStartupThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.isAutoReport = isAutoReport;
        thread.mCurWData = wData;
        thread.emmAppVO = emmAppVO;
        // Only non-main widgets (type other than 0) listen for acknowledgements; for the main
        // widget any existing receiver is left alone.
        if (wData.m_wgtType != 0) {
            // Drops any receiver from an earlier widget first, so exactly one stays registered. It
            // uses the static context, which the constructor just set to inActivity.
            stopSelf();
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Handles only intents whose package is this application's own.
                    if (null != intent && context.getPackageName().equals(intent.getPackage())) {
                        try {
                            String appId = intent.getStringExtra("appId");
                            String type = intent.getStringExtra("type");
                            LogUtils.logDebug("SubWidgetAnalyticsThread OnReceive: " + appId + " type" + type);
                            if (intent != null) {
                                // A doUpdateWithConfirm acknowledgement for this widget's appId
                                // unregisters the receiver through stopSelf.
                                if (wData.m_appId.equals(appId)) {
                                    if ("updateCancelled".equals(type)) {

                                    }
                                    if ("doUpdateWithConfirm".equals(type)) {
                                        stopSelf();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after any intent for this package, whatever its appId, so the
                        // receiver handles one acknowledgement at most.
                        if (null != mReceiver) {
                            LocalBroadcastManager.getInstance(inActivity).unregisterReceiver(mReceiver);
                            mReceiver = null;
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
            // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
            // inside this process reach it.
            LocalBroadcastManager.getInstance(inActivity).registerReceiver(mReceiver, filter);
        }

        return thread;
    }

    /**
     * Does nothing when no receiver is registered, so it can be called at any time.
     */
    public static void stopSelf() {
        if (null != mReceiver) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Lets update code outside this class set the flag that mainWidgetCheckUpdate reads before it
     * waits.
     */
    public void setIsWaitingForUpdate(boolean value) {
        isWaitingForUpdate = value;
    }

    /**
     * Outcome of a status check: status stays true to let start-up go on, and false carries the
     * message shown to the user in info.
     */
    class CheckWidgetVO {
        boolean status = true;
        String info = "";
    }

    /**
     * Acts only when the app is force-connected and the reply status is "error". An empty info, or
     * the literal "error", is replaced by the exit_message_appid resource, so info "" shows that
     * text while info "Disabled" shows "Disabled". The exit dialog is raised through
     * handleReportStatusError.
     */
    private CheckWidgetVO checkEmmStatus(EMMStartReportResVO emmStatus, int errorCode) {
        CheckWidgetVO result = new CheckWidgetVO();
        if (EMMAgent.getAppStatus().isForceConnected) {
            if ("error".equals(emmStatus.status)) {
                String errorMsg;
                if (TextUtils.isEmpty(emmStatus.info) || emmStatus.info.equalsIgnoreCase("error")) {
                    errorMsg = EUExUtil.getString("exit_message_appid");
                } else {
                    errorMsg = emmStatus.info;
                }
                handleReportStatusError(mContext, mCurWData, errorMsg, errorCode);
                result.status = false;
                result.info = errorMsg;
            }
        } else {
            // When the app is not force-connected, the result keeps status true and start-up
            // continues.
            LogUtils.logDebug("EMM MainWidgetReport Verify Cancelled ===Error Network");
        }
        return result;
    }

    private void mainWidgetCheckUpdate(Context mContext, EMMStartReportResVO emmStatus) {
        boolean isShowUpgrade;
        // Auto and manual reports read separate settings for whether an upgrade may be shown.
        if (isAutoReport) {
            isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeAuto;
        } else {
            isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeManual;
        }

        // An update needs a non-empty newAppUrl and is skipped only when both forceUpdate and
        // needConfirm are "false". forceUpdate "false" with needConfirm "true" goes ahead, and a
        // null forceUpdate also goes ahead, because "false".equals(null) is false.
        if (!TextUtils.isEmpty(emmStatus.newAppUrl) && !("false".equals(emmStatus.forceUpdate) && "false".equals(emmStatus.needConfirm))) {
            if (isShowUpgrade) {
                // Raised before this thread is handed to the updater or dialog, so any earlier
                // change to the flag is seen by the check inside the synchronized block.
                isWaitingForUpdate = true;
                GrayRelease.saveGrayReleaseStrategyId(mContext, emmStatus, mCurWData.m_appId);
                // A "patch" package goes to WidgetPatchUpdate, and any other pkgType shows the
                // full new-app dialog.
                if ("patch".equals(emmStatus.pkgType)) {
                    if (EMMAgent.getAppStatus().isPatchUpdate) {
                        WidgetPatchUpdate.updateWidget(mContext, emmStatus, this, mHandler, mCurWData);
                    } else {
                        LogUtils.logDebugO("emm patch updata, but isPatchUpdate is false!");
                        // Patch updates are disabled, so the flag is lowered and the thread will
                        // not wait.
                        isWaitingForUpdate = false;
                    }
                } else {
                    EmmDialog.showNewAppDialog(mContext, emmStatus, this, mCurWData);
                }
                // wait() must hold this thread's monitor. It blocks until something notifies this
                // object or finish() interrupts it; on interruption the exception is printed and
                // start-up carries on.
                synchronized (this) {
                    if (isWaitingForUpdate) {
                        LogUtils.logDebugO("waitingForWidgetUpdateFiles");
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void subWidgetCheckUpdate(Context context, String reportResult, EMMStartReportResVO emmStatus,
                                      int errorCode) {
        // When the app store plugin is present, the raw report JSON goes to it in a broadcast
        // limited to this package. Otherwise the widget status is checked here, if that check is
        // enabled.
        if (EMMUtils.isAppStorePluginExist(context)) {
            Intent intent = new Intent("org.sytavik.emm.widgetupdate.event.action");
            intent.putExtra("updateInfo", reportResult);
            intent.putExtra("updateAppId", mCurWData.m_appId);
            intent.putExtra("isCheckAppStatus", EMMAgent.getAppStatus().widgetStatus);
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            LogUtils.logDebug("emm startUp result:" + reportResult);
        } else {
            if (EMMAgent.getAppStatus().widgetStatus) {
                checkWidgetStatus(emmStatus, errorCode);
            }
        }
    }

    /**
     * Only widgetStatus "000" triggers the close path. An empty closeHints, or "error", gives the
     * exit_message_server text. Otherwise the last URL found in closeHints is cut out of the
     * message and passed on separately; for "Closed. U", where U is the only URL, the message
     * becomes "Closed. " and U is passed to the dialog.
     */
    private CheckWidgetVO checkWidgetStatus(EMMStartReportResVO emmStatus, int errorCode) {
        CheckWidgetVO result = new CheckWidgetVO();
        if ("000".equals(emmStatus.widgetStatus)) {
            String errorMsg;
            String replaceUrl = "";
            if (TextUtils.isEmpty(emmStatus.closeHints) || emmStatus.closeHints.equalsIgnoreCase("error")) {
                errorMsg = EUExUtil.getString("exit_message_server");
            } else {
                LinkedList<String> urlList = HttpMatchUtils.getUrlFromString(emmStatus.closeHints);
                // No URL in the hint: the whole hint is the message and replaceUrl stays empty.
                if (urlList.size() == 0) {
                    errorMsg = emmStatus.closeHints;
                } else {
                    replaceUrl = urlList.getLast();
                    errorMsg = emmStatus.closeHints.replace(replaceUrl, "");
                }
            }

            handleReportStatusError(mContext, mCurWData, errorMsg, replaceUrl, errorCode);
            result.status = false;
            result.info = errorMsg;
        }
        return result;
    }

    private void handleReportStatusError(Context context, EMMWWidgetData mEmmwWidgetData, String errorMsg, int errorCode) {
        // Same as the five-argument form with an empty replacement URL.
        handleReportStatusError(mContext, mEmmwWidgetData, errorMsg, "", errorCode);
    }

    /**
     * 异常退出处理
     *
     * @param mEmmwWidgetData
     */
    private void handleReportStatusError(Context context, EMMWWidgetData mEmmwWidgetData, String errorMsg, String replaceVerUrl, int errorCode) {
        // For error code -3 the exit dialog is shown only when the config's isExitApp is set; any
        // other code always shows it.
        if (errorCode != -3 || EMMAgent.getEMMConfig().isExitApp) {
            EmmDialog.showExitAppDialog(mContext, mEmmwWidgetData, errorMsg, replaceVerUrl);
        }
    }

    /**
     * 解析emm返回的启动结果，包括不同的报错信息
     *
     * @param context
     * @param widgetStartUpInfo
     * @return
     */
    private int parseStartReportResult(Context context, WidgetStartUpVO widgetStartUpInfo, String baseMsg, String url, int retryTime) {
        // Returns 0 when the reply is empty and fewer than three attempts have been made, which
        // tells widgetStartup to retry. It returns 2 when a data erase was scheduled, so the
        // completion callback is skipped, and 1 in every other case. For example an empty reply
        // gives 0 on attempt 1 but 1 on attempt 3, after the failure handling runs.
        int ret = 1;
        String result = widgetStartUpInfo.getResult();
        int errorCode = widgetStartUpInfo.getErrorCode();
        if (!TextUtils.isEmpty(result)) {
            try {
                EMMStartReportResVO emmStatus = null;
                // The JSON is parsed only when the error code counts as success; otherwise
                // emmStatus stays null and the report is handled as failed.
                if (EMMUtils.isWidgetStartReportSuccess(errorCode)) {
                    emmStatus = EMMDataMgr.parseStartReportJsonResult(result);
                }

                boolean isReportSuccess = null != emmStatus;
                // The raw reply is stored whether or not the report succeeded.
                EMMUtils.saveWidgetReportResult(context, mCurWData, result);
                if (isReportSuccess) {
                    if ("true".equals(emmStatus.eraseData)) {
                        EmmDialog.showEraseDataDialog(context, EUExUtil.getString("plugin_uexemm_erase_data_msg"));
                        int what;
                        if (0 == mCurWData.m_wgtType) {
                            // The copyAssetsFinish flag is read before the erase and written back
                            // after it, so its value survives even if the erase clears that
                            // preference.
                            boolean isCopyAssetsFinish = SharedPrefUtils.getBoolean(mContext, "widgetOneConfig", "copyAssetsFinish", false);
                            FileUtils.eraseMainAppData(context, mCurWData.m_widgetPath);
                            SharedPrefUtils.putBoolean(mContext, "widgetOneConfig", "copyAssetsFinish", isCopyAssetsFinish);
                            what = 28;
                        } else {
                            FileUtils.eraseSubAppData(context, mCurWData.m_appId);
                            what = 29;
                        }
                        SharedPrefUtils.putString(mContext, "app", "erased_data_flg", "true");
                        // The handler is told after 3000 ms (message 28 for the main widget, 29
                        // for a sub-widget), and returning 2 makes widgetStartup skip its
                        // completion callback.
                        mHandler.sendMessageDelayed(mCurWData.m_appId, what, 3000);
                        ret = 2;
                    } else {
                        SharedPrefUtils.putString(mContext, "app", "erased_data_flg", "false");
                        SharedPrefUtils.putBoolean(mContext, "app", "enableScreenshot", emmStatus.enableScreenShot);

                        EMMUtils.saveWidgetStatus(context, emmStatus, baseMsg, url, mCurWData);
                        // A failed check replaces the stored result with the shown message.
                        // mainWidgetStartReportComplete reports it as errorInfo only when the
                        // error code is non-zero.
                        CheckWidgetVO cWidgetVO = checkEmmStatus(emmStatus, errorCode);
                        if (!cWidgetVO.status) {
                            widgetStartUpInfo.setResult(cWidgetVO.info);
                        } else {
                            // Settings are kept per widget: "saveData" for the main widget and
                            // "saveData" plus the appId for sub-widgets, so appId "42" gives
                            // "saveData42".
                            String spName = "saveData";
                            if (0 != mCurWData.m_wgtType) {
                                spName = spName + mCurWData.m_appId;
                            }
                            if (0 == mCurWData.m_wgtType) {
                                // With push turned off in app status the server value is forced to
                                // "0". pushFlag is 1 only when both the server value and the
                                // locally stored value are "1", and the local value defaults to
                                // the server one when unset.
                                if (!EMMAgent.getAppStatus().widgetPush) {
                                    emmStatus.pushMes = "0";
                                }
                                SharedPrefUtils.putString(mContext, spName, "pushMes", emmStatus.pushMes);
                                String localPushMes = SharedPrefUtils.getString(mContext, spName, "localPushMes", emmStatus.pushMes);
                                int pushFlag = ("1".equals(emmStatus.pushMes) && "1".equals(localPushMes)) ? 1 : 0;
                                // The push service is looked up by class name; if the class is
                                // absent, Class.forName throws into the catch below.
                                Intent myIntent = new Intent(context, Class.forName("org.sytavik.wbpalmstar.platform.push.PushService"));
                                myIntent.putExtra("type", pushFlag);
                                context.startService(myIntent);
                            }

                            if (0 == mCurWData.m_wgtType) {
                                if (EMMAgent.getAppStatus().appUpdate) {
                                    // May block this thread in mainWidgetCheckUpdate until the
                                    // update flow releases it, before the widget status check
                                    // runs.
                                    mainWidgetCheckUpdate(context, emmStatus);
                                }
                                if (EMMAgent.checkAppStatus && EMMAgent.getAppStatus().widgetStatus) {
                                    CheckWidgetVO checkWidgetVO = checkWidgetStatus(emmStatus, errorCode);
                                    if (!checkWidgetVO.status) {
                                        widgetStartUpInfo.setResult(checkWidgetVO.info);
                                    }
                                }
                            } else {
                                subWidgetCheckUpdate(context, result, emmStatus, errorCode);
                            }

                            LogUtils.logDebug("widgetstartreport finish");
                            // When app parameters are disabled, an empty string is stored in place
                            // of the server's appParam.
                            if (!EMMAgent.getAppStatus().widgetParam) {
                                LogUtils.logDebugO("widgetParam is close, so appParam will set null!");
                                emmStatus.appParam = "";
                            }
                            SharedPrefUtils.putString(mContext, spName, "appParam", emmStatus.appParam);

                            // The listener is optional; without it no plugins or windows are
                            // disabled.
                            if (null != EMMAgent.mStartResultListener) {
                                EMMAgent.mStartResultListener.disablePlugins(mContext, mCurWData.m_wgtType, emmStatus.widgetPlugins, spName);
                                EMMAgent.mStartResultListener.disableWindows(mContext, mCurWData.m_wgtType, emmStatus.widgetWnds, spName);
                            }

                            // Analytics start only on platform version 3 with analytics enabled, a
                            // non-empty reportMethod and an analytics host containing "appIn".
                            // reportMethod must parse as an integer, or the exception falls into
                            // the catch below.
                            if (EMMAgent.PLATFORM_VERSION == 3 && EMMAgent.getAppStatus().widgetAnalytics && !TextUtils.isEmpty(emmStatus.reportMethod)) {
                                if (EMMUtils.getAnalyticsHost().contains("appIn")) {
                                    if (0 == mCurWData.m_wgtType) {
                                        // The main widget's analytics thread is created once and
                                        // kept while the field is set; a sub-widget's thread is
                                        // stopped and replaced on every report.
                                        if (null == AnalyticsAgent.analyticsThread) {
                                            AnalyticsAgent.analyticsThread = new AnalyticsThread(mContext, mCurWData, Integer.valueOf(emmStatus.reportMethod));
                                            AnalyticsAgent.analyticsThread.start();
                                        }
                                    } else {
                                        if (null != AnalyticsAgent.subWidgetReportThread) {
                                            AnalyticsAgent.subWidgetReportThread.stopSelf();
                                            AnalyticsAgent.subWidgetReportThread = null;
                                        }
                                        AnalyticsAgent.subWidgetReportThread = new SubWidgetAnalyticsThread(mCurWData, mContext, Integer.valueOf(emmStatus.reportMethod));
                                        AnalyticsAgent.subWidgetReportThread.start();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The check below uses the error code read at the start, not the -1 just set;
                    // code -2 skips the failure dialog.
                    if (EMMAgent.PLATFORM_VERSION == 3) {
                        widgetStartUpInfo.setErrorCode(-1);
                    }
                    if (-2 != errorCode) {
                        checkIsForceConnected(context, errorCode, result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during handling, including a parse or reflection failure, takes
                // the generic failure path with the mamfail message.
                LogUtils.logError("Emm Verify Cancelled : Error Network", e);
                checkIsForceConnected(context, errorCode, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
            }
        } else {
            // An empty reply is recorded as error -1. The failure dialog is raised only on the
            // third attempt; before that, ret 0 asks for a retry.
            widgetStartUpInfo.setErrorCode(-1);
            if (retryTime >= 3) {
                checkIsForceConnected(context, errorCode, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    private String getUrlStartReport(Context context, EMMAppVO emmAppVO) {
        String url;
        // A null app, or serviceType 0, uses the default start-report URL; other service types use
        // the grid host for jwtKey plus the suffix.
        if (null == emmAppVO || emmAppVO.serviceType == 0) {
            url = EMMURLMgr.getUrlStartReport();
        } else {
            String gridHost = EMMUtils.getGridHost(context, emmAppVO.jwtKey);
            url = gridHost + EMMURLMgr.getUrlStartReportSuffix();
        }
        return url;
    }

    private String getUrlLogin(Context context, EMMAppVO emmAppVO) {
        String url;
        // Same host choice as the start-report URL, but emmAppVO must be non-null.
        if (emmAppVO.serviceType == 0) {
            url = EMMURLMgr.getUrlLogin();
        } else {
            String gridHost = EMMUtils.getGridHost(context, emmAppVO.jwtKey);
            url = gridHost + EMMURLMgr.getUrlLoginSuffix();
        }
        return url;
    }

    private String getUrlGetLoginProperty(Context context, EMMAppVO emmAppVO) {
        String url;
        // Same host choice as getUrlLogin; used by type 1 on platforms other than version 3.
        if (emmAppVO.serviceType == 0) {
            url = EMMURLMgr.getUrlGetLoginProperty();
        } else {
            String gridHost = EMMUtils.getGridHost(context, emmAppVO.jwtKey);
            url = gridHost + EMMURLMgr.getUrlGetLoginPropertySuffix();
        }
        return url;
    }

    private String getUrlLogout(Context context, EMMAppVO emmAppVO) {
        String url;
        // Same host choice as getUrlLogin; used by type 9.
        if (emmAppVO.serviceType == 0) {
            url = EMMURLMgr.getUrlLogout();
        } else {
            String gridHost = EMMUtils.getGridHost(context, emmAppVO.jwtKey);
            url = gridHost + EMMURLMgr.getUrlLogoutSuffix();
        }
        return url;
    }

    /**
     * 子应用绑定设备（PLATFORM_VERSION 为 3 时不绑定）
     */
    private void subWidgetBindDevice() {
        // Binds only sub-widgets that are flagged to bind, and never on platform version 3.
        if (0 != mCurWData.m_wgtType) {
            if (EMMUtils.getSubWidgetIsBindDevice(mContext, mCurWData.m_appId) && EMMAgent.PLATFORM_VERSION != 3) {
                String emmHost = EMMUtils.getEMMHost(mContext);
                int serviceType = EMMUtils.getServiceTypeForAppid(mContext, mCurWData.m_appId);
                // Service type 1 sends the bind request to the grid host for the widget's stored
                // jwtKey instead of the EMM host.
                if (serviceType == 1) {
                    String jwtKey = EMMUtils.getJwtKeyForAppid(mContext, mCurWData.m_appId);
                    emmHost = EMMUtils.getGridHost(mContext, jwtKey);
                }
                String url = emmHost + EMMURLMgr.getSubWidgetBindDeviceSuffix();
                JSONObject jsonMsg = new JSONObject();
                try {
                    String childAppId = mCurWData.m_appId;
                    // The body names the parent app and carries the parent's access token and
                    // domain, alongside the child's appId.
                    String mainAppId = EMMUtils.getMainAppId(mContext, childAppId);
                    String accessToken = EMMTokenUtils.getAccessTokenByAppId(mContext, mainAppId);
                    String domainId = EMMUtils.getDomainIdByAppId(mContext, mainAppId);
                    jsonMsg.put("appId", mainAppId);
                    jsonMsg.put("childAppId", childAppId);
                    jsonMsg.put("accessToken", accessToken);
                    jsonMsg.put("domainId", domainId);
                } catch (Exception e) {

                }
                EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, url,
                        EMMDataMgr.putDataToJsonObj(jsonMsg), false).getResult();
            }
        }
    }

    /**
     * 启动上报，失败时最多重试3次，并统一处理启动结果
     */
    private void widgetStartup(String softToken) {
        LogUtils.logDebug("widgetStartup widget type = " + mCurWData.m_wgtType);
        // Runs before the network check, so a sub-widget's bind request is attempted even when the
        // report itself will not be sent.
        subWidgetBindDevice();

        // When the app is force-connected and offline, only the failure dialog is shown: no report
        // and no completion callback.
        if (EMMAgent.getAppStatus().isForceConnected && !NetworkUtils.isNetworkAvailable(mContext)) {
            EmmDialog.showMAMFail(mContext, mCurWData);
        } else {
            // On a first start (platforms other than version 3) the report is replaced by JS
            // callback 24 with no data.
            if (EMMAgent.PLATFORM_VERSION != 3 && EMMUtils.isAppFirstStart(EMMUtils.getTenantAccount(mContext))) {
                EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(24, null);
            } else {
                WidgetStartUpVO widgetStartUpInfo = new WidgetStartUpVO();
                int retryTimes = 0;
                int reportRet;
                EMMWWidgetData startAuthData;

                // The main widget signs its start message with the root widget's data; requests
                // are still sent on behalf of mCurWData.
                if (0 == mCurWData.m_wgtType) {
                    startAuthData = EMMAgent.s_rootWgt;
                } else {
                    startAuthData = mCurWData;
                }

                // The URL is rebuilt on every pass, and the loop repeats only while the parse
                // returns 0 (an empty reply), for at most 3 attempts. Three empty replies end with
                // the failure handling on the third pass.
                do {
                    JSONObject jsonMsg;
                    String url = getUrlStartReport(mContext, emmAppVO);
                    retryTimes++;
                    String result;
                    String baseMsg;
                    if (EMMAgent.PLATFORM_VERSION != 3) {
                        // Non-version-3 platforms post a form and read the error code from the
                        // reply. Version 3 posts a raw stream with the soft token on the URL and
                        // sets the code to 0, so success there depends on the reply body.
                        jsonMsg = SafetyVerify.getStartAuthorizeMsgExV4(mContext, startAuthData);
                        result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, url,
                                EMMDataMgr.putDataToJsonObj(jsonMsg), false).getResult();
                        baseMsg = jsonMsg.toString();
                        widgetStartUpInfo = EMMDataMgr.changeToWidgetStartUpInfo(result);
                    } else {
                        url += softToken;
                        baseMsg = SafetyVerify.getStartAuthorizeMsgEx(mContext, startAuthData);
                        result = EMMHttpURLConnection.sendPostRequestByStream(mContext, mCurWData, url,
                                baseMsg).getResult();
                        widgetStartUpInfo.setResult(result);
                        widgetStartUpInfo.setErrorCode(0);
                    }
                    if (0 == mCurWData.m_wgtType) {
                        // On the main widget the root check runs on every attempt and can end the
                        // process.
                        checkRoot();
                    }
                    reportRet = parseStartReportResult(mContext, widgetStartUpInfo, baseMsg, url, retryTimes);

                } while (reportRet == 0 && retryTimes < 3);
                if (EMMAgent.PLATFORM_VERSION == 3) {// 错误上报
                    // On platform version 3 any stored error log is posted once the report is
                    // done; the response is only logged.
                    String stringError = AnalyticsAgent.getError(mContext);
                    if (!TextUtils.isEmpty(stringError)) {
                        String urlError = EMMURLMgr.getUrlErrorReport();
                        urlError += EMMTokenUtils.getSoftToken(mContext, mCurWData);
                        String res = EMMHttpURLConnection.sendPostRequestByStream(mContext, mCurWData, urlError,
                                stringError).getResult();
                        LogUtils.logDebug("error res == " + res);
                    }
                }
                // The completion callback goes out only for the main widget, and not after a data
                // erase.
                if (2 != reportRet) {
                    if (0 == mCurWData.m_wgtType) {
                        mainWidgetStartReportComplete(isAutoReport, widgetStartUpInfo);
                    }
                }
            }
        }
    }

    private void checkIsForceConnected(final Context mContext, int errorCode, final String errMsg) {
        if (EMMAgent.getAppStatus().isForceConnected) {
            // Uses the same rule as handleReportStatusError: for code -3 the dialog appears only
            // when isExitApp is set.
            if (errorCode != -3 || EMMAgent.getEMMConfig().isExitApp) {
                EmmDialog.showMAMFail(mContext, errMsg, mHandler, mCurWData, isAutoReport);
            }
        } else {
            // A failed check without force-connect only logs, and the app can still be used.
            LogUtils.logError("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
            LogUtils.logDebugO("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
        }
    }

    private void mainWidgetStartReportComplete(boolean isAutoReport, WidgetStartUpVO widgetStartUpInfo) {
        JSONObject json = new JSONObject();
        int what;
        // Auto reports answer with callback 22, manual ones with 23.
        if (isAutoReport) {
            what = 22;

        } else {
            what = 23;
        }

        try {
            int errorCode = widgetStartUpInfo.getErrorCode();
            // Code 0 yields {"status":"ok"}. Any other code yields
            // {"status":"fail","info":{"errorCode":code,"errorInfo":result}}, where result may
            // have been replaced by a close or exit message.
            if (errorCode == 0) {
                json.put("status", "ok");
            } else {
                json.put("status", "fail");
                JSONObject errorJson = new JSONObject();
                errorJson.put("errorCode", errorCode);
                errorJson.put("errorInfo", widgetStartUpInfo.getResult());
                json.put("info", errorJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logDebug("mainWidgetStartReportComplete");
        EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(what, json.toString());
    }

    /**
     * 判断设备是否ROOT
     */
    private void checkRoot() {
        // A rooted device under an enabled root check gets the exit dialog. The 5-second sleep
        // keeps the dialog on screen before the process is killed.
        if (EMMAgent.getAppStatus().checkRoot && DeviceInfo.deviceBeRoot()) {
            EmmDialog.showExitAppDialog(mContext, mCurWData, EUExUtil.getString("plugin_uexemm_not_root_prompt"));
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void run() {
        LogUtils.logDebug("Thread " + mThreadType);

        // Network work runs at background priority, so it does not compete with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        String url;
        // Read once for every type, though only some of them append it to the URL.
        String softToken = EMMTokenUtils.getSoftToken(mContext, mCurWData);
        String result;
        String accessToken;
        String domainId;
        switch (mThreadType) {
            case 0:
                widgetStartup(softToken);
                break;
            case 1:
                // Non-version-3 platforms post to the service-type-aware URL and convert the
                // reply. Version 3 performs a GET with {appId} replaced by this widget's appId.
                if (EMMAgent.PLATFORM_VERSION != 3) {
                    url = getUrlGetLoginProperty(mContext, emmAppVO);
                    result = EMMHttpURLConnection
                            .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                    if (!TextUtils.isEmpty(result)) {
                        result = EMMDataMgr.changeToV3Result(result);
                    }
                } else {
                    url = EMMURLMgr.getUrlGetLoginProperty();
                    url = url.replace("{appId}", mAppId);
                    result = EMMHttpURLConnection.sendGetRequest(mContext, mCurWData, url).getResult();
                }
                mHandler.send2Callback(result, 1);

                break;
            case 2:
                // Registration never appends the soft token; only the reply format depends on the
                // platform version.
                url = EMMURLMgr.getUrlRegist();
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 2);

                break;
            case 3:
                boolean isCaAuth = false;
                if (mCertInfo != null) {
                    isCaAuth = mCertInfo.isCaAuth;
                }
                // Certificate login posts to the certificate's caUrl plus the login suffix and
                // passes isCaAuth to the connection; otherwise the normal login URL is used.
                if (isCaAuth) {
                    url = mCertInfo.caUrl + EMMURLMgr.getUrlLoginSuffix();
                } else {
                    url = getUrlLogin(mContext, emmAppVO);
                }
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, isCaAuth).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                // Whatever token and domainId the reply yields are stored under this widget's
                // appId before the callback, so later calls such as subWidgetBindDevice can read
                // them.
                accessToken = EMMDataMgr.parseValueFromV3Result(result, "accessToken");
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                domainId = EMMDataMgr.parseValueFromV3Result(result, "domainId");
                EMMUtils.setDomainIdByAppId(mContext, mAppId, domainId);
                mHandler.send2Callback(result, 3);

                break;
            case 4:
                url = EMMURLMgr.getUrlSsoLogin();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                // Unlike login, the token is read with parseAccessToken, while domainId still
                // comes from parseValueFromV3Result.
                accessToken = EMMDataMgr.parseAccessToken(result);
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                domainId = EMMDataMgr.parseValueFromV3Result(result, "domainId");
                EMMUtils.setDomainIdByAppId(mContext, mAppId, domainId);
                mHandler.send2Callback(result, 4);
                break;
            case 5:
                url = EMMURLMgr.getUrlBindUserRelation();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, url, mJsonData,
                        false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                accessToken = EMMDataMgr.parseAccessToken(result);
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                domainId = EMMDataMgr.parseValueFromV3Result(result, "domainId");
                EMMUtils.setDomainIdByAppId(mContext, mAppId, domainId);
                mHandler.send2Callback(result, 5);
                break;
            case 6:
                // Types 6 to 8 always append the soft token and pass the reply on unconverted.
                url = EMMURLMgr.getUrlValidateCode() + softToken;
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                mHandler.send2Callback(result, 6);
                break;
            case 7:
                url = EMMURLMgr.getUrlBoundOtherInfo() + softToken;
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                mHandler.send2Callback(result, 7);
                break;
            case 8:
                url = EMMURLMgr.getUrlValidateBindCode() + softToken;
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                mHandler.send2Callback(result, 8);
                break;
            case 9:
                url = getUrlLogout(mContext, emmAppVO);
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                mHandler.send2Callback(result, 9);
                break;
            case 10:
                url = EMMURLMgr.getUrlGetVerificationImage();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                boolean isSuccess;
                // The image lands in the external cache as "verify" plus the current milliseconds
                // plus ".jpg", so every request gets a new file.
                File path = mContext.getExternalCacheDir();
                LogUtils.logDebugO(url);
                String fileName = "verify" + System.currentTimeMillis() + ".jpg";
                File imageFile = new File(path, fileName);
                isSuccess = EMMHttpURLConnection.getNetworkFile(mContext, mCurWData, url, mJsonData,
                        "application/x-www-form-urlencoded", "POST", imageFile);
                JSONObject json = new JSONObject();
                try {
                    json.put("status", isSuccess ? "ok" : "fail");
                    JSONObject object1 = new JSONObject();
                    object1.put("imagePath", imageFile.getAbsolutePath());
                    json.put("info", isSuccess ? object1 : "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = json.toString();
                System.out.println(result);
                // org.json escapes "/" as "\/", so "/cache/verify1.jpg" would appear as
                // "\/cache\/verify1.jpg"; removing every backslash restores the plain path. The
                // callback code is 14, not the thread type.
                result = result.replaceAll("\\\\", "");
                System.out.println(result);
                mHandler.send2Callback(result, 14);
                break;
            case 11:
                url = EMMURLMgr.getUrlChangePassword();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                result = EMMHttpURLConnection
                        .sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                // Password change reports with callback code 19.
                mHandler.send2Callback(result, 19);
                break;
            case 12:
                if (null != mCertInfo) {
                    // Only opens the dialog. The download and its callback 21 happen later, in
                    // queryUserCert, once the user submits a code.
                    showQueryUserCertDialog(mContext);
                }
                break;
            case 13:
                url = EMMURLMgr.getUrlReleaseUserRelation();
                if (EMMAgent.PLATFORM_VERSION == 3) {
                    url += softToken;
                }
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, url, mJsonData, false).getResult();
                // This type converts a non-empty reply on every platform version, unlike login or
                // logout.
                if (!TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 25);
                break;
            case 14:
                url = EMMURLMgr.getUrlGetGridList();
                result = EMMHttpURLConnection.sendGetRequest(mContext, mCurWData, url).getResult();
                if (!TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 31);
                break;
            case 15:
                url = EMMURLMgr.getUrlValitionJwt();
                // The only type that sends headVO along with the body.
                result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, url, mJsonData,
                        false, headVO).getResult();
                if (!TextUtils.isEmpty(result)) {
                    result = EMMDataMgr.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 32);
                break;
            default:
                LogUtils.logDebug("unknown threadType");
                break;
        }
    }

    /**
     * 弹出询问用户输入证书校验码框
     *
     * @param context
     */
    private void showQueryUserCertDialog(Context context) {
        // The dialog is built on the main looper because this method runs on the worker thread.
        // setParams casts the context to Activity, so it must be one.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                QueryUserCertDialog dialog = new QueryUserCertDialog(context,
                        EUExUtil.getResStyleID("plugin_emm_query_user_cert_style"));

                // Both sizes are then replaced with pixel values by setParams.
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                lp.height = WindowManager.LayoutParams.FILL_PARENT;

                setParams(context, lp);
                dialog.setCanceledOnTouchOutside(true);

                dialog.setOnDialogButtonClickListener(new QueryUserCertDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(View v, String checkCode) {
                        int resId = EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn");
                        // Only the query button acts; any other click leaves the dialog open.
                        if (resId == v.getId()) {
                            // 询问用户CA证书, off the main thread
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... parm) {
                                    queryUserCert(checkCode);
                                    return null;
                                }
                            }.execute();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }

        });
    }

    private static void setParams(Context context, ViewGroup.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        View view = ((Activity) context).getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        // Height is the screen height minus the decor view's top, and width is the full screen
        // width; a 1920-pixel screen with top 0 gives 1920.
        lay.height = dm.heightPixels - view.getTop();
        lay.width = dm.widthPixels;
    }

    /**
     * 询问用户用户证书
     *
     * @param checkCode 证书校验码
     */
    private void queryUserCert(String checkCode) {
        // The check code is appended directly to the query URL.
        String url = EMMURLMgr.getUrlQueryCert() + checkCode;
        JSONObject jsonRes = new JSONObject();
        try {
            // The file name is the MD5 of the user name plus a timestamp, inside the app's files
            // directory; any file already there is deleted first.
            String certPath = mContext.getFilesDir() + "/"
                    + MD5Encryption.getMD5Code(mCertInfo.userName + SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
            File file = new File(certPath);
            if (file.exists()) {
                file.delete();
            }
            boolean flg = true;
            if (EMMHttpURLConnection.getNetworkFile(mContext, mCurWData, url, "POST", file)) {
                // On success the path is kept in mCertInfo and in preferences; on failure neither
                // changes.
                mCertInfo.certPath = certPath;
                saveCaCert(mCertInfo.userName, certPath);
            } else {
                flg = false;
            }
            if (flg) {
                JSONObject json = new JSONObject();
                json.put("certPath", certPath);
                jsonRes.put("status", "ok");
                jsonRes.put("info", json);
            } else {
                jsonRes.put("status", "fail");
                jsonRes.put("info", "CA证书下载失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends callback 21 with {"status":"ok","info":{"certPath":...}} or a fail status. A
        // JSONException skips to here and sends whatever was already filled in.
        mHandler.send2Callback(jsonRes.toString(), 21);
    }

    public void finish() {
        // The interrupt ends a wait in mainWidgetCheckUpdate or the sleep in checkRoot; the
        // connection is then closed through a static call.
        this.interrupt();
        EMMHttpURLConnection.close();
    }

    public void killMyPid() {
        Process.killProcess(Process.myPid());
    }

    /**
     * Stores the path in the "cert_infor" preferences under the MD5 of the login name; an empty
     * path is only logged.
     */
    private void saveCaCert(String loginName, String certPath) {
        if (TextUtils.isEmpty(certPath)) {
            LogUtils.logDebug("CA证书路径为空");
        } else {
            String preName = MD5Encryption.getMD5Code(loginName);
            SharedPrefUtils.putString(mContext, "cert_infor", preName, certPath);
        }
    }

}
