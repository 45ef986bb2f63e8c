/*
 * Holds the shared per-load state and helper steps of an ad loader that runs a list of ad source
 * strategies through channel adapters. Before a load, filterRequest checks the request against SDK
 * init, privacy consent, a per-placement load interval and the loader's loading status, counting
 * each rejection in a FilterCounter shared across loaders by placement id. reportAggregateStrategy
 * then reports those counts and resets them. Adapters are built by reflection in
 * initializeChannelAdapter and cached in adapterMap under each strategy's adapter key, and every
 * later lookup, reuse check and bid notice goes through getAdapter. handleStrategyResult merges
 * the first successful bid into the normal waterfall order, and the win, loss, callback and
 * tracking methods report outcomes through PointReporter, BidTracker, TrackManager and adapter
 * bidding notices.
 */
package com.velrilio.sdk.controller;

import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.track.AdTracker;
import com.czhj.sdk.common.track.BaseMacroCommon;
import com.czhj.sdk.common.track.TrackManager;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.strategy.AdCache;
import com.velrilio.sdk.strategy.AdLoadConfig;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.BidTracker;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.sdk.strategy.WaterfallLoader;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMBidUtil;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.point.PointEntityWMTrack;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.utils.AdapterResolver;
import com.velrilio.sdk.utils.PointReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdLoader {

    /**
     * Only one value of this status is read here: filterRequest rejects a new request while it
     * equals AdStatusLoading.
     */
    public AdStatus adStatus = AdStatus.AdStatusNone;
    public boolean loadFinished = false;
    /**
     * Once true, handleStrategyResult does nothing, and reportLoadError reports execution scene
     * "0" instead of "1".
     */
    public boolean destroyed = false;
    /**
     * Set to true by onCallbackReady; nothing in this class resets it.
     */
    public boolean callbackReady = false;
    /**
     * Read for its price errors in getInitErrorsJson and for its bid operation type in
     * reportCallbackError.
     */
    public WaterfallLoader strategy;
    /**
     * Ordered strategy list of the current load; reuseLoadedAd scans it in order, reportDestroy
     * falls back to its first entry, and onCallbackReady takes the entry after the winner as the
     * losing strategy for a bid win notice.
     */
    public List<AdStrategy> ads;
    /**
     * Load configuration: parallelLoad gates handleStrategyResult and reuseLoadedAd,
     * notifyBidResult gates adapter bid notices, its bid strategies receive loss notices, and its
     * trackingUrls drive trackToBid. handleStrategyResult fills it from the loader only while it
     * is still null.
     */
    public AdLoadConfig waterfall;
    public boolean isReady = false;
    /**
     * One adapter per adapter key, so strategies that share a key share one adapter instance;
     * filled by initializeChannelAdapter, pruned by removeInitFailAdapter and emptied by
     * clearAdapters.
     */
    private Map<String, CustomAdapter> adapterMap = new HashMap<>();
    public Map<String, AdStrategy> adMap;
    /**
     * Keyed by a string id; getInitErrorsJson turns each non-null entry into one JSON object and
     * needs this map to be non-null, or it returns an empty string.
     */
    public Map<String, WMAdapterError> initErrors;
    /**
     * Built once per load by initAdInfo or fillAdInfoOnce from the request and a strategy.
     */
    public AdInfo adInfo;
    /**
     * Counts requests on this loader rejected for an empty placement id; filterRequest adds it
     * into the placement's loadCount, reportAggregateStrategy reports it, and resetFilterCounter
     * zeroes it.
     */
    private int pldEmptyCount = 0;

    /**
     * Result of filterRequest; only WindFilterKeepGoing lets a load go ahead. The checks run as
     * init, consent, interval, loading, ad count, so the first failing one decides the result.
     */
    public enum FilterResult {
        WindFilterInit, //未初始化
        WindFilterParameter, //placementId为空
        WindFilterAdCount, //count为0
        WindFilterGdpr, //gdpr拒绝
        WindFilterKeepGoing, //通过
        WindFilterLoadingBreak, //加载中
        WindFilterLoadInterval, //加载时间间隔不够
    }


    /**
     * Per-placement counters of load attempts and of the reasons they were rejected; loadCount
     * includes rejected attempts, which is why reportAggregateStrategy adds one for the request
     * being reported.
     */
    public static class FilterCounter {
        public int loadCount = 0;
        public int gdprFilters = 0;
        public int loadingFilters = 0;
        public int initFilters = 0;
        public int intervalFilters = 0;
        /**
         * Start of the load interval window; being 0 at creation, the first request for a
         * placement passes the interval check.
         */
        public long lastLoadTime = 0;

        /**
         * Zeroes the counters and restarts the interval window at the current time. Example: with
         * a 2000 ms interval and a reset at t=10000, a request at t=11500 fails because 2000 +
         * 10000 > 11500, while one at t=12001 passes.
         */
        public void reset() {
            loadCount = 0;
            gdprFilters = 0;
            loadingFilters = 0;
            initFilters = 0;
            intervalFilters = 0;
            lastLoadTime = System.currentTimeMillis();
        }
    }

    public FilterCounter filterCounter;

    /**
     * Static, so all loader instances for the same placement id share one counter and one interval
     * window; entries are created by filterRequest and never removed here.
     */
    private static HashMap<String, FilterCounter> placementCounters = new HashMap<>();

    /**
     * The base answer is false; a subclass that overrides this supplies its own rule.
     */
    public boolean canLoad() {
        return false;
    }

    public abstract List<AdInfo> buildAdInfos();

    /**
     * Empty hook; a subclass override receives adapter errors.
     */
    public void onAdapterError(AdStrategy adStrategy, WMAdapterError error) {

    }


    /**
     * Replaces any previous adInfo, unlike fillAdInfoOnce, which builds it only on the first call.
     */
    public void initAdInfo(WindMillAdRequest request, AdStrategy ad) {
        adInfo = new AdInfo(ad);
        adInfo.fillData(request);
    }

    /**
     * 获取广告的控制器
     *
     * @param strategy
     */
    public CustomAdapter getAdapter(AdStrategy strategy) {
        // Null when the strategy is null or no adapter has been cached under its adapter key yet.
        CustomAdapter result = null;
        if (strategy != null && adapterMap != null) {
            result = adapterMap.get(strategy.getAdapterKey());
        }
        return result;
    }

    public void clearAdapters() {
        if (adapterMap != null) {
            adapterMap.clear();
        }
    }

    public boolean isWaterfallReady() {
        // False while no configuration is bound, so a loader without a waterfall never reports
        // ready.
        if (waterfall != null) {
            return waterfall.isReady;
        }
        return false;
    }

    /**
     * Finds an already loaded strategy to hand out after a timeout, only under parallel load; null
     * otherwise or when nothing has loaded.
     */
    public AdStrategy reuseLoadedAd() {
        AdStrategy reuse = null;
        // The first match in list order wins, so earlier entries in ads take priority.
        if (waterfall != null && waterfall.parallelLoad && ads != null && ads.size() > 0) {
            for (int j = 0; j < ads.size(); j++) {
                AdStrategy strategy = ads.get(j);
                // For strategies of type 1 success is read from the cached adapter, so one without
                // an adapter in adapterMap is skipped; other strategies use their own load flag.
                if (strategy.getStrategyType() == 1) {
                    CustomAdapter adapter = getAdapter(strategy);
                    if (adapter != null && adapter.isLoadSuccess()) {
                        reuse = strategy;
                        WMLogUtil.i("超时复用已经Bidding成功的的adapter:" + reuse.getName() + ":" + reuse.getPlatformId());
                        break;
                    }
                } else {
                    // The preload and plain branches test the same isLoadSuccess flag and differ
                    // only in the log text.
                    if (strategy.isPreload()) {
                        if (strategy.isLoadSuccess()) {
                            reuse = strategy;
                            WMLogUtil.i("超时复用已经PreLoad成功的的adapter:" + reuse.getName() + ":" + reuse.getPlatformId());
                            break;
                        }
                    } else {
                        if (strategy.isLoadSuccess()) {
                            reuse = strategy;
                            WMLogUtil.i("超时复用已经Load成功的的adapter:" + reuse.getName() + ":" + reuse.getPlatformId());
                            break;
                        }
                    }
                }
            }
        }
        return reuse;
    }

    /**
     * Returns the live map, so callers' changes affect getAdapter and the later lookups of this
     * loader.
     */
    public Map<String, CustomAdapter> getAdapterMap() {
        return adapterMap;
    }

    /**
     * Builds a JSON array of single-entry objects, init errors first and then the loader's price
     * errors, e.g. initErrors {"a": e1} and price errors {"b": e2} give [{"a": e1 text}, {"b": e2
     * text}]. Any exception yields an empty string.
     */
    public String getInitErrorsJson() {
        Map initErrorMap;
        Set priceErrorKeys;
        WMAdapterError error;
        try {
            List list = new ArrayList();
            // Iterates a copy of the key set, so entries added to or removed from initErrors
            // meanwhile do not disturb the loop.
            Set initSet = new CopyOnWriteArraySet(initErrors.keySet());
            for (Object o : initSet) {
                String key = (String) o;
                error = initErrors.get(key);
                if (error != null) {
                    initErrorMap = new HashMap();
                    initErrorMap.put(key, error.toString());
                    list.add(initErrorMap);
                }

            }

            if (strategy != null) {
                // The local map variable is reused here to hold the price errors returned by the
                // loader.
                initErrorMap = strategy.getPriceErrors();
                if (initErrorMap != null && !initErrorMap.isEmpty()) {
                    priceErrorKeys = new CopyOnWriteArraySet(initErrorMap.keySet());
                    for (Object o : priceErrorKeys) {
                        String key = (String) o;
                        error = (WMAdapterError) initErrorMap.get(key);
                        if (error != null) {
                            Map priceMap = new HashMap();
                            priceMap.put(key, error.toString());
                            list.add(priceMap);
                        }

                    }

                }
            }
            return JSONSerializer.Serialize(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Static accessor used from the anonymous filler in reportAggregateStrategy to read the
     * private counter.
     */
    public static int getPldEmptyCount(BaseAdLoader loader) {
        return loader.pldEmptyCount;
    }


    /**
     * Called after the aggregate strategy report, so the next report counts only attempts made
     * after this one; reset also restarts the interval window.
     */
    private void resetFilterCounter() {
        pldEmptyCount = 0;
        if (filterCounter != null) {
            filterCounter.reset();
        }
    }

    /**
     * Looks up an existing counter without creating one, so filterCounter becomes null when
     * filterRequest has not run for this placement; when found it counts one more load attempt.
     */
    public void bindFilterCounter(WindMillAdRequest request) {
        if (request != null) {
            filterCounter = placementCounters.get(request.getPlacementId());
            if (filterCounter != null) {
                filterCounter.loadCount++;
            }
        }
    }


    /**
     * When no strategy is passed, the first entry of ads is used; call_source is "1" for an
     * automatic destroy and "0" otherwise, and any exception is swallowed.
     */
    public void reportDestroy(final boolean autoCall, final String loadId, WindMillAdRequest request, AdStrategy st) {

        try {
            if (st == null) {
                if (ads != null && ads.size() > 0) {
                    st = ads.get(0);
                }
            }
            final AdStrategy strategy = st;

            PointReporter.report("destroy", request, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object obj) {
                    if (obj instanceof PointEntityWind) {
                        PointEntityWind realTime = (PointEntityWind) obj;
                        realTime.setLoad_id(loadId);
                        realTime.setCall_source(autoCall ? "1" : "0");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a loss notice with price "0" to every bidding strategy in ads that has a cached
     * adapter, then to the bidding strategies of the waterfall's bid list; used when no ad could
     * be made ready.
     */
    private void notifyLossBidding() {
        try {
            AdStrategy biddingStrategy = null;
            if (ads != null && ads.size() > 0) {
                for (int j = 0; j < ads.size(); j++) {
                    AdStrategy strategy = ads.get(j);
                    if (strategy.isBidding()) {
                        // Ends up holding the last bidding strategy in ads, or null if there is
                        // none, and is passed as the bidding side of the second-pass loss info.
                        biddingStrategy = strategy;
                        CustomAdapter adapter = getAdapter(strategy);
                        if (adapter != null) {
                            Map<String, Object> biddingInfo = WMBidUtil.getLossOriginalBidInfo(null, strategy, strategy);
                            adapter.notifyAdapterBiddingResult(false, "0", biddingInfo);
                        }
                    }
                }
            }
            // 有bid策略通知LOSS
            if (waterfall != null && waterfall.getBidStrategies() != null) {
                // A bid strategy without a cached adapter gets no notice, since the notice goes
                // through the adapter.
                List<AdStrategy> bids = waterfall.getBidStrategies();
                if (bids.size() > 0) {
                    for (int j = 0; j < bids.size(); j++) {
                        AdStrategy strategy = bids.get(j);
                        if (strategy.isBidding()) {
                            CustomAdapter adapter = getAdapter(strategy);
                            if (adapter != null) {
                                Map<String, Object> biddingInfo = WMBidUtil.getLossOriginalBidInfo(null, biddingStrategy, strategy);
                                adapter.notifyAdapterBiddingResult(false, "0", biddingInfo);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the adapter version is acceptable and an adapter error otherwise; equal to
     * the minimum passes, e.g. a minimum of 3 with adapter version 2 fails.
     */
    public WMAdapterError checkAdapterVersion(CustomAdapter adapter, AdStrategy strategy) {
        // Custom adapters are checked against one global custom minimum through their custom base
        // version, other adapters against the minimum for their channel id.
        if (strategy.isCustomAdapter()) {
            if (adapter.getBaseOnToBidCustomVersion() < AdapterResolver.getCustomAdapterMinVersion()) {
                WMLogUtil.e(strategy.getName() + "custom adapter version is error!");
                WindMillError error = WindMillError.ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR;
                return new WMAdapterError(error.getErrorCode(), error.getMessage());
            }
        } else {
            if (adapter.getAdapterVersion() < AdapterResolver.getAdapterMinVersion(strategy.getChannelId())) {
                WMLogUtil.e(strategy.getName() + "adapter version is error!");
                WindMillError error = WindMillError.ERROR_AD_ADAPTER_VERSION_ERROR;
                return new WMAdapterError(error.getErrorCode(), error.getMessage());
            }
        }
        return null;
    }

    /**
     * Drops the cached adapter so the next initializeChannelAdapter for that key builds and
     * initializes a new one.
     */
    public void removeInitFailAdapter(String adapterKey) {
        if (adapterMap != null && !TextUtils.isEmpty(adapterKey)) {
            WMLogUtil.d(WMLogUtil.TAG, "clearInitFailAdapter:" + adapterKey);
            adapterMap.remove(adapterKey);
        }
    }

    /**
     * Under parallel load, builds the final ordered strategy list from the loader's bid results
     * and normal ads and hands it to the loader's listener; sequential loads return before doing
     * anything. Exceptions are caught and printed.
     */
    public void handleStrategyResult(WaterfallLoader loader) {
        try {

            if (!destroyed && loader != null) {
                // Only the first configuration seen is kept; later calls reuse it even when the
                // loader returns another one.
                if (waterfall == null) {
                    waterfall = loader.getStrategyConfig();
                }

                if (!waterfall.parallelLoad) {
                    return;
                }

                if (loader.getPriceResults().size() > 0) {
                    Map<String, List<AdStrategy>> resultMap = loader.sortBidResults();
                    List<AdStrategy> successList = resultMap.get("success");
                    List<AdStrategy> failList = resultMap.get("fail");

                    if (successList != null && successList.size() > 0) {
                        // The first entry of the sorted success list is the only bid kept in the
                        // result; every other successful bid joins the fail list.
                        AdStrategy topBidStrategy = successList.get(0);
                        // Example: success [A, B, C] and fail [D] give top A and fail [D, B, C],
                        // each marked status 1. When failList is null, B and C stay out of both
                        // lists.
                        if (successList.remove(topBidStrategy) && failList != null) {
                            failList.addAll(successList);
                            for (int j = 0; j < failList.size(); j++) {
                                AdStrategy strategy = failList.get(j);
                                strategy.setStatus(1);
                            }
                        }

                        List<AdStrategy> results = null;
                        // A copy of the normal ads receives the top bid at the position
                        // findInsertIndex returns for it, so the loader's own list stays
                        // unchanged; without normal ads the top bid is the whole result.
                        if (loader.getNormalAds().size() > 0) {
                            results = new CopyOnWriteArrayList<>(loader.getNormalAds());
                            int index = loader.findInsertIndex(topBidStrategy, results);
                            results.add(index, topBidStrategy);
                        } else {
                            results = new ArrayList<>();
                            results.add(topBidStrategy);
                        }
                        // Every strategy handed to the listener is marked status 0, the opposite
                        // of the failed ones above.
                        for (int i = 0; i < results.size(); i++) {
                            results.get(i).setStatus(0);
                        }
                        if (loader.getStrategyConfig() != null) {
                            loader.getStrategyConfig().setFailedAds(failList);
                        }
                        if (loader.getAdListener() != null) {
                            loader.getAdListener().onAdsReady(results, loader.getStrategyConfig());
                        }
                    } else {
                        // No successful bids: only the normal ads are passed on, and with no
                        // normal ads either the listener is not called at all.
                        if (loader.getNormalAds().size() > 0) {
                            List<AdStrategy> resultList = new CopyOnWriteArrayList<>(loader.getNormalAds());
                            for (int i = 0; i < resultList.size(); i++) {
                                resultList.get(i).setStatus(0);
                            }
                            if (loader.getAdListener() != null) {
                                loader.getAdListener().onAdsReady(resultList, loader.getStrategyConfig());
                            }
                        }
                    }
                } else {
                    //回调给上层送price都是空的adapter
                    if (loader.getNormalAds().size() > 0) {
                        List<AdStrategy> resultList = new CopyOnWriteArrayList<>(loader.getNormalAds());
                        for (int i = 0; i < resultList.size(); i++) {
                            resultList.get(i).setStatus(0);
                        }
                        if (loader.getAdListener() != null) {
                            loader.getAdListener().onAdsReady(resultList, loader.getStrategyConfig());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取平台给的请求id
     */
    public String getRequestId(CustomAdapter adapter) {
        if (adapter != null) {
            try {
                Map<String, Object> option = adapter.getExtraOption();
                if (option != null) {
                    Object requestId = option.get("request_id");
                    if (requestId != null) {
                        return String.valueOf(requestId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the first loaded-success strategy in the loader's loaded list, which may be
     * adStrategy itself, but only when adStrategy is flagged for the ready-out check and is in
     * that list; otherwise null.
     */
    public AdStrategy findWhenFailReadyAd(WaterfallLoader loader, AdStrategy adStrategy) {
        AdStrategy whenFailReadyAd = null;
        try {

            if (adStrategy.isReadyOutCheck()) {
                List<AdStrategy> toCheckList = new ArrayList<>();
                if (loader != null) {
                    List<AdStrategy> loadedAds = loader.getLoadedAds();
                    if (loadedAds != null && loadedAds.contains(adStrategy)) {
                        for (int i = 0; i < loadedAds.size(); i++) {
                            AdStrategy toCheck = loadedAds.get(i);
                            if (toCheck.isLoadSuccess()) {
                                toCheckList.add(toCheck);
                            }
                        }
                    }
                }
                if (toCheckList.size() > 0) {
                    whenFailReadyAd = toCheckList.get(0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        WMLogUtil.i("------------isWhenFailCanReadyToOut------------" + whenFailReadyAd);
        return whenFailReadyAd;
    }


    /**
     * The first call builds adInfo from the request; later calls only merge in the network options
     * of the given strategy.
     */
    public void fillAdInfoOnce(WindMillAdRequest request, AdStrategy adStrategy) {
        if (adInfo == null) {
            adInfo = new AdInfo(adStrategy);
            adInfo.fillData(request);
        } else {
            adInfo.fillNetWorkOption(adStrategy.getNetworkOption());
        }
    }

    /**
     * 初始化adapter
     *
     * @param request
     * @param adStrategy：策略参数
     * @param adapterClassName：adapter的类名
     * @param connector：wm提供给adapter的回调类
     */
    public CustomAdapter initializeChannelAdapter(final WindMillAdRequest request, AdStrategy adStrategy, String adapterClassName, WMAdBaseConnector connector) {

        // A cached adapter is returned as is, so the SDK init and init report below run at most
        // once per adapter key until the entry is removed.
        CustomAdapter adapter = getAdapter(adStrategy);
        if (adapter != null) {
            WMLogUtil.d(WMLogUtil.TAG, "find already initialize Adapter: " + adStrategy.getName());
            return adapter;
        }

        try {
            //反射获取adapter
            Class adapterClass = Class.forName(adapterClassName);
            // Accepts only classes whose grandparent is exactly CustomAdapter; a class with a
            // deeper or shallower hierarchy falls through and the method returns null.
            if (adapterClass.getSuperclass().getSuperclass() == CustomAdapter.class) {
                //获取proxy
                WMCustomAdapterProxy proxy = AdapterProxyRegistry.proxies.get(adStrategy.getChannelId());
                // One proxy instance per channel id is kept in the registry and shared by all
                // adapters of that channel; a new one is created only if the resolved class
                // directly extends WMCustomAdapterProxy.
                if (proxy == null) {
                    String proxyName = AdapterResolver.getProxyClassName(adStrategy);
                    if (!TextUtils.isEmpty(proxyName)) {
                        Class<?> proxyClass = Class.forName(proxyName);
                        if (proxyClass.getSuperclass() == WMCustomAdapterProxy.class) {
                            proxy = (WMCustomAdapterProxy) proxyClass.newInstance();
                            AdapterProxyRegistry.proxies.put(adStrategy.getChannelId(), proxy);
                        }
                    }
                }

                // Without a proxy no adapter instance is created and nothing is cached.
                if (proxy == null) {
                    return null;
                }

                // 创建适配器实例
                adapter = (CustomAdapter) adapterClass.newInstance();
                //adapter赋值proxy
                adapter.initWithAdConnector(proxy, connector);

                // The init report is sent only for adapters that are not initialized yet, and it
                // comes after the connector has been attached, since the init check runs on the
                // connected adapter.
                if (!adapter.isInit()) {
                    final CustomAdapter finalAdapter = adapter;
                    PointReporter.report("platform_aggre_init", request, adStrategy, new PointReporter.ExtraFiller() {
                        @Override
                        public void onAddExtra(Object obj) {
                            if (obj instanceof PointEntityWind) {
                                PointEntityWind realTime = (PointEntityWind) obj;
                                realTime.setLoad_id(request.getLoadId());
                                realTime.setAdapter_version(String.valueOf(finalAdapter.getAdapterVersion()));
                                realTime.setNetwork_version(String.valueOf(finalAdapter.getChannelSdkVersion()));
                            }
                        }
                    });
                }

                //进行sdk初始化
                adapter.initializeSdk(WindMillAd.sharedAds().getContext(), adStrategy);

                // The adapter is cached only after initializeSdk returns; an exception before this
                // point leaves nothing in adapterMap and returns null.
                if (adapterMap != null) {
                    adapterMap.put(adStrategy.getAdapterKey(), adapter);
                }
                return adapter;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WMLogUtil.d("initializeChannelAdapter: " + adStrategy.getName() + " cls: " + adapterClassName + " failed!");
        return null;
    }

    /**
     * 过滤请求
     *
     * @param skipInterval 是否跳过加载时间间隔校验
     * @param request      广告请求
     */
    public FilterResult filterRequest(boolean skipInterval, WindMillAdRequest request) {

        // A null request or empty placement id goes to the else branch, which counts it in
        // pldEmptyCount instead of a placement counter.
        if (request != null && !TextUtils.isEmpty(request.getPlacementId())) {

            // 一个placementId对应一个计数器
            filterCounter = placementCounters.get(request.getPlacementId());
            // A new counter starts with lastLoadTime 0, so the first request for a placement is
            // not held back by the interval check.
            if (filterCounter == null) {
                filterCounter = new FilterCounter();
                placementCounters.put(request.getPlacementId(), filterCounter);
            }

            // Empty-id rejections are folded into loadCount on each call with an id; e.g. two
            // empty-id calls then one with an id add 2 to loadCount.
            if (pldEmptyCount > 0) {
                filterCounter.loadCount += pldEmptyCount;
            }
            // Each rejection below counts both its own filter and the total load count and sends a
            // load error report before returning.
            if (!WindMillAd.sharedAds().isInit()) {
                filterCounter.initFilters++;
                filterCounter.loadCount++;
                reportLoadError(request, WindMillError.ERROR_NOT_INIT);

                return FilterResult.WindFilterInit;
            }

            if (!PrivacyConfig.isGdprAllowed()) {
                filterCounter.gdprFilters++;
                filterCounter.loadCount++;
                reportLoadError(request, WindMillError.ERROR_GDPR_DENIED);
                return FilterResult.WindFilterGdpr;
            }

            // Rejects while the configured interval has not passed since the last reset; e.g. an
            // interval of 3000 ms with lastLoadTime 5000 rejects any request before t=8000.
            if (!skipInterval &&
                    ConfigManager.getInstance().getLoadIntervalMillis() + filterCounter.lastLoadTime > System.currentTimeMillis()) {
                filterCounter.loadCount++;
                filterCounter.intervalFilters++;
                reportLoadError(request, WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                return FilterResult.WindFilterLoadInterval;
            }

            if (adStatus == AdStatus.AdStatusLoading) {
                filterCounter.loadCount++;
                filterCounter.loadingFilters++;
                reportLoadError(request, WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                return FilterResult.WindFilterLoadingBreak;
            }

            // For ad type 5 a count of zero or below is rejected; unlike the filters above it does
            // not touch the counters.
            if (request.getAdType() == 5) {

                if (request.getAdCount() <= 0) {
                    reportLoadError(request, WindMillError.ERROR_AD_COUNT_IS_EMPTY);
                    return FilterResult.WindFilterAdCount;
                }
            }

            // A passing request does not change loadCount here; reportAggregateStrategy accounts
            // for it by reporting loadCount + 1.
            return FilterResult.WindFilterKeepGoing;
        } else {
            pldEmptyCount++;
            reportLoadError(request, WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
            return FilterResult.WindFilterParameter;
        }
    }


    /**
     * Needs a non-null filterCounter, as set by filterRequest, because the filler reads it; after
     * the report the counters are reset and the interval window restarts.
     */
    public void reportAggregateStrategy(final WindMillAdRequest request, final String strategyStage) {


        PointReporter.report("request_aggre_strategy", request, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind realTime = (PointEntityWind) obj;
                    // Plus one so the count includes the request that passed filtering, which
                    // filterRequest did not add.
                    realTime.setLoad_count(String.valueOf(filterCounter.loadCount + 1));
                    realTime.setLoading_filters(String.valueOf(filterCounter.loadingFilters));
                    realTime.setGdpr_filters(String.valueOf(filterCounter.gdprFilters));
                    realTime.setInterval_filters(String.valueOf(filterCounter.intervalFilters));
                    realTime.setPldempty_filters(String.valueOf(getPldEmptyCount(BaseAdLoader.this)));
                    realTime.setInit_filters(String.valueOf(filterCounter.initFilters));
                    realTime.setLoad_id(request.getLoadId());
                    realTime.setIs_enter_sdk("1");
                    if (!TextUtils.isEmpty(strategyStage)) {
                        realTime.setStrategy_stage(strategyStage);
                    }
                    //feed拉取多条广告
                    if (request.getAdType() == 5) {
                        realTime.setFeed_cnt(String.valueOf(request.getAdCount()));
                    }

                    // A failure while serializing custom info is caught here, so the fields
                    // already set above are still reported.
                    try {
                        //广告custominfo
                        if (AdCache.getInstance().getCustomInfo() != null) {
                            String customInfoReportValue = JSONSerializer.Serialize(AdCache.getInstance().getCustomInfo());
                            if (!TextUtils.isEmpty(customInfoReportValue)) {
                                realTime.setCustom_info(customInfoReportValue);
                            }
                        }

                        //广告位custominfo
                        String placementId = request.getPlacementId();
                        if (!TextUtils.isEmpty(placementId) && AdCache.getInstance().getPositionCustomInfo(placementId) != null) {
                            String adPositionCustomInfoReportValue = JSONSerializer.Serialize(AdCache.getInstance().getPositionCustomInfo(placementId));
                            if (!TextUtils.isEmpty(adPositionCustomInfoReportValue)) {
                                realTime.setAd_position_custom_info(adPositionCustomInfoReportValue);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        resetFilterCounter();

    }

    /**
     * Reports a load-stage error with the error's code and message; execution scene is "0" after
     * destroy and "1" before.
     */
    private void reportLoadError(final WindMillAdRequest request, WindMillError error) {
        PointReporter.report("error", "load", request, null, error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind realTime = (PointEntityWind) obj;
                    realTime.setExecution_scene(destroyed ? "0" : "1");
                }
            }
        });
    }

    /**
     * strategyList must be non-null, since it is copied with addAll; the waterfall's bid
     * strategies are appended after it, so a strategy in both is handled twice.
     */
    public void reportHbLose(final WindMillAdRequest request, List<AdStrategy> strategyList, final String loadId) {
        List<AdStrategy> bidStrategies = new ArrayList<>();
        bidStrategies.addAll(strategyList);

        if (waterfall != null && waterfall.getBidStrategies() != null) {
            bidStrategies.addAll(waterfall.getBidStrategies());
        }

        if (bidStrategies.size() > 0) {
            for (int i = 0; i < bidStrategies.size(); i++) {
                final AdStrategy strategy = bidStrategies.get(i);
                // Only strategies of type 1 take part; each one without a load id gets the one
                // passed in.
                if (strategy.getStrategyType() == 1) {
                    if (TextUtils.isEmpty(strategy.getLoadId())) {
                        strategy.setLoadId(loadId);
                    }

                    //超时没比完
                    if (strategy.getBidStatus() == 0) {
                        PointReporter.report("hb_lose", request, strategy, new PointReporter.ExtraFiller() {
                            @Override
                            public void onAddExtra(Object obj) {
                                if (obj instanceof PointEntityWind) {
                                    PointEntityWind realTime = (PointEntityWind) obj;
                                    realTime.setSub_category("time_out");
                                    realTime.setLoad_id(loadId);
                                    if (strategy.getBidInfo() != null) {
                                        realTime.setHb_id(strategy.getBidInfo().getHbId());
                                    }
                                }
                            }
                        });
                    }
                    // The lose URL is fired and then blanked on the strategy, so a later pass over
                    // the same strategy passes an empty URL instead of firing it again.
                    if (strategy.isBidComplete()) {
                        if (strategy.getBidInfo() != null) {
                            BidTracker.trackBid(strategy.getBidInfo().getLoseUrl(), "lose", strategy, request);
                            strategy.getBidInfo().setLoseUrl("");
                        }
                    }
                }
            }
        }

    }

    /**
     * Marks as losers the type 1 strategies listed after the winner with a strictly lower numeric
     * price, e.g. [A 10, B 8, C 10] with winner A selects only B; the waterfall's bid strategies
     * are appended regardless of price.
     */
    public void reportLowPriceLose(final WindMillAdRequest request, List<AdStrategy> strategyList, final AdStrategy higherPriceStrategy,
                                   final String loadId) {

        List<AdStrategy> bidStrategies = new ArrayList<>();
        if (strategyList != null && strategyList.size() > 0) {
            int higherPriceStrategyIndex = strategyList.indexOf(higherPriceStrategy);
            if (higherPriceStrategyIndex != -1) {
                for (int i = higherPriceStrategyIndex + 1; i < strategyList.size(); i++) {
                    AdStrategy candidate = strategyList.get(i);
                    String candidatePrice = candidate.getPrice();
                    String higherPrice = higherPriceStrategy.getPrice();

                    boolean isLowerPrice = false;
                    try {
                        // A price that cannot be parsed as a number leaves isLowerPrice false, so
                        // that candidate is skipped.
                        if (Double.parseDouble(candidatePrice) < Double.parseDouble(higherPrice)) {
                            isLowerPrice = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (candidate.getStrategyType() == 1 && isLowerPrice) {
                        bidStrategies.add(candidate);
                    }
                }
            }
        }

        if (waterfall != null && waterfall.getBidStrategies() != null) {
            bidStrategies.addAll(waterfall.getBidStrategies());
        }

        if (bidStrategies.size() > 0) {
            for (int i = 0; i < bidStrategies.size(); i++) {
                final AdStrategy strategy = bidStrategies.get(i);
                if (strategy.getStrategyType() == 1) {
                    if (TextUtils.isEmpty(strategy.getLoadId())) {
                        strategy.setLoadId(loadId);
                    }
                    //低价截流
                    if (strategy.getBidStatus() == 0) {
                        PointReporter.report("hb_lose", request, strategy, new PointReporter.ExtraFiller() {
                            @Override
                            public void onAddExtra(Object obj) {
                                if (obj instanceof PointEntityWind) {
                                    PointEntityWind realTime = (PointEntityWind) obj;
                                    realTime.setSub_category("low_price");
                                    realTime.setLoad_id(loadId);
                                    realTime.setWin_platform(higherPriceStrategy.getName());
                                    realTime.setHigher_price(String.valueOf(higherPriceStrategy.getEcpm()));
                                    if (strategy.getBidInfo() != null) {
                                        realTime.setHb_id(strategy.getBidInfo().getHbId());
                                    }
                                }
                            }
                        });
                    }
                    if (strategy.isBidComplete()) {
                        if (strategy.getBidInfo() != null) {
                            String loseTracker = strategy.getBidInfo().getLoseUrl();
                            if (!TextUtils.isEmpty(loseTracker)) {
                                // The auction price macro in the lose URL is replaced with the
                                // winner's ECPM before it is fired.
                                loseTracker = loseTracker.replace("__AUCTION_PRICE__", higherPriceStrategy.getEcpm());
                            }
                            BidTracker.trackBid(loseTracker, "lose", strategy, request);
                            strategy.getBidInfo().setLoseUrl("");
                        }
                    }
                }
            }
        }

    }

    /**
     * Only strategies of type 1 are reported; the win URL is fired once and then blanked on the
     * strategy.
     */
    public void reportHbWin(final WindMillAdRequest request, final CustomAdapter adapter, final AdStrategy strategy, final String loadId) {
        if (strategy.getStrategyType() == 1) {
            PointReporter.report("hb_win", request, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object obj) {
                    if (obj instanceof PointEntityWind) {
                        PointEntityWind realTime = (PointEntityWind) obj;
                        realTime.setSub_category("start");
                        realTime.setLoad_id(loadId);
                        if (strategy.getBidInfo() != null) {
                            realTime.setHb_id(strategy.getBidInfo().getHbId());
                        }
                    }
                }
            });

            if (strategy.getBidInfo() != null) {
                BidTracker.trackBid(strategy.getBidInfo().getWinUrl(), "win", strategy, request);
                strategy.getBidInfo().setWinUrl("");
            }

        }

    }

    /**
     * Marks the load as having an ad ready, reports it, and, when the configuration allows bid
     * notices or is absent, tells the winner's adapter it won and every bidding adapter it lost.
     */
    public void onCallbackReady(CustomAdapter adapter, final AdStrategy strategy, final String loadId, final WindMillAdRequest request) {
        try {
            callbackReady = true;

            PointReporter.report("callback_ready", request, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object obj) {
                    if (obj instanceof PointEntityWind) {
                        PointEntityWind realTime = (PointEntityWind) obj;
                        realTime.setLoad_id(loadId);
                        realTime.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                        Float rateValue = strategy.getExchangeRate();
                        if (rateValue != null) {
                            realTime.setExchange_rate(String.valueOf(rateValue));
                        }
                        if (waterfall != null) {
                            realTime.setLoad_model(String.valueOf(waterfall.loadModel));
                            realTime.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                    }
                }
            });

            if (waterfall == null || waterfall.notifyBidResult) {

                AdStrategy biddingStrategy = null;
                // A bidding winner gets a win notice built from itself, the first waterfall bid
                // strategy and the next entry in ads; e.g. with ads [A, B, C] and winner B the
                // loser is C, and with winner C it is null. The adapter must be non-null here.
                if (strategy.isBidding()) {
                    biddingStrategy = strategy;
                    AdStrategy bidStrategy = null;
                    if (waterfall != null && waterfall.getBidStrategies() != null) {
                        List<AdStrategy> bids = waterfall.getBidStrategies();
                        if (bids.size() > 0) {
                            bidStrategy = bids.get(0);
                        }
                    }
                    AdStrategy loseStrategy = null;
                    if (ads != null && ads.contains(strategy)) {
                        int index = ads.indexOf(strategy) + 1;
                        if (index < ads.size()) {
                            loseStrategy = ads.get(index);
                        }
                    }
                    Map<String, Object> biddingInfo = WMBidUtil.getWinOriginalBidInfo(strategy, bidStrategy, loseStrategy);
                    adapter.notifyAdapterBiddingResult(true, strategy.getEcpm(), biddingInfo);

                } else {
                    // A non-bidding winner makes every bidding entry of ads lose at the winner's
                    // ECPM; the last such entry becomes the bidding side of the bid-list loss
                    // notices below.
                    if (ads != null && ads.size() > 0) {
                        for (int j = 0; j < ads.size(); j++) {
                            AdStrategy st = ads.get(j);
                            if (st.isBidding()) {
                                biddingStrategy = st;
                                CustomAdapter loss = getAdapter(st);
                                if (loss != null) {
                                    Map<String, Object> biddingInfo = WMBidUtil.getLossOriginalBidInfo(strategy, st, st);
                                    loss.notifyAdapterBiddingResult(false, strategy.getEcpm(), biddingInfo);
                                }
                            }
                        }
                    }
                }
                // 有bid策略通知LOSS
                if (waterfall != null && waterfall.getBidStrategies() != null) {
                    List<AdStrategy> bids = waterfall.getBidStrategies();
                    if (bids.size() > 0) {
                        for (int j = 0; j < bids.size(); j++) {
                            AdStrategy st = bids.get(j);
                            if (st.isBidding()) {
                                CustomAdapter loss = getAdapter(st);
                                if (loss != null) {
                                    Map<String, Object> biddingInfo = WMBidUtil.getLossOriginalBidInfo(strategy, biddingStrategy, st);
                                    loss.notifyAdapterBiddingResult(false, strategy.getEcpm(), biddingInfo);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports that no ad could be made ready, filling grouping and experiment fields from the
     * strategy or, without one, from the waterfall, and then sends loss notices to bidding
     * adapters.
     */
    public void reportCallbackError(final AdStrategy strategy, final Waterfall waterfall, final String loadId, final WindMillAdRequest request, WindMillError error) {

        PointReporter.report("callback_error", "ready", request, strategy, error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind realTime = (PointEntityWind) obj;
                    realTime.setLoad_id(loadId);
                    if (TextUtils.isEmpty(realTime.getSdk_operation_bid_type())) {
                        // The field is named through BaseAdLoader.this because the strategy
                        // parameter hides it.
                        WaterfallLoader loader = BaseAdLoader.this.strategy;
                        if (loader != null) {
                            realTime.setSdk_operation_bid_type(String.valueOf(loader.getSdkOperationBidType()));
                        }
                    }

                    if (strategy != null) {

                        realTime.setGroup_id(String.valueOf(strategy.getGroupId()));
                        realTime.setRule_id(strategy.getRuleId());

                        realTime.setAb_test(String.valueOf(strategy.getAbTest()));
                        realTime.setTraffic_weight(String.valueOf(strategy.getTrafficWeight()));
                        realTime.setExperiment_id(String.valueOf(strategy.getExperimentId()));
                        realTime.setSub_experiment_id(String.valueOf(strategy.getSubExperimentId()));

                    } else if (waterfall != null) {

                        // The waterfall branch runs only when strategy is null; experiment fields
                        // are copied only if the waterfall holds a strategy waterfall block.
                        realTime.setGroup_id(waterfall.strategy_id);
                        realTime.setRule_id(waterfall.rule_id);

                        if (waterfall.strategy_waterfall != null) {
                            realTime.setAb_test(String.valueOf(waterfall.strategy_waterfall.ab_flag));
                            realTime.setExperiment_id(String.valueOf(waterfall.strategy_waterfall.experiment_id));
                            realTime.setSub_experiment_id(String.valueOf(waterfall.strategy_waterfall.sub_experiment_id));
                        }
                    }
                }
            }
        });

        // this.waterfall is the load configuration field, not the Waterfall parameter of the same
        // name.
        if (this.waterfall == null || this.waterfall.notifyBidResult) {
            notifyLossBidding();
        }
    }

    /**
     * Sends one tracking request per configured URL with the given event; the request must be
     * non-null, and an exception stops the remaining URLs because the loop sits inside the try.
     */
    public void trackToBid(String event, AdStrategy strategy, WindMillAdRequest request) {
        try {
            if (waterfall != null && waterfall.trackingUrls != null && strategy != null && waterfall.trackingUrls.size() > 0) {
                for (int index = 0; index < waterfall.trackingUrls.size(); index++) {
                    String toBid = waterfall.trackingUrls.get(index);

                    // Each tracker is retried once and carries the load id, which
                    // reportTrackingResult reads back as the request id.
                    AdTracker tracker = new AdTracker(AdTracker.MessageType.TOBID_TRACKING_URL, toBid, event, request.getLoadId());
                    tracker.setRetryNum(1);
                    //补充请求平台参数
                    JSONObject jsonObject = new JSONObject();
                    // The identity fields are stored as JSON in the tracker's ext info so
                    // reportTrackingResult can report them when the request completes.
                    jsonObject.put("aggr_appid", strategy.getAggrAppId());
                    jsonObject.put("aggr_channel_id", strategy.getChannelId());
                    jsonObject.put("aggr_placement_id", strategy.getPlatformId());
                    jsonObject.put("ad_type", String.valueOf(request.getAdType()));
                    jsonObject.put("placement_id", request.getPlacementId());
                    tracker.setExtInfo(jsonObject.toString());

                    BaseMacroCommon baseMacroCommon = new BaseMacroCommon();
                    // Macros filled in the URL: event, third-party app id, channel, aggregate
                    // placement id, strategy type and ECPM.
                    baseMacroCommon.addMarcoKey("_EVENT_", event);
                    baseMacroCommon.addMarcoKey("_THIRDAPPID_", strategy.getAggrAppId());
                    baseMacroCommon.addMarcoKey("_THIRDCHANNEL_", String.valueOf(strategy.getChannelId()));
                    baseMacroCommon.addMarcoKey("_AGGRPLACEMENTID_", strategy.getPlatformId());
                    baseMacroCommon.addMarcoKey("_HB_", String.valueOf(strategy.getStrategyType()));
                    baseMacroCommon.addMarcoKey("_ECPM_", strategy.getEcpm());

                    TrackManager.sendTracking(tracker, baseMacroCommon, true, true, new TrackManager.Listener() {

                        @Override
                        public void onSuccess(AdTracker tracker, NetworkResponse response) {
                            WMLogUtil.d(WMLogUtil.TAG, "------------trackingEvent------------onSuccess------------");
                            reportTrackingResult(tracker, 1, response);
                        }

                        @Override
                        public void onErrorResponse(AdTracker tracker, VolleyError error) {
                            WMLogUtil.d(WMLogUtil.TAG, "------------trackingEvent------------onErrorResponse------------");
                            // An error may carry no network response, in which case the HTTP code
                            // is left out of the report.
                            reportTrackingResult(tracker, 0, error != null ? error.networkResponse : null);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static so the tracking listener can call it; trackers without ext info, such as ones not
     * built by trackToBid, are not reported.
     */
    public static void reportTrackingResult(AdTracker tracker, int isSuccess, NetworkResponse networkResponse) {

        if (tracker != null) {

            try {

                String extInfo = tracker.getExtInfo();
                if (TextUtils.isEmpty(extInfo)) {
                    return;
                }

                String aggrAppId = "";
                String aggrChannelId = "";
                String aggrPlacementId = "";
                String placementId = "";
                String adType = "";

                // Malformed ext info leaves the fields empty, but the tracking point is still
                // committed.
                try {
                    JSONObject jsonObject = new JSONObject(extInfo);
                    aggrAppId = jsonObject.optString("aggr_appid");
                    aggrChannelId = jsonObject.optString("aggr_channel_id");
                    aggrPlacementId = jsonObject.optString("aggr_placement_id");
                    adType = jsonObject.optString("ad_type");
                    placementId = jsonObject.optString("placement_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PointEntityWMTrack pointEntityWMTrack = PointEntityWMTrack.WindTracking(tracker.getEvent(), "613", placementId, adType);
                pointEntityWMTrack.setLoad_id(tracker.getRequest_id());
                pointEntityWMTrack.setIs_success(String.valueOf(isSuccess));
                pointEntityWMTrack.setAggr_channel_id(aggrChannelId);
                pointEntityWMTrack.setAggr_appid(aggrAppId);
                pointEntityWMTrack.setAggr_placement_id(aggrPlacementId);
                pointEntityWMTrack.setPlacement_id(placementId);
                // The HTTP status is set only when a response came back, including error responses
                // that carry one.
                if (networkResponse != null) {
                    pointEntityWMTrack.setHttp_code(String.valueOf(networkResponse.statusCode));
                }
                Map<String, String> options = new HashMap<>();
                options.put("tracking_url", tracker.getUrl());
                options.put("event", tracker.getEvent());
                pointEntityWMTrack.setOptions(options);

                pointEntityWMTrack.commit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the adapter's "trans_id" reward option as a string, or an empty string when it is
     * absent.
     */
    public String getTransId(CustomAdapter adapter) {
        if (adapter != null) {
            try {
                Map<String, Object> option = adapter.getRewardExtraOption();
                if (option != null) {
                    Object transId = option.get("trans_id");
                    if (transId != null) {
                        return String.valueOf(transId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Adds the adapter's "request_id" to the report's options as platform_request_id, creating the
     * options map if the report has none.
     */
    public void putPlatformRequestId(CustomAdapter adapter, PointEntityWind realtime) {
        if (adapter != null && realtime != null) {
            try {
                Map<String, Object> option = adapter.getExtraOption();
                if (option != null) {
                    Object requestId = option.get("request_id");
                    if (requestId != null) {
                        Map<String, String> reportOptions = realtime.getOptions();
                        if (reportOptions != null) {
                            reportOptions.put("platform_request_id", String.valueOf(requestId));
                        } else {
                            reportOptions = new HashMap<>();
                            reportOptions.put("platform_request_id", String.valueOf(requestId));
                            realtime.setOptions(reportOptions);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether adStrategy may be handed out now that it loaded: higher-priced loaded
     * strategies flagged for the ready-out check are walked in list order, failed ones skipped,
     * and the first remaining one decides, true if it loaded and false if it is still pending.
     */
    public boolean isWhenSuccessCanReadyToOut(WaterfallLoader loader, AdStrategy adStrategy) {
        boolean canReady = true;
        try {
            List<AdStrategy> toCheckList = new ArrayList<>();
            if (loader != null) {
                List<AdStrategy> loadedAds = loader.getLoadedAds();
                if (loadedAds != null && loadedAds.contains(adStrategy)) {
                    for (int i = 0; i < loadedAds.size(); i++) {
                        AdStrategy toCheck = loadedAds.get(i);
                        // Only strictly higher numeric prices count; e.g. checking C at 5 with
                        // loaded [A 10 pending, B 9 success] yields false, but if A failed, B
                        // decides and yields true.
                        if (toCheck.isReadyOutCheck() && (Double.parseDouble(toCheck.getPrice()) > Double.parseDouble(adStrategy.getPrice()))) {
                            toCheckList.add(toCheck);
                        }
                    }
                }
            }

            if (toCheckList.size() > 0) {
                for (int i = 0; i < toCheckList.size(); i++) {
                    AdStrategy strategy = toCheckList.get(i);
                    if (!strategy.isLoadFail()) {
                        if (strategy.isLoadSuccess()) {
                            break;
                        } else {
                            canReady = false;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WMLogUtil.i("------------isWhenSuccessCanReadyToOut------------" + canReady);
        return canReady;
    }
}
