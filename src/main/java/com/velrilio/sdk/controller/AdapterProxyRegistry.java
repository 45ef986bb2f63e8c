/*
 * Lazily created singleton that holds the list of channel init entries. Alongside it are two
 * static HashMaps keyed by integer channel id: one holds proxy instances and the other records
 * whether each channel has been initialised. Both maps are public static fields, so callers reach
 * them directly rather than through the instance.
 */
package com.velrilio.sdk.controller;

import com.velrilio.sdk.WMNetworkConfig;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 渠道初始化代理和渠道初始化状态
 */
public class AdapterProxyRegistry {

    public static Map<Integer, WMCustomAdapterProxy> proxies = new HashMap<>();
    public static Map<Integer, Boolean> channelInitFlags = new HashMap<>();

    private static volatile AdapterProxyRegistry instance;

    private final List<WMNetworkConfig.WMAdnInit> adnInitList = new ArrayList<>();

    private AdapterProxyRegistry() {
    }

    public static AdapterProxyRegistry getInstance() {
        if (instance == null) {
            synchronized (AdapterProxyRegistry.class) {
                if (instance == null) {
                    instance = new AdapterProxyRegistry();
                }
            }
        }
        return instance;
    }

    public List<WMNetworkConfig.WMAdnInit> getAdnInitList() {
        return adnInitList;
    }
}
