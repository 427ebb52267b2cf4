package org.sytavik.wbpalmstar.plugin.uexemm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Process;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.wbpalmstar.host.EmmHost;

public class StartReportTest extends HostTestBase {

    /**
     * A start-report call for tenant "t1". Tests run it again after a "!status" change so that the
     * plug-in reports once more under the new status.
     */
    private static final String T1 = "widgetStartReport {\"tenantAccount\":\"t1\"}";

    /** Runs the lines and returns what they printed (the host's events and the stand-in's requests). */
    static String printed(HostTestBase test, String... lines) throws Exception {
        // System.out is swapped for the whole process, so the buffer also catches lines printed on
        // other threads while the lines run: recorded callbacks, host events, the stub PushService
        // and the server's request log. The finally block restores it even if a line throws, so
        // later output is printed as usual.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            test.run(lines);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * AlertDialog shows its message text in the platform's android.R.id.message view, so this
     * reads the text the user would see.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * True only while the activity window's attributes carry the FLAG_SECURE bit.
     */
    private boolean secure() {
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * The report callback carries opCode 1 on the first report and 0 after a "!launch". The call
     * with an empty tenant account is expected to raise onAppFirstStart once and to add no third
     * onStartReportComplete.
     */
    @Test
    public void manualReportAnswersOpCodeOneLaunchZeroNoTenantFirstStart() throws Exception {
        startReported(null);
        assertEquals("uexEMM.onStartReportComplete(1,1,{\"status\":\"ok\"})",
                EmmHost.lastCallback("uexEMM.onStartReportComplete"));
        run("!launch");
        assertEquals("uexEMM.onStartReportComplete(0,1,{\"status\":\"ok\"})",
                EmmHost.lastCallback("uexEMM.onStartReportComplete"));
        run("widgetStartReport {\"tenantAccount\":\"\"}");
        assertEquals(1, count("onAppFirstStart"));
        assertEquals(2, count("onStartReportComplete"));
    }

    /**
     * The server refuses the report with code 1005, and the plug-in passes the code and message on
     * inside "info". No dialog is shown while isForceConnected is false, as in the default status.
     * With force-connect on, the report after T1 shows the message, and Retry reports once more,
     * giving three completions in all.
     */
    @Test
    public void failingCodeAnswersFailAndForceConnectShowsMamFailWhoseRetryReportsAgain() throws Exception {
        startReported("{\"reportCode\":1005,\"reportMessage\":\"app disabled\"}");
        JSONObject answer = new JSONObject(last("onStartReportComplete"));
        assertEquals("fail", answer.getString("status"));
        assertEquals(1005, answer.getJSONObject("info").getInt("errorCode"));
        assertEquals("app disabled", answer.getJSONObject("info").getString("errorInfo"));
        assertNull(host.showingDialog());

        run("!status {\"isForceConnected\":true}", T1);
        assertEquals("app disabled", message(host.showingDialog()));
        run("!click Retry");
        assertEquals(3, count("onStartReportComplete"));
    }

    @Test
    public void eraseDataWipesMainAppButCopyAssetsFlagAndEndsProcess() throws Exception {
        start("{\"report\":{\"eraseData\":\"true\"}}");
        host.activity.getSharedPreferences("widgetOneConfig", 0).edit().putBoolean("copyAssetsFinish", true).commit();
        // A one-byte page in the main widget folder, whose removal proves the folder was wiped.
        File page = new File(host.root.m_widgetPath, "index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), new byte[]{1});

        run("initEMM", T1, "getTenantAccount");
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("erased"));
        assertEquals("", last("cbGetTenantAccount"));
        assertFalse(page.exists());
        assertTrue(host.activity.getSharedPreferences("widgetOneConfig", 0).getBoolean("copyAssetsFinish", false));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // An erased app ends its process without ever answering the page.
        assertEquals(0, count("onStartReportComplete"));
    }

    @Test
    public void closedWidgetShowsExitDialogWithoutHintUrlAndOpenOpensIt() throws Exception {
        // widgetStatus "000" marks the widget closed. The URL is cut out of the shown hint and is
        // opened by the neutral button instead.
        startReported("{\"report\":{\"widgetStatus\":\"000\",\"closeHints\":\"Closed, see http://example.com/why\"}}");
        AlertDialog dialog = (AlertDialog) host.showingDialog();
        assertEquals("Closed, see ", message(dialog));
        // clicked here, not by "!click", so the host does not take the started activity first
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("http://example.com/why", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newAppUrlShowsUpdateDialogAndHoldsTheAnswerUntilClicked() throws Exception {
        // needConfirm holds the completion callback until the update dialog is answered. Cancel
        // releases it as a plain "ok".
        startReported("{\"report\":{\"newAppUrl\":\"http://example.com/app.apk\",\"needConfirm\":\"true\"}}");
        assertTrue(message(host.showingDialog()).contains("http://example.com/app.apk"));
        assertEquals(0, count("onStartReportComplete"));
        run("!click Cancel");
        assertEquals("{\"status\":\"ok\"}", last("onStartReportComplete"));
    }

    @Test
    public void patchFilesLandInWidgetFolderThenOnWidgetPatchUpdate() throws Exception {
        Path dir = Files.createTempDirectory("emm-files");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("patch.zip")))) {
            for (String name : new String[]{"index.html", "js/new.js"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(UTF_8));
            }
        }
        JSONObject report = new JSONObject().put("newAppUrl", "${emm}/files/patch.zip").put("pkgType", "patch")
                .put("forceUpdate", "true");
        startReported(new JSONObject().put("report", report).put("filesDir", dir.toString()).toString());
        for (String name : new String[]{"index.html", "js/new.js"}) {
            assertEquals(name, new String(Files.readAllBytes(new File(host.root.m_widgetPath, name).toPath()), UTF_8));
        }
        assertEquals("ok", new JSONObject(last("onWidgetPatchUpdate")).getString("status"));
        // A forced patch update still completes the report exactly once.
        assertEquals(1, count("onStartReportComplete"));
    }

    @Test
    public void okReportGivesParamsListsRawResultAndStartsPush() throws Exception {
        JSONObject report = new JSONObject().put("appParam", "{\"theme\":\"dark\"}")
                .put("widgetPlugins", "[\"uexCamera\"]").put("widgetWnds", "[\"settings\"]");
        start(new JSONObject().put("report", report).toString());
        // The stub PushService prints "push on" when it is started with a "type" extra of 1.
        assertTrue(printed(this, "initEMM", T1).contains("PushService started, push on"));
        run("updateParams", "getDisablePlugins", "getDisableWindows", "getWidgetReportResult");
        assertEquals("{\"theme\":\"dark\"}", last("cbUpdateParams"));
        assertEquals("[\"uexCamera\"]", last("cbGetDisablePlugins"));
        assertEquals("[\"settings\"]", last("cbGetDisableWindows"));
        JSONObject raw = new JSONObject(last("cbGetWidgetReportResult"));
        assertEquals("ok", raw.getString("status"));
        assertEquals("[\"uexCamera\"]", raw.getString("widgetPlugins"));

        // Turning widgetParam off in the app status makes the next report leave updateParams
        // empty.
        run("!status {\"widgetParam\":false}", T1, "updateParams");
        assertEquals("", last("cbUpdateParams"));
    }

    @Test
    public void launchAfterReportThatTurnedScreenshotsOffSetsFlagSecure() throws Exception {
        // Turning screenshots off in a report does not set the flag at once. It takes effect on
        // the next launch.
        startReported("{\"report\":{\"enableScreenShot\":false}}");
        assertFalse(secure());
        run("!launch");
        assertTrue(secure());
    }
}
