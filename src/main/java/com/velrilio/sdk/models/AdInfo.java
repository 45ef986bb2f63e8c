/*
 * Ad information handed to the app, built from a strategy plus request data. The constructor takes
 * the channel, network name and placement, ecpm, bidding flag and load id from the strategy.
 * fillData then adds the placement, user and ad type from the request, and fillNetWorkOption
 * attaches an untyped channel object.
 */
package com.velrilio.sdk.models;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * 回调给应用的广告信息
 */
public class AdInfo {

    private final int channelId;
    private final String networkName;
    private final String networkPlacementId;
    private final String ecpm;
    private final boolean bidding;
    private String placementId;
    private String loadId;
    private String userId;
    private int adType;
    private Object networkOption;

    /**
     * The strategy must be non-null. Its getters are read once here, so later changes to the
     * strategy do not show in this object.
     */
    public AdInfo(AdStrategy strategy) {
        this.channelId = strategy.getChannelId();
        this.networkName = strategy.getName();
        this.networkPlacementId = strategy.getPlatformId();
        this.ecpm = strategy.getEcpm();
        this.bidding = strategy.isBidding();
        this.loadId = strategy.getLoadId();
    }

    public void fillData(WindMillAdRequest request) {
        if (request != null) {
            this.placementId = request.getPlacementId();
            this.userId = request.getUserId();
            this.adType = request.getAdType();
            // The strategy's load id takes priority, and the request's is used only when the
            // strategy gave null. A null request leaves all fields unchanged.
            if (this.loadId == null) {
                this.loadId = request.getLoadId();
            }
        }
    }

    public void fillNetWorkOption(Object networkOption) {
        this.networkOption = networkOption;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public String getEcpm() {
        return ecpm;
    }

    public boolean isBidding() {
        return bidding;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getUserId() {
        return userId;
    }

    public int getAdType() {
        return adType;
    }

    public Object getNetworkOption() {
        return networkOption;
    }
}
