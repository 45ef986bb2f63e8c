/*
 * Reward outcome handed to the app: whether the reward was granted, plus load, transaction and
 * user ids fixed at construction. Only customData can be set later, and it stays null until
 * setCustomData is called.
 */
package com.velrilio.sdk.reward;

import java.util.Map;

/**
 * 激励结果
 */
public class WMRewardInfo {

    private final boolean isReward;
    private final String loadId;
    private final String transId;
    private final String userId;
    /**
     * Held by reference, so changes to the passed map show through getCustomData.
     */
    private Map<String, Object> customData;

    public WMRewardInfo(boolean isReward, String loadId, String transId, String userId) {
        this.isReward = isReward;
        this.loadId = loadId;
        this.transId = transId;
        this.userId = userId;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    public boolean isReward() {
        return isReward;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getTransId() {
        return transId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
