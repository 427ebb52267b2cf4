/*
 * Stands in for the hybrid-app engine and its loader on Robolectric (neither is part of this project):
 * an Activity, the widgets, the plug-in's start hooks, the device's network switch, and a person who
 * reads the shown dialogs, types into them and clicks their buttons. Each call line runs on the main
 * thread like a page's call; the host then waits until the plug-in's background work has answered.
 */
package org.sytavik.wbpalmstar.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EBrowserWindow;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.EngineWDataManager;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EmmHost {

    /** The loader's app status unless a "!status" line changes it. */
    public static final String DEFAULT_STATUS = "{\"startReport\":true,\"isCheckAppSign\":true,"
            + "\"isCertificate\":false,\"isCheckService\":false,\"isOfflineLogin\":true,\"isForceConnected\":false,"
            + "\"isPatchUpdate\":true,\"widgetStatus\":true,\"widgetPush\":true,\"appUpdate\":true,"
            + "\"widgetParam\":true,\"widgetAnalytics\":true,\"checkRoot\":true}";

    public final EmmServerStandIn server;
    public final Activity activity;
    public final WWidgetData root = new WWidgetData();
    public final EMMWWidgetData rootData;
    public final EUExEMM main;
    public EUExEMM current;

    private final NetworkInfo mNetwork;
    private final Set<Dialog> mPrinted = new HashSet<Dialog>();
    private boolean mKilled;
    private boolean mSecure;

    public EmmHost(String settingsJson) throws Exception {
        server = new EmmServerStandIn(settingsJson);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mNetwork = connectivity().getActiveNetworkInfo();
        root.m_appId = "app1";
        root.m_ver = "1.0.0";
        root.m_channelCode = "channel1";
        root.m_wgtType = 0;
        root.m_widgetPath = new File(activity.getFilesDir(), "widget").getAbsolutePath() + "/";
        root.m_indexUrl = "file://" + root.m_widgetPath + "index.html";
        EUExEMM.onActivityCreate(activity);
        setStatus("{}");
        main = new EUExEMM(activity, new EBrowserView(root, root, new EBrowserWindow()));
        current = main;
        rootData = EngineWDataManager.wWidgetData2Plugin(root);
        EMMAgent.getInstance().initApp(activity, rootData, new HostStartReportListener());
    }

    /** Runs one line: a plug-in call "name arg…" (args as JSON values) or a "!…" host line. */
    public void run(String line) throws Exception {
        line = line.replace("${emmca}", server.getCaAddress()).replace("${emm}", server.getAddress());
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "!network":
                shadowOf(connectivity()).setActiveNetworkInfo("off".equals(rest) ? null : mNetwork);
                break;
            case "!status":
                setStatus(rest);
                break;
            case "!launch":
                EUExEMM.onActivityCreate(activity);
                EMMAgent.getInstance().initApp(activity, rootData, new HostStartReportListener());
                EMMAgent.getInstance().widgetStartup(activity, rootData, main.cbHandler, true, null);
                break;
            case "!subwidget":
                openSubWidget(rest);
                break;
            case "!main":
                current = main;
                break;
            case "!type":
                findViews(showingDialog().getWindow().getDecorView(), EditText.class).get(0).setText(rest);
                break;
            case "!click":
                clickButton(rest);
                break;
            default:
                List<String> args = new ArrayList<String>();
                JSONTokener tokener = new JSONTokener(rest);
                while (tokener.more()) {
                    args.add(String.valueOf(tokener.nextValue()));
                }
                EUExEMM.class.getMethod(parts[0], String[].class).invoke(current, (Object) args.toArray(new String[0]));
        }
        waitIdle();
    }

    public void stop() {
        server.stop();
    }

    public static String lastCallback(String name) {
        synchronized (EUExBase.CALLBACKS) {
            for (int i = EUExBase.CALLBACKS.size() - 1; i >= 0; i--) {
                if (EUExBase.CALLBACKS.get(i).startsWith(name + "(")) {
                    return EUExBase.CALLBACKS.get(i);
                }
            }
        }
        return null;
    }

    public Dialog showingDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void setStatus(String json) throws Exception {
        JSONObject status = EmmServerStandIn.merge(new JSONObject(DEFAULT_STATUS),
                new JSONObject(json.isEmpty() ? "{}" : json));
        EMMAgent.getInstance().setAppStatus(DataHelper.gson.fromJson(status.toString(), AppStatusVO.class));
    }

    private void openSubWidget(String appId) {
        WWidgetData sub = new WWidgetData();
        sub.m_appId = appId;
        sub.m_ver = "1.0.0";
        sub.m_channelCode = root.m_channelCode;
        sub.m_wgtType = 1;
        sub.m_widgetPath = new File(activity.getFilesDir(), "widgets/" + appId).getAbsolutePath() + "/";
        sub.m_indexUrl = "file://" + sub.m_widgetPath + "index.html";
        current = new EUExEMM(activity, new EBrowserView(sub, root, new EBrowserWindow()));
        EMMAgent.getInstance().widgetStartup(activity, EngineWDataManager.wWidgetData2Plugin(sub),
                current.cbHandler, true, null);
    }

    private void clickButton(String label) {
        for (TextView view : findViews(showingDialog().getWindow().getDecorView(), Button.class)) {
            if (label.equals(view.getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Waits until no plug-in thread works and no callback came for a while, then lets delayed messages run. */
    private void waitIdle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int count = -1;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            printEvents();
            if (workerBusy() || count != EUExBase.CALLBACKS.size()) {
                count = EUExBase.CALLBACKS.size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        printEvents();
    }

    private static boolean workerBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            boolean worker = thread instanceof EMMThread || thread.getName().startsWith("AsyncTask");
            if (worker && thread.getState() == Thread.State.RUNNABLE
                    || thread instanceof EMMThread && thread.getState() == Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /** Prints what a person would see: new dialogs, opened pages, started services, the app's end. */
    private void printEvents() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && mPrinted.add(dialog)) {
                StringBuilder text = new StringBuilder("[dialog]");
                for (TextView view : findViews(dialog.getWindow().getDecorView(), TextView.class)) {
                    if (view.getVisibility() == View.VISIBLE && (view.getText().length() > 0 || view instanceof EditText)) {
                        text.append(view instanceof Button ? " [" + view.getText() + "]"
                                : view instanceof EditText ? " <" + view.getHint() + ">" : " " + view.getText() + " |");
                    }
                }
                System.out.println(text);
            }
        }
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("[opened] " + intent.getData());
        }
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            System.out.println("[service] " + intent.getComponent().getClassName());
            try {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!mSecure && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            mSecure = true;
            System.out.println("[window] FLAG_SECURE: screenshots blocked");
        }
        if (!mKilled && ShadowProcess.wasKilled(Process.myPid())) {
            mKilled = true;
            System.out.println("[process ended]");
        }
    }

    private static <T extends View> List<T> findViews(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
