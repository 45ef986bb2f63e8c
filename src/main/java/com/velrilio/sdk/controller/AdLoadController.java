/*
 * Runs the load cycle of one placement that shows a banner view. loadAd arms a request timeout and
 * hands the request to a reused WaterfallLoader, whose listener callbacks start, preload or price
 * single AdStrategy entries through channel adapters. Adapters answer through the WMAdConnector
 * methods, which route each result by the `destroyed` flag: while it is false they feed the
 * preload or price callbacks, and once the waterfall has delivered its list (flag true) they
 * decide the outcome. The first accepted success switches adStatus to ready and posts the banner
 * view to AdListener. When every strategy fails or the request timeout fires, an error is reported
 * instead. A main-looper Handler carries the request timeout, the per-strategy timeouts and the
 * refresh tick, and it shares ads, adMap, initErrors, adStatus and loadId with every callback.
 */
package com.velrilio.sdk.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.utils.AdapterPool;
import com.velrilio.sdk.utils.AdapterResolver;
import com.velrilio.sdk.utils.PointReporter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdCache;
import com.velrilio.sdk.strategy.AdLoadConfig;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.sdk.strategy.FrequencyManager;
import com.velrilio.sdk.strategy.PreloadManager;
import com.velrilio.sdk.strategy.WaterfallLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AdLoadController extends BaseAdLoader implements WMAdConnector {

    /**
     * Message `what` codes for the handler below. adTimeoutMessage messages carry their AdStrategy
     * as obj, so removeMessages(adTimeoutMessage, strategy) cancels the timer of one strategy and
     * leaves the timers of the others running.
     */
    private final int loadTimeoutMessage = 1000;
    private final int adTimeoutMessage = 2000;
    private final int refreshMessage = 3000;
    //默认广告加载超时时间
    private long defaultAdTimeout = 15 * 1000;
    private Handler handler;
    private AdListener listener;
    /**
     * Set by onAdPreload and cleared at the start of each internalLoadAd. It receives adapter
     * results while `destroyed` is false.
     */
    private PreloadManager.PreloadListener preloadCallback;
    /**
     * Set by onAdTimeout for bid-price requests and nulled when the waterfall reports ready or
     * error. Price success and failure are forwarded through it only while it is non-null.
     */
    private WaterfallLoader.PriceCallback strategyCallback;
    private Activity activity;
    private VisibilityCallback visibilityCallback;
    //广告刷新时间间隔
    private long refreshInterval;
    /**
     * A new UUID per internalLoadAd. It is stamped on the request and on each strategy an adapter
     * is built for, and report points use it to tie events to one load.
     */
    private String loadId = "";
    /**
     * Set when a refresh tick arrives while the visibility callback refuses refresh. No new tick
     * is scheduled in that case, so the refresh is only replayed by onVisibilityChanged(true).
     */
    private boolean refreshPending = false;
    private WindMillAdRequest adRequest;
    private String placementId;

    public AdLoadController(Activity activity, WindMillAdRequest request, AdListener listener, VisibilityCallback visibilityCallback) {
        this.activity = activity;
        this.listener = listener;
        this.visibilityCallback = visibilityCallback;
        this.adRequest = request;
        placementId = request.getPlacementId();
        refreshInterval = -1;
        ads = new ArrayList<AdStrategy>();
        adMap = new HashMap<>();
        initErrors = new HashMap<>();
        // Bound to the main looper, so timeouts, adapter loads posted through it and every
        // AdListener callback run on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case loadTimeoutMessage:
                        // Acts only while still loading. A success sets AdStatusReady and removes
                        // this message, so a late timeout after success does nothing.
                        if (adStatus == AdStatus.AdStatusLoading) {
                            WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                            //回调超时调用
                            handleStrategyResult(strategy);
                            //处理缓存中的广告
                            AdStrategy adStrategy = reuseLoadedAd();
                            // Before failing, the timeout tries a strategy already held from
                            // earlier loading (reuseLoadedAd). Each branch that can deliver an ad
                            // returns; every other path falls through to the failure report below.
                            if (adStrategy != null) {
                                // Marks the fallback strategy as delivered after the request
                                // timeout.
                                adStrategy.setTimeoutStatus(1);
                                // With reuse type 1 and reuse state 1 the adapter is started
                                // again. adapterInitAndLoad returns true only when a bidding
                                // adapter already holds a loaded ad, so a freshly started load
                                // still falls through to the timeout failure.
                                if (adStrategy.getReuseType() == 1) {
                                    //有缓存广告
                                    if (adStrategy.getReuseState() == 1 && adapterInitAndLoad(adStrategy)) {
                                        return;
                                    } else if (adStrategy.getReuseState() == 0 && adStrategy.isLoadSuccess()) {
                                        //展示预加载缓存
                                        adapterDidLoadAdSuccessAd(getAdapter(adStrategy), adStrategy);
                                        return;
                                    }
                                } else {
                                    //分层兜底
                                    if (adStrategy.isPreload()) {
                                        //可兜底，缓存有成功的Adapter
                                        if (adStrategy.isLoadSuccess()) {
                                            // Cleared first because adapterDidLoadAdSuccessAd
                                            // returns early for a preload strategy whose
                                            // preload-waiting flag is still set.
                                            adStrategy.setPreloadWaiting(false);
                                            adapterDidLoadAdSuccessAd(getAdapter(adStrategy), adStrategy);
                                            return;
                                        }
                                    } else {
                                        //预加载不兜底
                                        CustomAdapter adapter = getAdapter(adStrategy);
                                        if (adapter != null && adapter.isLoadSuccess()) {
                                            onAdapterLoadSuccess(adapter, adStrategy);
                                            return;
                                        }
                                    }
                                }
                            }
                            // No usable fallback: stop the waterfall, then report bidding losses
                            // before notifyLossBidding resets every strategy and clears adMap.
                            // Finally send the timeout error, which dispatchLoadError delivers
                            // once.
                            if (strategy != null) {
                                strategy.cancelLoading();
                            }

                            reportHbLose(adRequest, ads, loadId);
                            notifyLossBidding();
                            reportLoadFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, null);
                        }

                        break;

                    case adTimeoutMessage:
                        try {
                            Object obj = msg.obj;
                            // Only AdStrategy payloads are handled. The timeout is turned into a
                            // channel timeout error and sent down the normal failure path with a
                            // null adapter, so it counts toward the all-failed check like any
                            // other failure.
                            if (obj instanceof AdStrategy) {
                                WMAdapterError windMillError = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                adapterDidFailToLoadAd(null, (AdStrategy) obj, windMillError);
                            }
                        } catch (Throwable e) {
                            WMLogUtil.e("loadAd strategy name" + e.getMessage());
                        }


                        break;
                    case refreshMessage:
                        WMLogUtil.d("------------mRefreshTask------------" + System.currentTimeMillis());
                        // Reloads through resetFilterCounter when refresh is allowed, which also
                        // schedules the next tick. Otherwise it defers the reload until the view
                        // becomes visible again.
                        if (visibilityCallback != null && visibilityCallback.isCanRefresh()) {
                            resetFilterCounter();
                        } else {
                            refreshPending = true;
                        }
                        break;
                    default:
                }
            }
        };
    }

    /**
     * Sends a "load" point for the strategy. Execution scene is "0" when `destroyed` is true, else
     * "1". Privacy options are inverted flags: is_minor is "1" when PrivacyConfig reports not
     * adult, and is_unpersonalized is "1" when it reports not personalized.
     */
    private void reportLoad(AdStrategy adStrategy) {
        PointReporter.report("load", adRequest, adStrategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind p = ((PointEntityWind) extra);
                    p.setLoad_id(loadId);
                    p.setIs_out_sdk("1");
                    p.setExecution_scene(destroyed ? "0" : "1");
                    if (waterfall != null) {
                        p.setLoad_model(String.valueOf(waterfall.loadModel));
                        p.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    //构建options信息
                    HashMap<String, String> pointOptions = new HashMap<>();
                    pointOptions.put("is_minor", PrivacyConfig.getInstance().isAdult() ? "0" : "1");
                    pointOptions.put("is_unpersonalized", PrivacyConfig.getInstance().isPersonalized() ? "0" : "1");
                    p.setOptions(pointOptions);
                }
            }
        });
    }


    /**
     * Replays a deferred refresh when the view becomes visible, then reports show or hide. The
     * view tag is the AdStrategy set in onAdapterLoadSuccess. A tag of another type throws
     * ClassCastException, which is caught and leaves the strategy null, so only the offer id and
     * waterfall fields get filled.
     */
    public void onVisibilityChanged(boolean isVisible, final View view) {
        WMLogUtil.d(isVisible + "-------------visibleChange------------" + view.hashCode() + ":" + view.getTag());
        if (isVisible && refreshPending) {
            resetFilterCounter();
        }
        AdStrategy adStrategy = null;
        try {
            adStrategy = (AdStrategy) view.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final AdStrategy s = adStrategy;
        PointReporter.report(isVisible ? "ad_show" : "ad_hide", adRequest, s, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind p = ((PointEntityWind) extra);
                    p.setOffer_id(String.valueOf(view.hashCode()));
                    if (s != null) {
                        p.setLoad_id(s.getLoadId());
                        p.setEcpm(String.valueOf(s.getEcpm()));
                    }
                    if (waterfall != null) {
                        p.setLoad_model(String.valueOf(waterfall.loadModel));
                        p.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                }
            }
        });

    }

    /**
     * 加载广告
     */
    private void internalLoadAd(WindMillAdRequest windMillAdRequest) {
        // Per-load reset. `destroyed` goes back to false, so adapter results go to the preload and
        // price callbacks until the waterfall calls onAdsReady or onLoadError, which set it true.
        loadId = UUID.randomUUID().toString();
        this.adRequest = windMillAdRequest;
        this.adRequest.setLoadId(loadId);
        destroyed = false;
        preloadCallback = null;
        callbackReady = false;
        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);
        // The loader is created once and reused for later loads. Its listener reads this
        // controller's fields at call time, so it always sees the current request, loadId and
        // callbacks.
        if (strategy == null) {
            strategy = new WaterfallLoader(this, new WaterfallLoader.AdListener() {
                @Override
                public void onAdStart(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + strategy.getName());
                    // A preload strategy was already started during preloading, so its recorded
                    // result is replayed or awaited rather than loading it a second time.
                    if (strategy.isPreload()) {
                        checkStrategyStatus(strategy);
                    } else {
                        adapterInitAndLoad(strategy);
                    }
                }

                @Override
                public void onAdCancel(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + strategy.getName());

                    // Backup entries that are prefetched or preloaded are treated the same way:
                    // replay the stored result if finished, otherwise wait for the adapter
                    // callback.
                    if (strategy.isPrefetch() || strategy.isPreload()) {
                        checkStrategyStatus(strategy);
                    } else {
                        adapterInitAndLoad(strategy);
                    }
                }

                @Override
                public void onAdPreload(AdStrategy strategy, PreloadManager.PreloadListener listener) {
                    // Preloading uses loadBiddingPrice with isBidding false. Its outcome returns
                    // through adapterDidLoadAdSuccessAd or adapterDidFailToLoadAd, which forward
                    // to this listener while `destroyed` is false.
                    preloadCallback = listener;
                    loadBiddingPrice(strategy, false);
                }

                @Override
                public void onAdTimeout(AdStrategy strategy, WaterfallLoader.PriceCallback callback) {
                    // Requests a bid price: isBidding true routes the adapter's outcome to this
                    // PriceCallback.
                    strategyCallback = callback;
                    loadBiddingPrice(strategy, true);
                }

                @Override
                public void onLoadError(WindMillError windMillError, String placementId) {
                    // Once the waterfall finishes, adapter callbacks take the final-decision path.
                    // The failure report is skipped when callbackReady is already true;
                    // internalLoadAd resets that flag to false for each load.
                    destroyed = true;
                    if (strategyCallback != null) {
                        strategyCallback = null;
                    }

                    if (callbackReady) {
                        return;
                    }

                    notifyLossBidding();
                    reportLoadFailure(windMillError, null);
                }

                @Override
                public void onAdsReady(List<AdStrategy> ads, AdLoadConfig loadConfig) {
                    destroyed = true;
                    if (strategyCallback != null) {
                        strategyCallback = null;
                    }
                    // The delivered list becomes the current stage. Later adapter callbacks for
                    // strategies outside it are ignored, and its size is the target for the
                    // all-failed check.
                    AdLoadController.this.ads = ads;
                    waterfall = loadConfig;

                    //判断广告加载后刷新的条件
                    if (loadConfig.refreshTime < 0) {
                        refreshInterval = -1;
                        handler.removeMessages(refreshMessage);
                        return;
                    }

                    // Unit 0 means seconds and unit 1 milliseconds. Example: unit 0 with time 30
                    // gives 30000 ms. Unit 1 with 3000, or unit 0 with 5, fails the threshold and
                    // falls back to 5000 ms. An already running tick is rescheduled only when an
                    // earlier interval existed and the new one differs; the first tick is
                    // scheduled in onAdapterLoadSuccess.
                    if (loadConfig.refreshUnit == 0 && loadConfig.refreshTime > 5 || loadConfig.refreshUnit == 1 && loadConfig.refreshTime > 5000) {
                        long interval = loadConfig.refreshUnit == 0 ? loadConfig.refreshTime * 1000L : loadConfig.refreshTime;
                        if (refreshInterval != -1) {
                            if (refreshInterval != interval) {
                                handler.removeMessages(refreshMessage);
                                handler.sendEmptyMessageDelayed(refreshMessage, interval);
                            }
                        }
                        refreshInterval = interval;
                    } else {
                        refreshInterval = 5000;
                    }
                }

                @Override
                public void onAdLoadFail(AdStrategy strategy, WindMillError windMillError) {
                    adapterDidFailToLoadAd(null, strategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()));
                }

                @Override
                public Map<String, String> buildBidOptions(AdStrategy strategy) {
                    return loadBidToken(strategy);
                }
            });
        }
        // Starts the waterfall. Everything that follows arrives through the listener above and the
        // adapter callbacks.
        strategy.loadStrategy(adRequest, this);
    }

    /**
     * 检查竞价加载状态,是否成功或者失败
     */
    private void checkStrategyStatus(final AdStrategy strategy) {
        // Replays a preload result that is already final so it passes through the usual success or
        // failure handling. While still loading it only logs, and the adapter callback will decide
        // later.
        if (strategy.isLoadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);//回调加载广告
        } else if (strategy.isLoadFail()) {
            WMAdapterError windMillError = strategy.getPreloadAdapterError();
            // A failed strategy without a stored error still gets an adapter-load error so the
            // failure path has a code and message.
            if (windMillError == null) {
                windMillError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, windMillError);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }
    }

    /**
     * 开始加载广告
     */
    public void loadAd(WindMillAdRequest windMillAdRequest) {
        this.adRequest = windMillAdRequest;
        placementId = windMillAdRequest.getPlacementId();
        // Sets loading status and arms the request timeout (per placement from ConfigManager)
        // before clearing state. The timeout handler and onAdapterLoadSuccess both check adStatus.
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(windMillAdRequest.getUserId());
        long timeout = ConfigManager.getInstance().getRequestTimeout(windMillAdRequest.getPlacementId());

        handler.sendMessageDelayed(Message.obtain(handler, loadTimeoutMessage), timeout);
        // Emptied so the all-failed comparison in adapterDidFailToLoadAd counts only this load's
        // failures against this load's list.
        initErrors.clear();
        ads.clear();
        adMap.clear();
        internalLoadAd(windMillAdRequest);
    }


    /**
     * Does nothing while refresh is off (interval -1 or any non-positive value). Otherwise it
     * marks the request as a refresh, so results go to onAdAutoRefreshed or onAdAutoRefreshFail,
     * runs the filter, and schedules the next tick whatever the filter decided.
     */
    public void resetFilterCounter() {
        if (refreshInterval <= 0) {
            return;
        }
        WMLogUtil.d("------------refreshAd------------" + refreshInterval);
        if (adRequest != null) {
            adRequest.setRefreshRequest(true);
            handleFilterResult(adRequest);//根据当前的判断结果，处理是否加载广告以及回调结果
        }
        refreshPending = false;
        if (handler != null) {
            handler.removeMessages(refreshMessage);
            handler.sendEmptyMessageDelayed(refreshMessage, refreshInterval);
        }
    }

    /**
     * Resets the load: status none, adMap emptied, each strategy reset. Afterwards isReady()
     * returns false and onAdapterLoadSuccess ignores further successes until the next loadAd.
     */
    public void notifyLossBidding() {
        //清空当前的广告状态
        adStatus = AdStatus.AdStatusNone;
        adMap.clear();
        if (ads != null) {
            for (AdStrategy adStrategy : ads) {
                adStrategy.reset();
            }
        }

    }

    /**
     * False until a waterfall config with a non-negative refreshTime has been applied, since
     * refreshInterval starts at -1.
     */
    @Override
    public boolean canLoad() {
        return refreshInterval > 0;
    }

    /**
     * Only WindFilterKeepGoing starts a load; each other known filter result maps to one error.
     * Clearing isReady first lets dispatchLoadError deliver that error to onAdLoadError.
     */
    public void handleFilterResult(final WindMillAdRequest windMillAdRequest) {
        // 过滤
        FilterResult filterResult = filterRequest(windMillAdRequest.isRefreshRequest(), windMillAdRequest);
        isReady = false;
        switch (filterResult) {
            case WindFilterKeepGoing: {
                WMLogUtil.i("WindFilterKeepGoing");
                loadAd(windMillAdRequest);
                break;
            }
            case WindFilterInit: {
                WMLogUtil.e("WindFilterInit");
                dispatchLoadError(WindMillError.ERROR_NOT_INIT);
                break;
            }

            case WindFilterParameter: {
                WMLogUtil.e("WindFilterParameter");
                dispatchLoadError(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            }

            case WindFilterGdpr: {
                WMLogUtil.e("WindFilterGdpr");
                dispatchLoadError(WindMillError.ERROR_GDPR_DENIED);
                break;
            }
            case WindFilterLoadingBreak: {
                WMLogUtil.e("WindFilterLoadingBreak");
                dispatchLoadError(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            }

            case WindFilterLoadInterval: {
                WMLogUtil.e("WindFilterLoadInterval");
                dispatchLoadError(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only when a bidding strategy's adapter already holds a loaded ad and success is
     * dispatched at once. Starting a real load, or any failure, returns false. Failures never
     * throw: a missing adapter class, a null adapter, a rejected version or any Throwable is sent
     * to adapterDidFailToLoadAd.
     */
    public boolean adapterInitAndLoad(AdStrategy strategy) {
        try {
            strategy.setLoading(true);
            WMLogUtil.i("------------adapterInitAndLoad------------" + strategy.getName());
            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                WMAdapterError windMillError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, windMillError);
                return false;
            }

            CustomAdapter adapter = initializeChannelAdapter(adRequest, strategy, adapterClassName, this);
            if (adapter != null) {
                // Version check runs before any report or load, so a rejected adapter produces
                // only a failure.
                WMAdapterError adapterError = checkAdapterVersion(adapter, strategy);
                if (adapterError != null) {
                    adapterDidFailToLoadAd(adapter, strategy, adapterError);
                    return false;
                }
                // The current loadId is stamped before reporting so the load and bid-win points
                // carry it.
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);
                reportLoad(strategy);

                //hb  win
                reportHbWin(adRequest, adapter, strategy, loadId);
                //加载的类型判断，判断接口和预加载广告
                if (strategy.isBidding()) {
                    //此渠道预加载成功，直接回调
                    if (adapter.isLoadSuccess()) {
                        WMLogUtil.i("Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getPlatformId());
                        adapterDidLoadAdSuccessAd(adapter, strategy);
                        return true;
                    } else {
                        //设置超时时间 并加载广告
                        loadInnerAdWithTimeout(strategy, adapter);
                    }
                } else {
                    //设置超时时间 并加载广告
                    loadInnerAdWithTimeout(strategy, adapter);
                }
            } else {
                WMAdapterError windMillError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                adapterDidFailToLoadAd(null, strategy, windMillError);
            }
        } catch (Throwable e) {
            // Any exception becomes an ad-request error carrying the exception's message.
            WMAdapterError windMillError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            adapterDidFailToLoadAd(null, strategy, windMillError);
        }

        return false;
    }

    /**
     * Builds the adapter for a strategy and returns its bidding parameters for the waterfall's bid
     * request. Returns null when no adapter class is resolved, no adapter is built or anything
     * throws.
     */
    public Map<String, String> loadBidToken(AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);

            if (TextUtils.isEmpty(adapterClassName)) {
                return null;
            }

            CustomAdapter adapter = initializeChannelAdapter(adRequest, strategy, adapterClassName, this);
            if (adapter != null) {
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);
                return adapter.loadBidding(activity, adRequest, strategy);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts a preload (isBidding false) or a price request (true). Setup errors go to
     * notifyPreloadError instead of the failure path, because the waterfall is still waiting on
     * its own callbacks at this stage.
     */
    public void loadBiddingPrice(final AdStrategy strategy, final boolean isBidding) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + ":" + isBidding);
            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);

            if (TextUtils.isEmpty(adapterClassName)) {
                //通知适配器不存在
                WMAdapterError windMillError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                notifyPreloadError(isBidding, strategy, windMillError);
                return;
            }
            final CustomAdapter adapter = initializeChannelAdapter(adRequest, strategy, adapterClassName, this);
            if (adapter != null) {
                reportLoad(strategy);
                adRequest.setLoadId(loadId);
                strategy.setLoadId(loadId);
                // Posted rather than called directly, so the adapter load runs on the main thread
                // after the current call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(activity, null, adRequest, strategy, isBidding);
                    }
                });
            } else {
                //通知适配器不存在
                WMAdapterError windMillError = new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage());
                notifyPreloadError(isBidding, strategy, windMillError);
            }
        } catch (Throwable e) {
            //通知adapter 是否有问题
            WMAdapterError windMillError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage());
            notifyPreloadError(isBidding, strategy, windMillError);
        }
    }

    /**
     * Routes a setup error to the callback matching the request kind. Nothing happens when that
     * callback was never set or has been nulled.
     */
    private void notifyPreloadError(boolean isBidding, AdStrategy strategy, WMAdapterError windMillError) {
        //通知加载错误
        if (isBidding) {
            if (strategyCallback != null) {
                strategyCallback.onPriceFail(strategy, windMillError);
            }
        } else {
            if (preloadCallback != null) {
                preloadCallback.onLoadFailed(strategy, windMillError, "ready");
            }
        }
    }

    /**
     * 真正加载广告操作
     */
    private void loadInnerAdWithTimeout(final AdStrategy strategy, final CustomAdapter adapter) {
        // Cancels any earlier timer for this strategy so only one is pending. Example:
        // getLoadTimeout() of 3000 fires adTimeoutMessage after 3 s; 0 uses the 15 s default. The
        // adapter joins AdapterPool before the load is posted.
        handler.removeMessages(adTimeoutMessage, strategy);
        Message message = Message.obtain(handler, adTimeoutMessage, strategy);
        if (strategy.getLoadTimeout() != 0) {
            handler.sendMessageDelayed(message, strategy.getLoadTimeout());
        } else {
            handler.sendMessageDelayed(message, defaultAdTimeout);
        }
        AdapterPool.getInstance().add(adapter);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(activity, null, adRequest, strategy, false);
            }
        });
    }
    /**
     * Error point that prefers the strategy's own loadId, since a strategy may belong to a load
     * stamped earlier than the current loadId.
     */
    private void reportLoadError(final AdStrategy strategy,String from, int code, String subCode,String message){
        PointReporter.report("error",from, adRequest, strategy, code,subCode,message, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind p = ((PointEntityWind) extra);
                    p.setExecution_scene(destroyed ? "0" : "1");
                    //如果是带有strategy的，优先使用strategy的LoadId
                    if (strategy != null && !TextUtils.isEmpty(strategy.getLoadId())) {
                        p.setLoad_id(strategy.getLoadId());
                    } else {
                        p.setLoad_id(loadId);
                    }
                }

            }
        });
    }

    /**
     * Adapter-reported errors take the same failure path as load failures, using the adapter
     * stored for the strategy.
     */
    @Override
    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }

    @Override
    public void adapterDidLoadAdReady(final CustomAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");
            PointReporter.report("ready", adRequest, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object extra) {
                    if (extra instanceof PointEntityWind) {
                        PointEntityWind p = ((PointEntityWind) extra);
                        p.setLoad_id(strategy.getLoadId());
                        p.setExecution_scene(destroyed ? "0" : "1");
                        if (waterfall != null) {
                            p.setLoad_model(String.valueOf(waterfall.loadModel));
                            p.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        putPlatformRequestId(adapter, p);
                    }
                }
            });
            String adapterRequestId = getRequestId(adapter);
            AdCache.getInstance().record(0, adRequest.getPlacementId(), strategy, adapterRequestId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void adapterDidLoadAdSuccessAd(final CustomAdapter adapter, final AdStrategy strategy) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + destroyed);
        if (destroyed) {
            //要判断Strategies里的是否相同
            if (ads != null && !ads.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }
            handler.removeMessages(adTimeoutMessage, strategy);
            strategy.markLoaded(true);
            if (strategy.isPrefetch()) {
                if (strategy.isPrefetchPending()) {
                    strategy.setPrefetchPending(false);
                    return;
                }
            } else if (strategy.isPreload()) {
                if (preloadCallback != null) {
                    preloadCallback.onCancelTimer(strategy);
                }
                if (strategy.isPreloadWaiting()) {
                    strategy.setPreloadWaiting(false);
                    return;
                }
            }
            // The waterfall decides whether this success may be surfaced now, for example while
            // higher entries are still loading.
            if (!isWhenSuccessCanReadyToOut(this.strategy, strategy)) {
                return;
            }
            onAdapterLoadSuccess(adapter, strategy);

        } else {
            if (preloadCallback != null) {
                preloadCallback.onLoadSuccess(strategy, adapter);
            }
        }
    }

    /**
     * Sends the error point (with the waterfall when one exists) before dispatching to the
     * listener. An exception here is printed and skips the listener error.
     */
    private void reportLoadFailure(WindMillError windMillError, final AdStrategy strategy) {
        try {
            reportCallbackError(strategy, this.strategy != null ? this.strategy.getWaterfall() : null, loadId,adRequest, windMillError);
            dispatchLoadError(windMillError);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the request timeout, then posts to the main thread. Refresh requests always go to
     * onAdAutoRefreshFail. Other errors reach onAdLoadError only once, until isReady is cleared
     * again by handleFilterResult or destroyAd.
     */
    private void dispatchLoadError(final WindMillError windMillError) {
        if (handler != null) {
            handler.removeMessages(loadTimeoutMessage);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (adRequest != null && adRequest.isRefreshRequest()) {
                            listener.onAdAutoRefreshFail(windMillError, placementId);
                            return;
                        }
                        //只回调一次加载失败
                        if (!isReady) {
                            isReady = true;
                            listener.onAdLoadError(windMillError, placementId);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, final AdStrategy strategy, final String price) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + price + "]");
        if (strategyCallback != null) {
            strategyCallback.onPriceSuccess(strategy, price);
        }
    }

    /**
     * 加载错误
     */
    @Override
    public void adapterDidFailToLoadAd(CustomAdapter adapter, final AdStrategy strategy, WMAdapterError windMillError) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + strategy.getName() + "], error = [" + windMillError + "]");
        if (destroyed) {
            if (!strategy.isLoadFail()) {
                reportLoadError(strategy,"ready",windMillError.getErrorCode(),windMillError.getExternalErrorCode(),windMillError.getMessage());
            }
            //要判断Strategies里的是否相同
            if (ads != null && !ads.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }
            handler.removeMessages(adTimeoutMessage, strategy);
            initErrors.put(strategy.getName() + "-" + strategy.getPlatformId(), windMillError);
            strategy.markFailed(true, windMillError);
            if (strategy.isPrefetch()) {
                if (strategy.isPrefetchPending()) {
                    strategy.setPrefetchPending(false);
                    return;
                }
            } else if (strategy.isPreload()) {
                if (preloadCallback != null) {
                    preloadCallback.onCancelTimer(strategy);
                }
                if (strategy.isPreloadWaiting()) {
                    strategy.setPreloadWaiting(false);
                    return;
                }
            }
            // The waterfall may name an already loaded strategy that can replace the failed one;
            // it is delivered as a success.
            AdStrategy adStrategy = findWhenFailReadyAd(this.strategy, strategy);
            if (adStrategy != null) {
                adapterDidLoadAdSuccessAd(getAdapter(adStrategy), adStrategy);
                return;
            }
            if (this.strategy != null) {
                // Reports the failed entry to the waterfall so it can carry on with the next ones.
                this.strategy.submitAd(strategy);
            }
            // All entries failed while still loading. Example: a list of 3 and keys a-1, b-2, c-3
            // gives 3 == 3, so the load resets, both timeouts are cleared and a no-fill error
            // carrying the errors JSON is reported.
            if (initErrors.keySet().size() == this.ads.size() && adStatus == AdStatus.AdStatusLoading) {
                notifyLossBidding();
                handler.removeMessages(adTimeoutMessage);
                handler.removeMessages(loadTimeoutMessage);
                WindMillError wmError = WindMillError.ERROR_AD_NO_FILL;
                wmError.setMessage(getInitErrorsJson());
                reportLoadFailure(wmError, strategy);
            }
        } else {
            if (strategy.isBidding()) {
                if (strategyCallback != null) {
                    strategyCallback.onPriceFail(strategy, windMillError);
                }
            } else if (strategy.isPreload()) {
                if (preloadCallback != null) {
                    preloadCallback.onLoadFailed(strategy, windMillError, "ready");
                }
            }
        }
    }

    /**
     * 接口加载成功
     */
    public void onAdapterLoadSuccess(final CustomAdapter adapter, final AdStrategy strategy) {
        if (adapter != null) {
            strategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
        }

        reportLowPriceLose(adRequest, ads, strategy, loadId);
        if (this.strategy != null) {
            this.strategy.cancelLoading();
        }
        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            CustomAdapter customAdapter = getAdapter(strategy);
            if (customAdapter != null && customAdapter != adapter) {
                WMLogUtil.i("controller destroy ready adAdapter " + customAdapter.getClass().getSimpleName());
                AdapterPool.getInstance().remove(customAdapter);
                customAdapter.destroy();
            }
            return;
        } else if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }
        adStatus = AdStatus.AdStatusReady;
        handler.removeMessages(loadTimeoutMessage);
        // adMap holds delivered strategies by instance id; buildAdInfos and isReady read it.
        if (null != adMap) {
            adMap.put(strategy.getInstanceId(), strategy);
        }
        onCallbackReady(adapter, strategy, strategy.getLoadId(), adRequest);
        // The banner view is tagged with its strategy for onVisibilityChanged. A refresh result
        // goes to onAdAutoRefreshed, whose next tick was already scheduled by resetFilterCounter.
        // A first load goes to onAdLoadSuccess, starts the visibility check and schedules the
        // first refresh tick. A null banner view becomes a load error.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    initAdInfo(adRequest, strategy);
                    View bannerView = adapter.getBannerView();
                    if (bannerView != null) {
                        bannerView.setTag(strategy);
                        adapter.updateAdStrategy(strategy);
                        if (adRequest != null && adRequest.isRefreshRequest()) {
                            listener.onAdAutoRefreshed(adInfo, bannerView);
                        } else {
                            listener.onAdLoadSuccess(bannerView, placementId);
                            if (visibilityCallback != null) {
                                visibilityCallback.checkVisibleStart();
                            }

                            //判断是否开启广告自动刷新功能，并开启广告刷新任务
                            if (handler != null && refreshInterval > 0) {
                                handler.removeMessages(refreshMessage);
                                handler.sendEmptyMessageDelayed(refreshMessage, refreshInterval);
                            }
                        }
                    } else {
                        WindMillError windMillError = WindMillError.ERROR_AD_REQUEST;
                        windMillError.setMessage("adapterDidLoadAdSuccessAd but adapter getBannerView is null");
                        dispatchLoadError(windMillError);
                    }
                }
            }
        });

    }

    /**
     * Clears every pending message and posted runnable, destroys and unpools the adapter of each
     * strategy in the list, and finishes bidding. Nulling the listener turns callbacks posted
     * later into no-ops.
     */
    public void destroyAd(boolean isManual) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (ads != null) {
            for (AdStrategy adStrategy : ads) {
                CustomAdapter adapter = getAdapter(adStrategy);
                if (adapter != null) {
                    WMLogUtil.i("controller destroy adAdapter " + adapter.getClass().getSimpleName());
                    AdapterPool.getInstance().remove(adapter);
                    adapter.destroy();
                }
            }
        }
        if (strategy != null) {
            strategy.finishBidding();
        }
        isReady = false;
        listener = null;
        reportDestroy(isManual, loadId, adRequest, null);
        clearAdapters();
    }

    /**
     * 广告播放开始
     */
    @Override
    public void adapterDidStartPlayingAd(CustomAdapter adapter, final AdStrategy strategy) {

        // 频率控制
        FrequencyManager.getInstance().add(new FreEntity(strategy.getChannelId(), adRequest.getPlacementId(), strategy.getPlatformId()));
        trackToBid("start", strategy, adRequest);
        PointReporter.report("start", adRequest, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {

                if (extra instanceof PointEntityWind) {
                    PointEntityWind p = ((PointEntityWind) extra);
                    p.setLoad_id(strategy.getLoadId());
                    p.setEcpm(String.valueOf(strategy.getEcpm()));
                    p.setSub_category(String.valueOf(strategy.getSubCategory()));
                    p.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        p.setExchange_rate(String.valueOf(exchangeRate));
                    }

                    if (waterfall != null) {
                        p.setLoad_model(String.valueOf(waterfall.loadModel));
                        p.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    putPlatformRequestId(adapter, p);

                }
            }
        });
        String requestId = getRequestId(adapter);
        AdCache.getInstance().record(1, adRequest.getPlacementId(), strategy, requestId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // fillAdInfoOnce runs on the main thread just before the listener reads adInfo.
                fillAdInfoOnce(adRequest, strategy);
                if (listener != null) {
                    listener.onAdShown(adInfo);
                }
            }
        });
    }


    @Override
    public void adapterDidAdClick(CustomAdapter adapter, final AdStrategy strategy) {
        PointReporter.report("click", adRequest, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind p = ((PointEntityWind) extra);
                    p.setLoad_id(strategy.getLoadId());
                    p.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        p.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    putPlatformRequestId(adapter, p);
                }

            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfoOnce(adRequest,strategy);
                if (listener != null) {
                    listener.onAdClicked(adInfo);
                }
            }
        });
    }

    /**
     * These playback callbacks do nothing in this controller.
     */
    @Override
    public void adapterDidFailToPlayingAd(CustomAdapter adapter, AdStrategy strategy, WMAdapterError windMillError) {

    }

    @Override
    public void adapterDidPlayEndAd(CustomAdapter adapter, AdStrategy strategy) {

    }

    @Override
    public void adapterDidRewardAd(CustomAdapter adapter, AdStrategy strategy, boolean isReward) {

    }

    @Override
    public void adapterDidSkipAd(CustomAdapter adapter, AdStrategy strategy) {

    }

    @Override
    public void adapterDidCloseAd(CustomAdapter adapter, final AdStrategy strategy) {
        PointReporter.report("close", adRequest, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind p = ((PointEntityWind) extra);
                    p.setLoad_id(strategy.getLoadId());
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfoOnce(adRequest,strategy);
                if (listener != null) {
                    listener.onAdClosed(adInfo);
                }
            }
        });

    }

    @Override
    public List<AdInfo> buildAdInfos() {
        try {
            if (adMap != null && adMap.size() > 0) {
                List<AdInfo> adInfos = new ArrayList<>();
                Iterator<Map.Entry<String, AdStrategy>> entries = adMap.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, AdStrategy> entry = entries.next();
                    AdInfo info = new AdInfo(entry.getValue());
                    info.fillData(adRequest);
                    adInfos.add(info);
                }
                return adInfos;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * True only while adStatus is ready and, walking ads in load order, some strategy in adMap is
     * unexpired and its adapter reports ready. Any exception yields false.
     */
    public boolean isReady() {
        try {
            //没有准备好  则返回false
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }

            //按照加载顺序遍历 如果有准备好的则返回true
            for (AdStrategy st : ads) {
                if (adMap.containsValue(st) && !st.isExpired()) {
                    CustomAdapter adapter = getAdapter(st);
                    if (adapter != null && adapter.isReady(st)) {
                        WMLogUtil.i(WMLogUtil.TAG, "isReady true " + st.getName() + " load Id " + loadId);
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * 监听广告展示的状态
     */
    public interface VisibilityCallback {
        void checkVisibleStart();

        boolean isCanRefresh();

    }


    /**
     * Every method is invoked from handler.post, so on the main thread. The auto-refresh variants
     * replace onAdLoadSuccess and onAdLoadError when the request is marked as a refresh.
     */
    public interface AdListener {
        void onAdLoadSuccess(View bannerView, String placementId);

        void onAdLoadError(WindMillError adError, String placementId);

        void onAdShown(AdInfo adInfo);

        void onAdClicked(AdInfo adInfo);

        void onAdClosed(AdInfo adInfo);

        void onAdAutoRefreshed(AdInfo adInfo, View view);

        void onAdAutoRefreshFail(WindMillError error, String placementId);
    }
}
