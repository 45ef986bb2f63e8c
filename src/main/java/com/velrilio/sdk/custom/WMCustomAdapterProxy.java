package com.velrilio.sdk.custom;

/**
 * 渠道的adapter代理：由瀑布流的ad_init_class指定，子类直接继承本类，并提供public无参构造
 */
public abstract class WMCustomAdapterProxy {
}
