/*
 * Downloads the patch zip named by the start report's newAppUrl into the cache dir and unpacks it
 * over the widget folder. It then reports ok or fail through the handler and wakes the report
 * thread. The temporary zip is deleted, and the callback and wake-up are sent, both after a
 * success and after a caught IOException, so the waiting thread is released either way.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Patch update of the main widget, run on the report thread: the patch zip is downloaded and
 * unpacked over the widget's folder, then the waiting report thread is released.
 */
public class WidgetPatchUpdate {

    public static void updateWidget(Context context, EMMStartReportResVO emmStatus, EMMThread thread,
                                    EUExEMM.EMMHandler handler, EMMWWidgetData wData) {
        // The millisecond timestamp keeps successive patch downloads from sharing one file name.
        File zip = new File(context.getCacheDir(), "widgetPatch" + System.currentTimeMillis() + ".zip");
        boolean ok = false;
        // On success the callback's info is the widget path; a caught IOException replaces it with
        // that exception's message.
        String info = wData.m_widgetPath;
        try {
            // A false return is turned into an IOException so that download and unzip failures
            // share one handling path.
            if (!EMMHttpURLConnection.getNetworkFile(context, wData, emmStatus.newAppUrl, "GET", zip)) {
                throw new IOException("patch download failed: " + emmStatus.newAppUrl);
            }
            unzip(zip, new File(wData.m_widgetPath));
            ok = true;
        } catch (IOException e) {
            LogUtils.logError("updateWidget", e);
            info = e.getMessage();
        }
        zip.delete();
        JSONObject json = new JSONObject();
        try {
            json.put("status", ok ? "ok" : "fail");
            json.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.send2Callback(json.toString(), 20);
        // The flag is cleared before the wake-up, and notify may only be called while holding the
        // thread object's monitor, hence the synchronized block.
        thread.setIsWaitingForUpdate(false);
        synchronized (thread) {
            thread.notify();
        }
    }

    /** Unpacks every entry into dir; an entry that would land outside dir fails the update. */
    private static void unzip(File zip, File dir) throws IOException {
        // The trailing separator stops a sibling such as /data/w2 from passing the prefix check
        // for /data/w.
        String root = dir.getCanonicalPath() + File.separator;
        byte[] buf = new byte[8192];
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zf.entries())) {
                File out = new File(dir, entry.getName());
                // Canonical paths resolve "..": entry "../x" under /data/w becomes /data/x, which
                // lacks the prefix, so the whole update fails.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the widget folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates the parent folders of a file entry whose directory entries are absent or
                // come later in the zip.
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
