/*
 * Three tests run in name order inside one JVM, so a_ sees the plug-in before any initEMM has run
 * and b_ sees status checking still on before any disableCheckAppStatus call. They show three
 * things: a report sent early is answered only after initEMM's callback, disableCheckAppStatus
 * drops the status dialog, and a sub-widget binds its device before reporting while its erase
 * leaves the main widget intact.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

/** Needs the plug-in's static state as a fresh JVM has it: not yet initialized, app status checked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest extends HostTestBase {

    /**
     * Report line carrying tenant account t1, shared by a_ and b_.
     */
    private static final String T1 = "widgetStartReport {\"tenantAccount\":\"t1\"}";

    @Test
    public void a_initEMMAnswersOkThenTheReportAnswerHeldBeforeIt() throws Exception {
        start(null);
        run(T1);
        // Because it was sent before initEMM, the report has no answer yet.
        assertEquals(0, count("onStartReportComplete"));
        run("initEMM");
        // The exact list fixes the order: initEMM's callback comes first, then the held report
        // answer.
        assertEquals(Arrays.asList("uexEMM.cbInitEMM(0,0,{\"status\":\"ok\"})",
                "uexEMM.onStartReportComplete(1,1,{\"status\":\"ok\"})"), EUExBase.CALLBACKS);
    }

    @Test
    public void b_disableCheckAppStatusSkipsTheWidgetStatusCheck() throws Exception {
        startReported("{\"report\":{\"widgetStatus\":\"000\"}}");
        assertNotNull(host.showingDialog());
        // Dismissed here so that the later null check can only catch a dialog shown by the second
        // report.
        host.showingDialog().dismiss();
        // startReported already produced one report answer, so counting starts from this value.
        int reports = count("onStartReportComplete");
        run("disableCheckAppStatus", T1);
        assertEquals(reports + 1, count("onStartReportComplete"));
        assertNull(host.showingDialog());
    }

    @Test
    public void c_subWidgetBindsWithMainTokenFirstAndItsEraseTouchesOnlyIt() throws Exception {
        startReported("{\"reports\":{\"app2\":{\"eraseData\":\"true\"}}}");
        run("disableCheckAppStatus", "!launch", "regist {\"loginName\":\"alice\",\"password\":\"p\"}",
                "login {\"loginName\":\"alice\",\"password\":\"p\"}", "getAccessToken",
                "setSubWidgetIsBindDevice {\"appId\":\"app2\",\"isBindDevice\":true}");
        // Kept to show that the sub-widget's run leaves the main widget's token unchanged.
        String token = last("cbGetAccessToken");
        File mainPage = new File(host.root.m_widgetPath, "index.html");
        File subPage = new File(host.activity.getFilesDir(), "widgets/app2/index.html");
        // One page goes in each widget directory: app2's directory must disappear and the main one
        // must survive.
        for (File page : new File[]{mainPage, subPage}) {
            page.getParentFile().mkdirs();
            Files.write(page.toPath(), "x".getBytes(UTF_8));
        }

        String out = StartReportTest.printed(this, "!subwidget app2");
        int bind = out.indexOf("[emm] /emm/v4/subWidgetBindDevice -> 0");
        // A missing startReport line makes indexOf return -1, so the check bind < -1 fails in that
        // case too.
        assertTrue(out, bind >= 0 && bind < out.indexOf("[emm] /emm/v4/startReport"));
        assertTrue(EUExBase.CALLBACKS.contains("finishWidget(app2) widget closed"));
        assertFalse(subPage.getParentFile().exists());

        assertTrue(mainPage.exists());
        run("!main", "getTenantAccount", "getAccessToken");
        assertEquals("t1", last("cbGetTenantAccount"));
        assertFalse(token.isEmpty());
        assertEquals(token, last("cbGetAccessToken"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
