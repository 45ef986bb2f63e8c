package com.velrilio.sdk.natives;

/**
 * 原生广告数据（由渠道适配器实现）
 */
public interface WMNativeAdData {
}
