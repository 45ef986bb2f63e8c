/*
 * Error event built through the WindError factory, carrying category, stage, code and message
 * under the event name "error". The code is stored as its decimal string.
 */
package com.velrilio.sdk.point;

/**
 * 错误打点实体
 */
public class PointEntityWMError extends PointEntityWind {

    private PointEntityWMError(String category, String stage, int errorCode, String message) {
        super(category, "error");
        put("stage", stage);
        put("error_code", String.valueOf(errorCode));
        put("msg", message);
    }

    public static PointEntityWMError WindError(String category, String stage, int errorCode, String message) {
        return new PointEntityWMError(category, stage, errorCode, message);
    }

    public void setAdtype(String v) { put("ad_type", v); }
}
