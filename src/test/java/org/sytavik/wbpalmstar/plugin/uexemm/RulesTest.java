/*
 * Tests the helper rules that the calls depend on, mostly without a host: v4-to-v3 answer
 * conversion, path resolution, grid look-ups from saved lists, the RC4 and file ciphers, and the
 * dialogs a failed start report leaves under forced connection. The two report tests start a host
 * and turn on isForceConnected through a "!status" line.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/** The rules the calls rest on: wire format, paths, grid look-up, ciphers, report retries. */
public class RulesTest extends HostTestBase {

    @Test
    public void wireFormatTurnsV4AnswersIntoV3AndReportInfo() {
        // Code 0 turns data into ok info, code 7 turns message into fail info, and text that is
        // not JSON becomes the fail info unchanged.
        assertEquals("{\"status\":\"ok\",\"info\":{\"a\":1}}", EMMDataMgr.changeToV3Result("{\"code\":0,\"data\":{\"a\":1}}"));
        assertEquals("{\"status\":\"fail\",\"info\":\"no\"}", EMMDataMgr.changeToV3Result("{\"code\":7,\"message\":\"no\"}"));
        assertEquals("{\"status\":\"fail\",\"info\":\"<html>\"}", EMMDataMgr.changeToV3Result("<html>"));
        WidgetStartUpVO failed = EMMDataMgr.changeToWidgetStartUpInfo("{\"code\":1005,\"message\":\"off\"}");
        assertEquals(1005, failed.getErrorCode());
        assertEquals("off", failed.getResult());
        // Empty text yields errorCode -1 and an empty result instead of an exception.
        WidgetStartUpVO empty = EMMDataMgr.changeToWidgetStartUpInfo("");
        assertEquals(-1, empty.getErrorCode());
        assertEquals("", empty.getResult());
        // A fail status yields empty text even though info holds the key.
        assertEquals("", EMMDataMgr.parseValueFromV3Result("{\"status\":\"fail\",\"info\":{\"accessToken\":\"x\"}}", "accessToken"));
    }

    @Test
    public void pathsResolveAgainstTheWidgetOrNotAtAll() {
        EMMWWidgetData wData = new EMMWWidgetData();
        wData.m_widgetPath = "/w/";
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("/w/a.txt", EMMDataMgr.parsePath(context, wData, "wgt://a.txt"));
        assertEquals("/w/wgtRes/a.txt", EMMDataMgr.parsePath(context, wData, "res://a.txt"));
        assertEquals("/d/a.txt", EMMDataMgr.parsePath(context, wData, "file:///d/a.txt"));
        assertEquals("/d/a.txt", EMMDataMgr.parsePath(context, wData, "/d/a.txt"));
        assertEquals("", EMMDataMgr.parsePath(context, wData, "box://a.txt"));
    }

    @Test
    public void gridLookUpsReadTheSavedOkGridList() {
        Context context = RuntimeEnvironment.getApplication();
        EMMDataMgr.saveGridListInfo(context, "{\"status\":\"ok\",\"info\":[{\"jwtKey\":\"k1\",\"gridHost\":\"h1\",\"appIds\":[\"a\"]},"
                + "{\"jwtKey\":\"k2\",\"gridHost\":\"h2\",\"appIds\":[\"b\"]}]}");
        // This failing list does not replace the first one, because the look-ups below still find
        // k2 and h2.
        EMMDataMgr.saveGridListInfo(context, "{\"status\":\"fail\",\"info\":[]}");
        assertEquals("h2", EMMUtils.getGridHost(context, "k2"));
        assertEquals("k2", EMMUtils.getJwtKeyForAppid(context, "b"));
        // a is in a grid's appIds, which gives service type 1; c is in none, which gives 0.
        assertEquals(1, EMMUtils.getServiceTypeForAppid(context, "a"));
        assertEquals(0, EMMUtils.getServiceTypeForAppid(context, "c"));
        assertEquals("", EMMUtils.getGridHost(context, "k9"));
    }

    @Test
    public void ciphersAreRealAndRefuseWhatTheyDidNotWrite() throws Exception {
        byte[] plain = "Plaintext".getBytes();
        // RC4 with key "Key" must produce exactly this hex output.
        assertEquals("bbf316e8d940af0ad3", HexConverter.binaryToHexString(RC4Encryption.os_encrypt(plain, plain.length, "Key")));
        File file = File.createTempFile("plain", ".txt");
        Files.write(file.toPath(), plain);
        // A file that was never encrypted is refused, and its bytes stay as they were written.
        assertFalse(FileEncryption.decryptFile(file));
        assertEquals("Plaintext", new String(Files.readAllBytes(file.toPath())));
        assertTrue(FileEncryption.encryptFile(file));
        File copy = new File(file.getPath() + ".copy");
        // Decrypts into a separate copy and leaves the source encrypted, so the in-place decrypt
        // after it still succeeds.
        assertTrue(FileEncryption.decryptFileInCoverly(file, copy));
        assertEquals("Plaintext", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(FileEncryption.decryptFile(file));
        assertEquals("Plaintext", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void unansweredReportEndsInTheMamFailureWithRetry() throws Exception {
        start(null);
        // Force connect is on and the host points at an address that fails: the report answers
        // errorCode -1 and a Retry dialog remains.
        run("!status {\"isForceConnected\":true}", "initEMM", "setEMMHost {\"EMMHost\":\"http://127.0.0.1:9\"}",
                "widgetStartReport {\"tenantAccount\":\"t1\"}");
        assertTrue(last("onStartReportComplete").contains("\"errorCode\":-1"));
        AlertDialog dialog = (AlertDialog) host.showingDialog();
        assertEquals(EUExUtil.getString("plugin_uexemm_mamfail_msg"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void forceConnectWithoutNetworkShowsOnlyTheExitDialog() throws Exception {
        start(null);
        // With the network off under force connect, there is no report answer at all and the
        // dialog's button is Exit, not Retry.
        run("initEMM", "!status {\"isForceConnected\":true}", "!network off", "widgetStartReport {\"tenantAccount\":\"t1\"}");
        AlertDialog dialog = (AlertDialog) host.showingDialog();
        assertEquals(EUExUtil.getString("plugin_uexemm_mamfail_msg"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, count("onStartReportComplete"));
    }
}
