/*
 * Posts the analytics events that AnalyticsAgent has kept for one appId to the analytics event
 * URL. Each pass takes the batch out of the agent before sending it, so a batch is posted once
 * whatever the response, and the response is only logged. The thread then either stops or sleeps
 * and repeats.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Sends the kept analytics events of one app: once when reportMethod is 0, otherwise every
 * reportMethod minutes until interrupted.
 */
public class AnalyticsThread extends Thread {

    private final Context mContext;
    private final EMMWWidgetData mWData;
    private final int mReportMethod;

    public AnalyticsThread(Context context, EMMWWidgetData wData, int reportMethod) {
        mContext = context;
        mWData = wData;
        mReportMethod = reportMethod;
    }

    @Override
    public void run() {
        try {
            do {
                String events = AnalyticsAgent.takeEvents(mWData.m_appId);
                if (events != null) {
                    // The URL ends in "softToken=", so the soft token is appended directly as its
                    // value.
                    String url = EMMURLMgr.getUrlAnalyticsEvent() + EMMTokenUtils.getSoftToken(mContext, mWData);
                    String res = EMMHttpURLConnection.sendPostRequestByStream(mContext, mWData, url, events).getResult();
                    LogUtils.logDebug("analytics res == " + res);
                }
                if (mReportMethod <= 0) {
                    break;
                }
                // Converts minutes to milliseconds as a long, so reportMethod 5 sleeps 300000 ms.
                // An interrupt during the sleep lands in the catch and ends the thread, and an
                // interrupt set while sending makes the next sleep throw at once.
                Thread.sleep(mReportMethod * 60000L);
            } while (!isInterrupted());
        } catch (InterruptedException e) {
            LogUtils.logDebug("analytics thread stopped: " + mWData.m_appId);
        }
    }
}
