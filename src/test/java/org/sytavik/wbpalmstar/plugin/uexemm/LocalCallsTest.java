/*
 * Checks calls that the plug-in answers mostly on the device: its host address, widget ids, file
 * encryption by widget path, event calls, the log file and the crypt JSON wrapper. Each test
 * starts its own host and reads results through the newest callback of a given name.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexcrypt.util.CryptUtil;

public class LocalCallsTest extends HostTestBase {

    @Test
    public void setEMMHostIsWhereRequestsGoAndWhatGetEMMHostSays() throws Exception {
        start(null);
        run("getEMMHost");
        // start() already set the host to the server's address, so that address is what comes
        // back.
        assertEquals(host.server.getAddress(), last("cbGetEMMHost"));
        run("setEMMHost {\"EMMHost\":\"http://127.0.0.1:9\"}", "getEMMHost", "initEMM",
                "widgetStartReport {\"tenantAccount\":\"t1\"}", "regist {\"loginName\":\"a\",\"password\":\"p\"}");
        assertEquals("http://127.0.0.1:9", last("cbGetEMMHost"));
        // regist answers with a network error, which shows that requests follow the address set by
        // setEMMHost.
        assertTrue(last("cbRegist").contains("Network error"));
    }

    @Test
    public void getWidgetInfoGivesTheWidgetsIds() throws Exception {
        start(null);
        run("getWidgetInfo");
        JSONObject info = new JSONObject(last("cbGetWidgetInfo"));
        assertEquals("app1", info.getString("appId"));
        assertEquals("channel1", info.getString("channelCode"));
        assertEquals("1.0.0", info.getString("version"));
        assertEquals("ENCODED_APP_KEY", info.getString("appKey"));
    }

    @Test
    public void fileEncryptAndDecryptInPlaceOrToAnotherPath() throws Exception {
        start(null);
        File plain = new File(host.root.m_widgetPath, "data/a.txt");
        plain.getParentFile().mkdirs();
        byte[] text = "hello file".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);
        run("fileEncrypt \"wgt://data/a.txt\"");
        assertEquals(plain.getAbsolutePath(), last("cbFileEncrypt"));
        assertFalse(new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8).contains("hello"));

        // Decrypting to another path writes b.txt and leaves a.txt encrypted, which the next step
        // relies on.
        run("fileDecrypt \"wgt://data/a.txt\" \"wgt://data/b.txt\"");
        File copy = new File(host.root.m_widgetPath, "data/b.txt");
        assertEquals(copy.getAbsolutePath(), last("cbFileDecrypt"));
        assertArrayEquals(text, Files.readAllBytes(copy.toPath()));

        run("fileDecrypt \"wgt://data/a.txt\" \"wgt://data/a.txt\"");
        assertArrayEquals(text, Files.readAllBytes(plain.toPath()));
        // a.txt is plain by now, so this decrypt is refused and the callback is empty.
        run("fileDecrypt \"wgt://data/a.txt\" \"wgt://data/c.txt\"");
        assertEquals("", last("cbFileDecrypt"));
        // A missing file and a scheme that does not resolve also answer with empty text.
        run("fileEncrypt \"wgt://data/missing.txt\"");
        assertEquals("", last("cbFileEncrypt"));
        run("fileEncrypt \"nowhere:a.txt\"");
        assertEquals("", last("cbFileEncrypt"));
    }

    @Test
    public void eventsAnswerOnErrorOnPlatformFour() throws Exception {
        start(null);
        // Each event call answers with onError naming itself instead of returning its own
        // callback.
        run("setEvent \"e1\"");
        assertTrue(last("onError").contains("without method setEvent"));
        run("beginEvent \"e1\" \"k\"");
        assertTrue(last("onError").contains("without method beginEvent"));
        run("endEvent \"e1\" \"k\"");
        assertTrue(last("onError").contains("without method endEvent"));
    }

    @Test
    public void outputLogFileWritesThePluginsLogLines() throws Exception {
        start(null);
        run("getWidgetInfo", "outputLogFile");
        // listFiles returns null if the folder was never made, so that case also fails at this
        // line.
        File[] logs = new File(host.activity.getExternalFilesDir(null), "log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("getWidgetInfo"));
    }

    @Test
    public void change2CryptJsonStrWrapsTheText() {
        // The inner quote must come out escaped inside the cryptText value.
        assertEquals("{\"cryptText\":\"a\\\"b\"}", CryptUtil.change2CryptJsonStr("a\"b"));
    }
}
