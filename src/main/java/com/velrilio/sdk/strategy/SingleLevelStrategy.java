/*
 * Loads ad strategies as a sliding window over one list. The first maxCount ads start at once, and
 * each time an ad in the window reports through loadBackupStrategy it is replaced by the next
 * unstarted ad. activeCount marks the next unstarted position and loadLevel counts the
 * replacements made. The first priority ad is preloaded if it falls outside the initial window,
 * and an ad for which checkLoadError returns an error is reported as a load failure rather than
 * started.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 单层级竞价
 */
public class SingleLevelStrategy extends AdLoader {
    private WaterfallLoader.AdListener listener;
    private List<AdStrategy> allAds;
    private List<AdStrategy> loadedAds;
    private List<AdStrategy> priorityAds;
    private int maxCount;

    /**
     * Starts at 1 and grows by one per backup ad, so each backup gets its own level; initialize
     * does not reset it.
     */
    public int loadLevel;
    /**
     * Position in allAds of the next ad not yet started; equals allAds.size() once none remain.
     */
    private int activeCount = 0;

    public SingleLevelStrategy(WaterfallLoader.AdListener listener, List<AdStrategy> list, int maxCount) {
        this.listener = listener;
        allAds = new CopyOnWriteArrayList<>(list);
        this.maxCount = maxCount;
        loadedAds = new ArrayList<>();
        priorityAds = new ArrayList<>();
        loadLevel = 1;
        for (int i = 0; i < allAds.size(); i++) {
            AdStrategy ad = allAds.get(i);
            if (ad.isPriority()) {
                priorityAds.add(ad);
            }
        }
    }

    @Override
    public void initialize() {
        // Window size: all ads when maxCount is non-positive, otherwise at most maxCount; an empty
        // list gives 0 and nothing starts.
        int max = maxCount <= 0 ? allAds.size() : Math.min(allAds.size(), maxCount);
        activeCount = max;
        loadedAds.clear();
        loadedAds.addAll(allAds.subList(0, max));
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyA-------initializeADStrategyList:" + maxCount + ":" + loadedAds.size() + ":" + priorityAds.size());
        //1、预加载
        if (priorityAds.size() > 0) {
            AdStrategy priorityStrategy = priorityAds.get(0);
            // Skipped when the priority ad is already in the window, so it is not started twice.
            if (!loadedAds.contains(priorityStrategy)) {
                priorityStrategy.setPriorityLoad(true);
                if (listener != null) {
                    WindMillError adError = checkLoadError(priorityStrategy);
                    if (adError != null) {
                        listener.onAdLoadFail(priorityStrategy, adError);
                    } else {
                        listener.onAdStart(priorityStrategy);
                    }
                }
            }
        }
        //2、正常加载
        for (int i = 0; i < max; i++) {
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
        // Marks every ad as used, so later loadBackupStrategy calls start nothing.
        activeCount = allAds.size();
    }

    @Override
    public synchronized void loadBackupStrategy(AdStrategy failStrategy) {
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyA-------loadBackupStrategy:" + activeCount + ":" + failStrategy.getName());
        // Reports from ads outside the window, such as a preloaded priority ad, do not trigger a
        // backup.
        if (loadedAds != null && !loadedAds.contains(failStrategy)) {
            WMLogUtil.d(WMLogUtil.TAG, "-------------loadBackupStrategy---A-----------");
            return;
        }
        // Example: with 5 ads and maxCount 2, ads 1-2 start at level 1; when ad 1 reports, ad 3
        // starts with level 2 and index 3, activeCount becomes 3 and the window holds ads 2 and 3.
        if (activeCount < allAds.size()) {
            loadLevel++;
            AdStrategy backupStrategy = allAds.get(activeCount);
            backupStrategy.setLoadLevel(loadLevel);
            backupStrategy.setLoadIndex(activeCount + 1);
            backupStrategy.setPriorityLoad(false);
            backupStrategy.setLoadFinished(false);
            activeCount += 1;
            if (loadedAds != null) {
                // The window keeps its size: the reporting ad is swapped for the new one.
                loadedAds.remove(failStrategy);
                loadedAds.add(backupStrategy);
            }
            if (listener != null) {
                WindMillError adError = checkLoadError(backupStrategy);
                if (adError != null) {
                    listener.onAdLoadFail(backupStrategy, adError);
                } else {
                    listener.onAdCancel(backupStrategy);
                }
            }
        }
    }
}
