/*
 * Builds a SingleLevelStrategy over the given strategies with 0 as its third argument, leaving all
 * loading behavior to that class.
 */
package com.velrilio.sdk.strategy;

import java.util.List;

/**
 * 并行竞价：所有策略同时加载，没有备份层级（即不限并发数的单层级竞价）
 */
public class ParallelAdLoader extends SingleLevelStrategy {

    public ParallelAdLoader(WaterfallLoader.AdListener listener, List<AdStrategy> list) {
        super(listener, list, 0);
    }
}
