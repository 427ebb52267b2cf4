package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * serviceType 0: default EMM host; 1: the grid host chosen by jwtKey.
 */
public class EMMAppVO {
    /**
     * Tests show appIds absent from the saved grid list get serviceType 0.
     */
    public int serviceType;
    public String jwtKey;
    public String tenantAccount;
}
