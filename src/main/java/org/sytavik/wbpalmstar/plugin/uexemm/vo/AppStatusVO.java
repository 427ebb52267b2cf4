/*
 * Plain switches, all false until set. RulesTest's "!status" line sends isForceConnected; with it
 * on, an unreachable or offline start report ends in a dialog.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * Switches handed in by the loader through EMMAgent.setAppStatus.
 */
public class AppStatusVO {
    public boolean startReport;
    public boolean isCheckAppSign;
    public boolean isCertificate;
    public boolean isCheckService;
    public boolean isOfflineLogin;
    public boolean isForceConnected;
    public boolean isPatchUpdate;
    public boolean widgetStatus;
    public boolean widgetPush;
    public boolean appUpdate;
    public boolean widgetParam;
    public boolean widgetAnalytics;
    public boolean checkRoot;
}
