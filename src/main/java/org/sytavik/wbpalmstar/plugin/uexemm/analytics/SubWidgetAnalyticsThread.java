package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Analytics sender of a sub widget; replaced (stopSelf) when another sub widget reports.
 */
public class SubWidgetAnalyticsThread extends AnalyticsThread {

    public SubWidgetAnalyticsThread(EMMWWidgetData wData, Context context, int reportMethod) {
        super(context, wData, reportMethod);
    }

    /**
     * The thread ends at its next sleep or loop test; events already taken are still sent.
     */
    public void stopSelf() {
        interrupt();
    }
}
