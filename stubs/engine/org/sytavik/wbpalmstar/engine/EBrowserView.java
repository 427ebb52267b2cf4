/*
 * Stand-in for the hybrid-app engine's page view (the engine is not part of this project): it only
 * tells which widget the page belongs to and which window shows it.
 */
package org.sytavik.wbpalmstar.engine;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EBrowserView {

    private final WWidgetData mCurrentWidget;
    private final WWidgetData mRootWidget;
    private final EBrowserWindow mWindow;

    public EBrowserView(WWidgetData currentWidget, WWidgetData rootWidget, EBrowserWindow window) {
        mCurrentWidget = currentWidget;
        mRootWidget = rootWidget;
        mWindow = window;
    }

    public WWidgetData getCurrentWidget() {
        return mCurrentWidget;
    }

    public WWidgetData getRootWidget() {
        return mRootWidget;
    }

    /** null when the view is not shown in a window. */
    public EBrowserWindow getBrowserWindow() {
        return mWindow;
    }
}
