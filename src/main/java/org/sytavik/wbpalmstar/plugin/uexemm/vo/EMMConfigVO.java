/*
 * Three plain flags; each stays false until it is assigned after construction.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * Settings read from res/xml/plugin_uexemm_config.xml.
 */
public class EMMConfigVO {
    public boolean isExitApp;
    public boolean isShowUpgradeAuto;
    public boolean isShowUpgradeManual;
}
