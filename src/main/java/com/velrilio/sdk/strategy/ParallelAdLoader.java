package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 并行竞价：所有策略同时加载，没有备份层级
 */
public class ParallelAdLoader extends AdLoader {
    private WaterfallLoader.AdListener listener;
    private List<AdStrategy> allAds;
    private List<AdStrategy> loadedAds;

    public ParallelAdLoader(WaterfallLoader.AdListener listener, List<AdStrategy> list) {
        this.listener = listener;
        allAds = new CopyOnWriteArrayList<>(list);
        loadedAds = new ArrayList<>();
    }

    @Override
    public void initialize() {
        loadedAds.clear();
        loadedAds.addAll(allAds);
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyC-------initializeADStrategyList:" + loadedAds.size());
        for (int i = 0; i < allAds.size(); i++) {
            AdStrategy adStrategy = allAds.get(i);
            adStrategy.setLoadLevel(1);
            adStrategy.setLoadIndex(i + 1);
            adStrategy.setPriorityLoad(false);
            adStrategy.setLoadFinished(false);
            if (listener != null) {
                WindMillError adError = checkLoadError(adStrategy);
                if (adError != null) {
                    listener.onAdLoadFail(adStrategy, adError);
                } else {
                    listener.onAdStart(adStrategy);
                }
            }
        }
    }

    @Override
    public List<AdStrategy> getLoadedAds() {
        return new CopyOnWriteArrayList<>(loadedAds);
    }

    @Override
    public void resetCount() {
        // 所有策略已同时加载，没有可跳过的备份
    }

    @Override
    public synchronized void loadBackupStrategy(AdStrategy failStrategy) {
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyC-------loadBackupStrategy:" + failStrategy.getName());
        // 并行加载没有备份策略
    }
}
