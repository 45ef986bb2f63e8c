/*
 * Base reporting event: a map of string fields plus an optional options map, which commit sends as
 * one JSON object. Every event starts with category, event and a millisecond timestamp, and each
 * setter writes a fixed snake_case key through put. commit posts the JSON to the log URL from
 * ConfigManager and only logs the outcome, so a failed send is neither retried nor passed back to
 * the caller.
 */
package com.velrilio.sdk.point;

import com.czhj.volley.VolleyError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.sdk.strategy.JsonRequest;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 打点实体：字段以snake_case为键，commit时以JSON发送到日志地址
 */
public class PointEntityWind {

    /**
     * Keeps fields in insertion order; overwriting a key leaves it in its first position.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /**
     * Nested under the "options" key when serialised; null means the JSON has no options key.
     */
    private Map<String, String> options;

    public PointEntityWind(String category, String event) {
        put("category", category);
        put("event", event);
        put("timestamp", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * A null value removes the key instead of storing null, so a setter can clear a field. For
     * example, setEcpm(null) after setEcpm("1.5") leaves no ecpm key.
     */
    public void put(String key, String value) {
        if (value != null) {
            fields.put(key, value);
        } else {
            fields.remove(key);
        }
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    /**
     * Only the bid-type field has a getter; it returns null when that key was never set or has
     * been cleared.
     */
    public String getSdk_operation_bid_type() {
        return fields.get("sdk_operation_bid_type");
    }

    public void setSdk_operation_bid_type(String v) { put("sdk_operation_bid_type", v); }
    public void setLoad_id(String v) { put("load_id", v); }
    public void setExecution_scene(String v) { put("execution_scene", v); }
    public void setLoad_model(String v) { put("load_model", v); }
    public void setConcurrent_count(String v) { put("concurrent_count", v); }
    public void setCurrency_coefficient(String v) { put("currency_coefficient", v); }
    public void setExchange_rate(String v) { put("exchange_rate", v); }
    public void setSub_category(String v) { put("sub_category", v); }
    public void setIs_out_sdk(String v) { put("is_out_sdk", v); }
    public void setEcpm(String v) { put("ecpm", v); }
    public void setHb_id(String v) { put("hb_id", v); }
    public void setOffer_id(String v) { put("offer_id", v); }
    public void setScene_id(String v) { put("scene_id", v); }
    public void setScene_desc(String v) { put("scene_desc", v); }
    public void setAb_test(String v) { put("ab_test", v); }
    public void setGroup_id(String v) { put("group_id", v); }
    public void setTraffic_weight(String v) { put("traffic_weight", v); }
    public void setRule_id(String v) { put("rule_id", v); }
    public void setExperiment_id(String v) { put("experiment_id", v); }
    public void setSub_experiment_id(String v) { put("sub_experiment_id", v); }
    public void setStrategy_stage(String v) { put("strategy_stage", v); }
    public void setCustom_info(String v) { put("custom_info", v); }
    public void setAd_position_custom_info(String v) { put("ad_position_custom_info", v); }
    public void setHb_response(String v) { put("hb_response", v); }
    public void setIs_success(String v) { put("is_success", v); }
    public void setReward_action(String v) { put("reward_action", v); }
    public void setAd_cnt(String v) { put("ad_cnt", v); }
    public void setAdapter_version(String v) { put("adapter_version", v); }
    public void setNetwork_version(String v) { put("network_version", v); }
    public void setCall_source(String v) { put("call_source", v); }
    public void setFeed_cnt(String v) { put("feed_cnt", v); }
    public void setGdpr_filters(String v) { put("gdpr_filters", v); }
    public void setHigher_price(String v) { put("higher_price", v); }
    public void setInit_filters(String v) { put("init_filters", v); }
    public void setInterval_filters(String v) { put("interval_filters", v); }
    public void setIs_enter_sdk(String v) { put("is_enter_sdk", v); }
    public void setLoad_count(String v) { put("load_count", v); }
    public void setLoading_filters(String v) { put("loading_filters", v); }
    public void setPldempty_filters(String v) { put("pldempty_filters", v); }
    public void setLoad_type(String v) { put("load_type", v); }
    public void setPlatform_trans_id(String v) { put("platform_trans_id", v); }
    public void setWin_platform(String v) { put("win_platform", v); }

    private JSONObject toJson() {
        // Builds the JSON from the current field map, so every field becomes a string value.
        JSONObject json = new JSONObject(fields);
        if (options != null) {
            // If adding the options fails, the error is logged and the JSON is still returned
            // without them.
            try {
                json.put("options", new JSONObject(options));
            } catch (Exception e) {
                WMLogUtil.e(e.getMessage());
            }
        }
        return json;
    }

    public void commit() {
        // Read before the request so both callbacks can name the event in their log lines.
        final String event = fields.get("event");
        // The JSON text is built at call time, so fields set after commit are not sent.
        JsonRequest.post(ConfigManager.getInstance().getLogUrl(), toJson().toString(), new JsonRequest.JsonListener() {
            @Override
            public void onSuccess() {
                // A success is logged at verbose level through dd, and a failure is logged as an
                // error together with the network error.
                WMLogUtil.dd(WMLogUtil.TAG, "point commit success: " + event);
            }

            @Override
            public void onError(VolleyError error) {
                WMLogUtil.e("point commit error: " + event + " " + error);
            }
        });
    }
}
