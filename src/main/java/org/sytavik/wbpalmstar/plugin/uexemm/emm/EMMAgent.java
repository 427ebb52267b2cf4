/*
 * Acts as a singleton front door from the plugin layer to the EMM back end. Each request operation
 * takes a JSON payload, optionally adds tenant account, app id, soft token or access token, passes
 * it through EMMDataMgr.putDataToJsonObj, and starts an EMMThread with an operation code; results
 * reach the caller through EUExEMM.EMMHandler.send2Callback. initEMM loads the config once, and
 * setAppStatus must run before any method that reads mAppStatus. initApp records the root widget
 * that later gray release checks use. Methods that branch on PLATFORM_VERSION treat 3 apart from
 * every other value, and offline fallbacks answer from SharedPreferences instead of the network.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMConfigManager;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequestHeadVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.ValitionJwtTokenVO;

/**
 * EMMAgent
 * 作为外部与emm通信的入口
 */
public class EMMAgent {

    /**
     * Server-side status settings, set only through setAppStatus. The offline paths,
     * saveLoginProperty and initApp read it without a null check, so setAppStatus must be called
     * before them.
     */
    private static AppStatusVO mAppStatus = null;
    /**
     * Null until the first initEMM call; that null test is what makes initEMM do its work only
     * once.
     */
    private static EMMConfigVO mEmmConfig = null;

    /**
     * Methods that branch on this compare it to 3. Any other value adds tenant, token and app-id
     * fields before sending, while 3 sends the caller's JSON mostly as given. It is public and
     * mutable, but the first initEMM call resets it to 4.
     */
    public static int PLATFORM_VERSION = 4;//平台
    public static int UPGRADE_PROGRESS_STYLE = 0;

    /**
     * Root widget stored by initApp. widgetStartup passes this, not its own curWData, to the gray
     * release check, so initApp must have run first.
     */
    public static EMMWWidgetData s_rootWgt = null;

    /**
     * Holds only the most recently started request thread, because every operation overwrites it;
     * clear can stop that one thread and none started earlier.
     */
    private static EMMThread sEmmThread = null;

    /**
     * Kept from the first initApp call only; later listeners are ignored while this is non-null.
     */
    public static StartReportResultListener mStartResultListener = null;

    /**
     * First EUExEMM handed to setEUExEMMInstance. Its own cbHandler, not the caller's, receives
     * callback code 24 from the first-start checks, and finishWidget delegates to it.
     */
    private EUExEMM mEMM;

    /**
     * 是否正在登录中
     */
    private boolean isLogining = false;

    /**
     * 存储临时证书信息
     */
    private AppCanCertVO mTempCertInfo = null;

    /**
     * 存储临时登陆信息
     */
    private JSONObject mTempLoginInfo = new JSONObject();

    /**
     * While this is false, each widgetStartup call posts an IP location lookup to the UI thread.
     */
    private static boolean isGetIpLocation = false;

    /**
     * 按租户账号缓存登录属性数据的Map
     */
    private static Map<String, String> loginPropertyMap = new HashMap<String, String>(1);

    /**
     * 为false时跳过应用签名校验
     */
    public static boolean checkAppStatus = true;

    /**
     * Client certificate path and password from setClientCertVO, applied only when initApp calls
     * EMMHttpURLConnection.setCertificate.
     */
    private String certPath = null;
    private String certPwd = null;

    /**
     * Initialization-on-demand holder: the JVM creates sInstance when getInstance first touches
     * this class, which gives lazy, thread-safe creation without explicit locking.
     */
    private static class EMMAgentHolder {
        private static final EMMAgent sInstance = new EMMAgent();
    }

    private EMMAgent() {

    }

    public static EMMAgent getInstance() {
        return EMMAgentHolder.sInstance;
    }

    /**
     * Only the first call does any work; later calls, even with another context, keep the config
     * already loaded. The platform values are reset and the log package name set before the XML
     * config is read.
     */
    public void initEMM(Context cxt) {
        if (null == mEmmConfig) {
            setEMMPluginConfig();
            LogUtils.setPackageName(cxt.getPackageName());
            mEmmConfig = EMMConfigManager.getEMMConfigByXML(cxt);
        }
    }

    /**
     * Restores the platform defaults, overwriting anything written to the public fields before the
     * first initEMM call.
     */
    private void setEMMPluginConfig (){
            PLATFORM_VERSION = 4;
            UPGRADE_PROGRESS_STYLE = 0;
    }

    /**
     * 返回初始化EMMConfigVO类信息
     * @return EMMConfigVO
     */
    public static EMMConfigVO getEMMConfig() {
        return mEmmConfig;
    }

    /**
     * Also passes isCheckService to Http.setCheckTrustCert; a null argument throws a
     * NullPointerException here after the field is already set.
     */
    public void setAppStatus(AppStatusVO appStatus) {
        mAppStatus = appStatus;
        Http.setCheckTrustCert(mAppStatus.isCheckService);
    }

    /**
     * 获取appStatus校验接口返回数据
     * @return AppStatusVO
     */
    public static AppStatusVO getAppStatus() {
        return mAppStatus;
    }

    /**
     * 获取EUExEMM实例存进EMMAgent
     * @param eExEmm
     */
    public void setEUExEMMInstance(EUExEMM eExEmm) {
        // First instance wins; later calls do not replace it.
        if (null == mEMM) {
            mEMM = eExEmm;
        }
    }

    /**
     * 获取EUExEMM实例
     * @return EUExEMM
     */
    public EUExEMM getEUExEMMInstance() {
        return mEMM;
    }

    /**
     * Makes initApp skip the app signature check whatever mAppStatus.isCheckAppSign says; nothing
     * in this class sets the flag back to true.
     */
    public void disableCheckAppStatus() {
        checkAppStatus = false;
    }

    /**
     * Only stored here; the values take effect when initApp calls
     * EMMHttpURLConnection.setCertificate, so this must be called before initApp.
     */
    public void setClientCertVO(String certPath, String certPwd) {
        this.certPath = certPath;
        this.certPwd = certPwd;
    }

    /**
     * Online with isGetOfflineData set, it answers from the in-memory cache that saveLoginProperty
     * fills for the current tenant, with no request; the answer is null if nothing was cached for
     * that tenant. Online otherwise, it sends a request carrying the jwtKey. With no network it
     * falls back to the persisted copy. Direct replies use callback code 1.
     */
    public void getLoginProperty(final Context mContext, final EMMWWidgetData curWData, final EUExEMM.EMMHandler cbHandler, LoginPropertyOptionVO loginPropertyInfo) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            if (loginPropertyInfo.isGetOfflineData) {
                String result = loginPropertyMap.get(EMMUtils.getTenantAccount(mContext));
                cbHandler.send2Callback(result, 1);
            } else {
                getLoginPropertyOnLine(mContext, curWData, cbHandler, loginPropertyInfo.jwtKey);
            }
        } else {
            getLoginPropertyOffLine(mContext, cbHandler);
        }
    }

    /**
     * Same as the option-taking overload with an empty jwtKey, so the request keeps the default
     * EMMAppVO and the in-memory cache is never read.
     */
    public void getLoginProperty(final Context mContext, final EMMWWidgetData curWData, final EUExEMM.EMMHandler cbHandler) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            getLoginPropertyOnLine(mContext, curWData, cbHandler, "");
        } else {
            getLoginPropertyOffLine(mContext, cbHandler);
        }
    }

    /**
     * Returns the persisted login property string for the tenant with isOfflineLogin set to true,
     * or null when mAppStatus disables offline login.
     */
    private void getLoginPropertyOffLine(Context mContext, EUExEMM.EMMHandler cbHandler) {
        if (mAppStatus.isOfflineLogin) {
            //从本地读取离线保存的登录属性
            String loginProOffline = SharedPrefUtils.getString(mContext, "loginPropertyResult", EMMUtils.getTenantAccount(mContext));
            String result = StringUtils.putString(loginProOffline
                    , "isOfflineLogin", "true");
            cbHandler.send2Callback(result, 1);
        } else {
            cbHandler.send2Callback(null, 1);
        }
    }

    /**
     * Builds the request for operation code 1. On platforms other than 3 the body is tenant
     * account plus app id passed through putDataToJsonObj, and a non-empty jwtKey switches
     * serviceType to 1; on platform 3 a plain data-fetch thread is used instead.
     */
    private void getLoginPropertyOnLine(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, String jwtKey) {
        if (PLATFORM_VERSION != 3) {
            try {
                String tenantAccount = EMMUtils.getTenantAccount(mContext);
                // When EMMUtils reports a first start for this tenant, the reply goes to mEMM's
                // handler with code 24, not to cbHandler, and no thread starts.
                if (EMMUtils.isAppFirstStart(tenantAccount)) {
                    mEMM.cbHandler.send2Callback(null, 24);
                    return;
                }
                JSONObject json = new JSONObject();
                json.put("tenantAccount", tenantAccount);
                json.put("appId", curWData.m_appId);
                JSONObject jsonObj = EMMDataMgr.putDataToJsonObj(json);
                EMMAppVO emmAppVO = new EMMAppVO();
                if (!TextUtils.isEmpty(jwtKey)) {
                    emmAppVO.serviceType = 1;
                    emmAppVO.jwtKey = jwtKey;
                }
                // The null argument fills the certificate slot that login fills with its
                // AppCanCertVO; this request carries no certificate data.
                sEmmThread = EMMThread.getPostThread(mContext,cbHandler, curWData, 1, jsonObj, null, emmAppVO);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } else {
            sEmmThread = EMMThread.getGetDataThread(mContext,cbHandler, curWData, 1);
        }
        // Runs for both branches, starting whichever thread was just assigned.
        sEmmThread.start();
    }

    /**
     * Two separate stores: the in-memory map keyed by tenant account (skipped on platform 3),
     * which getLoginProperty reads when isGetOfflineData is set, and the loginPropertyResult
     * preferences, written only when offline login is enabled and read by getLoginPropertyOffLine.
     */
    public void saveLoginProperty(Context mContext, String resultInfo) {
        if (PLATFORM_VERSION != 3) {
            loginPropertyMap.put(EMMUtils.getTenantAccount(mContext), resultInfo);
        }
        if (mAppStatus.isOfflineLogin) {
            SharedPrefUtils.putString(mContext, "loginPropertyResult", EMMUtils.getTenantAccount(mContext), resultInfo);
        }
    }

    /**
     * Operation code 2. On platforms other than 3 the caller's JSON is edited in place with tenant
     * account and app id before enrichment; on platform 3 it is sent unchanged.
     */
    public void regist(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject registInfo) {
        if (PLATFORM_VERSION != 3) {
            try {
                String tenantAccount = EMMUtils.getTenantAccount(mContext);
                // Same first-start guard as the login paths: code 24 through mEMM's handler and no
                // request.
                if (EMMUtils.isAppFirstStart(tenantAccount)) {
                    mEMM.cbHandler.send2Callback(null, 24);
                    return;
                }
                registInfo.put("tenantAccount", tenantAccount);
                registInfo.put("appId", curWData.m_appId);
                // If a put throws, the exception is printed and the partly filled registInfo is
                // still sent below.
                registInfo = EMMDataMgr.putDataToJsonObj(registInfo);
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 2, registInfo);
        sEmmThread.start();
    }

    /**
     * Operation code 12, used by the CA login path when no certificate file exists locally for the
     * user; loginAfterLoadCert later resumes the login parked in mTempCertInfo and mTempLoginInfo.
     */
    public void queryUserCertFile(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, AppCanCertVO mCertInfo) {
        sEmmThread = EMMThread.getGetCertDataThread(mContext, cbHandler, curWData, 12, mCertInfo);
        sEmmThread.start();
    }


    /**
     * Records the root widget and its app id, then, if reporting is on and the signature check
     * passes or is skipped, applies the client certificate and saves the main app id. setAppStatus
     * must have run first.
     */
    public void initApp(Context mContext, EMMWWidgetData curWData, StartReportResultListener startListener) {

        if (null == mStartResultListener) {
            mStartResultListener = startListener;
        }

        s_rootWgt = curWData;
        s_rootWgt.m_appkey = curWData.m_appkey;
        LogUtils.logDebugO(curWData.m_appId + " " + curWData.m_appkey);

        // Written before the startReport check, so the app id is stored even when EMM reporting is
        // off.
        SharedPrefUtils.putString(mContext, "app", "appid", s_rootWgt.m_appId);

        if (!mAppStatus.startReport) {
            LogUtils.logDebug("EMM off");
            return;
        }

        // Short-circuit order matters: SafetyVerify.checkAppSign runs only when checkAppStatus is
        // true and isCheckAppSign is set. If it returns false, neither the certificate nor the
        // main app id is set and the method ends without any callback.
        if (!checkAppStatus || !mAppStatus.isCheckAppSign || SafetyVerify.checkAppSign(mContext)) {

            EMMHttpURLConnection.setCertificate(mAppStatus.isCertificate, certPath, certPwd);

            EMMUtils.saveMainAppId(mContext, s_rootWgt.m_appId);
            if (!mAppStatus.startReport) {
                LogUtils.logDebug("EMM off");
                return;
            }
        }
    }

    /**
     * Widget启动上报
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param isAutoReport
     * @param emmAppVO     serviceType:业务流程类型，0表示openApi方式；
     *                     1 表示jws方式。
     *                     jwtKey：token
     */
    public void widgetStartReport(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, boolean isAutoReport, EMMAppVO emmAppVO) {
        // On platforms other than 3 the tenant account must come in emmAppVO and is saved before
        // startup; an empty value gets callback code 24 and no startup. emmAppVO is dereferenced
        // here, so on those platforms it must be non-null even though widgetStartup accepts null.
        if (PLATFORM_VERSION != 3) {
            String tenantAccount = emmAppVO.tenantAccount;
            LogUtils.logDebug("tenantAccount:" + tenantAccount);
            if (TextUtils.isEmpty(tenantAccount)) {
                cbHandler.send2Callback(null, 24);
                return;
            }
            EMMUtils.saveTenantAccount(mContext, emmAppVO.tenantAccount, false);
        }
        widgetStartup(mContext, curWData, cbHandler, isAutoReport, emmAppVO);
    }

    /**
     * Widget启动
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param isAutoReport
     * @param emmAppVO
     */
    public void widgetStartup(final Context mContext, final EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, boolean isAutoReport, EMMAppVO emmAppVO) {
        // mContext must be an Activity whenever isGetIpLocation is false, because of this cast.
        // The lookup is posted to the UI thread, so it may run after the startup request below has
        // begun.
        if (!isGetIpLocation) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IPLocation.getIPLocation(mContext, curWData.m_appId);      //根据ip获取地址位置
                }
            });
        }

        // Stored per-app values are read on every call, even when the caller's emmAppVO already
        // holds a jwtKey and they go unused.
        int serviceType = EMMUtils.getServiceTypeForAppid(mContext, curWData.m_appId);
        String jwtKey = EMMUtils.getJwtKeyForAppid(mContext, curWData.m_appId);
        if (null == emmAppVO) {
            emmAppVO = new EMMAppVO();
            emmAppVO.serviceType = serviceType;
            emmAppVO.jwtKey = jwtKey;
        } else {
            // A caller-supplied non-empty jwtKey wins and keeps its own serviceType; otherwise
            // both fields are overwritten from storage. Example: an emmAppVO with jwtKey "" and
            // serviceType 1 leaves here with the stored pair instead.
            if (TextUtils.isEmpty(emmAppVO.jwtKey)) {
                emmAppVO.serviceType = serviceType;
                emmAppVO.jwtKey = jwtKey;
            }
        }

        // Operation code 0 with the isAutoReport flag. start returns at once, so the gray release
        // check that follows runs alongside the request.
        sEmmThread = EMMThread.widgetStartupThread(mContext, cbHandler, curWData, 0, isAutoReport, emmAppVO);
        sEmmThread.start();
        //灰度发布
        GrayRelease.checkGrayReleaseNewVersion(mContext, s_rootWgt);
    }

    /**
     * 登录
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param loginInfo
     */
    public void login(final Context mContext, final EMMWWidgetData curWData, final EUExEMM.EMMHandler cbHandler, final JSONObject loginInfo) {
        login(mContext, curWData, cbHandler, loginInfo, 0);
    }

    /**
     * 登录
     *
     * @param mContext  上下文
     * @param curWData  widget信息
     * @param cbHandler 请求结果返回Handler
     * @param loginInfo 登录信息（加密之前）
     * @param loginType 登录类型
     */
    public void login(final Context mContext, final EMMWWidgetData curWData, final EUExEMM.EMMHandler cbHandler, final JSONObject loginInfo, int loginType) {
        // Network availability decides the path: online builds a fresh empty AppCanCertVO and
        // sends request code 3, offline compares against saved credentials with no request.
        // loginType reaches only the online path.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            AppCanCertVO certInfo = new AppCanCertVO();
            login(mContext, curWData, cbHandler, certInfo, loginInfo, loginType);
        } else {
            offLineLogin(mContext, cbHandler, loginInfo);
        }
    }

    /**
     * 登陆格子e应用
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param loginInfo
     */
    public void loginGrid(final Context mContext, final EMMWWidgetData curWData, final EUExEMM.EMMHandler cbHandler, final JSONObject loginInfo) {
        // loginType 1 makes the online request use serviceType 1 with the jwtKey read from
        // loginInfo.
        login(mContext, curWData, cbHandler, loginInfo, 1);
    }

    /**
     * CA-certificate variant; it does not test the network. When isCaAuth is set it needs a
     * non-empty loginName, and a missing local certificate parks the login and downloads the
     * certificate instead of logging in. An empty loginName produces a status fail reply with a
     * parameter-error message under code 3.
     */
    public void login(final Context mContext, final EMMWWidgetData curWData, final EUExEMM.EMMHandler cbHandler, final JSONObject loginInfo, final AppCanCertVO mCertInfo) {
        boolean flg = true;
        String userName = loginInfo.optString("loginName");
        try {
            if (mCertInfo.isCaAuth) {
                if (TextUtils.isEmpty(userName)) {
                    throw new Exception("Wrong Cert Params");
                }
                mCertInfo.userName = userName;
                String path = EMMUtils.getCertPathByLoginName(mContext, userName);
                if (TextUtils.isEmpty(path)) {
                    // isLogining stays true until loginAfterLoadCert resets it; a second CA login
                    // in the meantime overwrites the parked certificate and login info.
                    isLogining = true;
                    mTempCertInfo = mCertInfo;
                    mTempLoginInfo = loginInfo;
                    queryUserCertFile(mContext, curWData, cbHandler, mCertInfo);
                    return;
                } else {
                    // With a local certificate found, the connection is configured before the
                    // login request is built.
                    mCertInfo.certPath = path;
                    EMMHttpURLConnection.setAppCanCertificate(mCertInfo);
                }
            }
        } catch (Exception e) {
            // Any exception here, including the one thrown for an empty loginName, becomes a
            // failure reply: loginInfo itself is edited to carry status and info and then sent to
            // the callback as a string.
            e.printStackTrace();
            LogUtils.logError("login", e);
            flg = false;
            try {
                loginInfo.put("status", "fail");
                loginInfo.put("info", EUExUtil.getString("plugin_uexemm_parm_error"));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        LogUtils.logDebug("Login");

        if (flg) {
            login(mContext, curWData, cbHandler, mCertInfo, loginInfo);
        } else {
            cbHandler.send2Callback(loginInfo.toString(), 3);
        }
    }

    /**
     * 证书下载完成后继续登录
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param certPath
     */
    public void loginAfterLoadCert(final Context mContext, final EMMWWidgetData curWData, final EUExEMM.EMMHandler cbHandler, String certPath) {
        // Uses the certificate and login JSON parked by the CA branch of login and sends them as a
        // type 0 login; called without such a login first, mTempCertInfo is still null.
        isLogining = false;
        EMMHttpURLConnection.setAppCanCertificate(mTempCertInfo);
        login(mContext, curWData, cbHandler, mTempCertInfo, mTempLoginInfo);
    }

    public boolean isLogining() {
        return isLogining;
    }

    /**
     * Offline login succeeds only when the MD5 of the login JSON matches the digest saved under
     * its domainName. The saved result is then decoded from hex, RC4-decrypted and marked
     * isOfflineLogin true. A mismatch gives a fail JSON, and disabled offline login gives null,
     * both under code 3.
     */
    private void offLineLogin(Context mContext, EUExEMM.EMMHandler cbHandler, JSONObject loginInfo) {
        LogUtils.logDebug("into offLineLogin");
        if (mAppStatus.isOfflineLogin) {
            // Removed before hashing so that this key's presence does not change the digest
            // compared below; this also edits the caller's object.
            loginInfo.remove("isFirstLogin");
            String domainName = loginInfo.optString("domainName");
            String offLineLoginInfo = SharedPrefUtils.getString(mContext, "loginInfo", domainName);
            String loginResultInfo = null;
            if (MD5Encryption.getMD5Code(loginInfo.toString()).equals(offLineLoginInfo)) {
                loginResultInfo = SharedPrefUtils.getString(mContext, "loginResult", domainName);
                byte[] binary = HexConverter.hexStringToBinary(loginResultInfo);
                loginResultInfo = new String(RC4Encryption.os_decrypt(binary, binary.length, "RC4_KEY_PLACEHOLDER"));
                loginResultInfo = StringUtils.putString(loginResultInfo
                        , "isOfflineLogin", "true");
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "fail");
                    json.put("info", EUExUtil.getString("plugin_uexemm_offline_login_error"));
                } catch (JSONException j) {
                    j.printStackTrace();
                }
                loginResultInfo = json.toString();
            }
            cbHandler.send2Callback(loginResultInfo, 3);
        } else {
            cbHandler.send2Callback(null, 3);
        }
    }

    private void login(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, AppCanCertVO mCertInfo, JSONObject loginJson) {
        login(mContext, curWData, cbHandler, mCertInfo, loginJson, 0);
    }

    /**
     * Final online step shared by every login path, request code 3. loginType 1 gives serviceType
     * 1 and copies jwtKey from the login JSON, leaving it in the body as well; any other type
     * keeps EMMAppVO's defaults.
     */
    private void login(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, AppCanCertVO mCertInfo, JSONObject loginJson, int loginType) {
        EMMAppVO emmAppVO = new EMMAppVO();
        if (1 == loginType) {
            emmAppVO.serviceType = loginType;
            emmAppVO.jwtKey = loginJson.optString("jwtKey");
        }

        // On platforms other than 3 the first-start guard runs, and the body gains tenant account,
        // soft token and app id before putDataToJsonObj; the caller's JSON is edited in place.
        if (PLATFORM_VERSION != 3) {
            String tenantAccount = EMMUtils.getTenantAccount(mContext);
            if (EMMUtils.isAppFirstStart(tenantAccount)) {
                mEMM.cbHandler.send2Callback(null, 24);
                return;
            }
            try {
                loginJson.put("tenantAccount", tenantAccount);
                loginJson.put("softToken", EMMTokenUtils.getSoftToken(mContext, curWData));
                loginJson.put("appId", curWData.m_appId);
                loginJson = EMMDataMgr.putDataToJsonObj(loginJson);
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }

        // mCertInfo travels with the request; for non-CA logins it is the empty AppCanCertVO made
        // by the caller.
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 3, loginJson, mCertInfo, emmAppVO);
        sEmmThread.start();
    }

    /**
     * 修改密码
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param changePwdJson
     */
    public void changePassword(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject changePwdJson) {
        // Operation code 11. Platforms other than 3 add the access token stored for this app id
        // and the soft token; if a put throws, objJsn stays null and a null body is sent.
        JSONObject objJsn = null;
        if (PLATFORM_VERSION != 3) {
            try {
                changePwdJson.put("accessToken", EMMTokenUtils.getAccessTokenByAppId(mContext, curWData.m_appId));
                changePwdJson.put("softToken", EMMTokenUtils.getSoftToken(mContext, curWData));
                objJsn = EMMDataMgr.putDataToJsonObj(changePwdJson);
            } catch (JSONException j) {
                j.printStackTrace();
            }
        } else {
            objJsn = changePwdJson;
        }
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 11, objJsn);
        sEmmThread.start();
    }

    /**
     * Sso登录
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param ssoLoginJson
     */
    public void ssoLogin(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject ssoLoginJson) {
        // Operation code 4. The soft token is added before enrichment; unlike login there is no
        // first-start check and no tenant field.
        if (PLATFORM_VERSION != 3) {
            try {
                ssoLoginJson.put("softToken", EMMTokenUtils.getSoftToken(mContext, curWData));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            ssoLoginJson = EMMDataMgr.putDataToJsonObj(ssoLoginJson);
        }
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 4, ssoLoginJson);
        sEmmThread.start();
    }

    /**
     * 绑定第三方与emm用户的关系
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param bindUser
     */
    public void bindUserRelation(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject bindUser) {
        // Operation code 5, built the same way as ssoLogin: soft token, then putDataToJsonObj,
        // both skipped on platform 3.
        if (PLATFORM_VERSION != 3) {

            try {
                bindUser.put("softToken", EMMTokenUtils.getSoftToken(mContext, curWData));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            bindUser = EMMDataMgr.putDataToJsonObj(bindUser);
        }
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 5, bindUser);
        sEmmThread.start();
    }

    /**
     * 解绑第三方与emm用户的关系
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param releaseJson
     */
    public void releaseUserRelation(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject releaseJson) {
        // Operation code 13, with the same payload handling as bindUserRelation.
        if (PLATFORM_VERSION != 3) {
            try {
                releaseJson.put("softToken", EMMTokenUtils.getSoftToken(mContext, curWData));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            releaseJson = EMMDataMgr.putDataToJsonObj(releaseJson);
        }

        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 13, releaseJson);
        sEmmThread.start();
    }

    /**
     * 验证验证码
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param validateInfo
     */
    public void validateCode(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject validateInfo) {
        // Operation code 6. The caller's JSON is sent as given on every platform, with no token
        // and no enrichment.
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 6, validateInfo);
        sEmmThread.start();
    }

    /**
     * 绑定时验证验证码
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param bindValidateInfo
     */
    public void validateBindCode(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject bindValidateInfo) {
        // Operation code 8, sent as given like validateCode.
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 8, bindValidateInfo);
        sEmmThread.start();
    }

    /**
     * 绑定其他信息
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param otherInfo
     */
    public void boundOtherInfo(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject otherInfo) {
        // Operation code 7, sent as given like validateCode.
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 7, otherInfo);
        sEmmThread.start();
    }

    /**
     * 注销
     *
     * @param mContext
     * @param curWData
     * @param cbHandler
     * @param logoutInfo
     */
    public void logout(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, JSONObject logoutInfo) {
        // Operation code 9. The stored access token is filled in when absent, and a jwtKey in the
        // input moves out of the body into emmAppVO with serviceType 1. Example: {"jwtKey":"k"}
        // becomes a body with the stored accessToken, plus softToken and enrichment on platforms
        // other than 3, sent with serviceType 1 and jwtKey k. A null input gets only the access
        // token and a default EMMAppVO.
        EMMAppVO emmAppVO = new EMMAppVO();
        try {
            if (null == logoutInfo) {
                logoutInfo = new JSONObject();
                logoutInfo.put("accessToken", EMMTokenUtils.getAccessTokenByAppId(mContext, curWData.m_appId));
            } else {
                if (!logoutInfo.has("accessToken")) {
                    logoutInfo.put("accessToken", EMMTokenUtils.getAccessTokenByAppId(mContext, curWData.m_appId));
                }
                if (logoutInfo.has("jwtKey")) {
                    emmAppVO.serviceType = 1;
                    emmAppVO.jwtKey = logoutInfo.optString("jwtKey");
                    logoutInfo.remove("jwtKey");
                }
            }
            if (PLATFORM_VERSION != 3) {
                logoutInfo.put("softToken", EMMTokenUtils.getSoftToken(mContext, curWData));
                logoutInfo = EMMDataMgr.putDataToJsonObj(logoutInfo);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // A fresh empty AppCanCertVO fills the certificate slot, as login does for non-CA logins.
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 9, logoutInfo, new AppCanCertVO(), emmAppVO);
        sEmmThread.start();
    }

    public void getVerificationImage(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler) {
        // Stays null on platform 3, so that platform sends request code 10 with no body; elsewhere
        // the body is just the enriched soft token.
        JSONObject objJsn = null;
        if (PLATFORM_VERSION != 3) {
            JSONObject json = new JSONObject();
            try {
                json.put("softToken", EMMTokenUtils.getSoftToken(mContext, curWData));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            objJsn = EMMDataMgr.putDataToJsonObj(json);
        }
        sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 10, objJsn);
        sEmmThread.start();
    }

    /**
     * Analytics calls are forwarded unchanged to AnalyticsAgent; EMMAgent keeps no state for them.
     */
    public void setEvent(String appId, String inEventID, String inAttri) {
        AnalyticsAgent.setEvent(appId, inEventID, inAttri);
    }

    public void beginEvent(String appId, String inEventID, String inKey, String inAttri) {
        AnalyticsAgent.beginEvent(appId, inEventID, inKey, inAttri);
    }

    public void endEvent(String appId, String inEventID, String inKey) {
        AnalyticsAgent.endEvent(appId, inEventID, inKey);
    }

    /**
     * Reads appParam from the preferences file named by mSPName, or an empty string when absent.
     */
    public String getOnlineParams(Context mContext, String mSPName) {
        return SharedPrefUtils.getString(mContext, mSPName, "appParam", "");
    }

    /**
     * 获取acc_token
     *
     * @param context
     * @param appid
     * @return
     */
    public String getAccessToken(Context context, String appid) {
        return EMMTokenUtils.getAccessTokenByAppId(context, appid);
    }

    public void removeAccessToken(Context context, String appid) {
        EMMTokenUtils.removeAccessTokenByAppId(context, appid);
    }

    /**
     * Reads disablePlugins from the mSPName preferences and replies with code 12, an empty string
     * when nothing is saved.
     */
    public void getDisablePlugins(Context mContext, EUExEMM.EMMHandler cbHandler, String mSPName) {
        cbHandler.send2Callback(SharedPrefUtils.getString(mContext, mSPName, "disablePlugins", ""), 12);
    }

    /**
     * Reads disableWindows from the same preferences and replies with code 13, an empty string
     * when nothing is saved.
     */
    public void getDisableWindows(Context mContext, EUExEMM.EMMHandler cbHandler, String mSPName) {
        cbHandler.send2Callback(SharedPrefUtils.getString(mContext, mSPName, "disableWindows", ""), 13);
    }

    /**
     * Example: a widget with app id a1, channel c, version 1.0 and key k gives
     * {"appId":"a1","channelCode":"c","version":"1.0","appKey":"k"}. Returns an empty string if
     * JSONStringer throws.
     */
    public String getWidgetInfo(Context mContext, EMMWWidgetData mCurWData) {
        String widgetInfo = "";
        try {
            widgetInfo = new JSONStringer().object().key("appId").value(mCurWData.m_appId).key("channelCode")
                    .value(mCurWData.m_channelCode).key("version").value(mCurWData.m_ver).key("appKey")
                    .value(mCurWData.m_appkey).endObject().toString();
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return widgetInfo;
    }

    /**
     * 获取客户端缓存的wgt启动上报结果
     *
     * @param mContext
     * @param mCurWData
     * @return
     */
    public String getWidgetReportResult(Context mContext, EMMWWidgetData mCurWData) {
        return EMMUtils.getWidgetReportResult(mContext, mCurWData);
    }

    /**
     * 获取客户端保存的softToken
     *
     * @param context
     * @param curWData
     * @return
     */
    public String getSoftToken(Context context, EMMWWidgetData curWData) {
        return EMMTokenUtils.getSoftToken(context, curWData);
    }

    /**
     * Runs on an AsyncTask worker thread, so send2Callback is called off the UI thread;
     * onPostExecute does nothing. Replies with code 15: the absolute path of the encrypted file on
     * success, or an empty string when the path cannot be resolved or encryption fails.
     */
    public void fileEncrypt(final Context context, final EMMWWidgetData mCurWData, final EUExEMM.EMMHandler cbHandler, final String path) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... parm) {
                // Resolves the given path for this widget through EMMDataMgr; an empty result
                // means the path is unusable and no file is touched.
                String newPath = EMMDataMgr.parsePath(context, mCurWData, path);
                if (TextUtils.isEmpty(newPath)) {
                    LogUtils.logDebugO("fileEncrypt: path--> " + newPath + " <--format error");
                    cbHandler.send2Callback("", 15);
                } else {
                    File file = new File(newPath);
                    boolean isSuccess = FileEncryption.encryptFile(file);
                    cbHandler.send2Callback(isSuccess ? file.getAbsolutePath() : "", 15);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Replies with code 16 from the worker thread: the destination's absolute path on success,
     * else an empty string. Both the raw and the resolved paths are checked for emptiness before
     * any file work.
     */
    public void fileDecrypt(final Context context, final EMMWWidgetData mCurWData, final EUExEMM.EMMHandler cbHandler, final String srcPath, final String dstPath) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... parm) {
                if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
                    LogUtils.logDebugO("fileDecrypt: srcPath--> " + srcPath + " <--  dstPath--> " + dstPath + " <--path params error");
                    cbHandler.send2Callback("", 16);
                    return null;
                }
                String srcPathParse = EMMDataMgr.parsePath(context, mCurWData, srcPath);
                String dstPathParse = EMMDataMgr.parsePath(context, mCurWData, dstPath);
                if (TextUtils.isEmpty(srcPathParse) || TextUtils.isEmpty(dstPathParse)) {
                    LogUtils.logDebugO("fileDecrypt: srcPath--> " + srcPathParse + " <--  dstPath--> " + dstPathParse + " <--format error");
                    cbHandler.send2Callback("", 16);
                    return null;
                }

                File srcFile = new File(srcPathParse);
                File dstFile = new File(dstPathParse);

                boolean isSuccess;
                // Equal resolved paths mean decrypting in place; otherwise the source is decrypted
                // into dstFile. Either way the reported path is dstFile's, which in the in-place
                // case is the source file itself.
                if (srcPathParse.equals(dstPathParse)) {
                    isSuccess = FileEncryption.decryptFile(srcFile);
                } else {
                    isSuccess = FileEncryption.decryptFileInCoverly(srcFile, dstFile);
                }
                cbHandler.send2Callback(isSuccess ? dstFile.getAbsolutePath() : "", 16);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * @param mContext
     * @return 租户账号
     */
    public String getTenantAccount(Context mContext) {
        return EMMUtils.getTenantAccount(mContext);
    }

    public void outputLogFile(Context mContext) {
        LogUtils.outputLogcatInfo(mContext);
    }

    /**
     * Operation code 14, using the same data-thread builder as the platform 3 login-property
     * request.
     */
    public void getGridList(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler) {
        sEmmThread = EMMThread.getGetDataThread(mContext,cbHandler, curWData, 14);
        sEmmThread.start();
    }

    public void saveGridListInfo(Context mContext, String resultInfo) {
        EMMDataMgr.saveGridListInfo(mContext, resultInfo);
    }

    /**
     * Operation code 15. The body holds only jwtToken and appId, with no platform check and no
     * enrichment, while userId and jwtkey travel separately in an HttpRequestHeadVO.
     */
    public void valitionJwtToken(Context mContext, EMMWWidgetData curWData, EUExEMM.EMMHandler cbHandler, ValitionJwtTokenVO jwtTokenVO) {
        try {
            JSONObject json = new JSONObject();
            json.put("jwtToken", jwtTokenVO.jwtToken);
            json.put("appId", curWData.m_appId);
            sEmmThread = EMMThread.getPostThread(mContext, cbHandler, curWData, 15, json, new HttpRequestHeadVO(jwtTokenVO.userId, jwtTokenVO.jwtkey));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        sEmmThread.start();
    }

    /**
     * 结束访问后台的线程
     */
    public void clear() {
        // finish is called before interrupt, and the field is cleared so a second clear does
        // nothing. An exception from either call is printed and swallowed, and then the field
        // stays set.
        if (sEmmThread != null) {
            try {
                sEmmThread.finish();
                sEmmThread.interrupt();
                sEmmThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 结束EMM插件服务寄宿页面
     *
     * @param inResultInfo
     * @param appId
     */
    public void finishWidget(String inResultInfo, String appId) {
        // Delegates to the stored EUExEMM with false as the third argument, so setEUExEMMInstance
        // must have run first.
        mEMM.finishWidget(inResultInfo, appId, false);
    }

}
