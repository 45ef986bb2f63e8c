/*
 * Drives one splash ad placement from request to close: it loads a waterfall of ad network
 * strategies, picks the first one that becomes ready, shows it in a caller container or in a
 * layout it attaches to the activity window, and reports every step. A load starts in loadAd,
 * which runs the request filter; startLoad then arms a whole-load timeout, and initLoader hands
 * control to a WaterfallLoader. That loader calls back into the adapter load methods here, and
 * adapter results return through the WMAdConnector callbacks. Those callbacks move the shared
 * adStatus from Loading to Ready or Close and then to Playing. Timeouts for the whole load and for
 * each adapter arrive as messages on one main-thread Handler, and resetState tears everything down
 * after a close or failure.
 */
package com.velrilio.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.utils.Dips;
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
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;
import com.velrilio.sdk.strategy.AdCache;
import com.velrilio.sdk.strategy.AdLoadConfig;
import com.velrilio.sdk.strategy.AdLoader;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.sdk.strategy.FrequencyManager;
import com.velrilio.sdk.strategy.PreloadManager;
import com.velrilio.sdk.strategy.PreloadRequestCache;
import com.velrilio.sdk.strategy.WaterfallLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shared collections (ads, adMap, initErrors) and status flags come from BaseAdLoader. Each load
 * replaces them or resets them in startLoad and initLoader. Callbacks check adStatus, and check
 * whether the strategy is still in ads, so that late results from an earlier stage or an earlier
 * load are dropped.
 */
public class SplashAdController extends BaseAdLoader implements WMAdConnector {

    /**
     * Message codes for mainHandler. MSG_LOAD_TIMEOUT ends the whole load. MSG_ADAPTER_TIMEOUT
     * carries its AdStrategy in msg.obj, so removeMessages(what, strategy) can cancel the timer of
     * one strategy and leave the others running.
     */
    private final int MSG_LOAD_TIMEOUT = 1000;
    private final int MSG_ADAPTER_TIMEOUT = 2000;
    /**
     * Per-adapter timeout, used only when the strategy's own getLoadTimeout() returns 0.
     */
    private long adapterTimeoutMs = 3000L;

    private WMSplashAdRequest request;
    private SplashAdListener listener;
    /**
     * Gets success or failure while destroyed is false, in the early preload phase before the
     * waterfall reports onAdsReady. initLoader clears it on every load.
     */
    private PreloadManager.PreloadListener readyListener;
    /**
     * Receives price results and bidding-load failures. onAdsReady and onLoadError clear it so
     * that late bidding callbacks stop.
     */
    private WaterfallLoader.PriceCallback biddingListener;
    /**
     * Read once from the request. Together with rootCreated, it decides in resetState whether
     * splashRoot is hidden.
     */
    private boolean disableAutoHide;
    private Activity activity;
    private ViewGroup container;
    /**
     * A new UUID is made for each load in initLoader. It is copied onto the request and onto every
     * strategy, and it is attached to every reported point, so events can be grouped per load.
     */
    private String loadId = "";
    /**
     * Taken per placement from ConfigManager in startLoad. It arms MSG_LOAD_TIMEOUT and is passed
     * to adapters as the "load_timeout" extra option.
     */
    private int loadTimeoutMs;
    /**
     * 为 true 时广告就绪后立即展示
     */
    private boolean idle = true;

    /**
     * Views built at show time. splashRoot always hosts the ad. adContainer, appIcon and the text
     * views are assigned only by createBrandLayout, which runs when the request carries an app
     * title.
     */
    private RelativeLayout splashRoot;
    private RelativeLayout adContainer;
    private ImageView appIcon;
    private TextView titleView;
    private TextView descView;

    /**
     * Set when the load first turns Ready, and set back to 0 on show and on reset.
     * resetFilterCounter compares it against the ready-expiry window.
     */
    private long readyTimeMillis;

    /**
     * 是否有已就绪且未过期的广告
     *
     * @return true == 有可展示的广告
     */
    public boolean notifyLossBidding() {
        // Returns true only in Ready status, and only for the first strategy in ads order that is
        // in adMap, not expired, has no play error and whose adapter answers isReady. Any
        // throwable is swallowed and gives false.
        try {
            if (adStatus == AdStatus.AdStatusReady) {
                if (ads != null) {
                    for (AdStrategy strategy : ads) {
                        WindMillError error = AdLoader.checkPlayError(strategy);
                        WMLogUtil.d(WMLogUtil.TAG, strategy.getName() + "------------isReady(isExpired)------------" + strategy.isExpired());
                        // adMap holds only strategies that reached onAdLoadedReady, so strategies
                        // in ads that are still loading or have failed are skipped here.
                        if (adMap.containsValue(strategy) && !strategy.isExpired() && error == null) {
                            CustomAdapter adAdapter = getAdapter(strategy);
                            if (adAdapter != null) {
                                if (adAdapter.isReady(strategy)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the inputs and fresh empty collections. No loading starts until loadAd or
     * resetFilterCounter is called.
     */
    public SplashAdController(Activity activity, WMSplashAdRequest request, SplashAdListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
        this.disableAutoHide = request.isDisableAutoHideAd();
        this.ads = new ArrayList();
        this.initErrors = new HashMap<>();
        this.adMap = new HashMap<>();
        readyTimeMillis = 0;
    }

    /**
     * Replays the stored outcome of a strategy that was already loaded earlier, for preload or
     * prefetch, through the normal success or failure callback. If the strategy is still loading,
     * nothing happens and the adapter's own callback finishes it later.
     */
    private void checkLoadStatus(final AdStrategy strategy) {

        if (strategy.isLoadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isLoadFail()) {

            WMAdapterError error = strategy.getPreloadAdapterError();

            // A failed preload can have no stored error. A generic adapter-load error is made so
            // that the failure path always has an error to record in initErrors.
            if (error == null) {
                error = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }

            adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }

    }

    /**
     * Loads one strategy for the waterfall. It resolves and creates the adapter, checks the
     * adapter version, stamps the load id, reports the load, and then starts a timed load. It
     * returns true only when a bidding strategy reuses an adapter that has already loaded. A
     * started or failed load returns false, and failures are routed to adapterDidFailToLoadAd.
     */
    private boolean loadWithAdapter(final AdStrategy strategy) {

        try {

            strategy.setLoading(true);

            WMLogUtil.i("------------adapterInitAndLoad------------" + strategy.getName());

            //获取 Adapter 类名
            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                //没有找到Adapter
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }

            final CustomAdapter adapter = initializeChannelAdapter(request, strategy, adapterClassName, this);

            if (adapter == null) {
                //没有找到Adapter
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }

            // A non-null result means the adapter version is rejected, so the strategy fails
            // before any network request is made.
            WMAdapterError wmAdapterError = checkAdapterVersion(adapter, strategy);
            if (wmAdapterError != null) {
                adapterDidFailToLoadAd(adapter, strategy, wmAdapterError);
                return false;
            }

            request.setLoadId(loadId);
            strategy.setLoadId(loadId);
            // Adapters can read the overall load timeout from the extra options, for example 5000
            // ms when ConfigManager returns that value for this placement.
            strategy.getExtraOptions().put("load_timeout", loadTimeoutMs);

            //打点
            reportLoadEvent(strategy);

            reportHbWin(request, adapter, strategy, loadId);

            // A bidding strategy whose adapter has already loaded during price fetching is
            // reported ready at once instead of being loaded a second time.
            if (strategy.isBidding()) {
                if (adapter.isLoadSuccess()) {
                    WMLogUtil.i("Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getPlatformId());
                    adapterDidLoadAdSuccessAd(adapter, strategy);
                    return true;
                } else {
                    loadAdapterWithTimeout(strategy, adapter);
                }
            } else {
                loadAdapterWithTimeout(strategy, adapter);
            }
        } catch (Throwable throwable) {
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), throwable.getMessage()));
        }
        return false;
    }

    /**
     * Sends the "load" point. load_type is "0" while idle, the auto-show mode, and "1" otherwise.
     * execution_scene is "0" after the waterfall has reported, when destroyed is true. It also
     * adds the privacy flags: is_minor is "1" when the user is not an adult, and is_unpersonalized
     * is "1" when personalization is off.
     */
    private void reportLoadEvent(final AdStrategy strategy) {
        PointReporter.report("load", request, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) o;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setLoad_type(idle ? "0" : "1");
                    pointEntityWind.setExecution_scene(destroyed ? "0" : "1");
                    pointEntityWind.setIs_out_sdk("1");
                    // Copied to a local so the null check and both reads use the same config
                    // object.
                    final AdLoadConfig config = waterfall;
                    if (config != null) {
                        pointEntityWind.setLoad_model(config.loadModel + "");
                        pointEntityWind.setConcurrent_count(config.concurrentCount + "");
                    }
                    HashMap<String, String> options = new HashMap<>();
                    options.put("is_minor", PrivacyConfig.getInstance().isAdult() ? "0" : "1");
                    options.put("is_unpersonalized", !PrivacyConfig.getInstance().isPersonalized() ? "1" : "0");
                    pointEntityWind.setOptions(options);
                }
            }
        });
    }

    /**
     * Arms the adapter timer before the load begins, so an adapter that never calls back still
     * fails. For example, with getLoadTimeout() returning 0 the timer fires after 3000 ms and
     * enters adapterDidFailToLoadAd with a channel-timeout error.
     */
    private void loadAdapterWithTimeout(final AdStrategy strategy, final CustomAdapter adapter) {

        // Removes any timer left for this strategy, so that only one timer per strategy is
        // pending.
        mainHandler.removeMessages(MSG_ADAPTER_TIMEOUT, strategy);
        Message msg = Message.obtain(mainHandler, MSG_ADAPTER_TIMEOUT, strategy);
        if (strategy.getLoadTimeout() != 0) {
            mainHandler.sendMessageDelayed(msg, strategy.getLoadTimeout());
        } else {
            mainHandler.sendMessageDelayed(msg, adapterTimeoutMs);
        }

        // The adapter goes into the pool before loading. adapterDidFailToLoadAd and resetState
        // take it out again.
        AdapterPool.getInstance().add(adapter);
        // Posted, not called directly, so that the adapter always loads on the main thread, even
        // when this method runs from a timeout or waterfall callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(activity, container, request, strategy, false);
            }
        });

    }

    /**
     * 展示已就绪的广告
     */
    public void showAdInContainer(ViewGroup container) {

        // In auto-show mode (idle true) the ad is shown from onAdLoadedReady, so a manual show is
        // ignored. idle becomes false only through resetFilterCounter.
        if (idle) {
            return;
        }
        if (container != null) {
            this.container = container;
        }
        showReadyAd();
    }

    /**
     * Starts an early load, for preload (isBidding false) or for a bidding price fetch (isBidding
     * true). Unlike loadWithAdapter, it arms no adapter timeout and skips the version check.
     * Failures go to the preload or bidding listener through notifyLoadFailed, not into the
     * waterfall failure count.
     */
    public void startBiddingLoad(final AdStrategy strategy, final boolean isBidding) {
        try {

            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + ":" + isBidding);


            final String adapterClassName = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                //没有找到Adapter
                notifyLoadFailed(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }

            final CustomAdapter adapter = initializeChannelAdapter(request, strategy, adapterClassName, this);

            if (adapter == null) {
                //没有找到Adapter
                notifyLoadFailed(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }

            reportLoadEvent(strategy);

            request.setLoadId(loadId);
            strategy.setLoadId(loadId);

            strategy.getExtraOptions().put("load_timeout", loadTimeoutMs);

            // Pooled here as well, so a later loadWithAdapter can find this adapter already loaded
            // and reuse it.
            AdapterPool.getInstance().add(adapter);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.loadInnerAd(activity, container, request, strategy, isBidding);
                }
            });

        } catch (Throwable throwable) {
            notifyLoadFailed(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), throwable.getMessage()));
        }
    }

    /**
     * Routes an early-load failure to whichever listener started it. A null listener makes the
     * failure silent.
     */
    private void notifyLoadFailed(boolean isBidding, AdStrategy strategy, WMAdapterError error) {
        if (isBidding) {
            if (biddingListener != null) {
                biddingListener.onPriceFail(strategy, error);
            }
        } else {
            if (readyListener != null) {
                readyListener.onLoadFailed(strategy, error, "ready");
            }
        }
    }

    /**
     * Adapter-side errors use the same path as load failures, including the check that the
     * strategy belongs to the current stage and the failure counting.
     */
    @Override
    public void onAdapterError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }


    /**
     * Asks the adapter for its bid token parameters. Returns null when no adapter class is found,
     * when the adapter cannot be created, or when anything throws.
     */
    public Map<String, String> loadBidToken(AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());

            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                return null;
            }

            CustomAdapter adapter = initializeChannelAdapter(request, strategy, adapterClassName, this);
            if (adapter != null) {
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);

                return adapter.loadBidding(activity, request, strategy);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }


    @Override
    public void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy strategy) {

        // adInfo must be filled before the listener callback below, because that callback receives
        // the same field.
        initAdInfo(request,strategy);

        //添加频次控制记录
        FrequencyManager.getInstance().add(new FreEntity(strategy.getChannelId(), request.getPlacementId(), strategy.getPlatformId()));

        trackToBid("start", strategy, request);

        reportAdEvent(adapter, "start", strategy);

        // The show is recorded with 1 here; adapterDidLoadAdReady records the same strategy with
        // 0.
        AdCache.getInstance().record(1, request.getPlacementId(), strategy, getRequestId(adapter) );

        if (listener != null) {
            listener.onSplashAdSuccessPresent(adInfo);
        }


    }

    @Override
    public void adapterDidPlayEndAd(CustomAdapter adapter, AdStrategy strategy) {

    }

    @Override
    public void adapterDidSkipAd(CustomAdapter adapter, AdStrategy strategy) {
        // A skip is only reported. Teardown waits for the close callback.
        PointReporter.report("skip", request, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    ((PointEntityWind) o).setLoad_id(loadId);
                }
            }
        });
    }

    @Override
    public void adapterDidAdClick(final CustomAdapter adapter, final AdStrategy strategy) {

        // Clicks can come after adInfo has already been filled, and this fill step only takes
        // effect when it has not been filled before.
        fillAdInfoOnce(request,strategy);

        PointReporter.report("click", request, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) o;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setCurrency_coefficient(strategy.getCurrencyCoefficient() + "");
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        pointEntityWind.setExchange_rate(exchangeRate + "");
                    }
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });

        if (listener != null) {
            listener.onSplashAdClicked(adInfo);
        }
    }

    @Override
    public void adapterDidCloseAd(CustomAdapter adapter, AdStrategy strategy) {

        fillAdInfoOnce(request,strategy);

        if (listener != null) {
            // The splash-eye object is read before resetState below destroys the adapters.
            listener.onSplashClosed(adInfo, adapter.getSplashEyeAd());
        }

        PointReporter.report("close", request, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    ((PointEntityWind) o).setLoad_id(loadId);
                }
            }
        });

        // A close ends the load cycle: status goes back to None, auto-show mode returns, and every
        // adapter of the waterfall is destroyed.
        resetState(false, strategy);
    }

    @Override
    public void adapterDidLoadAdReady(final CustomAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");

            // Only reports and records the ready event. The move to Ready status happens in
            // adapterDidLoadAdSuccessAd and onAdLoadedReady.
            PointReporter.report("ready", request, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) o;

                        pointEntityWind.setLoad_id(loadId);
                        pointEntityWind.setExecution_scene(destroyed ? "0" : "1");
                        final AdLoadConfig config = waterfall;
                        if (config != null) {
                            pointEntityWind.setLoad_model(config.loadModel + "");
                            pointEntityWind.setConcurrent_count(config.concurrentCount + "");
                        }
                        putPlatformRequestId(adapter, pointEntityWind);
                    }
                }
            });

            AdCache.getInstance().record(0, request.getPlacementId(), strategy, getRequestId(adapter));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void adapterDidLoadAdSuccessAd(CustomAdapter adapter, final AdStrategy curStrategy) {

        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + curStrategy.getName() + "] " + destroyed);

        // Before the waterfall reports onAdsReady, a success belongs to a preload. It goes to the
        // preload listener and is not handled as a waterfall result.
        if (!destroyed) {
            if (readyListener != null) {
                readyListener.onLoadSuccess(curStrategy, adapter);
            }
            return;
        }

        // Results from strategies that are not in the current ads list, from an earlier stage or
        // load, are dropped, so a stale success cannot make this load ready.
        if (ads != null && !ads.contains(curStrategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
            return;
        }
        // The adapter answered in time, so its pending timeout message is cancelled.
        mainHandler.removeMessages(MSG_ADAPTER_TIMEOUT, curStrategy);

        curStrategy.markLoaded(true);

        // A pending prefetch or a waiting preload only consumes the flag here. The waterfall
        // collects the result later through checkLoadStatus, which calls this method again once
        // the flag is cleared.
        if (curStrategy.isPrefetch()) {
            if (curStrategy.isPrefetchPending()) {
                curStrategy.setPrefetchPending(false);
                return;
            }
        } else if (curStrategy.isPreload()) {
            if (readyListener != null) {
                readyListener.onCancelTimer(curStrategy);
            }
            if (curStrategy.isPreloadWaiting()) {
                curStrategy.setPreloadWaiting(false);
                return;
            }
        }

        // Lets the waterfall loader decide whether this success may end the load, for example
        // while a higher-priority strategy is still loading.
        if (!isWhenSuccessCanReadyToOut(strategy, curStrategy)) {
            return;
        }

        onAdLoadedReady(adapter, curStrategy);
    }

    @Override
    public void adapterDidFailToPlayingAd(CustomAdapter adapter, AdStrategy strategy, WMAdapterError wmAdapterError) {

        WindMillError showError = WindMillError.ERROR_AD_PLAY;
        // Builds the message text, for example "{error_code: 5, message: no fill}" for code 5 and
        // message "no fill".
        String extMsg = String.format("{error_code: %s, message: %s}", wmAdapterError.getErrorCode(), wmAdapterError.getMessage());
        showError.setMessage(extMsg);

        reportErrorEvent(strategy, "play", wmAdapterError.getErrorCode(), wmAdapterError.getExternalErrorCode(), wmAdapterError.getMessage());

        // A play failure is reported as a load failure to the listener, and that call also resets
        // the controller.
        notifySplashError(showError,request.getPlacementId());

    }

    @Override
    public void adapterDidRewardAd(CustomAdapter adapter, AdStrategy strategy, boolean isReward) {

    }

    @Override
    public void adapterDidFailToLoadAd(final CustomAdapter adapter, final AdStrategy curStrategy, WMAdapterError wmAdapterError) {
        WMLogUtil.e("adapterDidFailToLoadAd: strategy = [" + curStrategy.getName() + "], error = [" + wmAdapterError + "]");
        try {
            // Removed from the pool first, so a failed adapter is never reused by a later load.
            AdapterPool.getInstance().remove(adapter);
        } catch (Exception e) {

        }

        // In the preload phase, failures go to the bidding or preload listener and are not counted
        // against the waterfall.
        if (!destroyed) {

            if (curStrategy.isBidding()) {
                if (biddingListener != null) {
                    biddingListener.onPriceFail(curStrategy, wmAdapterError);
                }
            } else if (curStrategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onLoadFailed(curStrategy, wmAdapterError, "ready");
                }
            }
            return;
        }
        // A strategy already marked failed has been reported once, for example a stored preload
        // failure replayed through checkLoadStatus, so the error point is skipped.
        if (!curStrategy.isLoadFail()) {
            // 真实fail 的打点上报
            reportErrorEvent(curStrategy, "ready", wmAdapterError.getErrorCode(), wmAdapterError.getExternalErrorCode(), wmAdapterError.getMessage());
        }

        // Same stage check as the success path: failures of strategies that are not in ads are
        // ignored.
        if (ads != null && !ads.contains(curStrategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
            return;
        }
        mainHandler.removeMessages(MSG_ADAPTER_TIMEOUT, curStrategy);

        // After the load turns Ready or Close, later failures change nothing.
        if (adStatus == AdStatus.AdStatusReady || adStatus == AdStatus.AdStatusClose) {
            WMLogUtil.i(WMLogUtil.TAG, "splash ad has ready or closed");
            return;
        }

        if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.i("not do splashAd load ad");
            //已经失败过 or 已经成功
            return;
        }

        // Keyed by name and platform id. A second failure of the same pair overwrites the first
        // entry and does not add to the count checked further down.
        initErrors.put(curStrategy.getName() + "-" + curStrategy.getPlatformId(), wmAdapterError);

        // Marking the strategy failed lets the waterfall skip it and stops a second error report
        // on replay.
        curStrategy.markFailed(true, wmAdapterError);//标记策略加载完成，标记加载错误

        // As on the success path, a pending prefetch or a waiting preload consumes the flag, and
        // the outcome is collected later.
        if (curStrategy.isPrefetch()) {
            if (curStrategy.isPrefetchPending()) {
                curStrategy.setPrefetchPending(false);
                return;
            }
        } else if (curStrategy.isPreload()) {

            if (readyListener != null) {
                readyListener.onCancelTimer(curStrategy);
            }

            if (curStrategy.isPreloadWaiting()) {
                curStrategy.setPreloadWaiting(false);
                return;
            }
        }

        //查找可替代的已就绪策略
        AdStrategy find = findWhenFailReadyAd(strategy, curStrategy);
        // A strategy that loaded earlier but was held back can now become the result, so it is
        // sent through the success path.
        if (find != null) {
            adapterDidLoadAdSuccessAd(getAdapter(find), find);
            return;
        }

        WMLogUtil.i(WMLogUtil.TAG, "loadErrorADStrategy: " + initErrors.size());

        // All strategies have failed once the count of distinct failures reaches the size of ads.
        // For example, with 3 strategies and 3 distinct errors, both timers are cancelled and
        // no-fill is reported with every error. With 2 errors, the waterfall is asked to go on.
        if (initErrors.size() >= ads.size()) {
            //所有策略都失败，则结束
            mainHandler.removeMessages(MSG_ADAPTER_TIMEOUT);
            mainHandler.removeMessages(MSG_LOAD_TIMEOUT);

            WindMillError error = WindMillError.ERROR_AD_NO_FILL;

            error.setMessage(getInitErrorsJson());
            reportLoadFailure(error, request.getPlacementId(), curStrategy);
        } else {

            // submitAd lets the waterfall loader start its next strategy in place of the failed
            // one.
            if (strategy != null) {
                //还有策略，则继续
                strategy.submitAd(curStrategy);
            }

        }
    }

    @Override
    public void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, AdStrategy curStrategy, String price) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + curStrategy.getName() + "], price = [" + price + "]");
        if (biddingListener != null) {
            biddingListener.onPriceSuccess(curStrategy, price);
        }
    }

    /**
     * Finds the strategy to show and answers through the callback. It fails at once when the
     * status is not Ready or when ads or adMap is empty. Otherwise the first ready strategy in ads
     * order wins, and each ready-listed strategy that is passed over gets a play error reported.
     */
    public void getReadyStrategy(ShowCallback callback) {
        if (adStatus != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready  is " + adStatus);
            if (callback != null) {
                callback.onShowFail(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }

        if (ads.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (callback != null) {
                callback.onShowFail(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }

        if (adMap.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (callback != null) {
                callback.onShowFail(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }

        WindMillError showError = null;

        // showError is overwritten on every pass, including for strategies outside adMap. A final
        // failure therefore carries the play error of the last strategy in ads, or
        // ERROR_AD_NOT_READY when that strategy had none.
        for (AdStrategy strategy : ads) {

            showError = AdLoader.checkPlayError(strategy);

            if (adMap.containsValue(strategy)) {
                if (!strategy.isExpired() && showError == null) {
                    CustomAdapter adAdapter = getAdapter(strategy);
                    if (adAdapter != null) {
                        if (adAdapter.isReady(strategy)) {
                            WMLogUtil.i(WMLogUtil.TAG, "getReadyStrategy isReady true " + strategy.getName() + " load Id " + loadId);
                            // With a null callback the loop continues to the next strategy and
                            // ends with no result.
                            if (callback != null) {
                                callback.onShowReady(adAdapter, strategy);
                                return;
                            }
                            continue;
                        }
                    }

                    // Reached when the adapter is missing or is not ready even though the strategy
                    // is in adMap.
                    WindMillError error = WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY;
                    reportErrorEvent(strategy, "play", error.getErrorCode(), "", error.getMessage());

                } else {

                    // Expired strategies have no play error, so they fall back to the expired
                    // error code.
                    WindMillError error = showError;
                    if (error == null) {
                        error = WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                    }
                    reportErrorEvent(strategy, "play", error.getErrorCode(), "", error.getMessage());
                }
            }
        }

        if (callback != null) {
            if (showError != null) {
                callback.onShowFail(showError);
            } else {
                callback.onShowFail(WindMillError.ERROR_AD_NOT_READY);
            }
        }
    }

    /**
     * Sends a show-phase point with price data: ecpm, sub-category, currency coefficient, the
     * exchange rate when one is set, the waterfall load model and concurrency, and the network's
     * request id.
     */
    private void reportAdEvent(CustomAdapter customAdapter, String event, final AdStrategy strategy) {
        PointReporter.report(event, request, strategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    final PointEntityWind pointEntityWind = (PointEntityWind) o;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setEcpm(strategy.getEcpm() + "");
                    pointEntityWind.setSub_category(strategy.getSubCategory() + "");
                    pointEntityWind.setCurrency_coefficient(strategy.getCurrencyCoefficient() + "");
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        pointEntityWind.setExchange_rate(exchangeRate + "");
                    }
                    final AdLoadConfig config = waterfall;
                    if (config != null) {
                        pointEntityWind.setLoad_model(config.loadModel + "");
                        pointEntityWind.setConcurrent_count(config.concurrentCount + "");
                    }
                    putPlatformRequestId(customAdapter, pointEntityWind);
                }
            }
        });
    }

    /**
     * Every error point carries the load id and the execution scene, which is "0" once the
     * waterfall has reported.
     */
    private void reportErrorEvent(AdStrategy strategy, String scene, int errorCode, String externalErrorCode, String message) {
        PointReporter.report("error", scene, request, strategy, errorCode, externalErrorCode, message, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object o) {
                if (o instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) o;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setExecution_scene(destroyed ? "0" : "1");
                }
            }
        });
    }

    /**
     * Reports a failure to the listener at most once per load: isReady guards it, and loadAd sets
     * isReady back to false. The callback is posted to the main thread, and the controller is then
     * reset.
     */
    private void notifySplashError(WindMillError error, String placementId) {

        WMLogUtil.e("onSplashError: " + error + " :placementId: " + placementId);

        if (!isReady) {
            isReady = true;
            mainHandler.removeMessages(MSG_LOAD_TIMEOUT);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSplashAdFailToLoad(error, placementId);
                    }
                }
            });
            // resetState runs right away, before the posted listener callback runs.
            resetState(false, null);
        }
    }

    /**
     * Attaches the waterfall, when a loader exists, to the error callback report, then notifies
     * the listener. Exceptions are only printed, so a failed report never blocks the caller.
     */
    private void reportLoadFailure(WindMillError error, String placementId, AdStrategy curStrategy) {
        try {

            Waterfall waterfall = null;

            if (strategy != null) {
                waterfall = strategy.getWaterfall();
            }

            reportCallbackError(curStrategy, waterfall, loadId, request, error);

            notifySplashError(error, placementId);

        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * Makes a strategy the result of the load. It reports lower-priced strategies as lost, stops
     * the waterfall, and stores the strategy in adMap. Only the first call while Loading moves the
     * status to Ready, cancels the load timeout, stamps readyTimeMillis and notifies the listener.
     */
    public void onAdLoadedReady(CustomAdapter adapter, final AdStrategy curStrategy) {

        reportLowPriceLose(request, ads, curStrategy, loadId);

        if (strategy != null) {
            strategy.cancelLoading();
        }

        if (adapter != null) {//记录就绪时间
            curStrategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
        }

        // Stored before the status check, so a strategy that becomes ready after the load is
        // already Ready still joins adMap and can be chosen by getReadyStrategy.
        if (adMap != null) {//保存Ready的策略
            adMap.put(curStrategy.getInstanceId(), curStrategy);
        }

        if (adStatus == AdStatus.AdStatusReady || adStatus == AdStatus.AdStatusClose) {
            WMLogUtil.i("has send notify splashAd load success,F don't do again");
            //已经失败过 or 已经成功
            return;
        }

        if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.i("not do splashAd load ad");
            //已经失败过 or 已经成功
            return;
        }

        adStatus = AdStatus.AdStatusReady;

        mainHandler.removeMessages(MSG_LOAD_TIMEOUT);

        // Start of the validity window that resetFilterCounter checks later.
        readyTimeMillis = System.currentTimeMillis();

        onCallbackReady(adapter, curStrategy, loadId, request);

        if (listener != null) {
            listener.onSplashAdSuccessLoad(request.getPlacementId());
        }

        // In auto-show mode, show immediately. Otherwise the caller must call showAdInContainer.
        if (idle) {
            showReadyAd();
        }

    }

    /**
     * Runs on the main looper, so both timeout paths and every posted adapter call run on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_TIMEOUT:
                    //在控制决策超时的时候，做最后一次尝试，如果有Ready的素材，则返回成功, 否则返回失败
                    WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                    // When the whole load times out, the waterfall result is settled first. Then
                    // one loaded strategy is looked for to reuse. The load becomes Close with a
                    // timeout error only if none can be used.
                    handleStrategyResult(strategy);

                    AdStrategy reuseStrategy = reuseLoadedAd();

                    if (reuseStrategy != null) {

                        reuseStrategy.setTimeoutStatus(1);

                        // reuseType 1 goes down the reuse branch, and reuseState then chooses
                        // between a fresh adapter load and an already loaded result. Any other
                        // reuseType goes through the preload branch.
                        if (reuseStrategy.getReuseType() == 1) {
                            if (reuseStrategy.getReuseState() == 1) {
                                ///////////// Reuse 策略流程
                                if (loadWithAdapter(reuseStrategy)) {
                                    return;
                                }
                            } else if (reuseStrategy.getReuseState() == 0) {
                                if (reuseStrategy.isLoadSuccess()) {
                                    adapterDidLoadAdSuccessAd(getAdapter(reuseStrategy), reuseStrategy);
                                    return;
                                }
                            }
                        } else {
                            /////////// 预加载流程
                            if (reuseStrategy.isPreload()) {
                                if (reuseStrategy.isLoadSuccess()) {
                                    reuseStrategy.setPreloadWaiting(false);
                                    adapterDidLoadAdSuccessAd(getAdapter(reuseStrategy), reuseStrategy);
                                    return;
                                }
                            } else {
                                final CustomAdapter adapter = getAdapter(reuseStrategy);
                                if (adapter != null && adapter.isLoadSuccess()) {
                                    onAdLoadedReady(adapter, reuseStrategy);
                                    return;
                                }
                            }

                        }
                    }

                    // Close status makes every later success or failure callback return early.
                    adStatus = AdStatus.AdStatusClose;

                    if (strategy != null) {
                        strategy.cancelLoading();
                    }

                    // On timeout, the bidding strategies of this load are reported as lost before
                    // the failure is sent.
                    reportHbLose(request, ads, loadId);

                    reportLoadFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, request.getPlacementId(), null);
                    break;
                case MSG_ADAPTER_TIMEOUT:
                    try {
                        Object object = msg.obj;
                        if (object instanceof AdStrategy) {
                            // An adapter that gave no answer in time is failed with a
                            // channel-timeout error. The null adapter means no adapter is removed
                            // from the pool.
                            WMAdapterError error = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                            adapterDidFailToLoadAd(null, (AdStrategy) object, error);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    break;
            }
        }
    };

    /**
     * Builds the branded layout on the activity's decor view: a full-size root with the ad area on
     * top and a white 100 dp strip at the bottom, holding the app icon, the title and an optional
     * description. rootCreated is set so that resetState always hides this root.
     */
    private void createBrandLayout(Activity activity) {
        rootCreated = true;
        splashRoot = new RelativeLayout(activity);
        // Kept invisible until showReadyAd has chosen a strategy.
        splashRoot.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ViewGroup mainWindow = (ViewGroup) activity.getWindow().getDecorView();
        mainWindow.addView(splashRoot, rootLp);

        RelativeLayout descLayout = new RelativeLayout(activity);
        descLayout.setId(ClientMetadata.generateViewId());

        adContainer = new RelativeLayout(activity);
        adContainer.setId(ClientMetadata.generateViewId());
        RelativeLayout.LayoutParams adContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        adContainerLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The ad area fills the space above the bottom strip. The rule points to descLayout's id,
        // which is assigned before the strip is added.
        adContainerLP.addRule(RelativeLayout.ABOVE, descLayout.getId());


        // Brand row height in dp: 80, or 60 without a description. It sets both the square icon
        // size and the row height inside the 100 dp strip.
        float height = 80;
        descLayout.setBackgroundColor(Color.WHITE);

        if (TextUtils.isEmpty(request.getAppDesc())) {
            descMissing = 1;
            height = 60;
        }

        RelativeLayout brandContainer = new RelativeLayout(activity);
        addAppIcon(brandContainer, height);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addTitleView(linearLayout, request.getAppTitle());

        // 10 dp in pixels, used both as the gap between the icon and the texts and as the gap
        // above the description.
        int margin = Dips.asIntPixels(10, activity);

        if (descMissing != 1) {
            addDescView(linearLayout, request.getAppDesc(), margin);
        }
        RelativeLayout.LayoutParams linearLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutLp.leftMargin = margin;
        linearLayoutLp.addRule(RelativeLayout.RIGHT_OF, appIcon.getId());
        linearLayoutLp.addRule(RelativeLayout.CENTER_VERTICAL, appIcon.getId());
        brandContainer.addView(linearLayout, linearLayoutLp);

        RelativeLayout.LayoutParams descLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Dips.dipsToIntPixels(height, activity));
        descLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        descLayout.addView(brandContainer, descLp);

        splashRoot.addView(adContainer, adContainerLP);

        RelativeLayout.LayoutParams descLayoutLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dips.dipsToIntPixels(100, this.activity));
        descLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        splashRoot.addView(descLayout, descLayoutLp);

    }

    /**
     * Loads this application's own launcher icon from its ApplicationInfo.
     */
    private Drawable getAppIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        android.content.pm.ApplicationInfo ai = context.getApplicationInfo();
        return ai.loadIcon(pm);
    }


    private void addAppIcon(RelativeLayout parent, float height) {
        appIcon = new ImageView(activity);
        appIcon.setId(ClientMetadata.generateViewId());
        appIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable icon = getAppIcon(activity);
        if (icon != null) {
            appIcon.setImageDrawable(icon);
        }
        // The icon is a square whose side is the brand row height, for example 80 dp when a
        // description is present.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(height, activity), Dips.dipsToIntPixels(height, activity));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        parent.addView(appIcon, lp);
    }

    /**
     * The title is one line in dark grey at 25 sp, limited to 10 ems and cut with an ellipsis at
     * the end.
     */
    private void addTitleView(LinearLayout parent, String title) {
        titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setId(ClientMetadata.generateViewId());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.parseColor("#535353"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        titleView.setMaxEms(10);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();
        titleView.setPadding(0, 0, 0, 0);
        titleView.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(titleView, lp);
    }

    /**
     * The description is one line in light grey at 15 sp, limited to 20 ems. It sits one margin
     * below the title.
     */
    private void addDescView(LinearLayout parent, String desc, int margin) {
        descView = new TextView(activity);
        descView.setText(desc);
        descView.setGravity(Gravity.CENTER);
        descView.setTextColor(Color.parseColor("#aaaaaa"));
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        descView.setMaxEms(20);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setSingleLine();
        descView.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = margin;
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(descView, lp);
    }

    /**
     * Hides the status bar and the navigation bar with immersive mode, so the splash covers the
     * whole screen.
     */
    private void setFullScreen() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * True only when this controller attached splashRoot to the decor view itself. Reset to false
     * at the start of every show.
     */
    private boolean rootCreated = false;
    /**
     * Set to 1 when the request has no app description. It then removes the description view and
     * shrinks the brand row.
     */
    private int descMissing;


    /**
     * Result of getReadyStrategy: either the adapter and strategy to show, or the error that
     * prevents showing.
     */
    public interface ShowCallback {
        void onShowReady(CustomAdapter adapter, AdStrategy strategy);

        void onShowFail(WindMillError error);
    }

    /**
     * Shows the chosen strategy: it picks full-screen mode, builds the root layout, makes it
     * visible, reports "vopen", posts the adapter's show call and sets the status to Playing. If
     * no strategy can be shown, it reports a play error and fails the load through
     * notifySplashError.
     */
    private void showReadyAd() {
        rootCreated = false;
        getReadyStrategy(new ShowCallback() {
            @Override
            public void onShowReady(final CustomAdapter adapter, final AdStrategy strategy) {
                // Full screen is used when a brand title is drawn or when there is no caller
                // container. A caller container with no title keeps the window as it is.
                if (!TextUtils.isEmpty(request.getAppTitle()) || container == null) {
                    //设置了title或没有容器时，使用全屏模式
                    setFullScreen();
                }
                createRootLayout();
                if (null != splashRoot) {
                    splashRoot.setVisibility(View.VISIBLE);
                }
                // The strategy is reset and readyTimeMillis cleared, so a shown ad is not counted
                // as reusable by resetFilterCounter.
                strategy.reset();
                readyTimeMillis = 0;


                reportEventFor(SplashAdController.this, null, "vopen", strategy);

                // Posted so that the adapter draws after the root layout has been added and made
                // visible in this pass.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adContainer != null) {
                            adapter.showInnerAd(activity, adContainer, strategy);
                        } else {
                            adapter.showInnerAd(activity, splashRoot, strategy);
                        }
                    }
                });
                // Set right away, not after the posted show runs. A later failure callback then
                // sees a status that is neither Ready nor Loading and returns early.
                adStatus = AdStatus.AdStatusPlaying;
            }

            @Override
            public void onShowFail(WindMillError showError) {

                reportPlayFailFor(SplashAdController.this, null, "play", showError.getErrorCode(), "", showError.getMessage());

                // The name says play error, but the call goes to notifySplashError, which calls
                // onSplashAdFailToLoad and resets the controller.
                reportPlayError(SplashAdController.this, showError, request.getPlacementId());

            }
        });
    }

    /**
     * With a title, the branded layout is built on the decor view. Without one, a plain invisible
     * root is added to the caller's container, or to the decor view when there is no container.
     */
    private void createRootLayout() {

        if (!TextUtils.isEmpty(request.getAppTitle())) {

            createBrandLayout(activity);

        } else {

            // Falling back to the decor view marks the root as created here, so resetState hides
            // it even when auto-hide is disabled.
            if (container == null) {
                rootCreated = true;
                container = (ViewGroup) activity.getWindow().getDecorView();
            }


            splashRoot = new RelativeLayout(container.getContext());
            splashRoot.setVisibility(View.INVISIBLE);
            splashRoot.setId(ClientMetadata.generateViewId());

            RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            container.addView(splashRoot, rootLp);
        }

    }


    /**
     * Ends the current cycle: status None, no container, auto-show mode, readyTimeMillis 0. It
     * hides the root, resets every strategy, and removes and destroys each adapter. It then
     * finishes bidding, reports the destroy and clears the adapters. It is called after a close,
     * after a failure callback, and can be called manually.
     */
    public void resetState(boolean isManual, AdStrategy curStrategy) {

        adStatus = AdStatus.AdStatusNone;
        container = null;
        idle = true;
        readyTimeMillis = 0;

        // The root is hidden unless auto-hide is disabled and the caller supplied the container. A
        // root attached to the decor view by this controller is always hidden.
        if (!disableAutoHide || rootCreated) {
            if (splashRoot != null) {
                splashRoot.setVisibility(View.GONE);
            }
        }

        if (ads != null) {
            for (AdStrategy strategy : ads) {
                if (strategy != null) {
                    strategy.reset();
                    CustomAdapter adAdapter = getAdapter(strategy);
                    if (adAdapter != null) {
                        WMLogUtil.i(WMLogUtil.TAG, "controller destroy adAdapter destroy:" + adAdapter.getClass().getSimpleName());
                        AdapterPool.getInstance().remove(adAdapter);
                        adAdapter.destroy();
                    }
                }
            }
        }

        // Finishes bidding for this load on the waterfall loader.
        if (strategy != null) {
            strategy.finishBidding();
        }

        reportDestroy(isManual, loadId, request, curStrategy);

        // Runs after all strategies and adapters above have been handled.
        clearAdapters();
    }

    @Override
    public List<AdInfo> buildAdInfos() {
        try {
            // Returns one AdInfo for each ready strategy, only while the status is Ready. In every
            // other case, and on an exception, it returns null. Order follows the HashMap, so it
            // is not the waterfall order.
            if (adStatus == AdStatus.AdStatusReady) {
                if (adMap != null && adMap.size() > 0) {
                    List<AdInfo> infos = new ArrayList<>();
                    for (Map.Entry<String, AdStrategy> entry : adMap.entrySet()) {

                        AdStrategy strategy = entry.getValue();

                        AdInfo adInfo = new AdInfo(strategy);

                        adInfo.fillData(request);

                        infos.add(adInfo);
                    }
                    return infos;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Load and show callbacks for the host app. onSplashAdFailToLoad is also used for show
     * failures, and it is posted on the main thread.
     */
    public interface SplashAdListener {

        void onSplashAdSuccessLoad(String placementId);

        void onSplashAdFailToLoad(WindMillError error, String placementId);

        void onSplashAdSuccessPresent(AdInfo adInfo);

        void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd splashEyeAd);

        void onSplashAdClicked(AdInfo adInfo);

    }

    /**
     * 仅加载广告：已有在有效期内的就绪广告时直接回调加载成功，否则重新加载
     */
    public void resetFilterCounter() {


        // Switches off auto-show, so that a later showAdInContainer call shows the ad.
        idle = false;
        //如果有广告还是成功状态，且在有效期内
        if (notifyLossBidding()) {

            long validTime = ConfigManager.getInstance().getReadyExpireMillis();
            // The ready ad is still valid if less than the configured expiry has passed since it
            // became ready. For example, a 1800000 ms window with the ad ready 600000 ms ago is
            // valid. With readyTimeMillis at 0 the difference is the whole epoch time, so it is
            // never valid.
            boolean valid = System.currentTimeMillis() - readyTimeMillis < validTime;

            WMLogUtil.i(WMLogUtil.TAG, "------------loadAdOnly------------已ready广告是否在有效期:" + validTime);

            if (valid) {
                //重置状态
                bindFilterCounter(request);
                // A valid ad reports success again, posted to the main thread, without starting a
                // new load.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSplashAdSuccessLoad(request.getPlacementId());
                        }
                    }
                });
            } else {
                //重新加载
                loadAd(null);
            }
        } else {
            loadAd(null);
        }
    }

    /**
     * Drops this request from the preload request cache. Loads that are already running are not
     * touched.
     */
    public void cancelPreload() {
        PreloadRequestCache.getInstance().remove(request);
    }

    /**
     * Entry point of a load. A null activity fails at once with an empty placement id. Otherwise
     * the request filter decides between starting the load and one specific failure, and each
     * failure goes through notifySplashError.
     */
    public void loadAd(ViewGroup container) {
        // Re-arms the once-per-load failure guard in notifySplashError.
        isReady = false;
        if (activity == null) {
            WindMillError error = WindMillError.ERROR_AD_REQUEST;
            notifySplashError(error, "");
            reportErrorEvent(null, "load", error.getErrorCode(), "", "Activity is null");
            return;
        }

        //先校验是否满足加载要求
        FilterResult filterResult = filterRequest(false, request);

        switch (filterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoad(container);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                notifySplashError(WindMillError.ERROR_NOT_INIT, request.getPlacementId());
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                // A parameter failure is reported with an empty placement id, because the request
                // itself failed validation.
                notifySplashError(WindMillError.ERROR_AD_REQUEST, "");
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifySplashError(WindMillError.ERROR_GDPR_DENIED, request.getPlacementId());
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak " + request.getPlacementId());
                notifySplashError(WindMillError.ERROR_AD_LOAD_FAIL_LOADING, request.getPlacementId());
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval " + request.getPlacementId());
                notifySplashError(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL, request.getPlacementId());
                break;
        }
    }


    /**
     * Prepares a new load in a fixed order: status Loading, load timeout armed with the
     * per-placement default, shared collections and the ready time cleared, then initLoader. A
     * null container keeps any container set earlier.
     */
    private void startLoad(ViewGroup container) {

        if (container != null) {
            this.container = container;
        }
        // Must be Loading before any callback arrives, because the success and failure paths
        // return early in every other status.
        this.adStatus = AdStatus.AdStatusLoading;

        ClientMetadata.setUserId(this.request.getUserId());
        this.loadTimeoutMs = ConfigManager.getInstance().getDefaultTimeout(this.request.getPlacementId());
        // A timeout left from an earlier load is removed before the new one is armed.
        this.mainHandler.removeMessages(MSG_LOAD_TIMEOUT);

        this.mainHandler.sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, this.loadTimeoutMs);

        this.ads.clear();
        this.adMap.clear();

        this.initErrors.clear();

        readyTimeMillis = 0;

        initLoader();

    }

    /**
     * Starts a load cycle with a new load id. destroyed goes back to false, so early results go to
     * the preload and bidding listeners until onAdsReady. The WaterfallLoader is created once and
     * reused by later loads.
     */
    private void initLoader() {

        loadId = UUID.randomUUID().toString();
        request.setLoadId(loadId);
        destroyed = false;
        readyListener = null;
        callbackReady = false;

        // The listener routes waterfall events back into this controller: preload and bidding
        // starts, strategy loads, bid tokens, failures and the end of the waterfall.
        if (this.strategy == null) {
            this.strategy = new WaterfallLoader(this, new WaterfallLoader.AdListener() {
                @Override
                public void onAdPreload(AdStrategy curStrategy, PreloadManager.PreloadListener listener) {
                    setReadyListener(SplashAdController.this, listener);
                    startBiddingLoad(curStrategy, false);
                }

                @Override
                public void onAdStart(AdStrategy strategy) {

                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + strategy.getName());
                    // Preloaded strategies were started before; their stored outcome is only
                    // replayed.
                    if (strategy.isPreload()) { //预加载策略，不管是否满足均进入查询加载状态。
                        checkLoadStatusFor(SplashAdController.this, strategy);
                    } else {

                        // 真实流程中的每个adapter,直接进行load
                        loadWithAdapterFor(SplashAdController.this, strategy);
                    }
                }

                @Override
                public void onAdCancel(AdStrategy strategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + strategy.getName());
                    // Backup strategies that were prefetched or preloaded earlier are replayed.
                    // Any other strategy gets a fresh adapter load.
                    if (strategy.isPrefetch() || strategy.isPreload()) {
                        //复用或预加载策略，检查加载状态
                        checkLoadStatusFor(SplashAdController.this, strategy);
                    } else {
                        loadWithAdapterFor(SplashAdController.this, strategy);
                    }
                }

                @Override
                public void onAdTimeout(AdStrategy curStrategy, WaterfallLoader.PriceCallback listener) {
                    // The price callback is stored before the load starts, so a failure during
                    // startBiddingLoad already reaches it.
                    setBiddingListener(SplashAdController.this, listener);
                    startBiddingLoad(curStrategy, true);
                }

                @Override
                public Map<String, String> buildBidOptions(AdStrategy curStrategy) {
                    // Token parameters for a bid request. The value can be null, as described at
                    // loadBidToken.
                    return loadBidToken(curStrategy);
                }

                @Override
                public void onAdLoadFail(AdStrategy curStrategy, WindMillError error) {
                    adapterDidFailToLoadAd(null, curStrategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public void onAdsReady(List<AdStrategy> strategies, AdLoadConfig waterfall) {
                    // Setting destroyed makes later success and failure callbacks go through the
                    // waterfall path instead of the preload listeners.
                    SplashAdController.this.destroyed = true;
                    if (biddingListener != null) {
                        setBiddingListener(SplashAdController.this, null);
                    }
                    // Replaces the list cleared in startLoad. From now on, only these strategies
                    // pass the stage checks.
                    ads = strategies;
                    SplashAdController.this.waterfall = waterfall;
                }

                @Override
                public void onLoadError(WindMillError error, String placementId) {

                    SplashAdController.this.destroyed = true;
                    if (biddingListener != null) {
                        setBiddingListener(SplashAdController.this, null);
                    }
                    // Once onCallbackReady has run for this load, a late waterfall error does not
                    // report a failure.
                    if (callbackReady) {
                        return;
                    }
                    reportLoadErrorFor(SplashAdController.this, error, request.getPlacementId(), null);

                }
            });
        }

        // Runs after the listener is set up. Results may come back synchronously or through later
        // callbacks.
        strategy.loadStrategy(request, this);
    }

    /**
     * Static helpers that give code holding a controller reference access to its private state and
     * private methods. Several of them are also used by the anonymous callbacks in this class.
     * They do no checks of their own.
     */
    public static long setReadyTime(SplashAdController splashAdController, long readyTimeMillis) {
        splashAdController.readyTimeMillis = readyTimeMillis;

        return readyTimeMillis;
    }

    public static SplashAdListener getListener(SplashAdController splashAdController) {
        return splashAdController.listener;
    }

    public static WMSplashAdRequest getRequest(SplashAdController splashAdController) {
        return splashAdController.request;
    }

    public static ViewGroup getContainer(SplashAdController splashAdController) {
        return splashAdController.container;
    }

    public static void applyFullScreen(SplashAdController splashAdController) {
        splashAdController.setFullScreen();
    }

    public static void ensureRootLayout(SplashAdController splashAdController) {
        splashAdController.createRootLayout();
    }

    public static RelativeLayout getSplashRoot(SplashAdController splashAdController) {
        return splashAdController.splashRoot;
    }

    public static RelativeLayout getAdContainer(SplashAdController splashAdController) {
        return splashAdController.adContainer;
    }

    public static Activity getActivity(SplashAdController splashAdController) {
        return splashAdController.activity;
    }

    public static Handler getHandler(SplashAdController splashAdController) {
        return splashAdController.mainHandler;
    }

    public static void reportEventFor(SplashAdController splashAdController, CustomAdapter customAdapter, String event, AdStrategy adStrategy) {
        splashAdController.reportAdEvent(customAdapter, event, adStrategy);
    }

    public static void reportPlayFailFor(SplashAdController splashAdController, AdStrategy adStrategy, String scene, int errorCode, String externalErrorCode, String message) {
        splashAdController.reportErrorEvent(adStrategy, scene, errorCode, externalErrorCode, message);
    }

    public static void reportPlayError(SplashAdController splashAdController, WindMillError windMillError, String placementId) {
        splashAdController.notifySplashError(windMillError, placementId);
    }

    /**
     * Returns the listener it was given, so the caller can chain on the value just set.
     */
    public static PreloadManager.PreloadListener setReadyListener(SplashAdController splashAdController, PreloadManager.PreloadListener preloadListener) {
        splashAdController.readyListener = preloadListener;

        return preloadListener;
    }

    public static void checkLoadStatusFor(SplashAdController splashAdController, AdStrategy adStrategy) {
        splashAdController.checkLoadStatus(adStrategy);
    }

    public static void reportLoadErrorFor(SplashAdController splashAdController, WindMillError windMillError, String placementId, AdStrategy adStrategy) {
        splashAdController.reportLoadFailure(windMillError, placementId, adStrategy);
    }

    /**
     * Passes through loadWithAdapter's result, which is true only when an already-loaded bidding
     * adapter was reused.
     */
    public static boolean loadWithAdapterFor(SplashAdController splashAdController, AdStrategy adStrategy) {

        return splashAdController.loadWithAdapter(adStrategy);
    }

    public static String getLoadId(SplashAdController splashAdController) {
        return splashAdController.loadId;
    }

    public static WaterfallLoader.PriceCallback getBiddingListener(SplashAdController splashAdController) {
        return splashAdController.biddingListener;
    }

    /**
     * Passing null detaches the current price callback, as onAdsReady and onLoadError do.
     */
    public static WaterfallLoader.PriceCallback setBiddingListener(SplashAdController splashAdController, WaterfallLoader.PriceCallback priceCallback) {
        splashAdController.biddingListener = priceCallback;

        return priceCallback;
    }

    public static boolean isIdle(SplashAdController splashAdController) {
        return splashAdController.idle;
    }
}
