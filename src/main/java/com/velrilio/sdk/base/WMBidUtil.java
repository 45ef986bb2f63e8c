/*
 * Builds the key-value maps handed to a channel when telling it whether it won or lost a bid. Each
 * method adds only the keys whose strategies are non-null, so a missing strategy just leaves its
 * keys out. Every price is the strategy's ecpm value as returned by the strategy.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.strategy.AdStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * 竞价结果通知给渠道的原始竞价信息
 */
public class WMBidUtil {

    /**
     * @param winner      胜出的策略
     * @param firstBid    首个S2S竞价策略（可为空）
     * @param nextStrategy 胜出者之后的策略，即第二价格（可为空）
     */
    public static Map<String, Object> getWinOriginalBidInfo(AdStrategy winner, AdStrategy firstBid, AdStrategy nextStrategy) {
        Map<String, Object> info = new HashMap<>();
        if (winner != null) {
            info.put("win_channel_id", winner.getChannelId());
            info.put("win_price", winner.getEcpm());
        }
        // A first bid that is the winner itself is skipped, so bid_price only appears for a
        // different strategy.
        if (firstBid != null && firstBid != winner) {
            info.put("bid_price", firstBid.getEcpm());
        }
        if (nextStrategy != null) {
            info.put("second_channel_id", nextStrategy.getChannelId());
            info.put("second_price", nextStrategy.getEcpm());
        }
        return info;
    }

    /**
     * @param winner     胜出的策略，为空表示没有广告展示
     * @param biddingRef 参与比价的竞价策略（可为空）
     * @param loser      失败的策略
     */
    public static Map<String, Object> getLossOriginalBidInfo(AdStrategy winner, AdStrategy biddingRef, AdStrategy loser) {
        Map<String, Object> info = new HashMap<>();
        if (winner != null) {
            info.put("win_channel_id", winner.getChannelId());
            info.put("win_price", winner.getEcpm());
            // loss_reason is always present: low_price when there is a winner, otherwise no_show.
            info.put("loss_reason", "low_price");
        } else {
            info.put("loss_reason", "no_show");
        }
        if (biddingRef != null && biddingRef != loser) {
            info.put("bid_price", biddingRef.getEcpm());
        }
        if (loser != null) {
            info.put("loss_channel_id", loser.getChannelId());
            info.put("loss_price", loser.getEcpm());
        }
        return info;
    }
}
