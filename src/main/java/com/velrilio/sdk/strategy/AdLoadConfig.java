/*
 * Holds the load settings of one strategy response in public fields, copying the constructor
 * arguments under new names. When the time unit is 0 the two timeouts are turned from seconds into
 * milliseconds; refreshTime is kept as given. Two lists of losing strategies are set separately
 * and getBidStrategies joins them into one new list.
 */
package com.velrilio.sdk.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一次策略响应的加载配置
 */
public class AdLoadConfig {

    /**
     * groupSize starts with the same value as concurrentCount; both come from one argument.
     */
    public int concurrentCount;
    public int groupSize;
    public String groupId;
    public int abTestValue;
    public int trafficWeight;
    public boolean abTestEnabled;
    /** 整个广告位的加载超时（毫秒） */
    public int timeout;
    /** 0：单层级，1：分组，2：并行 */
    public int strategyType;
    /**
     * Same value as strategyType, taken from the type argument.
     */
    public int loadModel;
    /** refreshTime 的单位，0：秒，1：毫秒 */
    public int refreshUnit;
    /**
     * Stored unconverted; read it together with refreshUnit.
     */
    public int refreshTime;
    public boolean isReady;
    /** C2C竞价超时（毫秒） */
    public int timeoutMillis;
    public List<String> trackingUrls;
    public Map<String, String> options;
    public boolean preloadEnabled;
    public boolean parallelLoad;
    public int preloadCount;
    public boolean notifyBidResult;
    public boolean biddingEnabled;
    public Map<String, Float> exchangeRates;

    private List<AdStrategy> secondaryStrategies;
    private List<AdStrategy> failedAds;

    public AdLoadConfig(int concurrentCount, String groupId, int abFlag, int trafficWeight, boolean enableAbTest,
                        int loadTimeout, int type, int timeType, int refreshInterval, boolean playingAutoLoad,
                        boolean bidBottomLineSwitch, int biddingTimeout, List<String> trackUrls,
                        Map<String, String> dcOptions, boolean enableConcurrency, int maxConcurrentCount,
                        boolean notifyBidResultSwitch, boolean strategyRealtimeRefresh, boolean clientBiddingSwitch,
                        Map<String, Float> currencySetting) {
        this.concurrentCount = concurrentCount;
        this.groupSize = concurrentCount;
        this.groupId = groupId;
        this.abTestValue = abFlag;
        this.trafficWeight = trafficWeight;
        this.abTestEnabled = enableAbTest;
        // Example: timeType 0 and loadTimeout 5 give 5000 ms, while timeType 1 keeps 5 as
        // milliseconds; any timeType other than 0 is also taken as milliseconds.
        this.timeout = timeType == 0 ? loadTimeout * 1000 : loadTimeout;
        this.strategyType = type;
        this.loadModel = type;
        this.refreshUnit = timeType;
        this.refreshTime = refreshInterval;
        this.isReady = playingAutoLoad;
        // Same unit rule as timeout: biddingTimeout 2 with timeType 0 gives 2000 ms.
        this.timeoutMillis = timeType == 0 ? biddingTimeout * 1000 : biddingTimeout;
        this.trackingUrls = trackUrls;
        this.options = dcOptions;
        // preloadEnabled and parallelLoad both mirror enableConcurrency.
        this.preloadEnabled = enableConcurrency;
        this.parallelLoad = enableConcurrency;
        this.preloadCount = maxConcurrentCount;
        this.notifyBidResult = notifyBidResultSwitch;
        this.biddingEnabled = clientBiddingSwitch;
        this.exchangeRates = currencySetting;
    }

    /**
     * 服务端竞价失败的策略
     */
    public void setSecondaryStrategies(List<AdStrategy> strategies) {
        // The list is kept by reference, so later changes to it show up in getBidStrategies.
        this.secondaryStrategies = strategies;
    }

    /**
     * C2C竞价失败或被过滤的策略
     */
    public void setFailedAds(List<AdStrategy> strategies) {
        this.failedAds = strategies;
    }

    /**
     * 所有竞价失败的策略
     */
    public List<AdStrategy> getBidStrategies() {
        // Builds a new list on every call, server-side losers first and then client-side ones; a
        // null list adds nothing, so the result is never null.
        List<AdStrategy> list = new ArrayList<>();
        if (secondaryStrategies != null) {
            list.addAll(secondaryStrategies);
        }
        if (failedAds != null) {
            list.addAll(failedAds);
        }
        return list;
    }
}
