package com.velrilio.sdk.splash;

/**
 * 开屏点睛广告（由渠道适配器提供）
 */
public interface IWMSplashEyeAd {
}
