package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * A request's outcome: result is the response body ("" on failure), errorCode the code (-1 on failure).
 */
public class WidgetStartUpVO {
    private String result = "";
    /**
     * Defaults to 0, which isWidgetStartReportSuccess counts as success, so
     * changeToWidgetStartUpInfo sets -1 before parsing.
     */
    private int errorCode;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
