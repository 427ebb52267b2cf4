/*
 * Exposes enterprise mobility management operations to the web layer: each public method taking a
 * String array receives arguments from script, usually parses the first as JSON, and hands the
 * work to the shared EMMAgent together with cbHandler. Results return through
 * EMMHandler.send2Callback, which maps a numeric callback id to a script function name and calls
 * jsCallback. For network-backed ids it first replaces an empty result with a failure JSON.
 * Results pushed back through onJsCallback are held in the static initCbList until script calls
 * initEMM, which replays them in arrival order and sets isEMMInit. The static loginInfoStr written
 * by login is read again when a successful login result (id 3) is saved for offline use.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExCallback;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.SubWidgetBindDeviceVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.ValitionJwtTokenVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EUExEMM extends EUExBase {

    /**
     * Names of the script functions this plugin calls; cb names answer a request and on names
     * report events. Most are reached through a numeric id in send2Callback, for example
     * CB_getAppParams answers updateParams under id 10, while CB_getEMMHost is called directly by
     * getEMMHost.
     */
    private static final String CB_reportResult = "uexEMM.cbGetWidgetReportResult";
    private static final String CB_getLoginProperty = "uexEMM.cbGetLoginProperty";
    private static final String CB_regist = "uexEMM.cbRegist";
    private static final String CB_login = "uexEMM.cbLogin";
    private static final String CB_ssoLogin = "uexEMM.cbSsoLogin";
    private static final String CB_validateCode = "uexEMM.cbValidateCode";
    private static final String CB_bindUserRelation = "uexEMM.cbBindUserRelation";
    private static final String CB_boundOtherInfo = "uexEMM.cbBoundOtherInfo";
    private static final String CB_validateBindCode = "uexEMM.cbValidateBindCode";
    private static final String CB_logout = "uexEMM.cbLogout";
    private static final String CB_getAppParams = "uexEMM.cbUpdateParams";
    private static final String CB_getAccessToken = "uexEMM.cbGetAccessToken";
    private static final String CB_getDisablePlugins = "uexEMM.cbGetDisablePlugins";
    private static final String CB_getDisableWindows = "uexEMM.cbGetDisableWindows";
    private static final String CB_getVerificationImage = "uexEMM.cbGetVerificationImage";
    private static final String CB_getEMMHost = "uexEMM.cbGetEMMHost";
    private static final String CB_getWidgetInfo = "uexEMM.cbGetWidgetInfo";
    private static final String CB_changePassword = "uexEMM.cbChangePassword";
    private static final String CB_getSoftToken = "uexEMM.cbGetSoftToken";
    private static final String CB_fileEncrypt = "uexEMM.cbFileEncrypt";
    private static final String CB_fileDecrypt = "uexEMM.cbFileDecrypt";
    private static final String ON_widgetPatchUpdate = "uexEMM.onWidgetPatchUpdate";
    private static final String ON_StartReportComplete = "uexEMM.onStartReportComplete";
    private static final String ON_appFirstStart = "uexEMM.onAppFirstStart";
    private static final String CB_releaseUserRelation = "uexEMM.cbReleaseUserRelation";
    private static final String CB_initEMM = "uexEMM.cbInitEMM";
    private static final String CB_getTenantAccount = "uexEMM.cbGetTenantAccount";
    private static final String EMM_errorCallback = "uexEMM.onError";
    private static final String CB_getGridList = "uexEMM.cbGetGridList";
    private static final String CB_valitionJwtToken = "uexEMM.cbValitionJwtToken";
    /**
     * Login parameters from the latest login call, shared by all instances. It keeps its previous
     * value when login is called without arguments, and send2Callback saves it alongside a
     * successful login result for offline login.
     */
    private static JSONObject loginInfoStr = new JSONObject();
    /**
     * Results that arrived through onJsCallback before initEMM ran; static, so results queued by
     * any instance wait for the first initEMM call.
     */
    private static LinkedList<EMMHandler.CbHandlerInfo> initCbList = new LinkedList<>();
    /**
     * Set once initEMM has replayed initCbList; nothing here resets it, so every later result goes
     * straight to a handler.
     */
    private static boolean isEMMInit = false;

    /**
     * Plugin-side copy of the widget chosen by getWidgetData; an m_wgtType of 0 marks the main
     * widget, the only case in which widgetStartReport does anything.
     */
    private EMMWWidgetData mCurWData;
    private EMMAgent mEMMAgent;
    /**
     * SharedPreferences file name for online parameters and the disabled plugin and window lists,
     * kept separately per widget.
     */
    private String mSPName;

    /**
     * Handler passed to every agent call; results reach script only through its send2Callback.
     */
    public EMMHandler cbHandler;

    /**
     * Registers this instance with the agent singleton, so onJsCallback can later find a handler
     * through the agent. A main widget (type 0) takes its app key from the decoded appkey resource
     * string and uses the preferences file saveData. Any other widget uses saveData followed by
     * its app id, so sub-widgets keep separate settings.
     */
    public EUExEMM(Context context, EBrowserView browserView) {
        super(context, browserView);
        mEMMAgent = EMMAgent.getInstance();
        mEMMAgent.initEMM(mContext);
        // The no-argument Handler constructor binds cbHandler to the Looper of the thread running
        // this constructor, which is where handleMessage runs.
        cbHandler = new EMMHandler();
        mEMMAgent.setEUExEMMInstance(this);
        mCurWData = EngineWDataManager.wWidgetData2Plugin(getWidgetData(browserView));
        if (mCurWData.m_wgtType == 0) {
            String appKey = EUExUtil.getString("appkey");
            mCurWData.m_appkey = AppEncryption.decodeStr(appKey);
            mSPName = "saveData";
        } else {
            mSPName = "saveData" + mCurWData.m_appId;
        }
    }

    /**
     * Resolves which widget this plugin acts for. A non-main widget whose index URL contains
     * widget/plugin is replaced by the root widget; otherwise the current widget is returned
     * unchanged.
     */
    private WWidgetData getWidgetData(EBrowserView browserView) {
        WWidgetData widgetData = browserView.getCurrentWidget();
        String indexUrl = widgetData.m_indexUrl;
        if ((widgetData.m_wgtType != 0)
                && indexUrl.contains("widget/plugin")) {
            widgetData = browserView.getRootWidget();
        }
        return widgetData;
    }

    /**
     * Static hook that takes any Context. When the app preference enableScreenshot is false and
     * the context is an Activity, FLAG_SECURE is added so the window cannot be captured in
     * screenshots. The preference defaults to true, and this code only ever adds the flag, never
     * clears it.
     */
    public static void onActivityCreate(Context context) {
        LogUtils.logDebug("onActivityCreate");
        boolean enableScreenShot = SharedPrefUtils.getBoolean(context, "app", "enableScreenshot", true);
        LogUtils.logDebug("enableScreenShot:" + enableScreenShot);
        if (!enableScreenShot && context instanceof Activity) {
            Activity ac = (Activity) context;
            ac.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Marks the plugin ready. It first answers script under id 26 with a status of ok, then
     * replays each queued result through the handler recorded with it, in arrival order. Only
     * after that does it clear the queue and set isEMMInit. A second call sends another ok and
     * finds nothing left to replay.
     */
    public void initEMM(String[] params) {
        LogUtils.logDebug("into initEMM");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", "ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cbHandler.send2Callback(jsonObject.toString(), 26);

        // deliver callbacks that arrived before initialization
        LogUtils.logDebug("initCbList.size() = " + initCbList.size());
        for (int i = 0; i < initCbList.size(); i++) {
            EMMHandler.CbHandlerInfo cbHandlerInfo = initCbList.get(i);
            cbHandlerInfo.mEMMHandler.send2Callback(cbHandlerInfo.result, cbHandlerInfo.what);
        }
        initCbList.clear();
        isEMMInit = true;
    }

    public void disableCheckAppStatus(String[] params) {
        LogUtils.logDebug("into disableCheckAppStatus");
        mEMMAgent.disableCheckAppStatus();
    }

    /**
     * On platform version 3 options are ignored. On other versions a single argument is parsed
     * into login-property options, and any other argument count uses the default request. The
     * result arrives as id 1, and a status of ok also saves the property.
     */
    public void getLoginProperty(String[] params) {
        LogUtils.logDebug("getLoginProperty");

        if (EMMAgent.PLATFORM_VERSION != 3 && 1 == params.length) {
            LoginPropertyOptionVO optionVO = EMMDataMgr.parseLoginPropertyInfo(params[0]);
            mEMMAgent.getLoginProperty(mContext, mCurWData, cbHandler, optionVO);
        } else {
            mEMMAgent.getLoginProperty(mContext, mCurWData, cbHandler);
        }
    }

    /**
     * Passes the first argument to the agent as a JSON object. If that argument does not parse,
     * the error is only printed, so no agent call is made and no cbRegist follows. With no
     * arguments nothing happens.
     */
    public void regist(String[] params) {
        if (params.length > 0) {
            String info = params[0];
            LogUtils.logDebug("Regist " + info);
            try {
                mEMMAgent.regist(mContext, mCurWData, cbHandler, new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When given arguments, stores the first as the shared loginInfoStr with isFirstLogin set to
     * the string false, then picks the login variant by argument count. With two arguments the
     * second is tried as JSON certificate info first; otherwise it is parsed as an integer login
     * type where only 1 starts a grid login. For example, [info, "1"] calls loginGrid and [info,
     * "2"] calls nothing. Three arguments are accepted silently with no agent call; zero or more
     * than three are logged as errors.
     */
    public void login(String[] params) {
        LogUtils.logDebug("into login");
        if (params.length > 0) {
            String info = params[0];
            try {
                // Invalid JSON falls back to an empty object, so the isFirstLogin put below still
                // has a target.
                loginInfoStr = new JSONObject(info);
            } catch (JSONException e) {
                e.printStackTrace();
                loginInfoStr = new JSONObject();
            }
            try {
                loginInfoStr.put("isFirstLogin", String.valueOf(false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (1 == params.length) {
            mEMMAgent.login(mContext, mCurWData, cbHandler, loginInfoStr);
        } else if (2 == params.length) {
            boolean isJson = true;
            try {
                // Only checks whether the second argument is JSON; the parsed object is discarded.
                new JSONObject(params[1]);
            } catch (JSONException e) {
                isJson = false;
            }
            if (isJson) {
                AppCanCertVO certInfo = EMMDataMgr.parseCertInfoJson(params[1]);
                mEMMAgent.login(mContext, mCurWData, cbHandler, loginInfoStr, certInfo);
            } else {
                int loginType = Integer.parseInt(params[1]);
                if (1 == loginType) {
                    mEMMAgent.loginGrid(mContext, mCurWData, cbHandler, loginInfoStr);
                }
            }
        } else if (3 != params.length) {
            LogUtils.logError("login params error, len = " + params.length);
        }

    }

    /**
     * The first argument must parse as JSON or the request is dropped after printing the error;
     * send2Callback maps id 19 to cbChangePassword.
     */
    public void changePassword(String[] params) {
        if (params.length > 0) {
            String info = params[0];
            LogUtils.logDebug("Login " + info);
            try {
                mEMMAgent.changePassword(mContext, mCurWData, cbHandler, new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The first argument must parse as JSON; on a parse failure the error is printed and no SSO
     * request is made. send2Callback maps id 4 to cbSsoLogin.
     */
    public void ssoLogin(String[] params) {
        if (params.length > 0) {
            String info = params[0];
            LogUtils.logDebug("ssoLogin " + info);
            try {
                mEMMAgent.ssoLogin(mContext, mCurWData, cbHandler, new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same JSON-or-drop rule as regist; send2Callback maps id 5 to cbBindUserRelation.
     */
    public void bindUserRelation(String[] params) {
        if (params.length > 0) {
            String info = params[0];
            LogUtils.logDebug("bindUserRelation " + info);
            try {
                mEMMAgent.bindUserRelation(mContext, mCurWData, cbHandler, new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same JSON-or-drop rule; send2Callback maps id 25 to cbReleaseUserRelation and delivers it as
     * text rather than JSON.
     */
    public void releaseUserRelation(String[] params) {
        if (params.length > 0) {
            String info = params[0];
            LogUtils.logDebug("releaseUserRelation " + info);
            try {
                mEMMAgent.releaseUserRelation(mContext, mCurWData, cbHandler, new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only on platform version 3. On other versions the call is ignored with no callback at
     * all, unlike the event methods below, which report an error.
     */
    public void validateCode(String[] params) {
        if (EMMAgent.PLATFORM_VERSION == 3) {
            if (params.length > 0) {
                String info = params[0];
                LogUtils.logDebug("validateCode " + info);
                try {
                    mEMMAgent.validateCode(mContext, mCurWData, cbHandler, new JSONObject(info));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same JSON-or-drop rule; send2Callback maps id 8 to cbValidateBindCode.
     */
    public void validateBindCode(String[] params) {
        if (params.length > 0) {
            String info = params[0];
            LogUtils.logDebug("validateBindCode " + info);
            try {
                mEMMAgent.validateBindCode(mContext, mCurWData, cbHandler, new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same JSON-or-drop rule; send2Callback maps id 7 to cbBoundOtherInfo.
     */
    public void boundOtherInfo(String[] params) {
        if (params.length > 0) {
            String info = params[0];
            LogUtils.logDebug("boundOtherInfo " + info);
            try {
                mEMMAgent.boundOtherInfo(mContext, mCurWData, cbHandler, new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without arguments the agent receives null instead of a JSON object. Here every exception,
     * including a JSON parse failure, is caught and logged through LogUtils. send2Callback maps id
     * 9 to cbLogout.
     */
    public void logout(String[] params) {
        LogUtils.logDebug("logout");
        try {
            if (params.length > 0) {
                String info = params[0];
                LogUtils.logDebug("logout " + info);
                mEMMAgent.logout(mContext, mCurWData, cbHandler, new JSONObject(info));
            } else {
                mEMMAgent.logout(mContext, mCurWData, cbHandler, null);
            }
        } catch (Exception e) {
            LogUtils.logError("logout", e);
            e.printStackTrace();
        }
    }

    /**
     * Takes no arguments; exceptions thrown while starting the request are logged and swallowed.
     * send2Callback maps id 14 to cbGetVerificationImage.
     */
    public void getVerificationImage(String[] params) {
        LogUtils.logDebug("getVerificationImage");
        try {
            mEMMAgent.getVerificationImage(mContext, mCurWData, cbHandler);
        } catch (Exception e) {
            LogUtils.logError("getVerificationImage", e);
            e.printStackTrace();
        }
    }

    /**
     * On platform version 3, forwards a label and an optional attribute string with the current
     * app id. It returns silently when the view has no browser window, when given zero or more
     * than two arguments, or when the label is empty. Other versions get an error message with
     * code 1 under id 30, which send2Callback maps to uexEMM.onError.
     */
    public void setEvent(String[] parm) {
        LogUtils.logDebug("setEvent");

        if (EMMAgent.PLATFORM_VERSION == 3) {
            String inLabStr = null;
            String inAttriStr = null;
            try {
                if (mBrwView.getBrowserWindow() == null) {
                    return;
                }
                if (parm.length == 2) {
                    inLabStr = parm[0];
                    inAttriStr = parm[1];
                } else if (parm.length == 1) {
                    inLabStr = parm[0];
                } else {
                    return;
                }

                if (!TextUtils.isEmpty(inLabStr)) {
                    mEMMAgent.setEvent(mCurWData.m_appId, inLabStr, inAttriStr);
                }
            } catch (Exception e) {
                LogUtils.logError("setEvent", e);
                e.printStackTrace();
            }
        } else {
            String errorStr = "not emm3.0 plugin, without method setEvent!";
            LogUtils.logDebugO(errorStr);
            cbHandler.send2Callback(EMMUtils.getErrorCallbackMsg(1, errorStr), 30);
        }

    }

    /**
     * Accepts one to three arguments: label, then inAcc, then attributes; any that are missing
     * stay null. Unlike setEvent, the browser-window check runs after the arguments are read,
     * together with the empty-label check, but a failed check has the same result: no agent call.
     * Platforms other than version 3 get the id 30 error callback.
     */
    public void beginEvent(String[] parm) {
        LogUtils.logDebug("beginEvent");
        if (EMMAgent.PLATFORM_VERSION == 3) {
            String inLabStr = null;
            String inAcc = null;
            String inAttriStr = null;
            try {
                if (parm.length == 3) {
                    inLabStr = parm[0];
                    inAcc = parm[1];
                    inAttriStr = parm[2];
                } else if (parm.length == 2) {
                    inLabStr = parm[0];
                    inAcc = parm[1];
                } else if (parm.length == 1) {
                    inLabStr = parm[0];
                } else {
                    return;
                }

                if (!TextUtils.isEmpty(inLabStr) &&
                        mBrwView.getBrowserWindow() != null) {
                    mEMMAgent.beginEvent(mCurWData.m_appId, inLabStr, inAcc, inAttriStr);
                }
            } catch (Exception e) {
                LogUtils.logError("beginEvent", e);
                e.printStackTrace();
            }
        } else {
            String errorStr = "not emm3.0 plugin, without method beginEvent!";
            LogUtils.logDebugO(errorStr);
            cbHandler.send2Callback(EMMUtils.getErrorCallbackMsg(1, errorStr), 30);
        }
    }

    /**
     * Same shape as beginEvent with only a label and an optional inAcc. Zero or more than two
     * arguments return silently, and platforms other than version 3 get the id 30 error callback.
     */
    public void endEvent(String[] parm) {
        LogUtils.logDebug("endEvent");
        if (EMMAgent.PLATFORM_VERSION == 3) {
            String inLabStr = null;
            String inAcc = null;
            try {
                if (parm.length == 2) {
                    inLabStr = parm[0];
                    inAcc = parm[1];
                } else if (parm.length == 1) {
                    inLabStr = parm[0];
                } else {
                    return;
                }
                if (!TextUtils.isEmpty(inLabStr) &&
                        mBrwView.getBrowserWindow() != null) {
                    mEMMAgent.endEvent(mCurWData.m_appId, inLabStr, inAcc);
                }
            } catch (Exception e) {
                LogUtils.logError("endEvent", e);
                e.printStackTrace();
            }
        } else {
            String errorStr = "not emm3.0 plugin, without method endEvent!";
            LogUtils.logDebugO(errorStr);
            cbHandler.send2Callback(EMMUtils.getErrorCallbackMsg(1, errorStr), 30);
        }
    }

    /**
     * Reads online parameters stored under this widget's preferences file and answers
     * synchronously under id 10. Because id 10 is a local id, an empty string reaches script
     * unchanged.
     */
    public void updateParams(String[] parm) {
        LogUtils.logDebug("into updateParams");
        String jsonStr = mEMMAgent.getOnlineParams(mContext, mSPName);
        cbHandler.send2Callback(jsonStr, 10);
    }

    /**
     * An optional first argument selects another app id. The token is sent as text under id 11,
     * with no network-error substitution.
     */
    public void getAccessToken(String[] parm) {
        String appId = parm.length > 0 ? parm[0] : mCurWData.m_appId;
        String jsonStr = mEMMAgent.getAccessToken(mContext, appId);
        cbHandler.send2Callback(jsonStr, 11);
    }

    /**
     * An optional first argument selects another app id, as in getAccessToken; no callback is
     * sent.
     */
    public void removeAccessToken(String[] parm) {
        String appId = parm.length > 0 ? parm[0] : mCurWData.m_appId;
        mEMMAgent.removeAccessToken(mContext, appId);
    }

    /**
     * Reads the cached list from this widget's preferences. The default empty string is delivered
     * as it is, because id 12 is a local id.
     */
    public void getDisablePlugins(String[] parm) {
        String jsonStr = SharedPrefUtils.getString(mContext, mSPName, "disablePlugins", "");
        cbHandler.send2Callback(jsonStr, 12);
    }

    /**
     * Same as getDisablePlugins but for the disableWindows key, answered under local id 13.
     */
    public void getDisableWindows(String[] parm) {
        String jsonStr = SharedPrefUtils.getString(mContext, mSPName, "disableWindows", "");
        cbHandler.send2Callback(jsonStr, 13);
    }

    /**
     * Calls jsCallback directly rather than through the handler, so no network-error handling
     * applies. If EMMUtils.getEMMHost throws, script receives an empty string.
     */
    public void getEMMHost(String[] parm) {
        LogUtils.logDebug("into getEMMHost");
        String emmHost = "";
        try {
            emmHost = EMMUtils.getEMMHost(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        jsCallback(CB_getEMMHost, 0, EUExCallback.F_C_TEXT, emmHost);
    }

    /**
     * Expects JSON with an EMMHost key; a missing key gives an empty string from optString, which
     * is still stored and used. The host goes into the app preferences file shared by all widgets
     * rather than the per-widget one, and EMMURLMgr is reinitialised with it at once.
     */
    public void setEMMHost(String[] parm) {
        LogUtils.logDebug("into setEMMHost");
        if (parm.length > 0) {
            try {
                JSONObject jsonObject = new JSONObject(parm[0]);
                String emmHost = jsonObject.optString("EMMHost");
                SharedPrefUtils.putString(mContext, "app", "emmHost", emmHost);
                EMMURLMgr.initUrl(emmHost, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers synchronously under local id 17 with the agent's view of the current widget.
     */
    public void getWidgetInfo(String[] parm) {
        LogUtils.logDebug("getWidgetInfo");
        String jsonStr = mEMMAgent.getWidgetInfo(mContext, mCurWData);
        cbHandler.send2Callback(jsonStr, 17);
    }

    /**
     * Answers under id 0, a local id, so an empty report result is passed through unchanged.
     */
    public void getWidgetReportResult(String[] parm) {
        LogUtils.logDebug("getWidgetReportResult");
        String jsonStr = mEMMAgent.getWidgetReportResult(mContext, mCurWData);
        cbHandler.send2Callback(jsonStr, 0);
    }

    /**
     * Sent as text under local id 18.
     */
    public void getSoftToken(String[] parm) {
        LogUtils.logDebug("getSoftToken");
        String jsonStr = mEMMAgent.getSoftToken(mContext, mCurWData);
        cbHandler.send2Callback(jsonStr, 18);
    }

    /**
     * Needs at least one argument and passes on only the first; extra arguments are ignored.
     * send2Callback maps id 15 to cbFileEncrypt and delivers it as text.
     */
    public void fileEncrypt(String[] params) {
        LogUtils.logDebug("fileEncrypt");
        if (params.length < 1) {
            LogUtils.logError("fileEncrypt paramsError");
            return;
        }
        mEMMAgent.fileEncrypt(mContext, mCurWData, cbHandler, params[0]);
    }

    /**
     * Needs at least two arguments and passes on the first two; fewer only logs an error.
     * send2Callback maps id 16 to cbFileDecrypt and delivers it as text.
     */
    public void fileDecrypt(String[] params) {
        LogUtils.logDebug("fileDecrypt");
        if (params.length < 2) {
            LogUtils.logError("fileDecrypt paramsError");
            return;
        }
        mEMMAgent.fileDecrypt(mContext, mCurWData, cbHandler, params[0], params[1]);
    }

    /**
     * Acts only on platforms other than version 3; version 3 gets no callback at all. The account
     * string is sent as text under id 27, a local id.
     */
    public void getTenantAccount(String[] params) {
        LogUtils.logDebug("getTenantAccount");
        if (EMMAgent.PLATFORM_VERSION != 3) {
            String account = mEMMAgent.getTenantAccount(mContext);
            cbHandler.send2Callback(account, 27);
        }
    }

    /**
     * Only the main widget (type 0) reports startup. With exactly one argument, that argument is
     * parsed by Gson into EMMAppVO for widgetStartReport; any other count calls widgetStartup with
     * a null app object. Both calls pass false as the same flag.
     */
    public void widgetStartReport(String[] params) {
        LogUtils.logDebug("widgetStartReport");

        LogUtils.logDebug("m_wgtType=" + mCurWData.m_wgtType);
        if (mCurWData.m_wgtType == 0) {
            if (1 == params.length) {
                EMMAppVO appVO = DataHelper.gson.fromJson(params[0], EMMAppVO.class);
                mEMMAgent.widgetStartReport(mContext, mCurWData, cbHandler, false, appVO);
            } else {
                mEMMAgent.widgetStartup(mContext, mCurWData, cbHandler, false, null);
            }
        }
    }

    /**
     * Asks the agent to write out its log file; no callback is sent.
     */
    public void outputLogFile(String[] params) {
        LogUtils.logDebug("outputLogFile");
        mEMMAgent.outputLogFile(mContext);
    }

    /**
     * send2Callback maps id 31 to cbGetGridList and saves the grid list after notifying script.
     */
    public void getGridList(String[] params) {
        LogUtils.logDebug("getGridList");
        mEMMAgent.getGridList(mContext, mCurWData, cbHandler);
    }

    /**
     * The first argument is parsed by Gson into the token request object; send2Callback maps id 32
     * to cbValitionJwtToken.
     */
    public void valitionJwtToken(String[] params) {
        LogUtils.logDebug("valitionJwtToken");
        mEMMAgent.valitionJwtToken(mContext, mCurWData, cbHandler, DataHelper.gson.fromJson(params[0], ValitionJwtTokenVO.class));
    }

    /**
     * Parses an app id and a bind flag from JSON and stores them through EMMUtils; no callback is
     * sent.
     */
    public void setSubWidgetIsBindDevice(String[] params) {
        LogUtils.logDebug("setSubWidgetIsBindDevice");
        SubWidgetBindDeviceVO deviceVO = DataHelper.gson.fromJson(params[0], SubWidgetBindDeviceVO.class);
        EMMUtils.setSubWidgetIsBindDevice(mContext, deviceVO.appId, deviceVO.isBindDevice);
    }

    /**
     * Returns false without releasing anything, so the static queue, login info and init flag
     * outlive this instance.
     */
    @Override
    protected boolean clean() {
        return false;
    }

    /**
     * Entry point for results coming back from the agent. It takes the handler of whichever
     * instance the agent currently holds, not necessarily this one. Before initEMM the result is
     * queued with that handler; after initEMM it is delivered at once. Example: onJsCallback(3,
     * data) before initEMM adds one CbHandlerInfo, while after initEMM it calls
     * send2Callback(data, 3) directly.
     */
    public void onJsCallback(int what, String data) {
        LogUtils.logDebug("onJsCallback data:" + data + " what:" + what + " isEMMInit:" + isEMMInit);
        EMMHandler handler = EMMAgent.getInstance().getEUExEMMInstance().cbHandler;
        if (!isEMMInit) {
            initCbList.add(handler.new CbHandlerInfo(data, what, handler));
        } else {
            handler.send2Callback(data, what);
        }
    }

    /**
     * Has two roles: handleMessage runs process-level actions posted as messages, while
     * send2Callback is called directly, on the caller's thread, to turn a callback id and a result
     * into a script call.
     */
    public class EMMHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                // Id 28 closes the erase-data dialog and kills this process. Id 29 closes the
                // dialog and finishes the widget, with msg.obj cast to a String. All other ids are
                // ignored, and exceptions are logged.
                switch (msg.what) {
                    case 28: {
                        EmmDialog.dismissEraseDataDialog();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    break;
                    case 29: {
                        EmmDialog.dismissEraseDataDialog();
                        finishWidget(null, (String) msg.obj, false);
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logError("EMMHandleMessageCallback", e);
            }
        }

        /**
         * Wraps a string payload and an id in a pooled Message from Message.obtain and posts it
         * after delayMillis milliseconds, so handleMessage runs on the handler's looper.
         */
        public void sendMessageDelayed(String obj, int what, int delayMillis) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            sendMessageDelayed(msg, delayMillis);
        }

        /**
         * Empty results for network-backed ids are first replaced through handleNetError. Example:
         * send2Callback("", 2) delivers a fail JSON with the network error text to cbRegist, while
         * send2Callback("", 12) delivers the empty string to cbGetDisablePlugins. Ids without a
         * case, such as 28 or 29, are logged and dropped. An exception inside a case is logged, so
         * that callback never reaches script.
         */
        public void send2Callback(String result, int callBackId) {
            if (isNeedNetwork(callBackId) && TextUtils.isEmpty(result)) {
                result = handleNetError(result, callBackId);
            }
            LogUtils.logDebug("EMM callBack callBackId:" + callBackId + " result:" + result);
            try {
                switch (callBackId) {
                    case 0:
                        LogUtils.logDebug("start report success!");
                        jsCallback(CB_reportResult, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 1:
                        jsCallback(CB_getLoginProperty, 0, EUExCallback.F_C_JSON, result);
                        // The property is saved only after script has been called, and only when
                        // the status is ok.
                        if ("ok".equals(StringUtils.getString(result, "status"))) {
                            mEMMAgent.saveLoginProperty(mContext, result);
                        }
                        break;
                    case 2:
                        jsCallback(CB_regist, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 3:
                        // Login results are passed as text, not JSON. The stored loginInfoStr is
                        // saved together with this result only when the status is ok and the app
                        // status enables offline login.
                        jsCallback(CB_login, 0, EUExCallback.F_C_TEXT, result);
                        String status = StringUtils.getString(result, "status");
                        if ("ok".equals(status) && EMMAgent.getAppStatus().isOfflineLogin) {
                            EMMUtils.saveLoginResult(mContext, loginInfoStr, result);
                        }
                        break;
                    case 4:
                        jsCallback(CB_ssoLogin, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 5:
                        jsCallback(CB_bindUserRelation, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 6:
                        jsCallback(CB_validateCode, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 7:
                        jsCallback(CB_boundOtherInfo, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 8:
                        jsCallback(CB_validateBindCode, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 9:
                        jsCallback(CB_logout, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 10:
                        jsCallback(CB_getAppParams, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 11:
                        jsCallback(CB_getAccessToken, 0, EUExCallback.F_C_TEXT, result);
                        break;
                    case 12:
                        jsCallback(CB_getDisablePlugins, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 13:
                        jsCallback(CB_getDisableWindows, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 14:
                        jsCallback(CB_getVerificationImage, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 15:
                        jsCallback(CB_fileEncrypt, 0, EUExCallback.F_C_TEXT, result);
                        break;
                    case 16:
                        jsCallback(CB_fileDecrypt, 0, EUExCallback.F_C_TEXT, result);
                        break;
                    case 17:
                        jsCallback(CB_getWidgetInfo, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 18:
                        jsCallback(CB_getSoftToken, 0, EUExCallback.F_C_TEXT, result);
                        break;
                    case 19:
                        jsCallback(CB_changePassword, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 20:
                        jsCallback(ON_widgetPatchUpdate, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 21: {
                        // Handles a certificate re-query. An ok status while a login is still in
                        // progress resumes that login with the certPath from info. Any other
                        // status, or no login in progress, ends the login by sending the localized
                        // certificate-failure text to cbLogin. An empty result first becomes the
                        // fail JSON, since 21 is a network id, and so takes the failure branch.
                        JSONObject jsonRequeryCert = new JSONObject(result);
                        String certStatus = jsonRequeryCert.optString("status", "fail");
                        if ("ok".equals(certStatus) && mEMMAgent.isLogining()) {
                            String certPath = jsonRequeryCert.optJSONObject("info").optString("certPath");
                            mEMMAgent.loginAfterLoadCert(mContext, mCurWData, cbHandler, certPath);
                        } else {
                            jsCallback(CB_login, 0, EUExCallback.F_C_TEXT, EUExUtil.getString("plugin_uexemm_get_cert_file"));
                        }
                    }
                    break;
                    case 22:
                    case 23:
                        // Both ids raise onStartReportComplete and differ only in the second
                        // argument: id 22 gives 0 and id 23 gives 1.
                        jsCallback(ON_StartReportComplete, callBackId - 22, EUExCallback.F_C_JSON, result);
                        break;
                    case 24:
                        // Sends no data; the result string is ignored for this event.
                        jsCallback(ON_appFirstStart, 0, EUExCallback.F_C_TEXT, null);
                        break;
                    case 25:
                        jsCallback(CB_releaseUserRelation, 0, EUExCallback.F_C_TEXT, result);
                        break;
                    case 26:
                        jsCallback(CB_initEMM, 0, EUExCallback.F_C_TEXT, result);
                        break;
                    case 27:
                        jsCallback(CB_getTenantAccount, 0, EUExCallback.F_C_TEXT, result);
                        break;
                    case 30:
                        jsCallback(EMM_errorCallback, 0, EUExCallback.F_C_JSON, result);
                        break;
                    case 31:
                        // Script is notified before the grid list is saved.
                        jsCallback(CB_getGridList, 0, EUExCallback.F_C_JSON, result);
                        mEMMAgent.saveGridListInfo(mContext, result);
                        break;
                    case 32:
                        jsCallback(CB_valitionJwtToken, 0, EUExCallback.F_C_JSON, result);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logError("EMMHandleMessageCallback", e);
            }
        }

        // callbacks whose result is produced locally, without a network request
        private boolean isNeedNetwork(int callBackId) {
            // Returns true for every id outside the local set 0, 10 to 13, 15 to 18, 24, 26 and
            // 27. For example, the error id 30 and the grid-list id 31 count as network ids, so an
            // empty result for either gets the failure JSON.
            if (
                    callBackId != 10
                            && callBackId != 11
                            && callBackId != 12
                            && callBackId != 13
                            && callBackId != 0
                            && callBackId != 16
                            && callBackId != 15
                            && callBackId != 17
                            && callBackId != 18
                            && callBackId != 24
                            && callBackId != 26
                            && callBackId != 27
                    ) {
                return true;
            }
            return false;
        }

        /**
         * Called only for an empty result. Id 1 stays empty, so the login-property callback
         * receives no body; every other id gets {"status":"fail","info": localized network-error
         * text}. If building the JSON throws, the original empty result is returned.
         */
        private String handleNetError(String result, int callBackId) {
            try {
                if (1 == callBackId) {
                    result = "";
                } else {
                    JSONStringer stringer = new JSONStringer();
                    result = stringer.object().key("status").value("fail")
                            .key("info").value(EUExUtil.getString("plugin_uexemm_msg_network_error"))
                            .endObject().toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * A queued result waiting for initEMM, holding the callback id, the result string and the
         * handler that must deliver it. As an inner class of EMMHandler, it is created through
         * handler.new.
         */
        public class CbHandlerInfo {
            public int what;
            public EMMHandler mEMMHandler;
            public String result;

            public CbHandlerInfo(String result, int what, EMMHandler mEMMHandler) {
                this.what = what;
                this.result = result;
                this.mEMMHandler = mEMMHandler;
            }
        }
    }

}
