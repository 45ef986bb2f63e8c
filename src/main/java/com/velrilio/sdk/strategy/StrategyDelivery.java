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

    public static void deliverResponse(int type, WaterfallResponse strategyResponseV4, WindMillAdRequest request, WaterfallLoader.StrategyRequestCallback callback) {
        WMLogUtil.dd(WMLogUtil.TAG, "deliverResponse:" + type + ":" + strategyResponseV4);
        try {
            if (strategyResponseV4.code == 0) {
                if (strategyResponseV4.waterfall == null || strategyResponseV4.waterfall.strategy_waterfall == null) {
                    callback.onErrorResponse(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "waterfallResponse strategy_waterfall is null");
                } else if (strategyResponseV4.waterfall.strategy_waterfall.element_ids != null && strategyResponseV4.waterfall.strategy_waterfall.element_ids.size() > 0) {

                    if (AdLoader.isFrequencyLimited(request, strategyResponseV4.waterfall.strategy_waterfall)) {
                        AdStrategy adStrategy = createAdStrategy(request, strategyResponseV4);
                        callback.onErrorResponse(null, adStrategy, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "strategyResponse strategy_waterfall frequency is limit");
                        return;
                    }

                    StrategyWaterFall strategyWaterfall = strategyResponseV4.waterfall.strategy_waterfall;
                    List<AdStrategy> adStrategies = new ArrayList<>();
                    List<AdStrategy> backupStrategies = new ArrayList<>();


                    int element_ids_size = strategyWaterfall.element_ids.size();
                    for (int i = 0; i < element_ids_size; i++) {
                        AdStrategy adStrategy = createAdStrategy(request, strategyResponseV4);
                        Map<String, Object> appExtras = new HashMap<>();
                        appExtras.put("useMediation", strategyResponseV4.waterfall.useMediation);
                        appExtras.put("forbidPluginUpdate", strategyResponseV4.waterfall.forbidPluginUpdate);
                        Map<String, Object> placementExtras = new HashMap<>();
                        placementExtras.put("privacy_url", strategyResponseV4.waterfall.privacy_url);
                        if (strategyResponseV4.waterfall.template_setting != null) {
                            placementExtras.put("close_style", strategyResponseV4.waterfall.template_setting.close_style);
                            placementExtras.put("close_position", strategyResponseV4.waterfall.template_setting.close_position);
                            placementExtras.put("mistake_click_rate", strategyResponseV4.waterfall.template_setting.mistake_click_rate);
                        }

                        int element_id = strategyWaterfall.element_ids.get(i);
                        int mediationAppId;
                        if (strategyResponseV4.waterfall.elements != null && strategyResponseV4.waterfall.elements.size() > 0) {
                            int elementsSize = strategyResponseV4.waterfall.elements.size();
                            for (int j = 0; j < elementsSize; j++) {
                                MediationElement element = strategyResponseV4.waterfall.elements.get(j);
                                if (element_id == element.element_id) {
                                    adStrategy.setElementId(element_id);
                                    mediationAppId = element.mediation_app_id;
                                    Map<String, String> placementCommonOptions = element.options;
                                    if (placementCommonOptions != null) {
                                        placementExtras.putAll(placementCommonOptions);
                                        String placementId = placementCommonOptions.get("placementId");
                                        adStrategy.setPlacementId(placementId);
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
                                    adStrategy.setSingleChannelTimeout((int) element.single_channel_timeout, strategyResponseV4.waterfall.time_type);
                                    if (strategyWaterfall.fill_type == 1) {
                                        adStrategy.setFillWithWeight(true);
                                    } else {
                                        adStrategy.setFillWithWeight(element.weight_switch);
                                    }

                                    adStrategy.setRenderType(element.render_type);
                                    adStrategy.setBidFloor(element.bid_floor);
                                    adStrategy.setSubAdType(element.sub_ad_type);
                                    adStrategy.setRewardType(element.reward_type);

                                    if (strategyResponseV4.waterfall.apps != null && strategyResponseV4.waterfall.apps.size() > 0) {
                                        int apps_size = strategyResponseV4.waterfall.apps.size();
                                        for (int k = 0; k < apps_size; k++) {
                                            MediationApp app = strategyResponseV4.waterfall.apps.get(k);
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

                                                if (strategyResponseV4.waterfall.channels != null && strategyResponseV4.waterfall.channels.size() > 0) {
                                                    int channels_size = strategyResponseV4.waterfall.channels.size();
                                                    for (int l = 0; l < channels_size; l++) {
                                                        MediationChannel channel = strategyResponseV4.waterfall.channels.get(l);
                                                        if (mediationChannelId == channel.channel_id) {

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
                                                            adStrategy.setEnabled(true);
                                                        }
                                                    }
                                                } else {
                                                    WMLogUtil.e("deliverResponse: strategyResponseV4.channel is null");
                                                }

                                            }

                                        }
                                    } else {
                                        WMLogUtil.e("deliverResponse: strategyResponseV4.apps is null");
                                    }

                                }
                            }
                        } else {
                            WMLogUtil.e("deliverResponse: strategyResponseV4.elements is null");
                        }
                        if (adStrategy.isValid()) {
                            if (adStrategy.getGroupType() == 0) {
                                adStrategies.add(adStrategy);
                            } else {
                                backupStrategies.add(adStrategy);
                            }

                        } else {
                            WMLogUtil.e("This adStrategy is not pass: " + adStrategy.toString());
                        }
                    }

                    AdLoadConfig adLoadConfig = new AdLoadConfig(
                            strategyResponseV4.waterfall.strategy_waterfall.concurrent_count,
                            strategyResponseV4.waterfall.strategy_id,
                            strategyResponseV4.waterfall.strategy_waterfall.ab_flag,
                            strategyResponseV4.waterfall.strategy_waterfall.traffic_weight,
                            strategyResponseV4.waterfall.enable_ab_test,
                            strategyResponseV4.waterfall.strategy_waterfall.load_timeout,
                            strategyResponseV4.waterfall.strategy_waterfall.type,
                            strategyResponseV4.waterfall.time_type,
                            strategyResponseV4.waterfall.strategy_waterfall.refresh_interval,
                            strategyResponseV4.waterfall.strategy_waterfall.playing_auto_load,
                            strategyResponseV4.waterfall.strategy_waterfall.bid_bottom_line_switch,
                            strategyResponseV4.waterfall.strategy_waterfall.bidding_timeout,
                            strategyResponseV4.waterfall.track_url,
                            strategyResponseV4.dc_options,
                            strategyResponseV4.waterfall.strategy_waterfall.enable_concurrency,
                            strategyResponseV4.waterfall.strategy_waterfall.max_concurrent_count,
                            strategyResponseV4.waterfall.strategy_waterfall.notify_bid_result_switch,
                            strategyResponseV4.waterfall.strategy_realtime_refresh,
                            strategyResponseV4.waterfall.client_bidding_switch,
                            strategyResponseV4.waterfall.currency_setting
                    );
                    if (adStrategies.size() > 0) {
                        adLoadConfig.setSecondaryStrategies(backupStrategies);
                        callback.onSuccess(type, adStrategies, adLoadConfig, strategyResponseV4.waterfall);
                    } else {
                        AdStrategy adStrategy = createAdStrategy(request, strategyResponseV4);
                        callback.onErrorResponse(backupStrategies, adStrategy, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "strategyResponse list is null");
                    }
                } else {
                    AdStrategy adStrategy = createAdStrategy(request, strategyResponseV4);
                    callback.onErrorResponse(null, adStrategy, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), "strategyResponse element_ids is null");
                }
            } else {
                AdStrategy adStrategy = null;
                if (strategyResponseV4.waterfall != null && strategyResponseV4.waterfall.strategy_waterfall != null) {
                    adStrategy = createAdStrategy(request, strategyResponseV4);
                }
                callback.onErrorResponse(null, adStrategy, strategyResponseV4.code, strategyResponseV4.error_message);
            }

        } catch (Throwable t) {
            WMLogUtil.e("parse strategy exception " + t.getMessage());
            if (callback != null) {
                callback.onErrorResponse(null, null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), t.getMessage());
            }
        }


    }

    private static AdStrategy createAdStrategy(WindMillAdRequest request, WaterfallResponse strategyResponseV4) {
        return new AdStrategy(request.getAdType(), request.getPlacementId(), strategyResponseV4.dc_options, strategyResponseV4.waterfall.strategy_id,
                strategyResponseV4.waterfall.rule_id,
                strategyResponseV4.waterfall.enable_ab_test,
                strategyResponseV4.waterfall.rv_callback_url,
                strategyResponseV4.waterfall.strategy_waterfall.ab_flag,
                strategyResponseV4.waterfall.strategy_waterfall.experiment_id,
                strategyResponseV4.waterfall.strategy_waterfall.sub_experiment_id,
                strategyResponseV4.waterfall.strategy_waterfall.traffic_weight);
    }

    private static void cacheChannelInit(int adnId, Map<String, String> options) {
        try {
            List<WMNetworkConfig.WMAdnInit> inits = AdapterProxyRegistry.getInstance().getAdnInitList();
            if (inits != null && inits.size() > 0) {
                for (int i = 0; i < inits.size(); i++) {
                    WMNetworkConfig.WMAdnInit adapter = inits.get(i);
                    if (adapter != null && adapter.getAdnId() == adnId) {
                        WMLogUtil.d("strategy cacheInit:" + adnId + ":" + options.toString());
                        SharedPreferences sharedPreferences = PrefsProvider.getSharedPreferences(ClientMetadata.getInstance().getContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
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
