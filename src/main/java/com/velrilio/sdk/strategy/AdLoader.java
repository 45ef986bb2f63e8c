/*
 * Base for loaders that hand strategies to adapters, plus static gates shared by the load and show
 * paths. checkLoadError and checkPlayError return null when a strategy may go on, and otherwise
 * the error of the first check that failed. Both use per-strategy day, hour and minimum-interval
 * caps counted by FrequencyManager. The public isFrequencyLimited applies the same three caps to a
 * whole placement, using the waterfall's limits and placement-level counts.
 */
package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.StrategyWaterFall;
import com.velrilio.sdk.utils.AdapterResolver;

import java.util.List;

/**
 * 策略加载器：按单层级、分组或并行的方式把策略交给广告监听器加载
 */
public abstract class AdLoader {

    /**
     * 开始加载第一批策略
     */
    public abstract void initialize();

    /**
     * 当前正在加载的策略
     */
    public abstract List<AdStrategy> getLoadedAds();

    /**
     * 不再加载后续的备份策略
     */
    public abstract void resetCount();

    /**
     * 策略加载失败，加载下一个备份策略
     */
    public abstract void loadBackupStrategy(AdStrategy failStrategy);

    /**
     * 加载前检查：适配器存在，且未超过策略的频次限制
     *
     * @return null为可以加载
     */
    public static WindMillError checkLoadError(AdStrategy strategy) {
        if (strategy == null) {
            return WindMillError.ERROR_NULL_STRATEGY;
        }
        // Resolves the adapter class name and then loads it by reflection, so a channel whose
        // adapter class is absent is rejected before loading starts.
        String className = AdapterResolver.getAdapterClassName(strategy);
        if (TextUtils.isEmpty(className)) {
            return WindMillError.ERROR_NOT_FOUND_ADAPTER;
        }
        try {
            // Any Throwable, linkage errors included, counts as a missing adapter.
            Class.forName(className);
        } catch (Throwable e) {
            WMLogUtil.e("adapter class not found: " + className);
            return WindMillError.ERROR_NOT_FOUND_ADAPTER;
        }
        // Frequency is checked last, so a missing adapter is reported even when a cap is also
        // reached.
        if (isFrequencyLimited(strategy)) {
            return WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL;
        }
        return null;
    }

    /**
     * 展示前检查：未过期，且未超过策略的频次限制
     *
     * @return null为可以展示
     */
    public static WindMillError checkPlayError(AdStrategy strategy) {
        if (strategy == null) {
            return WindMillError.ERROR_NULL_STRATEGY;
        }
        // Expiry is checked before frequency, so an expired ad reports the expiry error.
        if (strategy.isExpired()) {
            return WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
        }
        if (isFrequencyLimited(strategy)) {
            return WindMillError.ERROR_AD_PLAY;
        }
        return null;
    }

    /**
     * 广告位（瀑布流）的频次限制
     */
    public static boolean isFrequencyLimited(WindMillAdRequest request, StrategyWaterFall waterfall) {
        // A missing request or waterfall means no limit.
        if (request == null || waterfall == null) {
            return false;
        }
        FrequencyManager manager = FrequencyManager.getInstance();
        String placementId = request.getPlacementId();
        // Each cap applies only when positive; 0 or less turns it off. Example: frequency_day 3
        // with 3 shows already counted today returns true.
        if (waterfall.frequency_day > 0 && manager.getPlacementDayCount(placementId) >= waterfall.frequency_day) {
            return true;
        }
        if (waterfall.frequency_hour > 0 && manager.getPlacementHourCount(placementId) >= waterfall.frequency_hour) {
            return true;
        }
        // Once frequency_secs is positive its outcome is returned at once. Example: frequency_secs
        // 30 and a last show 12 s ago give 12000 < 30000, so limited; a last show time of 0 never
        // limits.
        if (waterfall.frequency_secs > 0) {
            long lastShowTime = manager.getPlacementLastShowTime(placementId);
            return lastShowTime > 0 && System.currentTimeMillis() - lastShowTime < waterfall.frequency_secs * 1000L;
        }
        return false;
    }

    /**
     * 渠道广告位（element）的频次限制
     */
    private static boolean isFrequencyLimited(AdStrategy strategy) {
        FrequencyManager manager = FrequencyManager.getInstance();
        int channelId = strategy.getChannelId();
        String unitId = strategy.getPlatformId();
        if (strategy.getFrequencyDay() > 0 && manager.getDayCount(channelId, unitId) >= strategy.getFrequencyDay()) {
            return true;
        }
        if (strategy.getFrequencyHour() > 0 && manager.getHourCount(channelId, unitId) >= strategy.getFrequencyHour()) {
            return true;
        }
        if (strategy.getFrequencySecs() > 0) {
            long lastShowTime = manager.getLastShowTime(channelId, unitId);
            // The seconds cap is multiplied as a long, so a large cap does not overflow int.
            return lastShowTime > 0 && System.currentTimeMillis() - lastShowTime < strategy.getFrequencySecs() * 1000L;
        }
        return false;
    }
}
