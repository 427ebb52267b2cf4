/*
 * Plain holder of one parsed start report; EMMDataMgr.parseStartReportJsonResult fills each string
 * field, with "" for a key the report lacks.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * The server's start-report policy.
 */
public class EMMStartReportResVO {
    public String status;
    public String info;
    public String eraseData;
    /**
     * True when the report omits this key.
     */
    public boolean enableScreenShot;
    public String pushMes;
    public String appParam;
    public String widgetPlugins;
    public String widgetWnds;
    public String reportMethod;
    public String widgetStatus;
    public String closeHints;
    public String newAppUrl;
    public String forceUpdate;
    public String needConfirm;
    public String pkgType;
    public String strategyId;
}
