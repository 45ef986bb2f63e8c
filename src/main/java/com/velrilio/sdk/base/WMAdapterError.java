/*
 * Error value that an adapter passes through the connector callbacks. It holds an integer code and
 * a message, and toString renders them as "[code] message", the same format WindMillError uses.
 */
package com.velrilio.sdk.base;

/**
 * 渠道适配器错误
 */
public class WMAdapterError {

    private final int errorCode;
    private final String message;
    private String externalErrorCode = "";

    public WMAdapterError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getExternalErrorCode() {
        return externalErrorCode;
    }

    @Override
    public String toString() {
        return "[" + errorCode + "] " + message;
    }
}
