/*
 * Runs the load-and-show cycle of one placement's video ad on top of a waterfall strategy loader.
 * startLoad marks the controller Loading, arms an overall timeout and calls internalLoadAd, whose
 * WaterfallLoader listener sends each strategy to adapterInitAndLoad, to checkLoadStatus for
 * preloaded results, or to loadBiddingPrice for bidding and preload requests. Adapters answer
 * through the WMAdConnector callbacks, which mark strategies loaded or failed, put ready ones into
 * adMap and move adStatus to Ready. playAd then shows the first ready, unexpired strategy via
 * showReadyAd and relays play events to VideoPlayListener, with tracking points sent along the
 * way. The shared state (adStatus, ads, adMap, initErrors, loadId, readyTime) is cleared between
 * loads by startLoad and resetFilterCounter.
 */
package com.velrilio.sdk.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowInsets;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.utils.AdapterPool;
import com.velrilio.sdk.utils.AdapterResolver;
import com.velrilio.sdk.utils.PointReporter;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.AdCache;
import com.velrilio.sdk.strategy.AdLoadConfig;
import com.velrilio.sdk.strategy.AdLoader;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.sdk.strategy.FrequencyManager;
import com.velrilio.sdk.strategy.JsonRequest;
import com.velrilio.sdk.strategy.PreloadManager;
import com.velrilio.sdk.strategy.WaterfallLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Listener callbacks, adapter loads and adapter shows are all posted through a main-looper
 * handler, so listener code always runs on the UI thread whichever thread an adapter reports from.
 */
public class AdController extends BaseAdLoader implements WMAdConnector {

    /**
     * Set in the constructor and replaced by internalLoadAd on each load; the current loadId is
     * written into it before any adapter load or bid-token call.
     */
    private WindMillAdRequest adRequest;

    /**
     * Filled from the "scene_id" entry of the playAd params and copied into the start, click,
     * reward and close tracking points.
     */
    private String sceneId;

    private String sceneDesc;
    /**
     * Makes sure the server reward callback is posted at most once per load; startLoad sets it
     * back to false.
     */
    private boolean rewardSent;
    /**
     * Cleared by destroy, so callbacks posted after that find null and are dropped.
     */
    private VideoLoadListener adListener;
    /**
     * Handed over by the waterfall's onAdTimeout for bidding price requests, and dropped again
     * when the waterfall reports onAdsReady or onLoadError.
     */
    private WaterfallLoader.PriceCallback priceCallback;

    /**
     * Handed over by onAdPreload for each preload request and reset to null at the start of every
     * internalLoadAd.
     */
    private PreloadManager.PreloadListener readyListener;


    private VideoPlayListener playListener;

    /**
     * Fixed from the constructor's request and passed to every listener callback, even when a
     * later load brings a different request object.
     */
    private final String placementId;


    /**
     * Wall-clock millis at which onAdReady first moved the status to Ready; zero means no ready
     * ad, and loadAd measures the ready ad's age against it.
     */
    private long readyTime;
    /**
     * Message code for the overall load timeout; the per-strategy timeout below carries its
     * strategy as msg.obj, so it can be removed for one strategy at a time.
     */
    private final int loadTimeoutWhat = 1000;
    private final int strategyTimeoutWhat = 2000;
    /**
     * Per-strategy fallback of 15,000 ms, used by scheduleLoadInner when a strategy's
     * getLoadTimeout is 0.
     */
    private long defaultTimeout = 15 * 1000;

    private Handler handler;
    /**
     * Regenerated as a fresh UUID by every internalLoadAd and attached to tracking points so that
     * events can be grouped by load.
     */
    private String loadId = "";

    /**
     * Only sets fields and builds the handler; nothing loads until loadAd or startLoad is called.
     */
    public AdController(WindMillAdRequest windMillAdRequest,
                        VideoLoadListener videoAdLoadListener, VideoPlayListener videoPlayListener) {
        adListener = videoAdLoadListener;
        playListener = videoPlayListener;
        ads = new ArrayList<>();
        adMap = new HashMap<>();
        initErrors = new HashMap<>();
        adRequest = windMillAdRequest;
        placementId = windMillAdRequest.getPlacementId();
        readyTime = 0;
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // A stale timeout is ignored once the status has left Loading. onAdReady removes
                // this message as well, so normally it only fires when no strategy became ready in
                // time.
                if (msg.what == loadTimeoutWhat) {
                    if (adStatus == AdStatus.AdStatusLoading) {
                        WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                        // Before giving up, the current loader's result is run through
                        // handleStrategyResult, and reuseLoadedAd is asked for a strategy that can
                        // still serve this request.
                        handleStrategyResult(strategy);
                        AdStrategy reuseStrategy = reuseLoadedAd();
                        //复用策略是否可用
                        if (reuseStrategy != null) {
                            // With reuse type 1, reuse state 1 reloads the strategy through
                            // adapterInitAndLoad and stops only if that call at once reports a
                            // reused ready adapter, while reuse state 0 needs a strategy that has
                            // already loaded. Any other reuse type uses a loaded preload strategy,
                            // or else an adapter that already loaded, passed straight to
                            // onAdReady.
                            reuseStrategy.setTimeoutStatus(1);
                            if (reuseStrategy.getReuseType() == 1) {
                                if (reuseStrategy.getReuseState() == 1) {
                                    // 重新调用SDK加载
                                    if (adapterInitAndLoad(reuseStrategy)) {
                                        return;
                                    }
                                } else if (reuseStrategy.getReuseState() == 0) {
                                    if (reuseStrategy.isLoadSuccess()) {
                                        adapterDidLoadAdSuccessAd(getAdapter(reuseStrategy), reuseStrategy);
                                        return;
                                    }
                                }

                            } else {
                                if (reuseStrategy.isPreload()) {
                                    if (reuseStrategy.isLoadSuccess()) {
                                        // adapterDidLoadAdSuccessAd returns early for a preload
                                        // strategy still flagged as waiting, so the flag must be
                                        // cleared first or the handover would be swallowed.
                                        reuseStrategy.setPreloadWaiting(false);
                                        adapterDidLoadAdSuccessAd(getAdapter(reuseStrategy), reuseStrategy);
                                        return;
                                    }
                                } else {
                                    CustomAdapter adapter = getAdapter(reuseStrategy);
                                    if (adapter != null && adapter.isLoadSuccess()) {
                                        onAdReady(adapter, reuseStrategy);
                                        return;
                                    }
                                }

                            }
                        }
                        // 停止策略加载
                        if (strategy != null) {
                            // With nothing to reuse, loading stops, bidding losses are reported,
                            // and resetFilterCounter sets the status to None; adapter successes
                            // that arrive later then only land in adMap, because onAdReady
                            // requires Loading.
                            strategy.cancelLoading();
                        }
                        reportHbLose(adRequest, ads, loadId);
                        resetFilterCounter();
                        processLoadError(WindMillError.ERROR_LOAD_AD_TIME_OUT, null);

                    }
                } else if (msg.what == strategyTimeoutWhat) {
                    try {
                        // A per-strategy timeout goes through adapterDidFailToLoadAd with a null
                        // adapter, so it gets the same bookkeeping as a real load failure; any
                        // Throwable is logged so the main-thread handler keeps running.
                        final Object o = msg.obj;
                        if (o instanceof AdStrategy) {
                            AdStrategy timeoutStrategy = (AdStrategy) o;
                            WMAdapterError error;
                            error = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(),
                                    WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());


                            adapterDidFailToLoadAd(null, timeoutStrategy, error);

                        }
                    } catch (Throwable e) {
                        WMLogUtil.e("loadAd strategy name" + e.getMessage());
                    }
                }
            }
        };

    }

    /**
     * Skip events get no handling; no tracking point is sent and no listener is called.
     */
    @Override
    public void adapterDidSkipAd(CustomAdapter adapter, AdStrategy strategy) {

    }

    @Override
    public void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy strategy) {
        // Records the impression for frequency capping, then drops the strategy from adMap so that
        // notifyLossBidding and showReadyAd can no longer offer the ad once it has started.
        FrequencyManager.getInstance().add(new FreEntity(strategy.getChannelId(), adRequest.getPlacementId(), strategy.getPlatformId()));
        trackToBid("start", strategy, adRequest);
        if (adMap.containsKey(strategy.getInstanceId())) {
            adMap.remove(strategy.getInstanceId());
        }

        reportAdEventInternal(adapter, "start", strategy);
        // AdCache gets event type 1 here, against type 0 in adapterDidLoadAdReady.
        AdCache.getInstance().record(1, adRequest.getPlacementId(), strategy, getRequestId(adapter));
        handler.post(new Runnable() {
            @Override
            public void run() {
                initAdInfo(adRequest, strategy);
                if (playListener != null) {
                    // The listener learns whether a start was already sent before this call: the
                    // first start passes false and sets the flag, and any repeated start for the
                    // same strategy passes true.
                    boolean startCallbackSent = strategy.isStartCallbackSent();
                    if (!startCallbackSent) {
                        strategy.setStartCallbackSent(true);
                    }
                    playListener.onVideoAdPlayStart(adInfo, startCallbackSent);
                }
            }
        });
    }

    @Override
    public void adapterDidAdClick(CustomAdapter adapter, AdStrategy strategy) {
        // The click point carries the scene, the load id and the currency coefficient; the
        // exchange rate is added only when the strategy has one.
        PointReporter.report("click", adRequest, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind ext = (PointEntityWind) o;
                    ext.setScene_id(sceneId);
                    ext.setScene_desc(sceneDesc);
                    ext.setLoad_id(loadId);
                    ext.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));

                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        ext.setExchange_rate(String.valueOf(exchangeRate));
                    }

                    putPlatformRequestId(adapter, ext);

                }

            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfoOnce(adRequest, strategy);
                if (playListener != null) {
                    playListener.onVideoAdClicked(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidPlayEndAd(CustomAdapter adapter, AdStrategy strategy) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                fillAdInfoOnce(adRequest, strategy);
                if (playListener != null) {
                    playListener.onVideoAdPlayEnd(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidCloseAd(CustomAdapter adapter, AdStrategy strategy) {
        // The adapter was added to AdapterPool by playAd and leaves it here. readyTime is zeroed,
        // so a later loadAd sees an age far beyond any expiry and loads afresh.
        AdapterPool.getInstance().remove(adapter);
        readyTime = 0L;
        PointReporter.report("close", adRequest, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind ext = (PointEntityWind) o;

                    ext.setLoad_id(loadId);
                    ext.setScene_id(sceneId);
                    ext.setScene_desc(sceneDesc);

                }

            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfoOnce(adRequest, strategy);
                if (playListener != null) {
                    playListener.onVideoAdClosed(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidRewardAd(final CustomAdapter adapter, final AdStrategy strategy, final boolean isReward) {
        // The transaction id is read from the adapter once and shared by the reward point, the
        // server callback and the WMRewardInfo given to the listener.
        WMLogUtil.d("adapterDidRewardAd() called with: strategy = [" + strategy.getName() + "], isReward = [" + isReward + "]");
        final String transId = getTransId(adapter);
        // A reward tracking point is sent only for a granted reward, but the listener below is
        // called either way, with isReward carried in WMRewardInfo.
        if (isReward) {
            PointReporter.report("reward", adRequest, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind ext = (PointEntityWind) o;

                        ext.setScene_id(sceneId);
                        ext.setScene_desc(sceneDesc);

                        ext.setLoad_id(loadId);

                        if (!TextUtils.isEmpty(transId)) {
                            ext.setPlatform_trans_id(transId);
                        }

                        // For channel id 16 with extra options, reward_action takes the
                        // "rewardAction" option, or "0" when that key is absent.
                        if (strategy.getChannelId() == 16) {
                            if (strategy.getExtraOptions() != null) {
                                Object rewardAction = strategy.getExtraOptions().get("rewardAction");
                                if (rewardAction != null) {
                                    ext.setReward_action(String.valueOf(rewardAction));
                                } else {
                                    ext.setReward_action("0");
                                }
                            }
                        }

                    }

                }
            });
        }
        // isReward && !rewardSent lets only the first granted reward of a load reach the server
        // callback; startLoad clears the flag for the next load.
        if (isReward && !rewardSent) {
            rewardSent = true;
            reportServerReward(strategy, transId);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                fillAdInfoOnce(adRequest, strategy);
                if (playListener != null) {
                    WMRewardInfo rewardInfo = new WMRewardInfo(isReward, loadId, transId, adRequest.getUserId());

                    // The strategy's extra options, when present, are passed to the listener as
                    // the reward's custom data.
                    if (strategy.getExtraOptions() != null) {
                        rewardInfo.setCustomData(strategy.getExtraOptions());
                    }
                    playListener.onVideoAdReward(adInfo, rewardInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidFailToLoadAd(CustomAdapter adapter, final AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + strategy.getName() + "], error = [" + error + "]");
        // The path depends on the inherited destroyed flag, which internalLoadAd clears and
        // onAdsReady or onLoadError set; while it is false, failures only go back to the bidding
        // or preload requester.
        if (destroyed) {
            // An error point is reported only the first time a strategy is marked failed, so
            // repeated failures of one strategy don't report twice.
            if (!strategy.isLoadFail()) {
                reportErrorInternal(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            }
            // A strategy that isn't in the current ads list belongs to an earlier load and is
            // ignored.
            if (ads != null && !ads.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }
            // This strategy's own pending timeout is removed so it cannot fire a second failure
            // later.
            handler.removeMessages(strategyTimeoutWhat, strategy);


            // The key is name-platformId, so a strategy failing twice overwrites its entry; the
            // map size is therefore the count of distinct failed strategies.
            initErrors.put(strategy.getName() + "-" + strategy.getPlatformId(), error);

            strategy.markFailed(true, error);
            // For a pending prefetch or a waiting preload, the failure stays marked on the
            // strategy and the flag is cleared; checkLoadStatus reads isLoadFail when the
            // waterfall later starts or cancels that strategy.
            if (strategy.isPrefetch()) {
                if (strategy.isPrefetchPending()) {
                    strategy.setPrefetchPending(false);
                    return;
                }
            } else {

                if (strategy.isPreload()) {
                    if (readyListener != null) readyListener.onCancelTimer(strategy);
                    if (strategy.isPreloadWaiting()) {
                        strategy.setPreloadWaiting(false);
                        return;
                    }

                }
            }

            // findWhenFailReadyAd may name another strategy that can stand in after this failure,
            // and it is treated as a success; otherwise the failed strategy is handed back to the
            // loader with submitAd.
            AdStrategy findAd = findWhenFailReadyAd(this.strategy, strategy);
            if (findAd != null) {
                adapterDidLoadAdSuccessAd(getAdapter(findAd), findAd);
            } else {
                if (this.strategy != null) {
                    this.strategy.submitAd(strategy);
                }

                // A load fails as a whole only when every strategy has failed while still Loading:
                // with 3 strategies and 3 distinct initErrors keys, both timeouts are removed and
                // ERROR_AD_NO_FILL is raised with all errors as a JSON message.
                if (initErrors.keySet().size() == ads.size() && adStatus == AdStatus.AdStatusLoading) {
                    readyTime = 0;
                    resetFilterCounter();
                    handler.removeMessages(strategyTimeoutWhat);
                    handler.removeMessages(loadTimeoutWhat);
                    WindMillError wmError = WindMillError.ERROR_AD_NO_FILL;
                    wmError.setMessage(getInitErrorsJson());
                    processLoadError(wmError, strategy);
                }
            }

        } else {
            // Bidding strategies report to the price callback and other preload strategies to the
            // preload listener, with stage "ready"; failures of any other kind are dropped here.
            if (strategy.isBidding()) {
                if (priceCallback != null) {
                    priceCallback.onPriceFail(strategy, error);
                }
            } else if (strategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onLoadFailed(strategy, error, "ready");
                }
            }
        }
    }

    @Override
    public void adapterDidFailToPlayingAd(CustomAdapter adapter, AdStrategy strategy, WMAdapterError error) {
        try {
            // The play error message is a JSON map from strategy name to adapter error, e.g. one
            // entry for the failing strategy; if serializing fails, the exception message is used
            // instead.
            WindMillError wmError = WindMillError.ERROR_AD_PLAY;

            HashMap<String, WMAdapterError> errorMap = new HashMap<>();
            errorMap.put(strategy.getName(), error);
            wmError.setMessage(JSONSerializer.Serialize(errorMap));
            reportErrorInternal(strategy, "play", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            notifyPlayError(wmError);
        } catch (Exception e) {
            WindMillError wmError = WindMillError.ERROR_AD_PLAY;
            wmError.setMessage(e.getMessage());
            notifyPlayError(wmError);
            e.printStackTrace();
        }


    }

    @Override
    public void adapterDidLoadAdReady(final CustomAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");
            // execution_scene is "0" once destroyed is true and "1" before; load model and
            // concurrency are added only when a waterfall config has been received.
            PointReporter.report("ready", adRequest, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind ext = (PointEntityWind) o;
                        ext.setLoad_id(loadId);

                        ext.setExecution_scene(destroyed ? "0" : "1");

                        if (waterfall != null) {
                            ext.setLoad_model(String.valueOf(waterfall.loadModel));
                            ext.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }
                        putPlatformRequestId(adapter, ext);

                    }
                }
            });

            // Any exception while sending the ready point or recording in AdCache is printed and
            // dropped, so the success callback that follows still runs.
            AdCache.getInstance().record(0, adRequest.getPlacementId(), strategy, getRequestId(adapter));

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void adapterDidLoadAdSuccessAd(CustomAdapter adapter, final AdStrategy strategy) {
        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + destroyed);
        // As in the failure path, destroyed picks between full bookkeeping for the current
        // strategy list and a plain handback to the preload listener.
        if (destroyed) {
            if (ads != null && !ads.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }
            handler.removeMessages(strategyTimeoutWhat, strategy);

            // The strategy is marked loaded before any early return, so a pending prefetch or
            // waiting preload can later be picked up as a success by checkLoadStatus.
            strategy.markLoaded(true);


            if (strategy.isPrefetch()) {

                if (strategy.isPrefetchPending()) {
                    strategy.setPrefetchPending(false);
                    return;
                }

            } else {

                if (strategy.isPreload()) {
                    if (readyListener != null) readyListener.onCancelTimer(strategy);
                    if (strategy.isPreloadWaiting()) {
                        strategy.setPreloadWaiting(false);
                        return;
                    }
                }
            }
            // isWhenSuccessCanReadyToOut decides whether this success may be surfaced now; when it
            // returns false the strategy stays marked loaded but doesn't reach onAdReady.
            if (!isWhenSuccessCanReadyToOut(this.strategy, strategy)) {
                return;
            }

            onAdReady(adapter, strategy);

        } else {
            if (readyListener != null) {
                readyListener.onLoadSuccess(strategy, adapter);
            }
        }
    }

    @Override
    public void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, AdStrategy strategy, String payLoad) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + payLoad + "]");
        // The price payload goes to the waterfall's price callback; nothing is stored on the
        // controller.
        if (priceCallback != null) {
            priceCallback.onPriceSuccess(strategy, payLoad);
        }

    }

    /**
     * Serves both the preload path (isBidding false) and the bidding price path (true). Failures
     * to resolve or build the adapter, and any Throwable, go to notifyLoadError, and no
     * per-strategy timeout is armed, unlike scheduleLoadInner.
     */
    public void loadBiddingPrice(final AdStrategy adStrategy, final boolean isBidding) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + adStrategy.getName() + ":" + isBidding);
            String className = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(className)) {
                WMAdapterError error;
                WindMillError wmError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                error = new WMAdapterError(wmError.getErrorCode(), wmError.getMessage());
                notifyLoadError(isBidding, adStrategy, error);
                return;
            }
            CustomAdapter adapter = initializeChannelAdapter(adRequest, adStrategy, className, this);
            if (adapter != null) {
                reportLoadEvent(adStrategy);

                adRequest.setLoadId(loadId);
                adStrategy.setLoadId(loadId);

                // The load is posted to the main thread with the shared SDK activity and no view
                // argument.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(WindMillAd.sharedAds().getActivity(), null, adRequest, adStrategy, isBidding);
                    }
                });

            } else {
                WMAdapterError error;

                WindMillError wmError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                error = new WMAdapterError(wmError.getErrorCode(), wmError.getMessage());

                notifyLoadError(isBidding, adStrategy, error);
            }
        } catch (Throwable e) {
            WMAdapterError error;

            WindMillError wmError = WindMillError.ERROR_AD_REQUEST;
            error = new WMAdapterError(wmError.getErrorCode(), e.getMessage());

            notifyLoadError(isBidding, adStrategy, error);
        }
    }


    /**
     * Sends a failure back to whichever requester started the load: the price callback for
     * bidding, otherwise the preload listener with stage "ready". A null target drops the error.
     */
    private void notifyLoadError(boolean isBidding, AdStrategy adStrategy, WMAdapterError error) {
        if (isBidding) {
            if (priceCallback != null) {
                priceCallback.onPriceFail(adStrategy, error);
            }
        } else {
            if (readyListener != null) {
                readyListener.onLoadFailed(adStrategy, error, "ready");
            }
        }
    }

    /**
     * Returns to the idle status and clears adMap, readyTime and the per-strategy state; successes
     * that arrive afterwards are no longer surfaced, because onAdReady only acts while Loading.
     */
    public void resetFilterCounter() {
        adStatus = AdStatus.AdStatusNone;
        adMap.clear();
        readyTime = 0;
        if (ads != null) {
            for (AdStrategy strategy : ads) {
                strategy.reset();
            }
        }
    }


    private void scheduleLoadInner(final AdStrategy adStrategy, final CustomAdapter adapter) {
        handler.removeMessages(strategyTimeoutWhat, adStrategy);//先移除已有的超时消息，再重新发送

        // The timeout message carries the strategy so removeMessages can target it, e.g. a load
        // timeout of 5000 fires after 5 s and a value of 0 falls back to 15,000 ms.
        Message msg = Message.obtain(handler, strategyTimeoutWhat, adStrategy);
        if (adStrategy.getLoadTimeout() != 0) {
            handler.sendMessageDelayed(msg, adStrategy.getLoadTimeout());
        } else {
            //平台未配置超时时间时使用默认超时
            handler.sendMessageDelayed(msg, defaultTimeout);
        }
        // The adapter load is posted after the timeout is armed, so the timer also covers the time
        // until the main thread runs the load.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(WindMillAd.sharedAds().getActivity(), null, adRequest, adStrategy, false);
            }
        });

    }

    @Override
    public List<AdInfo> buildAdInfos() {

        try {
            // Returns null unless Ready or when adMap is empty, and may return an empty list when
            // every ready strategy has expired.
            if (adStatus != AdStatus.AdStatusReady) {
                return null;
            }
            if (adMap != null && adMap.size() > 0) {
                List<AdInfo> list = new ArrayList<>();
                for (Map.Entry<String, AdStrategy> entry : adMap.entrySet()) {
                    AdStrategy adStrategy = entry.getValue();
                    if (!adStrategy.isExpired()) {
                        AdInfo adInfo = new AdInfo(adStrategy);
                        adInfo.fillData(adRequest);
                        list.add(adInfo);
                    }
                }
                return list;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replays a preloaded strategy's outcome into the normal callbacks. A success is reported
     * again; a failure uses the stored preload error, or a generic ERROR_AD_ADAPTER_LOAD error
     * when none is stored; while still loading it only logs and waits for the adapter's own
     * callback.
     */
    private void checkLoadStatus(final AdStrategy strategy) {
        if (strategy.isLoadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else {
            if (strategy.isLoadFail()) {
                WMAdapterError error = null;
                WMAdapterError preloadError = strategy.getPreloadAdapterError();
                if (preloadError != null) {
                    error = preloadError;
                } else {
                    error = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
                }
                adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
            } else {
                WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
            }
        }
    }

    /**
     * method names the stage, such as "ready" or "play", and adStrategy may be null, as in the
     * playAd error paths.
     */
    private void reportErrorInternal(AdStrategy adStrategy, String method, int errorCode, String adnErrorCode, String message) {
        PointReporter.report("error", method, adRequest, adStrategy, errorCode, adnErrorCode, message, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind ext = (PointEntityWind) o;
                    ext.setLoad_id(loadId);
                    ext.setExecution_scene(destroyed ? "0" : "1");
                }
            }
        });
    }

    /**
     * The load id comes from the strategy rather than the controller, so events of an ad loaded
     * earlier keep the id of that load; adapter may be null, as in the "vopen" report.
     */
    private void reportAdEventInternal(CustomAdapter adapter, String type, final AdStrategy adStrategy) {
        PointReporter.report(type, adRequest, adStrategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind ext = (PointEntityWind) o;

                    ext.setLoad_id(adStrategy.getLoadId());
                    ext.setScene_id(sceneId);
                    ext.setScene_desc(sceneDesc);

                    ext.setEcpm(String.valueOf(adStrategy.getEcpm()));
                    ext.setSub_category(String.valueOf(adStrategy.getSubCategory()));

                    ext.setCurrency_coefficient(String.valueOf(adStrategy.getCurrencyCoefficient()));

                    Float exchangeRate = adStrategy.getExchangeRate();
                    if (exchangeRate != null) {
                        ext.setExchange_rate(String.valueOf(exchangeRate));
                    }

                    if (waterfall != null) {
                        ext.setLoad_model(String.valueOf(waterfall.loadModel));
                        ext.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    putPlatformRequestId(adapter, ext);

                }

            }
        });

    }

    private void reportServerReward(final AdStrategy strategy, final String transId) {

        // With no reward callback URL configured nothing is sent and no server_reward_response
        // point is reported.
        String callback = strategy.getRewardCallbackUrl();

        if (TextUtils.isEmpty(callback)) {
            return;
        }

        try {

            final JSONObject body = new JSONObject();
            body.put("userId", adRequest.getUserId());
            body.put("placementId", adRequest.getPlacementId());
            body.put("ecpm", strategy.getEcpm());
            body.put("loadId", strategy.getLoadId());

            body.put("channelId", strategy.getChannelId());
            body.put("thirdAppId", strategy.getAggrAppId());
            body.put("thirdPlacementId", strategy.getPlatformId());
            body.put("thirdTransId", transId);

            body.put("sdkVersion", "3.9.1");
            body.put("uid", ClientMetadata.getUid());

            // The request's options are serialized to JSON and sent as a string under "custom".
            body.put("custom", JSONSerializer.Serialize(adRequest.getOptions()));

            // For channel id 22 only, "adnNetworkRitId" from the channel options is added as
            // thirdRealPlacementId when present.
            if (strategy.getChannelId() == 22) {
                if (strategy.getChannelOptions() != null) {
                    Object realPlacementId = strategy.getChannelOptions().get("adnNetworkRitId");
                    if (realPlacementId != null) {
                        body.put("thirdRealPlacementId", String.valueOf(realPlacementId));
                    }
                }
            }
            // The config query string is appended with '?' when the URL has none, and with '&'
            // after an existing query such as "?a=1".
            if (callback.indexOf('?') == -1) {
                callback += "?" + ConfigManager.buildQueryParams();
            } else {
                callback += "&" + ConfigManager.buildQueryParams();
            }

            // The outcome is reported as a server_reward_response point: result "1" on success, or
            // "0" plus the error text as failure_reasons.
            JsonRequest.post(callback, body.toString(), new JsonRequest.JsonListener() {
                @Override
                public void onSuccess() {
                    WMLogUtil.d("WMJsonRequest------------onSuccess");
                    PointReporter.report("server_reward_response", adRequest, strategy, new PointReporter.ExtraFiller() {
                        @Override
                        public void onAddExtra(Object o) {
                            if (o instanceof PointEntityWind) {
                                PointEntityWind ext = (PointEntityWind) o;
                                ext.setLoad_id(loadId);
                                Map<String, String> map = new HashMap<>();
                                map.put("result", "1");
                                ext.setOptions(map);
                            }

                        }
                    });

                }

                @Override
                public void onError(VolleyError exception) {
                    WMLogUtil.d("WMJsonRequest------------onErrorResponse:" + exception.toString());
                    PointReporter.report("server_reward_response", adRequest, strategy, new PointReporter.ExtraFiller() {
                        @Override
                        public void onAddExtra(Object o) {
                            if (o instanceof PointEntityWind) {
                                PointEntityWind ext = (PointEntityWind) o;
                                ext.setLoad_id(loadId);
                                Map<String, String> map = new HashMap<>();
                                map.put("result", "0");
                                map.put("failure_reasons", exception.toString());
                                ext.setOptions(map);
                            }

                        }
                    });

                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    private void filterAndLoad(WindMillAdRequest request, boolean isAutoCache) {
        // Only WindFilterKeepGoing starts a load; every other result ends in a failure callback.
        // loadFinished and isReady are set first because notifyLoadFail reads them, so auto-cache
        // loads get no failure callback.
        FilterResult filterResult = filterRequest(isAutoCache, request);
        loadFinished = isAutoCache;
        isReady = false;
        switch (filterResult) {
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                notifyLoadFail(WindMillError.ERROR_NOT_INIT);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyLoadFail(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyLoadFail(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                notifyLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                notifyLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoad(request, isAutoCache);
                break;
        }

    }

    /**
     * The status becomes Loading before the overall timeout is posted, and the timeout length
     * comes from the per-placement request timeout in ConfigManager.
     */
    public void startLoad(WindMillAdRequest request, boolean isAutoCache) {

        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(request.getUserId());


        long timeout = ConfigManager.getInstance().getRequestTimeout(request.getPlacementId());

        //发送视频广告已经开始加载的 Timeout 超时信息
        handler.sendMessageDelayed(Message.obtain(handler, loadTimeoutWhat), timeout);

        // Per-load state from any earlier load is cleared here, so failure counting and reward
        // deduplication start from zero.
        initErrors.clear();
        ads.clear();
        readyTime = 0;
        loadFinished = isAutoCache;
        rewardSent = false;
        if (adRequest != null) {
            adRequest.setRefreshRequest(isAutoCache);
        }
        //加载广告，通过策略来进行加载
        internalLoadAd(request);
    }

    /**
     * Each call gets a new loadId and clears destroyed, readyListener and callbackReady. The
     * WaterfallLoader is built only once and its listener is reused, reading the controller's
     * fields at callback time.
     */
    private void internalLoadAd(WindMillAdRequest request) {
        loadId = UUID.randomUUID().toString();
        adRequest = request;
        request.setLoadId(loadId);
        destroyed = false;
        readyListener = null;
        callbackReady = false;
        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);
        if (strategy == null) {
            strategy = new WaterfallLoader(this, new WaterfallLoader.AdListener() {
                @Override
                public void onAdPreload(AdStrategy adStrategy, PreloadManager.PreloadListener listener) {
                    // The listener is kept so the adapter's preload result can be routed back
                    // through notifyLoadError, or through readyListener in the success and failure
                    // callbacks.
                    readyListener = listener;
                    loadBiddingPrice(adStrategy, false);
                }

                @Override
                public void onAdStart(AdStrategy adStrategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + adStrategy.getName());
                    // A preload strategy was already loaded by onAdPreload, so its stored result
                    // is replayed instead of loading again.
                    if (adStrategy.isPreload()) {
                        checkLoadStatus(adStrategy);
                    } else {
                        adapterInitAndLoad(adStrategy);
                    }
                }

                @Override
                public void onAdCancel(AdStrategy adStrategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + adStrategy.getName());
                    // Strategies that are neither prefetch nor preload are loaded now; the others
                    // already have a result or a load in flight, which checkLoadStatus replays.
                    if (!adStrategy.isPrefetch() && !adStrategy.isPreload()) {
                        adapterInitAndLoad(adStrategy);
                    } else {
                        checkLoadStatus(adStrategy);
                    }
                }

                @Override
                public void onAdTimeout(AdStrategy adStrategy, WaterfallLoader.PriceCallback callback) {
                    // The price callback is kept for adapterDidLoadBiddingPriceSuccess and the
                    // bidding branch of adapterDidFailToLoadAd.
                    priceCallback = callback;
                    loadBiddingPrice(adStrategy, true);
                }

                @Override
                public Map<String, String> buildBidOptions(AdStrategy adStrategy) {
                    return loadBidToken(adStrategy);
                }

                @Override
                public void onAdLoadFail(AdStrategy adStrategy, WindMillError error) {
                    adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                // From here destroyed is true and callbacks are checked against this strategy
                // list; the price callback is dropped, so later price results are not forwarded.
                @Override
                public void onAdsReady(List<AdStrategy> strategies, AdLoadConfig config) {
                    destroyed = true;
                    if (priceCallback != null) {
                        priceCallback = null;
                    }
                    ads = strategies;
                    waterfall = config;
                }

                @Override
                public void onLoadError(WindMillError error, String message) {
                    destroyed = true;
                    if (priceCallback != null) {
                        priceCallback = null;
                    }
                    // Once callbackReady is set, a loader error is ignored so it can't turn a
                    // delivered ready callback into a failure.
                    if (callbackReady) {
                        return;
                    }
                    resetFilterCounter();
                    processLoadError(error, null);
                }
            });
        }
        strategy.loadStrategy(adRequest, this);
    }

    /**
     * Preload timeouts and other adapter errors raised by the strategy layer take the same path as
     * adapter load failures.
     */
    @Override
    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }

    private void reportLoadEvent(AdStrategy strategy) {
        PointReporter.report("load", adRequest, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind ext = (PointEntityWind) o;
                    ext.setLoad_id(loadId);

                    ext.setIs_out_sdk("1");
                    ext.setExecution_scene(destroyed ? "0" : "1");

                    if (waterfall != null) {
                        ext.setLoad_model(String.valueOf(waterfall.loadModel));
                        ext.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }

                    Map<String, String> map = new HashMap<>();

                    // is_minor is 1 when the privacy config does not report an adult, and
                    // is_unpersonalized is 1 when personalization is off.
                    int is_minor;
                    //是否为未成年人
                    if (PrivacyConfig.getInstance().isAdult()) {
                        is_minor = 0;
                    } else {
                        is_minor = 1;
                    }
                    map.put("is_minor", String.valueOf(is_minor));

                    int is_unpersonalized;

                    //是否关闭个性化广告
                    if (PrivacyConfig.getInstance().isPersonalized()) {
                        is_unpersonalized = 0;
                    } else {
                        is_unpersonalized = 1;
                    }

                    map.put("is_unpersonalized", String.valueOf(is_unpersonalized));

                    ext.setOptions(map);
                }

            }
        });
    }

    /**
     * The failure is reported with the loader's waterfall, or null when no loader exists, before
     * the listener is notified; exceptions are printed so a reporting fault can't escape.
     */
    private void processLoadError(WindMillError error, AdStrategy strategy) {
        try {

            reportCallbackError(strategy, this.strategy != null ? this.strategy.getWaterfall() : null, loadId, adRequest, error);
            notifyLoadFail(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyLoadFail(final WindMillError error) {
        // isReady acts as a once-per-load latch: only the first failure notifies, until
        // filterAndLoad or destroy set it back to false. When loadFinished is true no callback is
        // posted and the timeout message is left in place.
        if (!isReady) {
            isReady = true;
            if (handler != null) {
                if (!loadFinished) {
                    handler.removeMessages(loadTimeoutWhat);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adListener != null) {
                                adListener.onVideoAdLoadFail(error, placementId);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Play errors are always posted to the main thread and carry the constructor's placementId.
     */
    private void notifyPlayError(final WindMillError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playListener != null) {
                    playListener.onVideoAdPlayError(error, placementId);
                }
            }
        });

    }

    public void loadAd(WindMillAdRequest request, boolean isAutoCache) {
        // A ready ad is reused without a new load while it is younger than the ready expiry, e.g.
        // with an expiry of 3,600,000 ms, a call 1,000,000 ms after readyTime reports success at
        // once. With readyTime at 0 the age equals the current epoch time, so a new load starts.
        boolean isReadyExist = notifyLossBidding();
        WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------是否存在ready广告:" + isReadyExist);
        if (isReadyExist) {
            long readyAdExpirationTime = ConfigManager.getInstance().getReadyExpireMillis();
            boolean isReadyAdValid = (System.currentTimeMillis() - readyTime) < readyAdExpirationTime;
            WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------已ready广告是否在有效期:" + readyAdExpirationTime);
            if (isReadyAdValid) {
                // bindFilterCounter is given the new request and the success is posted to the
                // listener with the existing placementId.
                bindFilterCounter(request);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onVideoAdLoadSuccess(placementId);
                        }
                    }
                });
            } else {
                filterAndLoad(request, isAutoCache);
            }
        } else {
            filterAndLoad(request, isAutoCache);
        }
    }

    //存在ready状态的广告时返回true,返回值用于判断是否使用缓存
    public boolean notifyLossBidding() {
        // Returns true only while Ready and only for a strategy still in adMap that is unexpired,
        // has no play error from AdLoader and whose adapter reports isReady. Any Throwable yields
        // false.
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            for (AdStrategy strategy : this.ads) {
                WindMillError playError = AdLoader.checkPlayError(strategy);
                WMLogUtil.d(WMLogUtil.TAG, strategy.getName() + "------------isReady(isExpired)------------" + strategy.isExpired());
                if (adMap.containsValue(strategy) && !strategy.isExpired() && (playError == null)) {
                    CustomAdapter adapter = getAdapter(strategy);
                    //有一个广告为ready状态，使用缓存
                    if ((adapter != null) && adapter.isReady(strategy)) {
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
     * May run for several strategies: each call adds its strategy to adMap and cancels the loader,
     * but only the first call while Loading moves to Ready, removes the overall timeout, stamps
     * readyTime and sends the callbacks.
     */
    public void onAdReady(CustomAdapter adapter, AdStrategy strategy) {
        if (adapter != null) {
            strategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
        }
        // Low-price losses are reported against the full list before loading is cancelled.
        reportLowPriceLose(adRequest, ads, strategy, loadId);
        if (this.strategy != null) {
            this.strategy.cancelLoading();
        }
        if (adMap != null) {
            adMap.put(strategy.getInstanceId(), strategy);
        }

        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            return;
        } else if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }
        adStatus = AdStatus.AdStatusReady;
        handler.removeMessages(loadTimeoutWhat);
        readyTime = System.currentTimeMillis();
        onCallbackReady(adapter, strategy, loadId, adRequest);
        // Auto-cache loads set loadFinished, so they fill the cache without calling the listener.
        if (!loadFinished) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onVideoAdLoadSuccess(placementId);
                    }
                }
            });
        }

    }


    /**
     * Returns true only when an already-loaded adapter is reused and reported at once. It also
     * returns false when a real load is scheduled, whose result arrives later through the
     * callbacks, and after any failure, which is already reported.
     */
    public boolean adapterInitAndLoad(final AdStrategy adStrategy) {

        try {
            // The strategy is marked loading first, so even a load that fails at once has passed
            // through this state.
            adStrategy.setLoading(true);

            WMLogUtil.i("------------adapterInitAndLoad------------" + adStrategy.getName());

            String className = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(className)) {
                WMAdapterError error;
                WindMillError wmError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                error = new WMAdapterError(wmError.getErrorCode(), wmError.getMessage());
                adapterDidFailToLoadAd(null, adStrategy, error);
                return false;
            }

            CustomAdapter adapter = initializeChannelAdapter(adRequest, adStrategy, className, this);
            if (adapter == null) {
                WMAdapterError error;
                WindMillError wmError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                error = new WMAdapterError(wmError.getErrorCode(), wmError.getMessage());
                adapterDidFailToLoadAd(null, adStrategy, error);
                return false;
            }

            // A non-null version check result is treated as a load failure for this strategy.
            WMAdapterError error = checkAdapterVersion(adapter, adStrategy);

            if (null != error) {
                adapterDidFailToLoadAd(adapter, adStrategy, error);
                return false;
            }


            //将loadId写入adRequest和策略
            adRequest.setLoadId(loadId);
            adStrategy.setLoadId(loadId);

            //广告加载状态上报
            reportLoadEvent(adStrategy);

            reportHbWin(adRequest, adapter, adStrategy, loadId);

            // A ready adapter counts as expired when its ready age exceeds the strategy's ready
            // expiry: with an expiry of 60,000 ms and a ready time 90,000 ms ago the flag is 1. An
            // expiry of 0 or less turns the check off.
            int adapterReadyTimeout = 0;

            if (adStrategy.getReadyExpireTime() > 0) {
                adapterReadyTimeout = ((System.currentTimeMillis() - adapter.getAdapterReadyTime()) > adStrategy.getReadyExpireTime()) ? 1 : 0;
            }
            WMLogUtil.i(WMLogUtil.TAG, (System.currentTimeMillis() - adapter.getAdapterReadyTime()) + "------------adapterInitAndLoad---------" + adStrategy.getReadyExpireTime());
            // A bidding strategy whose adapter is ready but expired fails instead of reloading,
            // while one that isn't ready gets a normal scheduled load.
            if (adStrategy.isBidding()) {
                //hb广告源
                if (adapter.isLoadSuccess()) {
                    if (adapterReadyTimeout == 0) {
                        WMLogUtil.i("HB广告源Load复用已经ready的adapter:" + adStrategy.getName() + ":" + adStrategy.getPlatformId());
                        adapterDidLoadAdSuccessAd(adapter, adStrategy);
                        return true;
                    } else {
                        error = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), "HB广告源加载后虽然处于Ready状态,但是已过期");
                        adapterDidFailToLoadAd(adapter, adStrategy, error);
                    }

                } else {
                    WMLogUtil.i("HB广告源加载后但是不是Ready状态:" + adStrategy.getName() + ":" + adStrategy.getPlatformId());
                    scheduleLoadInner(adStrategy, adapter);
                }
            } else {

                // A non-bidding reuse also calls adapterDidLoadAdReady first, so the ready
                // tracking point and AdCache record are written just as for a fresh load; an
                // expired adapter is loaded again.
                if (adapter.isLoadSuccess() && adapterReadyTimeout == 0) {
                    WMLogUtil.i("Load复用已经ready的adapter:" + adStrategy.getName() + ":" + adStrategy.getPlatformId());
                    adapterDidLoadAdReady(adapter, adStrategy);
                    adapterDidLoadAdSuccessAd(adapter, adStrategy);
                    return true;
                } else {
                    scheduleLoadInner(adStrategy, adapter);
                }
            }

        } catch (Throwable e) {
            WMAdapterError error;
            WindMillError wmError = WindMillError.ERROR_AD_REQUEST;
            error = new WMAdapterError(wmError.getErrorCode(), e.getMessage());
            adapterDidFailToLoadAd(null, adStrategy, error);
        }
        return false;
    }


    /**
     * The root window insets are captured for ClientMetadata, and every current adapter is put
     * into AdapterPool until close or destroy removes it.
     */
    public void playAd(final Activity activity, final HashMap<String, String> params) {
        if (activity != null) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                ClientMetadata.getInstance().setWindInsets(windowInsets);
            }
        }
        if (getAdapterMap() != null) {
            for (CustomAdapter adapter : getAdapterMap().values()) {
                AdapterPool.getInstance().add(adapter);
            }
        }
        showReadyAd(new AdActionListener() {
            @Override
            public void onPlayReady(final CustomAdapter adapter, final AdStrategy strategy) {
                if (adapter != null) {
                    // Moving to Playing and zeroing readyTime makes later loadAd calls start a
                    // fresh load instead of reusing this ad.
                    adStatus = AdStatus.AdStatusPlaying;
                    readyTime = 0;

                    strategy.reset();
                    if (params != null) {
                        // Scene values are read only when params are given; otherwise the values
                        // from an earlier play stay in place.
                        sceneId = params.get("scene_id");
                        sceneDesc = params.get("scene_desc");
                        strategy.setShowOptions(params);
                    }
                    // "vopen" is reported before the show is posted to the main thread.
                    reportAdEventInternal(null, "vopen", strategy);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.showInnerAd(activity, null, strategy);

                        }
                    });

                } else {
                    WindMillError error = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                    reportErrorInternal(null, "play", error.getErrorCode(), "", error.getMessage());
                    notifyPlayError(error);
                }

            }

            @Override
            public void onPlayError(WindMillError error) {
                reportErrorInternal(null, "play", error.getErrorCode(), "", error.getMessage());
                notifyPlayError(error);
            }
        });

    }


    /**
     * Returns the adapter's bidding map, or null when no adapter class resolves, the adapter can't
     * be built or any Throwable occurs.
     */
    public Map<String, String> loadBidToken(AdStrategy adStrategy) {
        try {

            WMLogUtil.i("------------adapterLoadBidToken------------" + adStrategy.getName());
            String className = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(className)) {
                return null;
            }
            CustomAdapter adapter = initializeChannelAdapter(adRequest, adStrategy, className, this);
            if (adapter == null) {
                return null;
            }

            adRequest.setLoadId(loadId);
            adStrategy.setLoadId(loadId);
            return adapter.loadBidding(WindMillAd.sharedAds().getActivity(), adRequest, adStrategy);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void destroy(final boolean reportExpose) {
        // Pending timeouts and posted callbacks are removed first, so none can fire against the
        // adapters torn down below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (ads != null) {
            // Each strategy's adapter is taken out of AdapterPool and destroyed, the loader
            // finishes bidding, and the listeners are dropped before the destroy report.
            for (AdStrategy strategy : ads) {
                CustomAdapter adAdapter = getAdapter(strategy);
                if (adAdapter != null) {
                    WMLogUtil.i("controller destroy adAdapter " + adAdapter.getClass().getSimpleName());
                    AdapterPool.getInstance().remove(adAdapter);
                    adAdapter.destroy();
                }
            }
        }

        if (this.strategy != null) {
            this.strategy.finishBidding();
        }
        adListener = null;
        playListener = null;
        isReady = false;
        reportDestroy(reportExpose, loadId, adRequest, null);
        clearAdapters();
    }


    /**
     * Calls the listener exactly once when it is non-null: an early error when not Ready or when
     * ads or adMap is empty, otherwise onPlayReady for the first ready strategy in ads order.
     */
    public void showReadyAd(AdActionListener listener) {
        if (adStatus != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready  is " + adStatus);
            if (listener != null) {
                listener.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }

        if (ads.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (listener != null) {
                listener.onPlayError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;

        }
        if (adMap.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (listener != null) {
                listener.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;

        }
        WindMillError playError = null;
        for (AdStrategy strategy : ads) {
            // playError is rechecked for every strategy in ads, including ones not in adMap, so
            // the final error reflects the last strategy checked.
            playError = AdLoader.checkPlayError(strategy);
            if (adMap.containsValue(strategy)) {
                // Expired ready strategies, or ones with a play error, get an error point and are
                // skipped; a missing play error is reported as ERROR_AD_PLAY_NETWORK_EXPIRED.
                if (strategy.isExpired() || playError != null) {
                    reportErrorInternal(strategy, "play", playError == null ? WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED.getErrorCode() : playError.getErrorCode(), "", playError == null ? WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED.getMessage() : playError.getMessage());
                } else {
                    CustomAdapter adapter = getAdapter(strategy);

                    if (adapter != null && adapter.isReady(strategy)) {
                        WMLogUtil.i(WMLogUtil.TAG, "getReadyAdapter isReady true " + strategy.getName() + " load Id " + loadId);
                        if (listener != null) {
                            listener.onPlayReady(adapter, strategy);
                            return;
                        }

                    } else {
                        reportErrorInternal(strategy, "play", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getErrorCode(), "", WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY.getMessage());
                    }
                }
            }
        }
        // With no strategy playable, the last play error found is returned, or ERROR_AD_NOT_READY
        // when there was none.
        if (listener != null) {
            if (playError != null) {
                listener.onPlayError(playError);
            } else {
                listener.onPlayError(WindMillError.ERROR_AD_NOT_READY);
            }
        }
    }

    /**
     * Callback pair for showReadyAd: either the chosen adapter and strategy, or the reason nothing
     * can be shown.
     */
    public interface AdActionListener {
        void onPlayReady(CustomAdapter adapter, AdStrategy strategy);

        void onPlayError(WindMillError error);
    }


    /**
     * Both methods are called on the main thread via the handler, with the controller's fixed
     * placementId.
     */
    public interface VideoLoadListener {
        void onVideoAdLoadSuccess(String placementId);

        void onVideoAdLoadFail(WindMillError error, String placementId);
    }

    /**
     * All play events are posted to the main thread and are dropped once destroy has cleared the
     * listener.
     */
    public interface VideoPlayListener {
        void onVideoAdPlayStart(AdInfo info, boolean callbackSent);

        void onVideoAdPlayEnd(AdInfo info);

        void onVideoAdClosed(AdInfo info);

        void onVideoAdClicked(AdInfo info);

        void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo);

        void onVideoAdPlayError(WindMillError error, String placementId);

    }

}
