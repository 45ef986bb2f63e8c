/*
 * Reads the adapter class name and init class name straight from a strategy, returning null for a
 * null strategy. It also exposes fixed minimum version numbers.
 */
package com.velrilio.sdk.utils;

import com.velrilio.sdk.strategy.AdStrategy;

/**
 * 根据策略找到渠道适配器和初始化代理的类名
 */
public class AdapterResolver {

    private static final int CUSTOM_ADAPTER_MIN_VERSION = 1;
    private static final int ADAPTER_MIN_VERSION = 1;

    public static String getAdapterClassName(AdStrategy strategy) {
        return strategy != null ? strategy.getAdClass() : null;
    }

    public static String getProxyClassName(AdStrategy strategy) {
        return strategy != null ? strategy.getAdInitClass() : null;
    }

    public static int getCustomAdapterMinVersion() {
        return CUSTOM_ADAPTER_MIN_VERSION;
    }

    /**
     * Returns the same value for every channel id.
     */
    public static int getAdapterMinVersion(int channelId) {
        return ADAPTER_MIN_VERSION;
    }
}
