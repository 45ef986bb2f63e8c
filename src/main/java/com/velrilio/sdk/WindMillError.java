/*
 * Lists the SDK's error codes, each pairing a fixed integer with a default message. The codes are
 * grouped by hundreds: 6001xx for request preconditions, 6002xx for request, network and strategy
 * failures, 6003xx for adapter problems and bid filtering, and 6004xx for playback. toString
 * formats an entry as "[600100] sdk is not initialized". Because each enum constant is a single
 * shared object, a message changed through setMessage is seen by every later user of that
 * constant.
 */
package com.velrilio.sdk;

/**
 * 聚合SDK错误码（消息可由调用方改写）
 */
public enum WindMillError {

    ERROR_NOT_INIT(600100, "sdk is not initialized"),
    ERROR_PLACEMENT_ID_IS_EMPTY(600101, "placement id is empty"),
    ERROR_GDPR_DENIED(600102, "gdpr consent denied"),
    ERROR_AD_LOAD_FAIL_LOADING(600103, "ad is loading"),
    ERROR_AD_LOAD_FAIL_INTERVAL(600104, "load interval is too short"),
    ERROR_AD_COUNT_IS_EMPTY(600105, "ad count must be greater than 0"),
    ERROR_AD_REQUEST(600200, "ad request error"),
    ERROR_NETWORK(600201, "network error"),
    ERROR_STRATEGY_REQUEST(600202, "strategy request error"),
    ERROR_NULL_STRATEGY(600203, "strategy is null"),
    ERROR_LOAD_AD_TIME_OUT(600204, "load ad time out"),
    ERROR_CHANNEL_LOAD_AD_TIME_OUT(600205, "channel load ad time out"),
    ERROR_AD_NO_FILL(600206, "ad no fill"),
    ERROR_NOT_FOUND_ADAPTER(600300, "adapter not found"),
    ERROR_AD_ADAPTER_LOAD(600301, "adapter load ad error"),
    ERROR_AD_ADAPTER_VERSION_ERROR(600302, "adapter version is too low"),
    ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR(600303, "custom adapter version is too low"),
    ERROR_AD_BID_CURRENCY_FILTER(600304, "bid currency is not supported"),
    ERROR_AD_BID_PRICE_FILTER(600305, "bid price is lower than the floor price"),
    ERROR_AD_NOT_READY(600400, "ad is not ready"),
    ERROR_AD_PLAY(600401, "ad play error"),
    ERROR_AD_PLAY_NETWORK_EXPIRED(600402, "network ad is expired"),
    ERROR_AD_PLAY_NETWORK_NOT_READY(600403, "network ad is not ready");

    private final int errorCode;
    /**
     * Not final; setMessage overwrites it process-wide because enum constants are singletons.
     */
    private String message;

    WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "[" + errorCode + "] " + message;
    }
}
