/*
 * Runs one ad load for a placement from strategy lookup to the start of ad loading. It takes
 * strategies from a bundled asset on first install, from a cached response, or from the network,
 * and splits them into ctcAdList, stsAdList and normalAdList. For ctcAdList it collects
 * client-side prices on the main thread under a timeout. It then either picks a winner locally or
 * posts the collected biddingList in a second request, and re-enters strategyRequestCallback with
 * the final list. dispatchAds numbers that list and hands it to a loader chosen by
 * strategyConfig.strategyType. Per-load state lives in instance fields and is reset by
 * loadStrategy, which must run first because it sets request.
 */
package com.velrilio.sdk.strategy;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.HeaderBidding;
import com.czhj.sdk.common.network.Networking;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.controller.BaseAdLoader;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallResponse;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.utils.PointReporter;
import com.velrilio.sdk.utils.PrefsProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One instance can serve several loads in a row. loadStrategy clears the lists, maps and flags
 * below, but it does not clear waterfallAds, strategyConfig or adLoader; those are replaced only
 * when a later response or dispatch arrives.
 */
public class WaterfallLoader {
    private BaseAdLoader controller;
    private AdListener adListener;
    private AdLoader adLoader;
    private AdLoadConfig strategyConfig;
    private PreloadManager preloadManager;
    /**
     * Static, so it is shared by all instances. It is set to true on the first successful strategy
     * response, and nothing in this class sets it back to false.
     */
    public static boolean strategyLoaded = false;

    private Waterfall waterfall;
    private String strategyStage;
    /**
     * Filled from two places: stsAdList entries are added during classification without a price,
     * and ctcAdList entries are added with their price when onPriceSuccess runs. A non-empty list
     * is what makes sendNextStrategyRequest consider a second request.
     */
    private List<HeaderBidding> biddingList = new ArrayList<>();// Bidding列表
    private List<AdStrategy> ctcAdList = new ArrayList<>();// C2C广告集合
    private List<AdStrategy> stsAdList = new ArrayList<>();// S2S广告集合
    private List<AdStrategy> normalAdList = new ArrayList<>();//普通广告集合
    /**
     * The strategy list of the latest response; it is modified in place by removals and
     * substitutions before dispatch.
     */
    private List<AdStrategy> waterfallAds; // 瀑布流广告集合
    /**
     * Holds one entry per ctcAdList strategy that has answered: true for a price, false for a
     * failure. Its size is compared with ctcAdList's size to decide that bidding is complete.
     */
    private Map<AdStrategy, Boolean> priceResults = new HashMap<>(); // C2C广告竞价
    private WindMillAdRequest request; //广告请求类
    /**
     * Set by onPriceTimeout; once true, onPriceSuccess and onPriceFail ignore late answers, so a
     * strategy that answers after the deadline is counted only as a timeout failure.
     */
    private boolean timedOut = false; // 超时标志
    /**
     * Keyed by strategy name plus "-" plus platform id, so a later error for the same key
     * overwrites the earlier one; the map is serialized into the no-fill message by dispatchAds.
     */
    private Map<String, WMAdapterError> priceErrors = new HashMap<>();

    public WaterfallLoader(BaseAdLoader controller, AdListener adListener) {
        this.controller = controller;
        this.adListener = adListener;
    }

    /**
     * Bound to the main looper, so price collection and the deadline run on the main thread.
     * Message 1 starts bidding and message 2 signals the deadline.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: // 开始C2C竞价并设置竞价超时
                    // The deadline defaults to 3000 ms when no config is loaded or timeoutMillis
                    // is 0; for example, timeoutMillis 1500 posts message 2 after 1500 ms.
                    int biddingTimeout = 3000;
                    if(strategyConfig != null && strategyConfig.timeoutMillis != 0) {
                        biddingTimeout = strategyConfig.timeoutMillis;
                    }
                    if(ctcAdList != null && ctcAdList.size() > 0) {
                        timedOut = false;
                        // A pending deadline from an earlier round is dropped first so that it
                        // cannot end this round early.
                        timeoutHandler.removeMessages(2);
                        timeoutHandler.sendEmptyMessageDelayed(2, biddingTimeout);
                        // Results are cleared before any price is requested, so that the
                        // completion count in priceCallback starts from zero for this round.
                        priceResults.clear();
                        for (AdStrategy strategy : ctcAdList) {
                            if(adListener != null) {
                                // Each strategy goes to the listener together with priceCallback;
                                // the listener reports back through onPriceSuccess or onPriceFail,
                                // possibly after this loop returns.
                                adListener.onAdTimeout(strategy, priceCallback);
                            }
                        }
                    } else {
                        // With nothing to bid on, the deadline is posted at once, so
                        // onPriceTimeout runs immediately and the flow continues in
                        // sendNextStrategyRequest.
                        timeoutHandler.sendEmptyMessage(2);
                    }
                    break;
                case 2: // 竞价已经超时了
                    // priceCallback is a non-null field initializer here; the timeout error passed
                    // on is the channel-load timeout code and message.
                    if(priceCallback != null) {
                        priceCallback.onPriceTimeout(new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage()));
                    }
                    break;
            }
        }
    };

    /**
     * Collects the outcome of each ctcAdList strategy. Each answer before the deadline adds one
     * entry to priceResults, and the answer that makes the count equal ctcAdList's size cancels
     * the deadline and moves on. After timedOut is set, success and failure answers are dropped.
     */
    private PriceCallback priceCallback = new PriceCallback() {
        @Override
        public void onPriceSuccess(AdStrategy strategy, String price) {
            // The timedOut value is logged before the check so that ignored late answers still
            // appear in the log.
            WMLogUtil.d(WMLogUtil.TAG, timedOut + "--------PriceSuccess---------" + price);
            if(!timedOut) {
                if(strategy != null) {
                    // The raw price is stored as both ecpm and price; conversion by exchange rate
                    // and coefficient happens later in sortBidResults, which overwrites both.
                    strategy.setEcpm(price);
                    strategy.setPrice(price);
                }
                // Fills currency, exchange rate and currency coefficient before the report below
                // reads them.
                applyBidPrice(strategy);

                // 上报数据
                if(request != null) {
                    // Reports the bid with hb_response "1"; the exchange rate is added only when
                    // applyBidPrice found one.
                    PointReporter.report("bid_c2c", request, strategy, new PointReporter.ExtraFiller() {
                        @Override
                        public void onAddExtra(Object entity) {
                            if(entity instanceof PointEntityWind) {
                                PointEntityWind entityWind = (PointEntityWind) entity;
                                entityWind.setLoad_id(request.getLoadId());
                                entityWind.setHb_response("1");
                                entityWind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                                Float exchangeRate = strategy.getExchangeRate();
                                if(exchangeRate != null) {
                                    entityWind.setExchange_rate(String.valueOf(exchangeRate));
                                }
                                if(strategy.getBidInfo() != null) {
                                    entityWind.setHb_id(strategy.getBidInfo().getHbId());
                                }
                            }
                        }
                    });
                }
                if(preloadManager != null) {
                    // Each answered strategy lets the preload manager move on to its next backup
                    // entry.
                    preloadManager.loadNextBackup(strategy);
                }

                // Recorded before the size check below, so the answer that completes the round is
                // counted in it.
                priceResults.put(strategy, true);

                // The header bidding entry carries the client-side price under the "price" option
                // together with currency and platform id, so the second request can compare it
                // with the server-side bids.
                Map<String, String> map = new HashMap<>();
                map.put("price", price);
                HeaderBidding.Builder headerBiddingBuilder = new HeaderBidding.Builder();
                headerBiddingBuilder.channel_id(strategy.getChannelId());
                headerBiddingBuilder.options(map);
                headerBiddingBuilder.cur(strategy.getCurrency());
                headerBiddingBuilder.p_id(strategy.getPlatformId());
                biddingList.add(headerBiddingBuilder.build());

                // Example: with three strategies in ctcAdList, the third answer makes priceResults
                // size 3; the pending deadline is removed so that onPriceTimeout does not also
                // call sendNextStrategyRequest.
                if(priceResults.size() == ctcAdList.size()) { // 全部竞价执行完毕
                    timeoutHandler.removeMessages(2);
                    sendNextStrategyRequest();
                }
            }
        }

        @Override
        public void onPriceFail(AdStrategy strategy, WMAdapterError error) {
            WMLogUtil.d(WMLogUtil.TAG, timedOut + "--------PriceFail---------" + error.toString());
            if(!timedOut) {
                // Pricing fields are applied inside handleBidFailure, so the failure report also
                // carries coefficient and exchange rate.
                handleBidFailure(strategy, error);
                if(preloadManager != null) {
                    preloadManager.loadNextBackup(strategy);
                }
                // A failure still counts toward completion; only successes add to biddingList.
                priceResults.put(strategy, false);
                // The error is kept for the no-fill message that dispatchAds builds.
                priceErrors.put(strategy.getName() + "-" + strategy.getPlatformId(), error);
                if(priceResults.size() == ctcAdList.size()) { // 全部竞价执行完毕
                    timeoutHandler.removeMessages(2);
                    sendNextStrategyRequest();
                }
            }
        }

        @Override
        public void onPriceTimeout(WMAdapterError error) {
            // Reached either by the deadline firing or at once when there was nothing to bid on.
            WMLogUtil.d(WMLogUtil.TAG, ctcAdList.size() + "--------PriceTimeOut---------" + priceResults.size());
            // Set before the loop so that any success or failure arriving later is ignored.
            timedOut = true;
            // Example: three strategies with one answer leaves two without an entry in
            // priceResults; both are reported as failed with the timeout error and let the preload
            // manager advance. When every strategy has answered, none is touched.
            if(priceResults.size() < ctcAdList.size()) { //c2c超时

                for (int i = 0; i < ctcAdList.size(); i++) {
                    AdStrategy strategy = ctcAdList.get(i);
                    if(!priceResults.keySet().contains(strategy)) {
                        priceErrors.put(strategy.getName() + "-" + strategy.getPlatformId(), error);
                        handleBidFailure(strategy, error);
                        if(preloadManager != null) {
                            preloadManager.loadNextBackup(strategy);
                        }
                    }
                }

            }
            // Runs whether or not anything timed out, so the flow continues even with zero
            // answers.
            sendNextStrategyRequest();
        }
    };

    /**
     * Receives every strategy list, from the asset or cache (stage 0), from the network, and from
     * tryInterruptNextRequest (stage 2). Stages 0 and 1 classify the list and start bidding; any
     * other stage treats the list as final and dispatches it.
     */
    private StrategyRequestCallback strategyRequestCallback = new StrategyRequestCallback() {
        @Override
        public void onSuccess(int respondStage, List<AdStrategy> allStrategies, AdLoadConfig loadConfig, Waterfall waterfall) {
            WMLogUtil.d(WMLogUtil.TAG,"----------StrategyRequest-----onSuccess---------" + allStrategies.size());
            // Kept as text for the strategy_stage field of the dispatch report.
            strategyStage = String.valueOf(respondStage);

            strategyConfig = loadConfig;
            waterfallAds = allStrategies;
            WaterfallLoader.this.waterfall = waterfall;
            strategyLoaded = true;
            // The group id is remembered per placement in the static lastStrategyIds map, so it is
            // visible to every instance.
            if (!TextUtils.isEmpty(loadConfig.groupId)) {
                lastStrategyIds.put(request.getPlacementId(), loadConfig.groupId);
            }
            //同步缓存超时限制
            if (loadConfig.timeout > 0) {
                // A positive timeout is stored in shared preferences under the placement id plus
                // ConfigManager.timeoutKeySuffix; zero or negative values leave the stored value
                // as it was.
                PrefsProvider.getSharedPreferences(ClientMetadata.getInstance().getContext())
                        .edit()
                        .putInt(request.getPlacementId() + ConfigManager.timeoutKeySuffix, loadConfig.timeout)
                        .apply();
            }

            // Classification of the list: strategy type 1 marks a bidding entry, which goes to
            // ctcAdList when bidding type is 1 and to stsAdList otherwise; every other entry goes
            // to normalAdList. Entries that fail AdLoader.checkLoadError are dropped.
            if(respondStage == 0 || respondStage == 1) {
                // 按C2C、S2S和普通广告拆分策略
                if(waterfallAds != null) {
                    Iterator<AdStrategy> iterator = waterfallAds.iterator();
                    while (iterator.hasNext()) {
                        AdStrategy strategy = iterator.next();
                        if(strategy.getStrategyType() == 1) {
                            // A non-null error means the entry cannot load here; it is reported
                            // with execution scene "1" and removed through the iterator, which
                            // keeps the loop valid while the list shrinks.
                            WindMillError error = AdLoader.checkLoadError(strategy);
                            if(error != null) {
                                PointReporter.report("error", "load", request, strategy, error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraFiller() {
                                    @Override
                                    public void onAddExtra(Object entity) {
                                        if(entity instanceof PointEntityWind) {
                                            ((PointEntityWind) entity).setExecution_scene("1");
                                        }
                                    }
                                });
                                iterator.remove();
                                WMAdapterError adapterError = new WMAdapterError(error.getErrorCode(), error.getMessage());
                                // The rejection is stored under the same name-platform key as
                                // price errors, so it can show up in a later no-fill message.
                                priceErrors.put(strategy.getName() + "-" + strategy.getPlatformId(), adapterError);
                            } else if(strategy.getBiddingType() == 1) {
                                ctcAdList.add(strategy);
                            } else {
                                stsAdList.add(strategy);
                                if(adListener != null) {
                                    // Server-side entries carry no price; their options, when the
                                    // listener supplies any, go into biddingList for the second
                                    // request.
                                    Map<String, String> options = adListener.buildBidOptions(strategy);
                                    HeaderBidding.Builder headerBiddingBuilder = new HeaderBidding.Builder();
                                    headerBiddingBuilder.channel_id(strategy.getChannelId());
                                    headerBiddingBuilder.p_id(strategy.getPlatformId());
                                    if(options != null) {
                                        headerBiddingBuilder.options(options);
                                    }
                                    biddingList.add(headerBiddingBuilder.build());
                                }
                            }
                        } else {
                            normalAdList.add(strategy);
                        }
                    }
                }
                WMLogUtil.d(WMLogUtil.TAG, "ctcStrategyList:" + ctcAdList.size() + ":stsStrategyList:" + stsAdList.size()
                        + ":normalStrategyList:" + normalAdList.size() + ":biddingList:" + biddingList.size());

                if(waterfallAds != null) {
                    // The bid type is stamped only after classification because
                    // getSdkOperationBidType reads the final sizes of stsAdList and ctcAdList;
                    // rejected entries were already removed and are not stamped.
                    for (AdStrategy strategy : waterfallAds) {
                        if(strategy != null) {
                            strategy.setSdkBidType(getSdkOperationBidType());
                        }
                    }
                }

                // With no bidding entries the list is dispatched at once and counted as a direct
                // submission.
                if(ctcAdList.size() == 0 && stsAdList.size() == 0) {
                    dispatchAds(waterfallAds, true);
                } else {
                    if(ctcAdList.size() > 0) {
                        // Client-side bidding is started through the handler; with only
                        // server-side entries, the second request is sent without waiting for any
                        // price.
                        timeoutHandler.sendEmptyMessage(1);
                    } else {
                        sendNextStrategyRequest();
                    }
                    // Preloading of normal entries starts next to bidding and is skipped when
                    // there are no normal entries.
                    if(strategyConfig.preloadEnabled && normalAdList.size() > 0) {
                        preloadManager = new PreloadManager(controller, normalAdList, ctcAdList, strategyConfig.preloadCount, adListener, request);
                        preloadManager.loadBackupStrategies();
                    }
                }

            } else {
                // Final-list stage: entries that were already preloaded are swapped for their
                // preloaded copies, so loading can reuse them.
                if(preloadManager != null) {
                    preloadManager.resetBackupIndex();

                    Map<String, AdStrategy> preloadMap = preloadManager.getPreloadMap();
                    if(preloadMap != null && preloadMap.size() > 0) {
                        // Iterating over a copy keeps index i stable while waterfallAds is edited.
                        // Example: [A, B, C] with B's unique key in preloadMap becomes [A, B', C],
                        // and B' takes B's ecpm and price.
                        List<AdStrategy> copyStrategyList = new ArrayList<>(waterfallAds);
                        for (int i = 0; i < copyStrategyList.size(); i++) {
                            AdStrategy strategy = copyStrategyList.get(i);
                            if(preloadMap.containsKey(strategy.getUniqueKey())) {
                                AdStrategy bidStrategy = preloadMap.get(strategy.getUniqueKey());

                                if(bidStrategy != null) {
                                    bidStrategy.setEcpm(strategy.getEcpm());
                                    bidStrategy.setPrice(strategy.getPrice());

                                    if(waterfallAds.contains(strategy)) {
                                        waterfallAds.remove(strategy);
                                        waterfallAds.add(i, bidStrategy);
                                    }
                                }
                            }
                        }

                    }
                }

                // Passed as not direct, so dispatchAds does not count the request.
                dispatchAds(waterfallAds, false);

            }

        }

        // Handles a failed strategy request, including a missing request queue or an exception
        // while building a request.
        @Override
        public void onErrorResponse(List<AdStrategy> cachedStrategies, AdStrategy adStrategy, int errorCode, String errorMessage) {
            WMLogUtil.e("---------StrategyRequest--------onErrorResponse--------:" + errorCode + " msg: " + errorMessage);
            WindMillError error = WindMillError.ERROR_STRATEGY_REQUEST;
            // The message combines the transport error code and text for the listener and the
            // report.
            error.setMessage("error_code:" + errorCode + " msg:" + errorMessage);
            PointReporter.report("error", "load", request, adStrategy, errorCode, "", errorMessage, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object entity) {
                    if (entity instanceof PointEntityWind) {
                        PointEntityWind entityWind = (PointEntityWind) entity;
                        entityWind.setIs_success("0");
                        entityWind.setIs_out_sdk("0");
                    }
                }
            });

            // BidTrack Fail
            if(cachedStrategies != null && cachedStrategies.size() > 0) {
                for (int i = 0; i < cachedStrategies.size(); i++) {
                    AdStrategy strategy = cachedStrategies.get(i);
                    if(strategy != null && strategy.isBidding() && strategy.getBidInfo() != null) {
                        BidTracker.trackBid(strategy.getBidInfo().getLoseUrl(), "lose", strategy, request);
                    }
                }
            }

            if(preloadManager != null) {
                // Resets the backup position of the preload manager left from bidding.
                preloadManager.resetBackupIndex();
            }
            //请求策略失败直接返回错误结果
            if (adListener != null) {
                // The placement fails here; no strategies are dispatched.
                adListener.onLoadError(error, request.getPlacementId());
            }
        }
    };

    /**
     * Fills exchange rate and currency coefficient from the ratio and the currency. A negative
     * ratio stands for a reciprocal: -100 gives 0.01. A zero ratio takes a default that depends on
     * the channel id.
     */
    private void applyBidPrice(AdStrategy strategy) {
        if(strategy != null) {
            try {
                double ratio = strategy.getRatio();
                if(ratio < 0) {
                    ratio = Math.abs(ratio);
                    ratio = 1 / ratio;
                }

                // 设置汇率因子
                if(strategy.getChannelId() == 1 || strategy.getChannelId() == 37) {
                    if(TextUtils.isEmpty(strategy.getCurrency())) {
                        strategy.setCurrency(BidPrice.USD);
                    }
                    Float rate = strategyConfig.exchangeRates.get(strategy.getCurrency());
                    strategy.setExchangeRate(rate);
                    if(ratio == 0.0d) {
                        ratio = 100;
                    }
                    strategy.setCurrencyCoefficient(ratio);
                } else if(strategy.getChannelId() == 31) {
                    if(TextUtils.isEmpty(strategy.getCurrency())) {
                        strategy.setCurrency(BidPrice.USD);
                    }
                    Float rate = strategyConfig.exchangeRates.get(strategy.getCurrency());
                    strategy.setExchangeRate(rate);
                    if(ratio == 0.0d) {
                        ratio = 100000;
                    }
                    strategy.setCurrencyCoefficient(ratio);
                } else {
                    // All other channels default to CNY, and a missing or zero rate becomes 1, so
                    // they are never removed by the currency check in sortBidResults.
                    if(TextUtils.isEmpty(strategy.getCurrency())) {
                        strategy.setCurrency(BidPrice.CNY);
                    }
                    Float rate = strategyConfig.exchangeRates.get(strategy.getCurrency());
                    if(rate == null || rate == 0f) {
                        strategy.setExchangeRate(1f);
                    } else {
                        strategy.setExchangeRate(rate);
                    }
                    if(ratio == 0.0d) {
                        ratio = 1;
                    }
                    strategy.setCurrencyCoefficient(ratio);
                }
            } catch (Exception e) {
                // Any exception, such as strategyConfig being null, is logged and leaves whatever
                // fields were already set.
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for both explicit failures and timeouts. The report carries hb_response "0" and puts
     * the error code and message in options when an error is given.
     */
    private void handleBidFailure(AdStrategy strategy, WMAdapterError error) {
        applyBidPrice(strategy);
        if(request != null) {
            PointReporter.report("bid_c2c", request, strategy, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object entity) {
                    if(entity instanceof PointEntityWind) {
                        PointEntityWind entityWind = (PointEntityWind) entity;
                        entityWind.setLoad_id(request.getLoadId());
                        entityWind.setHb_response("0");
                        entityWind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                        Float exchangeRate = strategy.getExchangeRate();
                        if(exchangeRate != null) {
                            entityWind.setExchange_rate(String.valueOf(exchangeRate));
                        }
                        if(error != null) {
                            Map<String, String> options = new HashMap<>();
                            options.put("error_code", String.valueOf(error.getErrorCode()));
                            options.put("error_message", error.getMessage());
                            entityWind.setOptions(options);
                        }
                    }
                }
            });
        }
    }

    /**
     * Resolves client-side bidding locally instead of sending a second request. It applies when
     * there are no server-side entries, the ad type is 2, bidding is enabled, exchange rates exist
     * and at least one price result is in. It returns true when it has already delivered a list,
     * so the caller must stop.
     */
    private boolean tryInterruptNextRequest() {
        try {
            if(stsAdList.size() == 0 && request.getAdType() == 2) {
                if(strategyConfig.biddingEnabled && strategyConfig.exchangeRates.size() > 0 && priceResults.size() > 0) {

                    // A Throwable anywhere below is caught and leads to false, and the caller then
                    // goes on with the network request.
                    Map<String, List<AdStrategy>> resultMap = sortBidResults();

                    List<AdStrategy> bidSuccessList = resultMap.get("success");
                    List<AdStrategy> bidFailList = resultMap.get("fail");
                    WMLogUtil.d(WMLogUtil.TAG,"-------------isInterruptNextStrategyRequest---------------" + bidSuccessList + ":" + bidFailList);
                    if (bidSuccessList != null && bidSuccessList.size() > 0) {
                        // 只取一个
                        AdStrategy adStrategy = bidSuccessList.get(0);

                        if(bidSuccessList.remove(adStrategy)) {
                            if(bidFailList != null) {
                                // The other winners join the filtered-out ones and are marked with
                                // status 1; failed strategies from priceResults are in neither
                                // list.
                                bidFailList.addAll(bidSuccessList);
                                for (int i = 0; i < bidFailList.size(); i++) {
                                    AdStrategy strategy = bidFailList.get(i);
                                    strategy.setStatus(1);// 竞价过低的软件状态
                                }
                            }
                        }

                        if(normalAdList.size() > 0) {
                            // The winner is placed into a copy, which leaves normalAdList as it
                            // was for getNormalAds.
                            List<AdStrategy> copyNormalList = new CopyOnWriteArrayList<>(normalAdList);
                            // The winner goes where its price fits in the descending list of
                            // normal entries; findInsertIndex gives the position.
                            int index = findInsertIndex(adStrategy, copyNormalList);
                            copyNormalList.add(index, adStrategy);
                            for (int i = 0; i < copyNormalList.size(); i++) {
                                AdStrategy strategy = copyNormalList.get(i);
                                strategy.setStatus(0);// 正常下沉状态
                            }
                            if(strategyRequestCallback != null) {
                                // The losing list rides on the config passed with the final list.
                                strategyConfig.setFailedAds(bidFailList);
                                // Stage 2 goes through the final-list branch of onSuccess:
                                // preloaded substitutes are swapped in, then dispatchAds runs.
                                strategyRequestCallback.onSuccess(2, copyNormalList, strategyConfig, waterfall);
                                return true;
                            }
                        } else {
                            if(strategyRequestCallback != null) {
                                List<AdStrategy> adList = new ArrayList<>();
                                adStrategy.setStatus(0);// 正常下沉状态
                                // Without normal entries, the winner alone makes up the final
                                // list.
                                adList.add(adStrategy);
                                strategyConfig.setFailedAds(bidFailList);
                                strategyRequestCallback.onSuccess(2, adList, strategyConfig, waterfall);
                                return true;
                            }
                        }
                    } else {
                        // No winner survived the filters, so only the normal entries are
                        // dispatched, counted as a direct submission.
                        List<AdStrategy> copyNormalList = new CopyOnWriteArrayList<>(normalAdList);
                        for (int i = 0; i < copyNormalList.size(); i++) {
                            AdStrategy strategy = copyNormalList.get(i);
                            strategy.setStatus(0);// 正常下沉状态
                        }
                        dispatchAds(copyNormalList, true);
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
     * 遍历插入排序(价格从大到小排列)
     */
    public int findInsertIndex(AdStrategy adStrategy, List<AdStrategy> copyNormalList) {
        // Expects a list sorted by price from high to low. It returns the index i + 1 of the first
        // i where the new price is below item i and at least item i + 1, or below the last item.
        // Example: prices [5, 3, 1] and new price 2 give i = 1, so the result is 2, making [5, 3,
        // 2, 1].
        int insertIndex = -1;
        try {
            for(int i = 0; i < copyNormalList.size(); i ++) {
                AdStrategy current = copyNormalList.get(i);
                if(i != copyNormalList.size() - 1) {
                    AdStrategy next = copyNormalList.get(i + 1);
                    if(Double.parseDouble(adStrategy.getPrice()) < Double.parseDouble(current.getPrice()) && Double.parseDouble(adStrategy.getPrice()) >= Double.parseDouble(next.getPrice())) {
                        insertIndex = i;
                        break;
                    }
                } else {
                    if(Double.parseDouble(adStrategy.getPrice()) < Double.parseDouble(current.getPrice())) {
                        insertIndex = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no match, -1 + 1 gives 0: a price of 6 in the example goes to the front, as does
        // anything in an empty list. A price of 0.5 matches the last item and gives 3. A price
        // parse failure also yields whatever index was found before it, usually 0.
        return insertIndex + 1;
    }

    /**
     * 按竞价结果分为success和fail两组
     */
    public Map<String, List<AdStrategy>> sortBidResults() {
        // Both lists are in the map from the start, so callers get empty lists rather than null
        // when there are no exchange rates or an exception occurs.
        Map<String, List<AdStrategy>> map = new HashMap<>();
        List<AdStrategy> filterList = new ArrayList<>();
        List<AdStrategy> failList = new ArrayList<>();
        map.put("success", filterList);
        map.put("fail", failList);
        // Without exchange rates nothing is converted and both lists stay empty.
        if(strategyConfig != null && strategyConfig.exchangeRates != null && strategyConfig.exchangeRates.size() > 0) {
            try {
                Set<AdStrategy> keys = priceResults.keySet();
                Iterator<AdStrategy> iterator = keys.iterator();
                double sortValue = 0.0d;
                while (iterator.hasNext()) {
                    AdStrategy strategy = iterator.next();
                    // Only winners are examined; strategies whose value is false are left out of
                    // both lists.
                    boolean win = priceResults.get(strategy);
                    if (win) {
                        Float rateValue = strategy.getExchangeRate();
                        double currencyCoefficient = strategy.getCurrencyCoefficient();
                        WMLogUtil.d(WMLogUtil.TAG, "----------getCtcBidSuccessList----------" + rateValue + ":" + currencyCoefficient + ":" +strategy.getPrice());
                        if (rateValue != null && (rateValue != 0f)) {
                            // The converted price is price times rate times coefficient, written
                            // back into price and ecpm. Example: price "2.0", rate 7.0 and
                            // coefficient 100 give 1400.0.
                            sortValue = Double.parseDouble(strategy.getPrice()) * rateValue * currencyCoefficient;
                            strategy.setPrice(String.valueOf(sortValue));
                            strategy.setEcpm(String.valueOf(sortValue));
                        } else {
                            // A winner whose currency has no rate, or a zero rate, is rejected
                            // with the currency filter error and skips the floor check.
                            failList.add(strategy);
                            WindMillError error = WindMillError.ERROR_AD_BID_CURRENCY_FILTER;
                            PointReporter.report("error", "load", request, strategy, error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraFiller() {
                                    @Override
                                    public void onAddExtra(Object entity) {
                                        if(entity instanceof PointEntityWind) {
                                            PointEntityWind entityWind = (PointEntityWind) entity;
                                            entityWind.setExecution_scene("1");
                                        }
                                    }
                            });
                            WMAdapterError bidError = new WMAdapterError(error.getErrorCode(), error.getMessage());
                            priceErrors.put(strategy.getName() + "-" + strategy.getPlatformId(), bidError);
                            continue;
                        }
                        // A converted price below the floor, or equal to zero, is rejected with
                        // the price filter error; equal to the floor passes.
                        if (!(sortValue < strategy.getFloorPrice()) && sortValue != 0.0d) {
                            filterList.add(strategy);
                        } else {
                            failList.add(strategy);
                            WindMillError error = WindMillError.ERROR_AD_BID_PRICE_FILTER;
                            PointReporter.report("error", "load", request, strategy, error.getErrorCode(), "", error.getMessage(), new PointReporter.ExtraFiller() {
                                @Override
                                public void onAddExtra(Object entity) {
                                    if(entity instanceof PointEntityWind) {
                                        PointEntityWind entityWind = (PointEntityWind) entity;
                                        entityWind.setExecution_scene("1");
                                    }
                                }
                            });
                            WMAdapterError bidError = new WMAdapterError(error.getErrorCode(), error.getMessage());
                            priceErrors.put(strategy.getName() + "-" + strategy.getPlatformId(), bidError);
                        }
                    }

                }

                //排序
                if (filterList.size() > 0) {
                    // Sorted high to low; for equal prices the order depends only on o2's channel
                    // id, which returns 0 for ids 9 and 999 and -1 otherwise.
                    Collections.sort(filterList, new Comparator<AdStrategy>() {

                        @Override
                        public int compare(AdStrategy o1, AdStrategy o2) {
                            double price1 = Double.parseDouble(o1.getPrice());
                            double price2 = Double.parseDouble(o2.getPrice());
                            if (price1 < price2) {
                                return 1;
                            } else if (price1 == price2) {
                                if (o2.getChannelId() == 9 || o2.getChannelId() == 999) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            } else {
                                return -1;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // A parse failure stops the loop; entries placed in either list before it stay
                // there.
                e.printStackTrace();
            }
        }
        return map;
    }

    public int getSdkOperationBidType() {
        // The result is 1 only when there are no server-side entries, the ad type is 2, bidding is
        // enabled, exchange rates exist and ctcAdList is not empty; otherwise it is 0. These are
        // the conditions under which tryInterruptNextRequest can settle bidding locally, apart
        // from the result count.
        int bidType = 0;
        try {
            if(stsAdList != null && stsAdList.size() == 0) {
                if(request != null && request.getAdType() == 2) {
                    if(strategyConfig != null && strategyConfig.biddingEnabled) {
                        if(strategyConfig.exchangeRates != null && strategyConfig.exchangeRates.size() > 0) {
                            if(ctcAdList != null && ctcAdList.size() > 0) {
                                bidType = 1;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bidType;
    }


    /**
     * Called once bidding is over. It sends biddingList to the bidding URL, unless
     * tryInterruptNextRequest settles it locally first. With nothing to send, it drops every
     * bidding entry and dispatches the rest.
     */
    private void sendNextStrategyRequest() {
        WMLogUtil.d(WMLogUtil.TAG,"---------------sendNextStrategyRequest---------" + biddingList.size() + ":" + priceResults.size() + ":" + stsAdList.size());
        if(biddingList.size() > 0) {

            if(tryInterruptNextRequest()) {
                return;
            }

            // The request is counted just before the network call; the stage-2 response then
            // dispatches without counting again.
            RequestCountCalculator.getInstance().count(request);
            try {
                if (Networking.getRequestQueue() == null) {
                    // A missing queue is reported through onErrorResponse, which ends the load
                    // with an error through the listener.
                    strategyRequestCallback.onErrorResponse(null, null, WindMillError.ERROR_NETWORK.getErrorCode(), "RequestQueue is null");
                    return;
                }
                // The response of this request comes back to strategyRequestCallback as a later
                // stage with the final list.
                WaterfallNetworkRequest waterfallNetworkRequest = new WaterfallNetworkRequest(ConfigManager.getInstance().getBiddingUrl(), waterfall, request, strategyRequestCallback);

                waterfallNetworkRequest.setHeaderBiddings(biddingList);
                Networking.getRequestQueue().add(waterfallNetworkRequest);
            } catch (Throwable e) {
                strategyRequestCallback.onErrorResponse(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), e.getMessage());
            }
        } else {
            // No bids to send, because every client-side price failed or timed out and there were
            // no server-side entries. Example: [bid A, normal B, bid C] is dispatched as [B].
            if(waterfallAds != null) {
                WMLogUtil.d(WMLogUtil.TAG,"---------------sendNextStrategyRequest-----before----" + waterfallAds.size());
                Iterator<AdStrategy> iterator = waterfallAds.iterator();
                while (iterator.hasNext()) {
                    AdStrategy adStrategy = iterator.next();
                    if(adStrategy.getStrategyType() == 1) {
                        iterator.remove();
                    }
                }
                WMLogUtil.d(WMLogUtil.TAG,"---------------sendNextStrategyRequest-----after----" + waterfallAds.size());
                dispatchAds(waterfallAds, true);
            }
        }

    }

    /**
     * Builds a list of single-entry maps, name-platform key to error text, for the no-fill
     * message. Iterating over a copied key set leaves priceErrors itself untouched. Any exception
     * gives null, and the caller then keeps the default message.
     */
    private String serializePriceErrors() {
        try {
            ArrayList<Map<String, String>> list = new ArrayList<>();
            CopyOnWriteArraySet<String> keys = new CopyOnWriteArraySet<>(priceErrors.keySet());
            for (String key : keys) {
                WMAdapterError error = priceErrors.get(key);
                if(error != null) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put(key, error.toString());
                    list.add(hashMap);
                }
            }
            return JSONSerializer.Serialize(list);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获得普通广告集合
     */
    public List<AdStrategy> getNormalAds() {
        // Returns the live list, which loadStrategy clears at the start of the next load.
        return normalAdList;
    }

    /**
     * 启动广告加载
     */
    public void startLoading() {
        // Does nothing until dispatchAds has created a loader.
        if (adLoader != null) {
            adLoader.initialize();
        }
    }

    public List<AdStrategy> getLoadedAds() {
        // Returns null when no loader exists yet.
        if (adLoader != null) {
            return adLoader.getLoadedAds();
        }
        return null;
    }

    /**
     * 取消广告加载
     */
    public void cancelLoading() {
        if (adLoader != null) {
            // Resetting the loader's count is the whole of cancellation here; pending price or
            // strategy callbacks are not cancelled.
            adLoader.resetCount();
        }
    }

    /***
     * 获取竞价错误
     */
    public Map<String, WMAdapterError> getPriceErrors() {
        // The live map, cleared by loadStrategy at the start of each load.
        return priceErrors;
    }

    /**
     * 广告加载监听器
     */
    public interface AdListener {
        /**
         * 策略返回回调
         * @param ads 广告策略列表
         */
        void onAdsReady(List<AdStrategy> ads, AdLoadConfig config);

        /**
         * 广告开始加载
         * @param strategy 广告策略实体
         */
        void onAdStart(AdStrategy strategy);

        /**
         * 广告取消加载
         * @param strategy 广告策略实体
         */
        void onAdCancel(AdStrategy strategy);

        /**
         * 开始C2C竞价，价格通过priceCallback返回
         * @param strategy 广告策略实体
         */
        void onAdTimeout(AdStrategy strategy, PriceCallback priceCallback);

        /**
         * 备份广告加载
         * @param strategy 广告策略实体
         * @param preloadListener 备份加载回调
         */
        void onAdPreload(AdStrategy strategy, PreloadManager.PreloadListener preloadListener);

        /**
         * 广告加载失败
         * @param strategy 广告策略实体
         * @param error 广告错误码
         */
        void onAdLoadFail(AdStrategy strategy, WindMillError error);

        /**
         * 加载策略失败，或者所有策略都填充不到广告
         * @param error 失败原因
         */
        void onLoadError(WindMillError error, String placementId);

        /**
         * 获取注入Bidding信息
         * @return Bidding信息，可能为空
         */
        Map<String, String> buildBidOptions(AdStrategy bidStrategy);
    }

    /**
     * 策略请求回调
     */
    public interface StrategyRequestCallback {

        /**
         * 策略请求成功
         */
        void onSuccess(int respondStage, List<AdStrategy> ads, AdLoadConfig loadConfig, Waterfall waterfall);

        /**
         * 策略请求错误
         */
        void onErrorResponse(List<AdStrategy> cachedStrategies, AdStrategy adStrategy, int errorCode, String errorMessage);
    }

    /**
     * 价格回调
     */
    public interface PriceCallback {
        /**
         * 价格返回成功
         */
        void onPriceSuccess(AdStrategy strategy, String price);
        /**
         * 价格返回失败
         */
        void onPriceFail(AdStrategy strategy, WMAdapterError error);
        /**
         * 价格返回超时
         */
        void onPriceTimeout(WMAdapterError error);
    }

    /**
     * Null until the first successful strategy response, and kept across loads until the next
     * response.
     */
    public AdLoadConfig getStrategyConfig() {
        return strategyConfig;
    }

    /**
     * Resets per-load state, then takes the first available source in order: the bundled asset on
     * first install, the cached response, then a network request. The controller passed here is
     * used for reporting; the one passed to the constructor is given to PreloadManager.
     */
    public void loadStrategy(WindMillAdRequest request, BaseAdLoader controller) {
        this.request = request;
        biddingList.clear();
        priceResults.clear();
        ctcAdList.clear();
        stsAdList.clear();
        normalAdList.clear();
        priceErrors.clear();
        timedOut = false;
        waterfall = null;
        // Dropping the preload manager keeps backups from a previous load out of this one.
        preloadManager = null;

        if (this.request != null) {
            AdCache.getInstance().addPlacement(this.request.getPlacementId());
        }
        // The bundled asset is tried only when AdCache lists files, the stored init_status is "1",
        // and this placement has not been served from the asset yet in this process.
        if (AdCache.getInstance().getFiles() != null && AdCache.getInstance().getFiles().size() > 0) {
            SharedPreferences preferences = PrefsProvider.getSharedPreferences(ClientMetadata.getInstance().getContext());
            String value = preferences.getString("init_status", "");
            if (!TextUtils.isEmpty(value)) {
                //判断初始化状态
                if (value.equals("1") && firstInstallLoaded.get(request.getPlacementId()) == null) {
                    // The asset file is named after the placement id with ".pb" appended.
                    boolean firstInstall = AdCache.getInstance().getFiles().contains(request.getPlacementId() + ".pb");
                    WMLogUtil.d(WMLogUtil.TAG,"---------------LoadStrategy-----firstInstall--------" +  firstInstall);
                    if (firstInstall) {
                        AssetManager assetManager = null;
                        InputStream is = null;
                        try {
                            if(controller != null) {
                                // Aggregate report "0" marks a strategy taken from a local source;
                                // sendFirstStrategyRequest reports "1" for the network.
                                controller.reportAggregateStrategy(request, "0");
                            }

                            assetManager = ClientMetadata.getInstance().getContext().getAssets();
                            is = assetManager.open(AdCache.getInstance().getPath() + File.separator + request.getPlacementId() + ".pb");
                            // The bundled Waterfall is decoded and wrapped in a response with code
                            // 0 and empty sign, so it goes through the same StrategyDelivery path,
                            // at stage 0, as a cached response.
                            Waterfall waterfall = Waterfall.ADAPTER.decode(is);
                            WaterfallResponse.Builder builder = new WaterfallResponse.Builder()
                                    .code(0)
                                    .error_message("")
                                    .uid(ClientMetadata.getUid())
                                    .sign("")
                                    .waterfall(waterfall);
                            WaterfallResponse waterfallResponse = builder.build();
                            StrategyDelivery.deliverResponse(0, waterfallResponse, request, strategyRequestCallback);
                            // Marked in the static map only after delivery succeeded, so a failed
                            // decode is retried on the next load.
                            firstInstallLoaded.put(request.getPlacementId(), true);

                            if(this.request.getAdType() == 2) {
                                if(waterfallResponse.waterfall != null && waterfallResponse.waterfall.strategy_realtime_refresh) {
                                    // For ad type 2 with realtime refresh, a background request is
                                    // sent with no callback; the current load continues with the
                                    // bundled list.
                                    sendBackStrategyRequest(waterfallResponse.sign);
                                }
                            }
                            // Returning here skips the cache and network; an exception above skips
                            // the return and falls through to them.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // The cached entry holds the response under "value" and, under "key", whether a fresh
        // request is needed.
        Map<String, Object> responseMap = CatchResponseCache.getInstance().get(this.request.getPlacementId());
        WMLogUtil.d(WMLogUtil.TAG,"---------------LoadStrategy----catchResponseMap---------" +  responseMap);
        if (responseMap != null) {
            final WaterfallResponse waterfallResponse = (WaterfallResponse) responseMap.get("value");
            if (waterfallResponse != null) {
                Boolean needRequest = (Boolean) responseMap.get("key");
                if (needRequest != null && needRequest == true) {
                    // A fresh request carries the cached sign; any other case without a usable
                    // response sends an empty sign.
                    sendFirstStrategyRequest(waterfallResponse.sign, controller);
                } else {
                    if(controller != null) {
                        controller.reportAggregateStrategy(request, "0");
                    }
                    // The cached response is delivered at stage 0, and, as with the asset, ad type
                    // 2 with realtime refresh adds a background request.
                    StrategyDelivery.deliverResponse(0, waterfallResponse, request, strategyRequestCallback);
                    if(this.request.getAdType() == 2) {
                        if(waterfallResponse.waterfall != null && waterfallResponse.waterfall.strategy_realtime_refresh) {
                            sendBackStrategyRequest(waterfallResponse.sign);
                        }
                    }
                }
            } else {
                sendFirstStrategyRequest("", controller);
            }
        } else {
            sendFirstStrategyRequest("", controller);
        }

    }

    /**
     * Sends the background refresh with a null listener, so its result does not reach
     * strategyRequestCallback. A missing queue or any error is only logged.
     */
    private void sendBackStrategyRequest(String sign) {
        try {
            WMLogUtil.d(WMLogUtil.TAG,"---------------sendBackStrategyRequest---------" + sign);
            if (Networking.getRequestQueue() == null) {
                return;
            }
            Networking.getRequestQueue().add(new BackStrategyRequest(ConfigManager.getInstance().getStrategyUrl(), sign, request, 1, null));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the background request, failures here go through onErrorResponse, so the listener's
     * onLoadError is called.
     */
    private void sendFirstStrategyRequest(String sign, BaseAdLoader controller) {
        try {

            if(controller != null) {
                controller.reportAggregateStrategy(request, "1");
            }

            WMLogUtil.d(WMLogUtil.TAG,"---------------sendFirstStrategyRequest---------" + sign);
            if (Networking.getRequestQueue() == null) {
                strategyRequestCallback.onErrorResponse(null, null, WindMillError.ERROR_NETWORK.getErrorCode(), "RequestQueue is null");
                return;
            }
            Networking.getRequestQueue().add(new FirstStrategyRequest(ConfigManager.getInstance().getStrategyUrl(), sign, request, strategyRequestCallback));
        } catch (Throwable e) {
            strategyRequestCallback.onErrorResponse(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), e.getMessage());
        }
    }

    /**
     * 分发广告
     */
    private void dispatchAds(List<AdStrategy> ads, boolean isDirectSubmission) {
        //Waterfall上报使用
        try {
            //request count
            if (isDirectSubmission) {
                // Counts the request only when no second request was sent; sendNextStrategyRequest
                // counts its own.
                RequestCountCalculator.getInstance().count(request);
            }
            // Any failure while building the dispatch report is caught, so a reporting error never
            // stops the ads from loading.
            PointReporter.report("respond_aggre_strategy", request, new PointReporter.ExtraFiller() {
                @Override
                public void onAddExtra(Object data) {
                    if(data instanceof PointEntityWind) {
                        PointEntityWind entityWind = (PointEntityWind) data;
                        if (strategyConfig != null) {
                            entityWind.setGroup_id(strategyConfig.groupId);
                            entityWind.setTraffic_weight(String.valueOf(strategyConfig.trafficWeight));
                            if (strategyConfig.abTestEnabled) { // abTest是否命中
                                entityWind.setAb_test(String.valueOf(strategyConfig.abTestValue));
                            }
                        }
                        entityWind.setIs_success("1");
                        entityWind.setLoad_id(request.getLoadId());
                        // The bid type is read at report time, from the list sizes of the current
                        // load.
                        entityWind.setSdk_operation_bid_type(String.valueOf(getSdkOperationBidType()));

                        if (!TextUtils.isEmpty(strategyStage)) {
                            entityWind.setStrategy_stage(strategyStage);
                        }
                        if (strategyConfig != null && strategyConfig.options != null) {
                            // Config options are merged into options the entity already has, with
                            // config values replacing entries under the same keys.
                            Map<String,String> stringMap = entityWind.getOptions();
                            if(stringMap != null) {
                                stringMap.putAll(strategyConfig.options);
                                entityWind.setOptions(stringMap);
                            } else {
                                entityWind.setOptions(strategyConfig.options);
                            }
                        }

                        try {
                            if(AdCache.getInstance().getCustomInfo() != null) {
                                String info = JSONSerializer.Serialize(AdCache.getInstance().getCustomInfo());
                                if(!TextUtils.isEmpty(info)) {
                                    entityWind.setCustom_info(info);
                                }
                            }
                            String placementId = request.getPlacementId();
                            if(!TextUtils.isEmpty(placementId) && AdCache.getInstance().getPositionCustomInfo(placementId) != null) {
                                String positionInfo = JSONSerializer.Serialize(AdCache.getInstance().getPositionCustomInfo(placementId));
                                if(!TextUtils.isEmpty(positionInfo)) {
                                    entityWind.setAd_position_custom_info(positionInfo);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ads != null && ads.size() > 0) {
            for (int j = 0; j < ads.size(); j++) {
                // Each entry's sort index is its position in the final list, starting at 0.
                ads.get(j).setSortIndex(j);
            }

            if (adListener != null) {
                // The listener sees the final list before the loader is created and started.
                adListener.onAdsReady(ads, strategyConfig);
            }
            // The strategy type picks the loader: 0 single level, 1 grouped, 2 parallel; groupSize
            // is passed to the first two only.
            switch (strategyConfig.strategyType) {
                case 0: //STRATEGY_TYPE_SINGLE,
                    adLoader = new SingleLevelStrategy(adListener, ads, strategyConfig.groupSize);
                    break;
                case 1: //STRATEGY_TYPE_GROUP
                    adLoader = new GroupedStrategy(adListener, ads, strategyConfig.groupSize);
                    break;
                case 2: //STRATEGY_TYPE_PARALLEL
                    adLoader = new ParallelAdLoader(adListener, ads);
                    break;
            }
            startLoading();

        } else {
            // An empty or null list ends the load with no-fill; when any bid errors were
            // collected, they replace the message.
            WindMillError error = WindMillError.ERROR_AD_NO_FILL;
            String message = serializePriceErrors();
            if(!TextUtils.isEmpty(message)) {
                error.setMessage(message);
            }
            PointReporter.report("error", "load", request, null, error.getErrorCode(),
                    "", error.getMessage(), new PointReporter.ExtraFiller() {
                        @Override
                        public void onAddExtra(Object data) {
                            if(data instanceof PointEntityWind) {
                                PointEntityWind entityWind = (PointEntityWind) data;
                                entityWind.setIs_out_sdk("0");
                                entityWind.setExecution_scene("0");
                            }
                        }
                    });

            if (adListener != null) {
                adListener.onLoadError(error, request.getPlacementId());
            }
        }
    }

    public void finishBidding() {
        if(preloadManager != null) {
             // Ends the preload manager's waits; it does nothing when no preloading was started
             // for this load.
             preloadManager.cancelTimeouts();
        }
    }

    public void submitAd(AdStrategy strategy) {
        if (adLoader != null) {
            // Passes a strategy, such as a preloaded backup, to the current loader; it does
            // nothing before dispatchAds has created one.
            adLoader.loadBackupStrategy(strategy);
        }
    }

    public Waterfall getWaterfall() {
        return waterfall;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public Map<AdStrategy, Boolean> getPriceResults() {
        // The live map of the current bidding round, emptied when bidding starts and at each
        // loadStrategy.
        return priceResults;
    }

    /**
     * Static and therefore shared by all instances: placement id to the group id of the last
     * strategy response that had one.
     */
    public static Map<String, String> lastStrategyIds = new HashMap<>();
    // 已加载过内置策略文件的广告位
    private static Map<String, Boolean> firstInstallLoaded = new HashMap<>();

}
