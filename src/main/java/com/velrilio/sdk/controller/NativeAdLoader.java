/*
 * Loads native ads for one placement. A request is filtered in loadAd, then startLoadingAd arms an
 * overall timeout on a main-looper handler and starts or restarts a waterfall strategy. The
 * strategy's callbacks decide, per entry, whether to fetch a bid price, preload, check an earlier
 * preload result, or build and load a channel adapter. Adapter results come back through the
 * connector methods. Before the strategy delivers its entries (the destroyed flag is false),
 * results go to the price callback or preload listener. After that, results drive the waterfall:
 * data is stored per instance id, and the listener is told once of success or failure. adStatus,
 * the destroyed flag, the ads list and the error map are shared by the handler, the strategy
 * callbacks and the adapter callbacks.
 */
package com.velrilio.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.utils.AdapterPool;
import com.velrilio.sdk.utils.AdapterResolver;
import com.velrilio.sdk.utils.PointReporter;
import com.velrilio.sdk.strategy.AdCache;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.AdLoadConfig;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.sdk.strategy.FrequencyManager;
import com.velrilio.sdk.strategy.PreloadManager.PreloadListener;
import com.velrilio.sdk.strategy.WaterfallLoader;
import com.velrilio.sdk.strategy.WaterfallLoader.PriceCallback;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.point.PointEntityWMError;
import com.velrilio.sdk.point.PointEntityWind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts both as the loader that the public native ad API drives and as the connector that every
 * channel adapter it creates reports back to.
 */
public class NativeAdLoader extends BaseAdLoader implements WMAdNativeConnector {

    /**
     * Message code for the timeout of the whole load. It is queued without an object, so removing
     * it cancels it no matter which entry is loading.
     */
    private final int loadTimeoutWhat = 1000;
    /**
     * Message code for one adapter's load timeout. The message carries its AdStrategy as obj, so
     * it can be removed for just that entry.
     */
    private final int adapterTimeoutWhat = 2000;

    /**
     * Per-adapter timeout in milliseconds (15000), used only when an entry's own load timeout is
     * 0.
     */
    private long defaultTimeout = 15 * 1000;

    /**
     * Main-looper handler that carries both timeouts and every posted adapter load and listener
     * callback. Because of this, destroy can cancel all pending work with one
     * removeCallbacksAndMessages(null).
     */
    private Handler handler;
    /**
     * A fresh random UUID is made for each strategy load in initStrategyManager. The reuse path
     * (resetFilterCounter) keeps the previous id, and the id is stamped onto the request and each
     * entry before events are reported.
     */
    private String loadId = "";
    private final String placementId;
    private Context context;
    /**
     * Offer ids already counted toward frequency capping, so a repeated start callback for the
     * same offer adds only one frequency entry. Cleared in destroy.
     */
    private List<String> playedTags = new ArrayList<>();
    private WindMillAdRequest adRequest;
    private NativeAdListener adListener;
    /**
     * Ad data per strategy instance id, filled in onNativeAdsLoaded. nativeAdDataList is a
     * flattened copy that getCachedNativeAds builds lazily from one of these entries.
     */
    private Map<String, List<WMNativeAdData>> nativeAdDataMap;
    private List<WMNativeAdData> nativeAdDataList;
    /**
     * Set from onAdTimeout during the bidding phase. Bid prices and bid failures are forwarded to
     * it, and it is dropped once the strategy reports its entries or an error.
     */
    private PriceCallback priceCallback;
    /**
     * Set from onAdPreload. Preload successes, failures and timer cancels go to it, and it is
     * cleared at the start of each fresh strategy load.
     */
    private PreloadListener readyListener;

    /**
     * The placement id is read from the request here, so the request must not be null. The
     * collections inherited from the base class are created fresh for this instance.
     */
    public NativeAdLoader(Context context, WindMillAdRequest windMillAdRequest, NativeAdListener adNativeListener) {
        super();
        this.context = context;
        this.adListener = adNativeListener;
        ads = new ArrayList<>();
        nativeAdDataMap = new HashMap<>();
        nativeAdDataList = new ArrayList<>();
        initErrors = new HashMap<>();
        this.adRequest = windMillAdRequest;
        placementId = adRequest.getPlacementId();
        // Both timeouts are handled on the main looper, so they run in order with the adapter
        // loads and listener callbacks that are posted to the same handler.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Acts only while the load is still in progress. Once onNativeAdsLoaded moves the
                // status to Ready, or a failure resets it to None, a late timeout does nothing.
                if (msg.what == loadTimeoutWhat) {
                    if (adStatus == AdStatus.AdStatusLoading) {
                        WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                        handleStrategyResult(strategy);

                        // Before giving up, it asks for an entry whose result can still be used.
                        // If one is found, the entry is marked as timed out, and the code below
                        // tries to deliver it instead of failing.
                        AdStrategy adStrategy = reuseLoadedAd();

                        if (adStrategy != null) {
                            adStrategy.setTimeoutStatus(1);
                            // Reuse type 1 with state 1 loads the entry's adapter now. This
                            // returns only when initAndLoadAdapter returns true, which happens
                            // only when a bidding adapter had already loaded. A freshly started
                            // load returns false and falls through to the timeout failure.
                            if (adStrategy.getReuseType() == 1) {
                                if (adStrategy.getReuseState() == 1) {
                                    if (initAndLoadAdapter(adStrategy)) return;

                                } else if (adStrategy.getReuseState() == 0) {
                                    if (adStrategy.isLoadSuccess()) {
                                        CustomAdapter adAdapter = getAdapter(adStrategy);
                                        if (adAdapter != null) {
                                            adapterDidLoadNativeAdSuccessAd(adAdapter, adStrategy, adAdapter.getNativeAdDataList());
                                            return;
                                        }
                                    }

                                }
                            } else {
                                // For other reuse types, a preload entry has its waiting flag
                                // cleared first. Without this, adapterDidLoadNativeAdSuccessAd
                                // would take the waiting branch and return without delivering. A
                                // non-preload entry whose adapter already loaded goes straight to
                                // onNativeAdsLoaded.
                                if (adStrategy.isPreload()) {
                                    if (adStrategy.isLoadSuccess()) {
                                        CustomAdapter adAdapter = getAdapter(adStrategy);
                                        if (adAdapter != null) {
                                            adStrategy.setPreloadWaiting(false);
                                            adapterDidLoadNativeAdSuccessAd(adAdapter, adStrategy, adAdapter.getNativeAdDataList());
                                            return;
                                        }
                                    }

                                } else {
                                    CustomAdapter adAdapter = getAdapter(adStrategy);
                                    if (adAdapter != null && adAdapter.isLoadSuccess()) {
                                        onNativeAdsLoaded(adAdapter, adStrategy, adAdapter.getNativeAdDataList());
                                        return;
                                    }

                                }
                            }

                        }

                        // Nothing can be reused, so every entry is reset, the strategy stops, bid
                        // losses are reported for all entries, and the listener receives the
                        // load-timeout error.
                        notifyLossBidding();

                        if (strategy != null) {
                            strategy.cancelLoading();
                        }

                        reportHbLose(adRequest, ads, loadId);

                        reportLoadFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, null);

                    }


                } else if (msg.what == adapterTimeoutWhat) {
                    try {
                        Object obj = msg.obj;
                        if (obj instanceof AdStrategy) {
                            AdStrategy adStrategy = (AdStrategy) obj;
                            WindMillError timeoutError = WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT;
                            adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(timeoutError.getErrorCode(), timeoutError.getMessage()));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            }
        };

    }


    /**
     * Prepares a fresh load. It makes a new load id, clears the destroyed flag so early results go
     * to the bid and preload listeners, and asks the strategy to load.
     */
    private void initStrategyManager() {
        // 初始化策略
        loadId = UUID.randomUUID().toString();

        adRequest.setLoadId(loadId);

        destroyed = false;

        // Drops the preload listener and ready flag from any earlier load, so stale state cannot
        // capture this load's results.
        readyListener = null;
        callbackReady = false;

        // The strategy and its listener are created once and kept. Later fresh loads call
        // loadStrategy on the same instance.
        if (strategy == null) {
            strategy = new WaterfallLoader(this, new WaterfallLoader.AdListener() {

                // An entry that was preloaded may already have a result, so checkLoadStatus
                // delivers it right away or waits for the adapter. Other entries get an adapter
                // built and a load started.
                @Override
                public void onAdStart(AdStrategy adStrategy) {

                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilter------------" + adStrategy.getName());

                    if (adStrategy.isPreload()) {
                        checkLoadStatus(adStrategy);
                    } else {
                        initAndLoadAdapter(adStrategy);
                    }
                }


                @Override
                public Map<String, String> buildBidOptions(AdStrategy adStrategy) {
                    return loadBidToken(adStrategy);
                }


                // Same as onAdStart, except that prefetch entries are also treated as possibly
                // finished and go through checkLoadStatus.
                @Override
                public void onAdCancel(AdStrategy adStrategy) {
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + adStrategy.getName());

                    if (adStrategy.isPrefetch() || adStrategy.isPreload()) {
                        checkLoadStatus(adStrategy);
                    } else {
                        initAndLoadAdapter(adStrategy);
                    }

                }

                // Bidding phase: keeps the price callback so that
                // adapterDidLoadBiddingPriceSuccess and bid failures can reach it, then starts a
                // load with the bidding flag set.
                @Override
                public void onAdTimeout(AdStrategy adStrategy, PriceCallback priceCallback) {
                    NativeAdLoader.this.priceCallback = priceCallback;
                    loadBiddingPrice(adStrategy, true);
                }

                // Preload phase: keeps the listener that adapter results are reported to while the
                // destroyed flag is false, then starts a load without the bidding flag.
                @Override
                public void onAdPreload(AdStrategy adStrategy, PreloadListener preloadListener) {
                    readyListener = preloadListener;
                    loadBiddingPrice(adStrategy, false);
                }

                @Override
                public void onAdLoadFail(AdStrategy adStrategy, WindMillError err) {
                    adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(err.getErrorCode(), err.getMessage()));
                }

                // The strategy has its final entries. Setting the destroyed flag switches adapter
                // callbacks from bid and preload routing to waterfall handling, and ads is
                // replaced, which also changes which entries count as the current stage.
                @Override
                public void onAdsReady(List<AdStrategy> entries, AdLoadConfig waterfall) {
                    destroyed = true;

                    if (priceCallback != null) {
                        priceCallback = null;
                    }

                    ads = entries;
                    NativeAdLoader.this.waterfall = waterfall;
                }

                // The strategy itself failed. If callbackReady is already set, the load has been
                // handled and no second failure is sent. Otherwise every entry is reset and the
                // listener receives the strategy's error.
                @Override
                public void onLoadError(WindMillError err, String placementId) {
                    destroyed = true;

                    if (priceCallback != null) {
                        priceCallback = null;
                    }

                    if (callbackReady) return;

                    notifyLossBidding();
                    reportLoadFailure(err, null);
                }
            });
        }

        strategy.loadStrategy(adRequest, this);

    }

    /**
     * Reports a click event carrying the load id, offer id and currency coefficient. The exchange
     * rate is added only when the entry has one.
     */
    @Override
    public void adapterDidAdClick(CustomAdapter adapter, AdStrategy adStrategy, String offerId) {
        PointReporter.report("click", adRequest, adStrategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind entityWind = (PointEntityWind) extra;
                    entityWind.setLoad_id(adStrategy.getLoadId());
                    entityWind.setOffer_id(offerId);
                    entityWind.setCurrency_coefficient(String.valueOf(adStrategy.getCurrencyCoefficient()));
                    Float rate = adStrategy.getExchangeRate();
                    if (rate != null) {
                        entityWind.setExchange_rate(String.valueOf(rate));
                    }
                    putPlatformRequestId(adapter, entityWind);

                }
            }
        });

    }

    /**
     * Handles a failed load for one entry. While the destroyed flag is false, it only forwards the
     * failure to the bid or preload listener. Afterwards, it records the error, lets the waterfall
     * move on or deliver a ready entry, and fails the whole load once every entry has an error.
     */
    @Override
    public void adapterDidFailToLoadAd(CustomAdapter adapter, AdStrategy adStrategy, WMAdapterError adapterError) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + adStrategy.getName() + "], error = [" + adapterError + "]");

        if (destroyed) {
            // isLoadFail is checked before markFailed below, so a second failure for the same
            // entry is not reported again as a "ready" error.
            if (!adStrategy.isLoadFail()) {
                reportError(adStrategy, "ready", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
            }


            // ads is replaced on each onAdsReady, so a callback for an entry outside the current
            // list is ignored here.
            if (ads != null && !ads.contains(adStrategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }

            // Cancels this entry's own timeout, so the adapter-timeout message cannot report a
            // second failure after a real one.
            handler.removeMessages(adapterTimeoutWhat, adStrategy);

            // Errors are keyed by name and platform id. Two entries that share both values share
            // one key, and the map's key count is what the all-failed check below compares with
            // the entry count.
            initErrors.put(adStrategy.getName() + "-" + adStrategy.getPlatformId(), adapterError);

            adStrategy.markFailed(true, adapterError);

            // A pending prefetch or a waiting preload consumes the failure here. The flag is
            // cleared and the strategy is not asked to advance. Preload entries also have their
            // preload timer cancelled first.
            if (adStrategy.isPrefetch()) {
                if (adStrategy.isPrefetchPending()) {
                    adStrategy.setPrefetchPending(false);
                    return;
                }

            } else if (adStrategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onCancelTimer(adStrategy);
                }

                if (adStrategy.isPreloadWaiting()) {
                    adStrategy.setPreloadWaiting(false);
                    return;
                }

            }

            // A failure can make an entry that already loaded eligible for output. If one is found
            // and its adapter exists, it is reported as a success instead of advancing the
            // waterfall.
            AdStrategy readyAdStrategy = findWhenFailReadyAd(strategy, adStrategy);
            if (readyAdStrategy != null) {
                CustomAdapter adAdapter = getAdapter(readyAdStrategy);
                if (adAdapter != null) {
                    adapterDidLoadNativeAdSuccessAd(adAdapter, readyAdStrategy, adAdapter.getNativeAdDataList());
                    return;
                }

            }

            // Hands the failed entry back to the strategy so it can continue with the remaining
            // entries.
            if (strategy != null) {
                strategy.submitAd(adStrategy);
            }

            // For example, with 3 entries and 3 distinct error keys, the load fails with the
            // no-fill error, whose message is the JSON of every recorded error. This happens only
            // while the status is still Loading, and both kinds of timeout are removed first.
            if (initErrors.keySet().size() == ads.size()) {
                if (adStatus == AdStatus.AdStatusLoading) {
                    notifyLossBidding();

                    handler.removeMessages(adapterTimeoutWhat);
                    handler.removeMessages(loadTimeoutWhat);

                    WindMillError err = WindMillError.ERROR_AD_NO_FILL;
                    err.setMessage(getInitErrorsJson());
                    reportLoadFailure(err, adStrategy);
                }
            }
        } else {
            // Before the entries are ready, a bidding entry reports a price failure and a preload
            // entry reports a failure at the "ready" stage. Other entries are ignored.
            if (adStrategy.isBidding()) {
                if (priceCallback != null) {
                    priceCallback.onPriceFail(adStrategy, adapterError);
                }

            } else if (adStrategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onLoadFailed(adStrategy, adapterError, "ready");
                }


            }

        }


    }

    /**
     * Reports a play-stage error event with the adapter's codes and message. Any exception while
     * building it is caught and printed, so the adapter's call never throws.
     */
    @Override
    public void adapterDidFailToPlayingAd(CustomAdapter adapter, AdStrategy adStrategy, WMAdapterError adapterError) {
        try {
            WMLogUtil.d(WMLogUtil.TAG, "adapterDidFailToPlayingAd() called with: strategy = [" + adStrategy.getName() + "] " + adapterError.toString());

            WindMillError error = WindMillError.ERROR_AD_PLAY;
            Map<String, WMAdapterError> map = new HashMap<>();
            map.put(adStrategy.getName(), adapterError);
            error.setMessage(JSONSerializer.Serialize(map));

            reportError(adStrategy, "play", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a bid price to the strategy's price callback, if one is set. Prices that arrive
     * with no callback are only logged.
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, AdStrategy adStrategy, String value) {
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + adStrategy.getName() + "], price = [" + value + "]");
        if (priceCallback != null) {
            priceCallback.onPriceSuccess(adStrategy, value);
        }

    }

    /**
     * Reports that an adapter has ad data. Execution scene is "0" once the strategy's entries are
     * ready and "1" before that. The entry is also recorded in the ad cache as event 0, while
     * start events record 1.
     */
    @Override
    public void adapterDidLoadNativeAdReady(CustomAdapter adapter, AdStrategy adStrategy, List<WMNativeAdData> ads) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadNativeAdReady() called with: strategy = [" + adStrategy.getName() + "] ");
            PointReporter.report("ready", adRequest, adStrategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object extra) {
                    if (extra instanceof PointEntityWind) {
                        PointEntityWind entityWind = (PointEntityWind) extra;
                        entityWind.setLoad_id(adStrategy.getLoadId());
                        entityWind.setAd_cnt(String.valueOf(ads.size()));
                        entityWind.setExecution_scene(destroyed ? "0" : "1");

                        if (waterfall != null) {
                            entityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                            entityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                        }


                        putPlatformRequestId(adapter, entityWind);

                    }
                }
            });

            AdCache.getInstance().record(0, adRequest.getPlacementId(), adStrategy, getRequestId(adapter));


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a successful load for one entry. Before the entries are ready, only the preload
     * listener hears about it. Afterwards, the entry is marked loaded and passed to
     * onNativeAdsLoaded, unless it is stale, pending, waiting, or not yet allowed out by the
     * strategy.
     */
    @Override
    public void adapterDidLoadNativeAdSuccessAd(CustomAdapter adapter, AdStrategy adStrategy, List<WMNativeAdData> adsData) {
        WMLogUtil.i("adapterDidLoadNativeAdSuccessAd() called with: strategy = [" + adStrategy.getName() + "] " + destroyed);

        if (!destroyed) {
            if (readyListener != null) {
                readyListener.onLoadSuccess(adStrategy, adapter);
            }

        } else {
            if (ads != null && !ads.contains(adStrategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }

            // Cancels this entry's timeout so it cannot later turn the success into a failure.
            handler.removeMessages(adapterTimeoutWhat, adStrategy);

            adStrategy.markLoaded(true);

            // A pending prefetch or waiting preload keeps its loaded mark but stops here. Clearing
            // the flag lets a later check, such as the load timeout's reuse branch, deliver it.
            if (adStrategy.isPrefetch()) {
                if (adStrategy.isPrefetchPending()) {
                    adStrategy.setPrefetchPending(false);
                    return;
                }

            } else if (adStrategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onCancelTimer(adStrategy);
                }

                if (adStrategy.isPreloadWaiting()) {
                    adStrategy.setPreloadWaiting(false);
                    return;
                }

            }

            // When the strategy says this entry cannot be output yet, the method returns and the
            // entry stays marked as loaded.
            if (!isWhenSuccessCanReadyToOut(strategy, adStrategy)) {
                return;
            }

            onNativeAdsLoaded(adapter, adStrategy, adsData);
        }

    }

    /**
     * Reports a landing-page event with the entry's load id and the offer id.
     */
    @Override
    public void adapterDidShowLangPageAd(CustomAdapter adapter, AdStrategy adStrategy, String offerId) {
        WMLogUtil.i(WMLogUtil.TAG, "adapterDidShowLangPageAd() called with: strategy = [" + adStrategy.getName() + "]");
        PointReporter.report("landing_page_show", adRequest, adStrategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind entityWind = (PointEntityWind) extra;
                    entityWind.setLoad_id(adStrategy.getLoadId());
                    entityWind.setOffer_id(offerId);
                }
            }
        });

    }

    /**
     * Handles an ad starting to play. It counts frequency once per distinct non-empty offer id,
     * fires the first-play callback when this is the first cached ad, and reports the start event.
     */
    @Override
    public void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy adStrategy, String offerId) {
        WMLogUtil.i(WMLogUtil.TAG, "adapterDidStartPlayingAd() called with: strategy = [" + adStrategy.getName() +
                "]");
        if (!TextUtils.isEmpty(offerId) && !playedTags.contains(offerId)) {
            playedTags.add(offerId);
            FrequencyManager.getInstance().add(new FreEntity(adStrategy.getChannelId(), adRequest.getPlacementId(), adStrategy.getPlatformId()));

        }
        List<WMNativeAdData> adData = getCachedNativeAds();

        if (adData != null && adData.size() > 0) {
            WMNativeAdData wmNativeAdData = adData.get(0);

            // The offer id is matched against the string form of the first cached ad's hashCode.
            // For example, if that hash code is 12345, only offerId "12345" matches. The per-entry
            // flag makes this fire at most once.
            if (!TextUtils.isEmpty(offerId) && offerId.equals(String.valueOf(wmNativeAdData.hashCode())) && !adStrategy.isStartCallbackSent()) {
                adStrategy.setStartCallbackSent(true);
                if (adListener != null) {
                    adListener.onNativeAdFirstPlay();
                }
            }
        }

        // Reports the start to the bidding tracker before the start event is sent.
        trackToBid("start", adStrategy, adRequest);

        PointReporter.report("start", adRequest, adStrategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind entityWind = (PointEntityWind) extra;
                    entityWind.setLoad_id(adStrategy.getLoadId());
                    entityWind.setEcpm(String.valueOf(adStrategy.getEcpm()));
                    entityWind.setSub_category(String.valueOf(adStrategy.getSubCategory()));
                    entityWind.setOffer_id(offerId);
                    entityWind.setCurrency_coefficient(String.valueOf(adStrategy.getCurrencyCoefficient()));
                    Float rate = adStrategy.getExchangeRate();
                    if (rate != null) {
                        entityWind.setExchange_rate(String.valueOf(rate));
                    }
                    if (waterfall != null) {
                        entityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        entityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }
                    putPlatformRequestId(adapter, entityWind);

                }
            }
        });

        AdCache.getInstance().record(1, adRequest.getPlacementId(), adStrategy, getRequestId(adapter));


    }


    /**
     * Returns the cached list if it is non-empty. Otherwise it walks ads in order and copies in
     * the data of the first entry whose instance id has stored data. It returns the same list
     * object each time and returns null when no entry has data; startLoadingAd clears it.
     */
    public List<WMNativeAdData> getCachedNativeAds() {
        if (nativeAdDataList != null && nativeAdDataList.size() > 0) {
            return nativeAdDataList;
        }

        if (ads != null) {
            for (int i = 0; i < ads.size(); i++) {
                AdStrategy adStrategy = ads.get(i);
                if (nativeAdDataMap != null && nativeAdDataMap.containsKey(adStrategy.getInstanceId())) {
                    nativeAdDataList.addAll(nativeAdDataMap.get(adStrategy.getInstanceId()));
                    return nativeAdDataList;
                }
            }
        }


        return null;
    }

    /**
     * Used for entries that may already have finished loading. A stored success is replayed
     * through the success handler, and a success with no adapter is turned into a failure. A
     * stored failure is replayed with its preload error, or a generic one if none was saved. While
     * still loading, it waits for the adapter's own callback.
     */
    private void checkLoadStatus(AdStrategy adStrategy) {
        if (adStrategy.isLoadSuccess()) {
            CustomAdapter adAdapter = getAdapter(adStrategy);
            if (adAdapter != null) {
                adapterDidLoadNativeAdSuccessAd(adAdapter, adStrategy, adAdapter.getNativeAdDataList());
            } else {
                adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "sts is not find adapter"));

            }

        } else if (adStrategy.isLoadFail()) {
            WMAdapterError adapterError = adStrategy.getPreloadAdapterError();
            if (adapterError == null) {
                adapterError = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, adapterError);

        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + adStrategy.getName());

        }
    }

    /**
     * Reports the load event for an entry, marked as loaded outside the SDK. It carries the
     * current load id and two privacy flags. is_minor is "0" when the user is an adult, and
     * is_unpersonalized is "0" when ads are personalized; otherwise each is "1".
     */
    private void reportLoadEvent(AdStrategy adStrategy) {
        PointReporter.report("load", adRequest, adStrategy, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind entityWind = (PointEntityWind) extra;
                    entityWind.setLoad_id(loadId);
                    entityWind.setIs_out_sdk("1");
                    entityWind.setExecution_scene(destroyed ? "0" : "1");

                    if (waterfall != null) {
                        entityWind.setLoad_model(String.valueOf(waterfall.loadModel));
                        entityWind.setConcurrent_count(String.valueOf(waterfall.concurrentCount));
                    }

                    HashMap<String, String> options = new HashMap<>();
                    options.put("is_minor", PrivacyConfig.getInstance().isAdult() ? "0" : "1");
                    options.put("is_unpersonalized", PrivacyConfig.getInstance().isPersonalized() ? "0" : "1");
                    entityWind.setOptions(options);

                }
            }
        });
    }

    /**
     * Restarts loading on the existing strategy without making a new load id. With no strategy, an
     * error event with the ad type value set here is committed and the load fails at once.
     */
    public void resetFilterCounter() {
        if (strategy != null) {
            strategy.startLoading();

        } else {
            WindMillError err = WindMillError.ERROR_AD_REQUEST;
            PointEntityWMError pe = PointEntityWMError.WindError("error", "load", err
                    .getErrorCode(), "useLastStrategy and mStrategyManager is null");
            pe.setAdtype(String.valueOf(5));
            pe.commit();
            err.setMessage("useLastStrategy and mStrategyManager is null");
            notifyAdLoadFail(err);

        }
    }

    /**
     * Returns the loader to an idle state after a lost or failed load. It sets the status to None,
     * drops the stored ad data, and resets every current entry.
     */
    public void notifyLossBidding() {

        adStatus = AdStatus.AdStatusNone;

        nativeAdDataMap.clear();

        for (AdStrategy adStrategy : ads) {
            adStrategy.reset();
        }
    }

    /**
     * Builds one AdInfo for each pair of a stored data key and a current entry with the same
     * instance id. For example, stored keys A and B with entries A, B and C give two infos. It
     * returns null when nothing is stored or an exception occurs.
     */
    @Override
    public List<AdInfo> buildAdInfos() {
        try {
            if (nativeAdDataMap != null && nativeAdDataMap.size() > 0) {
                List<AdInfo> adInfos = new ArrayList<>();

                for (Map.Entry<String, List<WMNativeAdData>> entry : nativeAdDataMap.entrySet()) {
                    String instanceId = entry.getKey();

                    if (ads != null && ads.size() > 0) {
                        for (int i = 0; i < ads.size(); i++) {
                            AdStrategy adStrategy = ads.get(i);
                            if (!TextUtils.isEmpty(adStrategy.getInstanceId()) && adStrategy.getInstanceId().equals(instanceId)) {
                                AdInfo adInfo = new AdInfo(adStrategy);
                                adInfo.fillData(adRequest);
                                adInfos.add(adInfo);
                            }

                        }

                    }
                }

                return adInfos;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Entry point for a load. isRefresh becomes loadFinished, which keeps the success and failure
     * callbacks off the listener. isReady is reset so that a failure can be reported again. Every
     * filter result other than keep-going fails at once with its matching error.
     */
    public void loadAd(WindMillAdRequest adRequest, boolean isRefresh) {
        loadFinished = isRefresh;
        FilterResult filterResult = filterRequest(isRefresh, adRequest);
        isReady = false;
        switch (filterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoadingAd(adRequest, false, isRefresh);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                notifyAdLoadFail(WindMillError.ERROR_NOT_INIT);
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyAdLoadFail(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterAdCount:
                WMLogUtil.e("WindFilterAdCount");
                notifyAdLoadFail(WindMillError.ERROR_AD_COUNT_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyAdLoadFail(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                notifyAdLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                notifyAdLoadFail(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
        }
    }

    /**
     * Builds the channel adapter for an entry and starts its load. Every failure, including an
     * exception, goes to adapterDidFailToLoadAd. It returns true only when a bidding entry's
     * adapter had already loaded and was delivered immediately. A load that was merely started
     * returns false.
     */
    public boolean initAndLoadAdapter(AdStrategy adStrategy) {
        try {
            adStrategy.setLoading(true);
            WMLogUtil.i("------------adapterInitAndLoad------------" + adStrategy.getName());
            String adapterName = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(adapterName)) {
                WindMillError notFound = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(notFound.getErrorCode(), notFound.getMessage()));
                return false;
            }

            CustomAdapter adAdapter = initializeChannelAdapter(adRequest, adStrategy, adapterName, this);

            if (adAdapter == null) {
                WindMillError notFound = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(notFound.getErrorCode(), notFound.getMessage()));
                return false;
            } else {
                // An adapter that fails the version check is reported as failed and is never
                // loaded.
                WMAdapterError adapterError = checkAdapterVersion(adAdapter, adStrategy);
                if (adapterError != null) {
                    adapterDidFailToLoadAd(adAdapter, adStrategy, adapterError);

                    return false;
                }

                // The current load id is stamped on the request and entry before the load and win
                // events are reported, so the events carry this load's id.
                adRequest.setLoadId(loadId);
                adStrategy.setLoadId(loadId);

                reportLoadEvent(adStrategy);
                reportHbWin(adRequest, adAdapter, adStrategy, loadId);

                // A bidding entry whose adapter already loaded during the bid phase is reused. Its
                // strategy is refreshed and its existing data is delivered, instead of loading
                // again.
                if (adStrategy.isBidding()) {
                    if (adAdapter.isLoadSuccess()) {
                        WMLogUtil.i("Load复用已经Load成功的的adapter:" + adStrategy.getName() + ":" + adStrategy
                                .getPlatformId());
                        adAdapter.updateAdStrategy(adStrategy);
                        adapterDidLoadNativeAdSuccessAd(adAdapter, adStrategy, adAdapter.getNativeAdDataList());
                        return true;
                    } else {
                        startAdapterLoad(adStrategy, adAdapter);
                    }

                } else {

                    startAdapterLoad(adStrategy, adAdapter);

                }
            }

        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
            return false;
        }

        return false;

    }

    /**
     * True only when some cached ad data exists and the status is Ready. Both conditions are
     * needed, because the data map is cleared by notifyLossBidding without the status ever
     * reaching Ready.
     */
    public boolean isReady() {

        List<WMNativeAdData> data = getCachedNativeAds();

        if (data != null && data.size() > 0) {
            WMLogUtil.i("isReady adStatus = [" + AdStatus.AdStatusReady + "] ");
            return adStatus == AdStatus.AdStatusReady;
        }

        return false;
    }

    /**
     * The status is set to Loading before the timeout is queued, because the timeout handler acts
     * only in that state. The timeout length comes from the placement's configured request
     * timeout.
     */
    public void startLoadingAd(WindMillAdRequest adRequest, boolean useLastStrategy, boolean isRefresh) {

        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(adRequest.getUserId());

        long timeout = ConfigManager.getInstance().getRequestTimeout(adRequest.getPlacementId());
        handler.sendMessageDelayed(Message.obtain(handler, loadTimeoutWhat), timeout);

        // Errors and ad data from the previous load are cleared, so the all-failed count and the
        // cache start empty.
        initErrors.clear();
        nativeAdDataMap.clear();
        nativeAdDataList.clear();

        loadFinished = isRefresh;
        if (this.adRequest != null) this.adRequest.setRefreshRequest(isRefresh);

        // A fresh load empties ads and builds a new load id through initStrategyManager. The reuse
        // path keeps the entries and the id.
        if (!useLastStrategy) {
            WMLogUtil.i(WMLogUtil.TAG, "load ad not use lastStrategy loadId " + loadId);
            ads.clear();
            initStrategyManager();
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "load ad use lastStrategy loadId " + loadId);
            resetFilterCounter();
        }

    }

    /**
     * Called when the strategy reports an adapter error such as a preload timeout. It is treated
     * like any other load failure for that entry.
     */
    @Override
    public void onAdapterError(AdStrategy adStrategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + adStrategy.getName());

        adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, error);
    }

    /**
     * Builds the adapter and returns its bidding token map. The context is passed only when it is
     * an Activity. It returns null when no adapter class is found, the adapter cannot be built, or
     * an exception occurs.
     */
    public Map<String, String> loadBidToken(AdStrategy adStrategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + adStrategy.getName());
            String adapterName = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(adapterName)) {
                return null;
            }

            CustomAdapter adAdapter = initializeChannelAdapter(adRequest, adStrategy, adapterName, this);

            if (adAdapter != null) {
                adRequest.setLoadId(loadId);
                adStrategy.setLoadId(loadId);

                if (context != null && context instanceof Activity) {
                    return adAdapter.loadBidding((Activity) context, adRequest, adStrategy);

                } else {
                    return adAdapter.loadBidding(null, adRequest, adStrategy);

                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        return null;

    }

    /**
     * Sends a failure to the price callback in bidding mode, or to the preload listener otherwise.
     * Nothing happens if that callback is not set.
     */
    private void dispatchPreloadError(boolean isBidding, AdStrategy adStrategy, WMAdapterError error) {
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
     * Starts a load during the bid or preload phase. Unlike startAdapterLoad, it arms no
     * per-adapter timeout here, and every error is passed back through dispatchPreloadError
     * according to the isBidding flag.
     */
    public void loadBiddingPrice(AdStrategy adStrategy, boolean isBidding) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + adStrategy.getName() + ":" + isBidding);
            String adapterName = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(adapterName)) {
                WindMillError notFound = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                dispatchPreloadError(isBidding, adStrategy, new WMAdapterError(notFound.getErrorCode(), notFound.getMessage()));
                return;
            }

            CustomAdapter adAdapter = initializeChannelAdapter(adRequest, adStrategy, adapterName, this);

            if (adAdapter != null) {

                reportLoadEvent(adStrategy);

                adRequest.setLoadId(loadId);
                adStrategy.setLoadId(loadId);

                // The adapter is registered in the pool before its load is posted. The post means
                // the load runs in a later main-looper pass, not inside the strategy's callback.
                AdapterPool.getInstance().add(adAdapter);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null && context instanceof Activity) {
                            adAdapter.loadInnerAd((Activity) context, null, adRequest, adStrategy, isBidding);

                        } else {
                            adAdapter.loadInnerAd(null, null, adRequest, adStrategy, isBidding);

                        }

                    }
                });


            } else {
                WindMillError notFound = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                dispatchPreloadError(isBidding, adStrategy, new WMAdapterError(notFound.getErrorCode(), notFound.getMessage()));
            }
        } catch (Throwable e) {
            dispatchPreloadError(isBidding, adStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Arms this entry's timeout before posting the load. Any earlier timeout for the same entry is
     * removed first, so only one can fire. For example, an entry timeout of 0 waits 15000 ms,
     * while 5000 waits 5000 ms.
     */
    private void startAdapterLoad(final AdStrategy adStrategy, final CustomAdapter adAdapter) {
        handler.removeMessages(adapterTimeoutWhat, adStrategy);
        Message msg = Message.obtain(handler, adapterTimeoutWhat, adStrategy);

        if (adStrategy.getLoadTimeout() != 0) {
            handler.sendMessageDelayed(msg, adStrategy.getLoadTimeout());
        } else {
            handler.sendMessageDelayed(msg, defaultTimeout);
        }

        AdapterPool.getInstance().add(adAdapter);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context != null && context instanceof Activity) {
                    adAdapter.loadInnerAd((Activity) context, null, adRequest, adStrategy, false);
                } else {
                    adAdapter.loadInnerAd(null, null, adRequest, adStrategy, false);
                }
            }

        });

    }

    /**
     * Reports an error event at the given stage. It uses the entry's load id when an entry is
     * given, and the current load id otherwise.
     */
    private void reportError(final AdStrategy adStrategy, String stage, int code, String externalErrorCode, String message) {
        PointReporter.report("error", stage, adRequest, adStrategy, code, externalErrorCode, message, new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object extra) {
                if (extra instanceof PointEntityWind) {
                    PointEntityWind entityWind = (PointEntityWind) extra;
                    entityWind.setExecution_scene(destroyed ? "0" : "1");

                    if (adStrategy != null) {
                        entityWind.setLoad_id(adStrategy.getLoadId());
                    } else {
                        entityWind.setLoad_id(loadId);
                    }


                }
            }
        });
    }

    /**
     * Delivers one entry's ad data. Null or empty data is turned into a load failure. The data is
     * stored before the status checks, so data arriving after the load is already Ready is still
     * kept for buildAdInfos.
     */
    public void onNativeAdsLoaded(CustomAdapter adapter, AdStrategy adStrategy, List<WMNativeAdData> adsData) {
        if (adsData != null && adsData.size() != 0) {
            // Ad data is in hand, so lower-priced entries are reported as losses and the strategy
            // stops loading the others.
            reportLowPriceLose(adRequest, ads, adStrategy, loadId);
            if (adapter != null) {
                adStrategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
            }
            if (strategy != null) {
                strategy.cancelLoading();
            }
            if (nativeAdDataMap != null) {
                nativeAdDataMap.put(adStrategy.getInstanceId(), adsData);
            }
            if (adStatus == AdStatus.AdStatusReady) {
                WMLogUtil.d("has send notify nativeAd load success, don't do again");
                return;
            }
            if (adStatus != AdStatus.AdStatusLoading) {
                WMLogUtil.d("not do nativeAd load ad");
                return;
            }
            // The first delivery moves the status to Ready and removes the load timeout. The
            // listener's success callback is posted only when the load is not a refresh.
            adStatus = AdStatus.AdStatusReady;
            handler.removeMessages(loadTimeoutWhat);
            onCallbackReady(adapter, adStrategy, adStrategy.getLoadId(), adRequest);
            if (!loadFinished) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onVideoAdLoadSuccess(adsData, placementId);
                        }
                    }
                });
            }
            return;
        }
        adapterDidFailToLoadAd(adapter, adStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(),
                "adapterDidLoadNativeAdSuccessAd but nativeADDataList size is null"));
    }

    /**
     * Reports the failure event with the strategy's waterfall, if a strategy exists, then tells
     * the listener. Exceptions are printed so they never reach the caller.
     */
    private void reportLoadFailure(WindMillError error, AdStrategy adStrategy) {
        try {
            reportCallbackError(adStrategy, strategy != null ? strategy.getWaterfall() : null, loadId, adRequest, error);

            notifyAdLoadFail(error);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isReady works as a one-shot guard here. The first failure sets it and later calls return,
     * until loadAd or destroy resets it. The load timeout is removed only in the branch that
     * notifies the listener.
     */
    private void notifyAdLoadFail(final WindMillError error) {
        if (isReady == false) {
            isReady = true;
        } else {
            return;
        }

        if (handler != null && !loadFinished) {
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

    /**
     * destroy a single instance
     */
    public void destroy(boolean isUserAction) {
        // Removing every pending message and post first means no timeout, queued adapter load or
        // queued listener callback can run after teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Each current entry's adapter is taken out of the pool and destroyed. Adapters from
        // entries that are no longer in ads are not reached by this loop.
        if (ads != null) {
            for (AdStrategy adStrategy : ads) {
                CustomAdapter adAdapter = getAdapter(adStrategy);
                if (adAdapter != null) {
                    WMLogUtil.i(WMLogUtil.TAG, "controller destroy adAdapter " + adAdapter.getClass().getSimpleName());
                    AdapterPool.getInstance().remove(adAdapter);
                    adAdapter.destroy();
                }
            }
        }

        if (strategy != null) {
            strategy.finishBidding();
        }

        playedTags.clear();

        // The listener is dropped and the failure guard is reset, so this instance reports nothing
        // more unless a new load starts.
        adListener = null;

        isReady = false;

        reportDestroy(isUserAction, loadId, adRequest, null);

        clearAdapters();
    }


    /**
     * Callbacks for native ad loading and playback.
     */
    public interface NativeAdListener {
        /**
         * Posted on the main looper at most once per load, when the first entry's data arrives and
         * the load is not a refresh.
         */
        void onVideoAdLoadSuccess(List<WMNativeAdData> nativeAdDataList, String placementId);

        /**
         * Posted on the main looper for filter, strategy, timeout and all-failed errors. The
         * isReady guard stops a second call until the next load.
         */
        void onVideoAdLoadFail(WindMillError error, String placementId);

        /**
         * Fired when the first cached ad starts playing, at most once per strategy entry.
         */
        void onNativeAdFirstPlay();
    }
}
