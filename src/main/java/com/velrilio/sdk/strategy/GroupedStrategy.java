/*
 * Loads ad strategies group by group. The list is cut into consecutive groups of maxCount and
 * every ad of the first group is started together. The next group is started only when every ad of
 * the current one has been reported through loadBackupStrategy. The first priority ad is started
 * early when it is not in the first group. Each started ad gets its level (group number from 1)
 * and its position within the group, and an ad for which checkLoadError returns an error is
 * reported as a load failure instead.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 分组竞价:通过预设的分组数与层级的配置决定PlacementId的去向
 */
public class GroupedStrategy extends AdLoader {
    private WaterfallLoader.AdListener listener;
    private List<List<AdStrategy>> groups;
    private List<AdStrategy> activeAds;
    private List<AdStrategy> priorityAds;
    private int groupSize;
    private int currentGroup = 0;

    public GroupedStrategy(WaterfallLoader.AdListener listener, List<AdStrategy> list, int maxCount) {
        this.listener = listener;
        this.groupSize = maxCount;
        this.groups = new ArrayList<>();
        activeAds = new ArrayList<>();
        priorityAds = new ArrayList<>();
        // Copies the input, so later changes by the caller do not reshape the groups; the groups
        // are subList views of this copy.
        splitIntoGroups(new CopyOnWriteArrayList(list));
    }

    private void splitIntoGroups(List<AdStrategy> allAds) {
        // A non-positive maxCount gives one group with everything. Example: 7 ads with maxCount 3
        // give (7+2)/3 = 3 groups holding positions 0-2, 3-5 and 6. An empty list still gives one
        // empty group, so initialize can read group 0.
        int groupSize = this.groupSize <= 0 ? allAds.size() : Math.min(allAds.size(), this.groupSize);
        if (groupSize < allAds.size()) {
            int totalSize = allAds.size();
            int numberOfGroups = (totalSize + groupSize - 1) / groupSize;

            for (int i = 0; i < numberOfGroups; i++) {
                int start = i * groupSize;
                int end = Math.min(start + groupSize, totalSize);
                List<AdStrategy> group = allAds.subList(start, end);
                groups.add(group);
            }
        } else {
            groups.add(allAds);
        }
        // Priority ads are collected in list order; initialize uses only the first.
        for (int i = 0; i < allAds.size(); i++) {
            AdStrategy ad = allAds.get(i);
            if (ad.isPriority()) {
                priorityAds.add(ad);
            }
        }
    }

    @Override
    public List<AdStrategy> getLoadedAds() {
        // Snapshot of the current group's ads that have not yet been reported.
        return new CopyOnWriteArrayList<>(activeAds);
    }

    @Override
    public void resetCount() {
        // Pushes the index to the end, so the next loadBackupStrategy moves past the last group
        // and starts nothing until initialize sets it back to 0.
        currentGroup = groups.size();
    }

    @Override
    public void initialize() {
        currentGroup = 0;
        List<AdStrategy> group = groups.get(0);
        activeAds.clear();
        activeAds.addAll(group);
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyB-------initializeADStrategyList:" + groupSize + ":" + activeAds.size() + ":" + priorityAds.size());
        //1、预加载
        if (priorityAds.size() > 0) {
            // The first priority ad is preloaded only when it lies outside group 0, so it is never
            // started twice.
            AdStrategy priorityStrategy = priorityAds.get(0);
            if (!activeAds.contains(priorityStrategy)) {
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
        //2、默认加载
        for (int i = 0; i < group.size(); i++) {
            // Every ad of group 0 is reset to level 1, a 1-based index, not finished and not a
            // priority load.
            AdStrategy adStrategy = group.get(i);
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

    /**
     * 更新广告池
     */
    @Override
    public synchronized void loadBackupStrategy(AdStrategy adStrategy) {
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyB-------loadBackupStrategy-----1:" + currentGroup + ":" + adStrategy.getName());
        if (activeAds != null) {
            // The reported ad leaves the pool; while others of the group are still pending,
            // nothing more happens.
            if (activeAds.contains(adStrategy)) {
                activeAds.remove(adStrategy);
            }
            if (activeAds.size() > 0) {
                return;
            }
        }
        // Group exhausted, so move on. Example with groups of 3: when the last of ads 1-3 reports,
        // currentGroup becomes 1 and ads 4-6 are handed to the listener with level 2.
        currentGroup += 1;
        WMLogUtil.d(WMLogUtil.TAG, "WMStrategyB-------loadBackupStrategy-----2:" + currentGroup + ":" + groups.size());
        if (currentGroup < groups.size()) {
            List<AdStrategy> backupStrategyList = groups.get(currentGroup);
            activeAds.clear();
            activeAds.addAll(backupStrategyList);
            //剩余组的广告，全部请求
            for (int i = 0; i < backupStrategyList.size(); i++) {
                AdStrategy backupStrategy = backupStrategyList.get(i);
                backupStrategy.setLoadLevel(currentGroup + 1);
                backupStrategy.setLoadIndex(i + 1);
                backupStrategy.setPriorityLoad(false);
                backupStrategy.setLoadFinished(false);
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
}
