/*
 * Turns a waterfall response into ad strategies and hands them to the strategy request callback.
 * For each element id it builds a strategy from the waterfall-level fields, then fills it by
 * matching the id to an element, the element's mediation app id to an app, and the app's channel
 * id to a channel. Valid strategies are split by group type into a primary list and a backup list.
 * If the primary list has entries, it reports success with a shared AdLoadConfig; otherwise it
 * reports an error. The first time a channel id is seen, its app options may be saved to shared
 * preferences.
 */
package com.velrilio.sdk.strategy;

import android.content.SharedPreferences;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.WMNetworkConfig;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.utils.PrefsProvider;
import com.velrilio.sdk.controller.AdapterProxyRegistry;
import com.velrilio.sdk.models.HBResponse;
import com.velrilio.sdk.models.MediationApp;
import com.velrilio.sdk.models.MediationChannel;
import com.velrilio.sdk.models.MediationElement;
import com.velrilio.sdk.models.StrategyWaterFall;
import com.velrilio.sdk.models.WaterfallResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 负责策略的解析
 */
public class StrategyDelivery {

    /**
     * Every outcome ends in exactly one callback call, either onSuccess or onErrorResponse. Errors
     * pass a template strategy when the waterfall data allows one to be built, and null otherwise.
     */
    public static void deliverResponse(int type, WaterfallResponse waterfallResponse, WindMillAdRequest request, WaterfallLoader.StrategyRequestCallback callback) {
        WMLogUtil.dd(WMLogUtil.TAG, "deliverResponse:" + type + ":" + waterfallResponse);
        try {
            if (waterfallResponse.code == 0) {
                // No strategy is built here, because createAdStrategy reads
                // waterfall.strategy_waterfall and needs both to be non-null.
                if (waterfallResponse.waterfall == null || waterfallResponse.waterfall.strategy_waterfall == null) {
                    callback.onErrorResponse(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "waterfallResponse strategy_waterfall is null");
                } else if (waterfallResponse.waterfall.strategy_waterfall.element_ids != null && waterfallResponse.waterfall.strategy_waterfall.element_ids.size() > 0) {

                    // Frequency limits are checked once for the whole waterfall, before any
                    // element is parsed.
                    if (AdLoader.isFrequencyLimited(request, waterfallResponse.waterfall.strategy_waterfall)) {
                        AdStrategy adStrategy = createAdStrategy(request, waterfallResponse);
                        callback.onErrorResponse(null, adStrategy, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "strategyResponse strategy_waterfall frequency is limit");
                        return;
                    }

                    StrategyWaterFall strategyWaterfall = waterfallResponse.waterfall.strategy_waterfall;
                    List<AdStrategy> adStrategies = new ArrayList<>();
                    List<AdStrategy> backupStrategies = new ArrayList<>();


                    // One strategy is built per element id, in the order the server sends them.
                    // This order is the load order that PreloadManager uses.
                    int element_ids_size = strategyWaterfall.element_ids.size();
                    for (int i = 0; i < element_ids_size; i++) {
                        AdStrategy adStrategy = createAdStrategy(request, waterfallResponse);
                        // Both extras maps are created fresh for each element. Element and app
                        // options are merged in later and replace these defaults when keys
                        // collide; for example, a "privacy_url" in element options replaces the
                        // waterfall value.
                        Map<String, Object> appExtras = new HashMap<>();
                        appExtras.put("useMediation", waterfallResponse.waterfall.useMediation);
                        appExtras.put("forbidPluginUpdate", waterfallResponse.waterfall.forbidPluginUpdate);
                        Map<String, Object> placementExtras = new HashMap<>();
                        placementExtras.put("privacy_url", waterfallResponse.waterfall.privacy_url);
                        if (waterfallResponse.waterfall.template_setting != null) {
                            placementExtras.put("close_style", waterfallResponse.waterfall.template_setting.close_style);
                            placementExtras.put("close_position", waterfallResponse.waterfall.template_setting.close_position);
                            placementExtras.put("mistake_click_rate", waterfallResponse.waterfall.template_setting.mistake_click_rate);
                        }

                        int element_id = strategyWaterfall.element_ids.get(i);
                        int mediationAppId;
                        if (waterfallResponse.waterfall.elements != null && waterfallResponse.waterfall.elements.size() > 0) {
                            int elementsSize = waterfallResponse.waterfall.elements.size();
                            // Every element with a matching id is applied, so a duplicated
                            // element_id means the later entry's values replace the earlier one's.
                            for (int j = 0; j < elementsSize; j++) {
                                MediationElement element = waterfallResponse.waterfall.elements.get(j);
                                if (element_id == element.element_id) {
                                    adStrategy.setElementId(element_id);
                                    mediationAppId = element.mediation_app_id;
                                    Map<String, String> placementCommonOptions = element.options;
                                    // Placement id and placement extras are set only when the
                                    // element has options. Otherwise both stay unset on the
                                    // strategy.
                                    if (placementCommonOptions != null) {
                                        placementExtras.putAll(placementCommonOptions);
                                        String placementId = placementCommonOptions.get("placementId");
                                        adStrategy.setPlatformId(placementId);
                                        adStrategy.setPlacementExtras(placementExtras);
                                    }
                                    adStrategy.setFrequencyDay(element.frequency_day);
                                    adStrategy.setFrequencyHour(element.frequency_hour);
                                    adStrategy.setFrequencySecs(element.frequency_secs);
                                    adStrategy.setEcpm(String.valueOf(element.ecpm));


                                    HBResponse hbResponse = element.hb_response;
                                    if (hbResponse != null) {
                                        adStrategy.setHbResponse(new AdStrategy.HbBidInfo(hbResponse.win_url, hbResponse.lose_url, hbResponse.bid_id, hbResponse.response_str, hbResponse.response_bytes));
                                    }
                                    adStrategy.setPrice(String.valueOf(element.price));

                                    adStrategy.setHb(element.hb);
                                    adStrategy.setBidType(element.bid_type);
                                    adStrategy.setTag(element.tag);
                                    // single_channel_timeout is cast to int (any fraction is
                                    // dropped) and passed along with the waterfall's time_type.
                                    adStrategy.setSingleChannelTimeout((int) element.single_channel_timeout, waterfallResponse.waterfall.time_type);
                                    // Waterfall fill_type 1 turns on weighted fill for every
                                    // element, whatever each element's own weight_switch says.
                                    if (strategyWaterfall.fill_type == 1) {
                                        adStrategy.setFillWithWeight(true);
                                    } else {
                                        adStrategy.setFillWithWeight(element.weight_switch);
                                    }

                                    adStrategy.setRenderType(element.render_type);
                                    adStrategy.setBidFloor(element.bid_floor);
                                    adStrategy.setSubAdType(element.sub_ad_type);
                                    adStrategy.setRewardType(element.reward_type);

                                    if (waterfallResponse.waterfall.apps != null && waterfallResponse.waterfall.apps.size() > 0) {
                                        int apps_size = waterfallResponse.waterfall.apps.size();
                                        for (int k = 0; k < apps_size; k++) {
                                            MediationApp app = waterfallResponse.waterfall.apps.get(k);
                                            // The element's mediation_app_id picks the app, which
                                            // supplies appId, apiKey and the merged app extras.
                                            if (mediationAppId == app.app_id) {

                                                int mediationChannelId = app.mediation_channel_id;
                                                Map<String, String> apiCommonOptions = app.options;
                                                if (apiCommonOptions != null) {
                                                    appExtras.putAll(apiCommonOptions);
                                                    String appId = apiCommonOptions.get("appId");
                                                    String apiKey = apiCommonOptions.get("apiKey");
                                                    adStrategy.setAppId(appId);
                                                    adStrategy.setApiKey(apiKey);
                                                    adStrategy.setAppExtras(appExtras);
                                                }

                                                if (waterfallResponse.waterfall.channels != null && waterfallResponse.waterfall.channels.size() > 0) {
                                                    int channels_size = waterfallResponse.waterfall.channels.size();
                                                    for (int l = 0; l < channels_size; l++) {
                                                        MediationChannel channel = waterfallResponse.waterfall.channels.get(l);
                                                        if (mediationChannelId == channel.channel_id) {

                                                            // The flag in the shared registry is set before
                                                            // caching, so each channel id is cached at most once
                                                            // for as long as its entry stays in the map. Apps
                                                            // without options are skipped and do not set the
                                                            // flag.
                                                            if (AdapterProxyRegistry.channelInitFlags.get(channel.channel_id) == null && app.options != null) {
                                                                AdapterProxyRegistry.channelInitFlags.put(channel.channel_id, true);
                                                                cacheChannelInit(channel.channel_id, app.options);
                                                            }
                                                            adStrategy.setChannelName(channel.name);
                                                            adStrategy.setAdExpireTime(channel.ad_expire_time);
                                                            adStrategy.setExtraCloseCallback(channel.enable_extra_close_callback);

                                                            adStrategy.setChannelId(channel.channel_id);
                                                            adStrategy.setCustom(channel.is_custom);
                                                            adStrategy.setAdInitClass(channel.ad_init_class);
                                                            adStrategy.setAdClass(channel.ad_class);
                                                            adStrategy.setFillType(channel.fill_type);
                                                            adStrategy.setCurrency(channel.cur);
                                                            adStrategy.setRatio(channel.ratio);
                                                            // A strategy is enabled only when the element, the
                                                            // app and the channel all matched. Strategies that
                                                            // are only partly resolved keep their defaults and
                                                            // may fail the isValid check below.
                                                            adStrategy.setEnabled(true);
                                                        }
                                                    }
                                                } else {
                                                    WMLogUtil.e("deliverResponse: waterfallResponse.channel is null");
                                                }

                                            }

                                        }
                                    } else {
                                        WMLogUtil.e("deliverResponse: waterfallResponse.apps is null");
                                    }

                                }
                            }
                        } else {
                            WMLogUtil.e("deliverResponse: waterfallResponse.elements is null");
                        }
                        // Invalid strategies are logged and dropped. They appear in neither list.
                        if (adStrategy.isValid()) {
                            // Group type 0 goes to the primary list, which is what the preload
                            // batch draws from. Any other value goes to the backup list.
                            if (adStrategy.getGroupType() == 0) {
                                adStrategies.add(adStrategy);
                            } else {
                                backupStrategies.add(adStrategy);
                            }

                        } else {
                            WMLogUtil.e("This adStrategy is not pass: " + adStrategy.toString());
                        }
                    }

                    // Waterfall-level settings shared by all strategies from this response.
                    AdLoadConfig adLoadConfig = new AdLoadConfig(
                            waterfallResponse.waterfall.strategy_waterfall.concurrent_count,
                            waterfallResponse.waterfall.strategy_id,
                            waterfallResponse.waterfall.strategy_waterfall.ab_flag,
                            waterfallResponse.waterfall.strategy_waterfall.traffic_weight,
                            waterfallResponse.waterfall.enable_ab_test,
                            waterfallResponse.waterfall.strategy_waterfall.load_timeout,
                            waterfallResponse.waterfall.strategy_waterfall.type,
                            waterfallResponse.waterfall.time_type,
                            waterfallResponse.waterfall.strategy_waterfall.refresh_interval,
                            waterfallResponse.waterfall.strategy_waterfall.playing_auto_load,
                            waterfallResponse.waterfall.strategy_waterfall.bid_bottom_line_switch,
                            waterfallResponse.waterfall.strategy_waterfall.bidding_timeout,
                            waterfallResponse.waterfall.track_url,
                            waterfallResponse.dc_options,
                            waterfallResponse.waterfall.strategy_waterfall.enable_concurrency,
                            waterfallResponse.waterfall.strategy_waterfall.max_concurrent_count,
                            waterfallResponse.waterfall.strategy_waterfall.notify_bid_result_switch,
                            waterfallResponse.waterfall.strategy_realtime_refresh,
                            waterfallResponse.waterfall.client_bidding_switch,
                            waterfallResponse.waterfall.currency_setting
                    );
                    // Backups are passed on only when at least one primary strategy exists.
                    // Otherwise the backups go to onErrorResponse instead.
                    if (adStrategies.size() > 0) {
                        adLoadConfig.setSecondaryStrategies(backupStrategies);
                        callback.onSuccess(type, adStrategies, adLoadConfig, waterfallResponse.waterfall);
                    } else {
                        AdStrategy adStrategy = createAdStrategy(request, waterfallResponse);
                        callback.onErrorResponse(backupStrategies, adStrategy, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "strategyResponse list is null");
                    }
                } else {
                    AdStrategy adStrategy = createAdStrategy(request, waterfallResponse);
                    callback.onErrorResponse(null, adStrategy, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "strategyResponse element_ids is null");
                }
            } else {
                AdStrategy adStrategy = null;
                // createAdStrategy would fail on a missing waterfall or strategy_waterfall, so the
                // server's code and message are sent with a null strategy in that case.
                if (waterfallResponse.waterfall != null && waterfallResponse.waterfall.strategy_waterfall != null) {
                    adStrategy = createAdStrategy(request, waterfallResponse);
                }
                callback.onErrorResponse(null, adStrategy, waterfallResponse.code, waterfallResponse.error_message);
            }

        } catch (Throwable t) {
            // Any parsing failure, including a null field, ends as a strategy request error with
            // the exception message.
            WMLogUtil.e("parse strategy exception " + t.getMessage());
            if (callback != null) {
                callback.onErrorResponse(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), t.getMessage());
            }
        }


    }

    /**
     * Builds a strategy from only the request and the waterfall-level identifiers. It serves as
     * the starting point for each element and as the strategy passed in error callbacks.
     */
    private static AdStrategy createAdStrategy(WindMillAdRequest request, WaterfallResponse waterfallResponse) {
        return new AdStrategy(request.getAdType(), request.getPlacementId(), waterfallResponse.dc_options, waterfallResponse.waterfall.strategy_id,
                waterfallResponse.waterfall.rule_id,
                waterfallResponse.waterfall.enable_ab_test,
                waterfallResponse.waterfall.rv_callback_url,
                waterfallResponse.waterfall.strategy_waterfall.ab_flag,
                waterfallResponse.waterfall.strategy_waterfall.experiment_id,
                waterfallResponse.waterfall.strategy_waterfall.sub_experiment_id,
                waterfallResponse.waterfall.strategy_waterfall.traffic_weight);
    }

    /**
     * Stores the app options under the channel id in shared preferences, but only when that id is
     * in the registered adn init list. commit writes synchronously. A duplicate matching entry
     * writes the same value again, and errors are printed and ignored.
     */
    private static void cacheChannelInit(int adnId, Map<String, String> options) {
        try {
            List<WMNetworkConfig.WMAdnInit> inits = AdapterProxyRegistry.getInstance().getAdnInitList();
            if (inits != null && inits.size() > 0) {
                for (int i = 0; i < inits.size(); i++) {
                    WMNetworkConfig.WMAdnInit adnInit = inits.get(i);
                    if (adnInit != null && adnInit.getAdnId() == adnId) {
                        WMLogUtil.d("strategy cacheInit:" + adnId + ":" + options.toString());
                        SharedPreferences sharedPreferences = PrefsProvider.getSharedPreferences(ClientMetadata.getInstance().getContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The stored value is options.toString(), keyed by the channel id as a
                        // string.
                        editor.putString(String.valueOf(adnId), options.toString());
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
