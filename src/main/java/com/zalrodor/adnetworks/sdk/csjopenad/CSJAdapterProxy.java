package com.zalrodor.adnetworks.sdk.csjopenad;

import com.velrilio.sdk.custom.WMCustomAdapterProxy;

/**
 * 穿山甲(CSJ)渠道的adapter代理，瀑布流的ad_init_class指向本类
 */
public class CSJAdapterProxy extends WMCustomAdapterProxy {
}
