/*
 * Describes one ad source in a waterfall: waterfall-level values fixed at construction, channel
 * and placement settings filled by setters, bidding and price data, and mutable per-load flags.
 * Each instance gets an id from a static counter joined to its placement id, while getUniqueKey
 * and getAdapterKey build keys from element, channel and channel placement ids, so separate
 * instances of one source share those keys. reset clears only the single-load flags and keeps
 * configuration, bid data and ready time, so an instance can be loaded again. Timings are held in
 * milliseconds except adExpireTime, which is seconds until getReadyExpireTime converts it.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.base.WMAdapterError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okio.ByteString;

/**
 * 广告策略：瀑布流中的一个广告源（element + app + channel）及其加载状态
 */
public class AdStrategy {

    /**
     * Shared by all instances; incrementAndGet keeps ids distinct across threads within one
     * process.
     */
    private static final AtomicLong instanceCounter = new AtomicLong();

    /**
     * 服务端竞价结果
     */
    public static class HbBidInfo {
        /**
         * The win and lose URLs can be replaced after construction; the bid id and the response
         * payloads cannot.
         */
        private String winUrl;
        private String loseUrl;
        private String bidId;
        private String responseStr;
        private ByteString responseBytes;

        public HbBidInfo(String winUrl, String loseUrl, String bidId, String responseStr, ByteString responseBytes) {
            this.winUrl = winUrl;
            this.loseUrl = loseUrl;
            this.bidId = bidId;
            this.responseStr = responseStr;
            this.responseBytes = responseBytes;
        }

        /**
         * Returns the bid id passed as the third constructor argument.
         */
        public String getHbId() {
            return bidId;
        }

        public String getLoseUrl() {
            return loseUrl;
        }

        public void setLoseUrl(String loseUrl) {
            this.loseUrl = loseUrl;
        }

        public String getWinUrl() {
            return winUrl;
        }

        public void setWinUrl(String winUrl) {
            this.winUrl = winUrl;
        }
    }

    // 策略（瀑布流）信息
    private final int adType;
    /**
     * Final waterfall-level values set once in the constructor; placementId also prefixes
     * instanceId.
     */
    private final String placementId;
    private final Map<String, String> dcOptions;
    private final String groupId;
    private final String ruleId;
    private final boolean enableAbTest;
    private final String rewardCallbackUrl;
    private final int abTest;
    private final int experimentId;
    private final int subExperimentId;
    private final int trafficWeight;
    private final String instanceId;

    // element / app / channel 配置
    private int elementId;
    /**
     * The channel's own placement id; it is part of both getUniqueKey and getAdapterKey, so
     * changing it changes both keys.
     */
    private String platformId;
    private Map<String, Object> placementExtras;
    private String appId;
    private String apiKey;
    private Map<String, Object> appExtras;
    /**
     * Also part of both keys and of the channel macro that BidTracker fills.
     */
    private int channelId;
    private String name;
    private String adInitClass;
    private String adClass;
    private boolean custom;
    private boolean enabled;
    /**
     * Caps read by AdLoader's frequency checks; a value of 0 or less means no cap.
     */
    private int frequencyDay;
    private int frequencyHour;
    private int frequencySecs;
    private String tag;
    private boolean fillWithWeight;
    private int renderType;
    private int subAdType;
    private int rewardType;
    private boolean extraCloseCallback;
    private int fillType;
    /**
     * Seconds; 0 means the ad never expires.
     */
    private long adExpireTime;
    /**
     * Milliseconds once setSingleChannelTimeout has converted it.
     */
    private long loadTimeout;
    private int groupType;

    // 竞价与价格
    private int hb;
    private int bidType;
    private int sdkBidType;
    private HbBidInfo bidInfo;
    private int bidStatus;
    private boolean bidComplete;
    /**
     * Kept as a string; AdCache records it as ecpm and BidTracker puts it into the eCPM macro.
     */
    private String ecpm;
    private String price;
    private double ratio;
    /**
     * Read back through getFloorPrice.
     */
    private double bidFloor;
    private String currency;
    /**
     * Boxed, so it stays null until setExchangeRate is called.
     */
    private Float exchangeRate;
    private double currencyCoefficient;

    // 加载状态
    private String loadId;
    /**
     * The flags from here through timeoutStatus, plus startCallbackSent, are cleared by reset; the
     * other fields in this group survive it.
     */
    private boolean loading;
    private boolean preloadStarted;
    private boolean preloadWaiting;
    private boolean prefetchPending;
    private boolean priority;
    private boolean priorityLoad;
    private boolean loadSuccess;
    private boolean loadFail;
    /**
     * Set together with loadFail by markFailed.
     */
    private WMAdapterError preloadAdapterError;
    private int timeoutStatus;
    private int reuseType;
    private int reuseState;
    /**
     * Wall-clock milliseconds of readiness; 0 means unset, which keeps isExpired false.
     */
    private long adapterReadyTime;
    private boolean readyOutCheck;
    private int loadLevel;
    private int loadIndex;
    private boolean loadFinished;
    private int sortIndex;
    private boolean startCallbackSent;
    private Map<String, String> showOptions;
    /**
     * Created empty in the constructor and handed out directly by getExtraOptions, so callers add
     * entries to it in place.
     */
    private final Map<String, Object> extraOptions;

    /**
     * strategyId is stored as groupId and rvCallbackUrl as rewardCallbackUrl.
     */
    public AdStrategy(int adType, String placementId, Map<String, String> dcOptions, String strategyId, String ruleId,
                      boolean enableAbTest, String rvCallbackUrl, int abFlag, int experimentId, int subExperimentId,
                      int trafficWeight) {
        this.adType = adType;
        this.placementId = placementId;
        this.dcOptions = dcOptions;
        this.groupId = strategyId;
        this.ruleId = ruleId;
        this.enableAbTest = enableAbTest;
        this.rewardCallbackUrl = rvCallbackUrl;
        this.abTest = abFlag;
        this.experimentId = experimentId;
        this.subExperimentId = subExperimentId;
        this.trafficWeight = trafficWeight;
        // Example: placement "p1" and the seventh instance created in the process give "p1_7".
        this.instanceId = placementId + "_" + instanceCounter.incrementAndGet();
        this.extraOptions = new HashMap<>();
    }

    // ==================== 标识 ====================

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getName() {
        return name;
    }

    public void setChannelName(String name) {
        this.name = name;
    }

    /**
     * 渠道（ADN）广告位id
     */
    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String adnPlacementId) {
        this.platformId = adnPlacementId;
    }

    public String getAggrAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAppExtras(Map<String, Object> appExtras) {
        this.appExtras = appExtras;
    }

    public void setPlacementExtras(Map<String, Object> placementExtras) {
        this.placementExtras = placementExtras;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public String getAdInitClass() {
        return adInitClass;
    }

    public void setAdInitClass(String adInitClass) {
        this.adInitClass = adInitClass;
    }

    public String getAdClass() {
        return adClass;
    }

    public void setAdClass(String adClass) {
        this.adClass = adClass;
    }

    /**
     * 本实例的唯一标识（ready广告表的key）
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * 同一个element在不同策略响应中的相同标识（预加载表的key）
     */
    public String getUniqueKey() {
        // Example: element 12, channel 9 and channel placement "u1" give "12_9_u1".
        return elementId + "_" + getAdapterKey();
    }

    /**
     * 适配器表的key：一个渠道广告位一个适配器
     */
    public String getAdapterKey() {
        // Example: channel 9 and platform id "u1" give "9_u1"; a null platform id becomes "9_null"
        // through string concatenation.
        return channelId + "_" + platformId;
    }

    public int getGroupType() {
        return groupType;
    }

    public boolean isValid() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // ==================== 瀑布流信息 ====================

    public String getGroupId() {
        return groupId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public int getAbTest() {
        return abTest;
    }

    public int getTrafficWeight() {
        return trafficWeight;
    }

    public int getExperimentId() {
        return experimentId;
    }

    public int getSubExperimentId() {
        return subExperimentId;
    }

    public String getRewardCallbackUrl() {
        return rewardCallbackUrl;
    }

    // ==================== element / channel 配置 ====================

    public int getFrequencyDay() {
        return frequencyDay;
    }

    public void setFrequencyDay(int frequencyDay) {
        this.frequencyDay = frequencyDay;
    }

    public int getFrequencyHour() {
        return frequencyHour;
    }

    public void setFrequencyHour(int frequencyHour) {
        this.frequencyHour = frequencyHour;
    }

    public int getFrequencySecs() {
        return frequencySecs;
    }

    public void setFrequencySecs(int frequencySecs) {
        this.frequencySecs = frequencySecs;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFillWithWeight(boolean fillWithWeight) {
        this.fillWithWeight = fillWithWeight;
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    public void setSubAdType(int subAdType) {
        this.subAdType = subAdType;
    }

    /**
     * Returns the value stored by setSubAdType.
     */
    public int getSubCategory() {
        return subAdType;
    }

    public void setRewardType(int rewardType) {
        this.rewardType = rewardType;
    }

    public void setExtraCloseCallback(boolean extraCloseCallback) {
        this.extraCloseCallback = extraCloseCallback;
    }

    public void setFillType(int fillType) {
        this.fillType = fillType;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isCustomAdapter() {
        return custom;
    }

    /**
     * @param adExpireTime 广告有效期（秒），0为不过期
     */
    public void setAdExpireTime(long adExpireTime) {
        this.adExpireTime = adExpireTime;
    }

    /**
     * @return 广告有效期（毫秒），0为不过期
     */
    public long getReadyExpireTime() {
        // Example: 1800 seconds gives 1,800,000 ms, and 0 stays 0, meaning no expiry.
        return adExpireTime * 1000L;
    }

    /**
     * @param timeType 0：秒，1：毫秒
     */
    public void setSingleChannelTimeout(int timeout, int timeType) {
        // timeout * 1000L widens to long before multiplying, so large second values do not
        // overflow int. Example: (10, 0) gives 10000 and (800, 1) keeps 800; any timeType other
        // than 0 is taken as milliseconds.
        this.loadTimeout = timeType == 0 ? timeout * 1000L : timeout;
    }

    /**
     * @return 单渠道加载超时（毫秒），0为使用默认值
     */
    public long getLoadTimeout() {
        return loadTimeout;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public double getRatio() {
        return ratio;
    }

    // ==================== 竞价 ====================

    public void setHb(int hb) {
        this.hb = hb;
    }

    /**
     * @return 1为header bidding广告
     */
    public int getStrategyType() {
        return hb;
    }

    /**
     * True only when hb is exactly 1.
     */
    public boolean isBidding() {
        return hb == 1;
    }

    public void setBidType(int bidType) {
        this.bidType = bidType;
    }

    /**
     * @return 1为C2C（客户端）竞价，其余为S2S
     */
    public int getBiddingType() {
        return bidType;
    }

    public void setSdkBidType(int sdkBidType) {
        this.sdkBidType = sdkBidType;
    }

    public void setHbResponse(HbBidInfo bidInfo) {
        this.bidInfo = bidInfo;
    }

    public HbBidInfo getBidInfo() {
        return bidInfo;
    }

    /**
     * @param bidStatus 0：正常下沉，1：竞价过低
     */
    public void setStatus(int bidStatus) {
        // Stored in bidStatus and read back through getBidStatus.
        this.bidStatus = bidStatus;
    }

    public int getBidStatus() {
        return bidStatus;
    }

    public boolean isBidComplete() {
        return bidComplete;
    }

    // ==================== 价格 ====================

    public void setEcpm(String ecpm) {
        this.ecpm = ecpm;
    }

    public String getEcpm() {
        return ecpm;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public void setBidFloor(double bidFloor) {
        this.bidFloor = bidFloor;
    }

    public double getFloorPrice() {
        return bidFloor;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setExchangeRate(Float exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Float getExchangeRate() {
        return exchangeRate;
    }

    public void setCurrencyCoefficient(double currencyCoefficient) {
        this.currencyCoefficient = currencyCoefficient;
    }

    public double getCurrencyCoefficient() {
        return currencyCoefficient;
    }

    // ==================== 加载状态 ====================

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * 由PreloadManager开始加载
     */
    public void setPreloadStarted(boolean preloadStarted) {
        this.preloadStarted = preloadStarted;
    }

    /**
     * Reads the flag set by setPreloadStarted.
     */
    public boolean isPreload() {
        return preloadStarted;
    }

    public boolean isPreloadWaiting() {
        return preloadWaiting;
    }

    public void setPreloadWaiting(boolean preloadWaiting) {
        this.preloadWaiting = preloadWaiting;
    }

    /**
     * 优先于轮次提前加载
     */
    public boolean isPrefetch() {
        // Reads priorityLoad, which setPriorityLoad sets, not the separate priority field.
        return priorityLoad;
    }

    public boolean isPrefetchPending() {
        return prefetchPending;
    }

    public void setPrefetchPending(boolean prefetchPending) {
        this.prefetchPending = prefetchPending;
    }

    public void markLoaded(boolean success) {
        this.loadSuccess = success;
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public void markFailed(boolean failed, WMAdapterError error) {
        // The error is stored even when failed is false, so pass null to clear it.
        this.loadFail = failed;
        this.preloadAdapterError = error;
    }

    public boolean isLoadFail() {
        return loadFail;
    }

    public WMAdapterError getPreloadAdapterError() {
        return preloadAdapterError;
    }

    public void setTimeoutStatus(int timeoutStatus) {
        this.timeoutStatus = timeoutStatus;
    }

    public int getReuseType() {
        return reuseType;
    }

    public int getReuseState() {
        return reuseState;
    }

    public void setAdapterReadyTime(long adapterReadyTime) {
        this.adapterReadyTime = adapterReadyTime;
    }

    public boolean isExpired() {
        long expireTime = getReadyExpireTime();
        // Expired only when an expiry is set and a ready time was recorded. Example: 60 s expiry
        // checked 61000 ms after ready gives 61000 > 60000, expired; at exactly 60000 ms it is not
        // yet expired.
        return expireTime > 0 && adapterReadyTime > 0 && System.currentTimeMillis() - adapterReadyTime > expireTime;
    }

    /**
     * 清除单次加载的状态
     */
    public void reset() {
        // Leaves configuration, bid data, loadId, adapterReadyTime, reuse values, load level and
        // index, sort index, loadFinished, priorityLoad and show options as they are.
        loading = false;
        preloadStarted = false;
        preloadWaiting = false;
        prefetchPending = false;
        loadSuccess = false;
        loadFail = false;
        preloadAdapterError = null;
        timeoutStatus = 0;
        startCallbackSent = false;
    }

    public boolean isReadyOutCheck() {
        return readyOutCheck;
    }

    public boolean isPriority() {
        return priority;
    }

    public void setPriorityLoad(boolean priorityLoad) {
        this.priorityLoad = priorityLoad;
    }

    public void setLoadLevel(int loadLevel) {
        this.loadLevel = loadLevel;
    }

    public void setLoadIndex(int loadIndex) {
        this.loadIndex = loadIndex;
    }

    public void setLoadFinished(boolean loadFinished) {
        this.loadFinished = loadFinished;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    // ==================== 展示与参数 ====================

    public boolean isStartCallbackSent() {
        return startCallbackSent;
    }

    public void setStartCallbackSent(boolean startCallbackSent) {
        this.startCallbackSent = startCallbackSent;
    }

    public void setShowOptions(Map<String, String> showOptions) {
        this.showOptions = showOptions;
    }

    /**
     * Returns the live map, so a change by one caller is seen by every holder of this strategy.
     */
    public Map<String, Object> getExtraOptions() {
        return extraOptions;
    }

    /**
     * 渠道广告位参数（element options）
     */
    public Map<String, Object> getChannelOptions() {
        // Returns what setPlacementExtras stored, or null if it was never called.
        return placementExtras;
    }

    /**
     * 渠道应用参数（app options）
     */
    public Map<String, Object> getNetworkOption() {
        // Returns what setAppExtras stored, or null if it was never called.
        return appExtras;
    }

    @Override
    public String toString() {
        // Lists identity, channel, bidding, price and waterfall ids; apiKey and the load flags are
        // not included.
        return "AdStrategy{" +
                "placementId='" + placementId + '\'' +
                ", adType=" + adType +
                ", elementId=" + elementId +
                ", channelId=" + channelId +
                ", name='" + name + '\'' +
                ", platformId='" + platformId + '\'' +
                ", appId='" + appId + '\'' +
                ", adClass='" + adClass + '\'' +
                ", enabled=" + enabled +
                ", hb=" + hb +
                ", bidType=" + bidType +
                ", ecpm='" + ecpm + '\'' +
                ", price='" + price + '\'' +
                ", loadTimeout=" + loadTimeout +
                ", groupId='" + groupId + '\'' +
                ", ruleId='" + ruleId + '\'' +
                '}';
    }
}
