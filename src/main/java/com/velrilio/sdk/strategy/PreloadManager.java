/*
 * Runs a limited number of ad strategy loads at once and starts the next one when a load fails.
 * loadBackupStrategies starts the first batch from strategies, and any backup strategies count
 * against the same limit. Each load gets a timeout message on the main-thread handler. When a load
 * fails or times out, the strategy is marked failed, the error is reported, and loadNextBackup
 * starts the following strategy. The first success sets backupIndex to the end of the list, so no
 * more strategies are started.
 */
package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.utils.PointReporter;
import com.velrilio.sdk.controller.BaseAdLoader;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.point.PointEntityWind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreloadManager {

    /**
     * What code for timeout messages. Each message carries its strategy as obj, so
     * removeMessages(messageWhat, strategy) cancels only that strategy's timer.
     */
    private final int messageWhat = 1;
    /*
     * 默认单个策略加载超时（毫秒）
     */
    private long timeoutMillis = 3 * 1000;
    private BaseAdLoader controller;
    /*
     * 已开始预加载的策略
     */
    private Map<String, AdStrategy> preloadMap = new HashMap<>();
    /*
     * 放策略下发response过来的所有策略
     */
    private List<AdStrategy> strategies;
    /**
     * Backup strategies are not loaded here, but their count fills preload slots from the start.
     */
    private List<AdStrategy> backupStrategies;
    /**
     * Index in strategies of the next one to start. 0 means nothing has been started yet, and
     * strategies.size() means no more will be started.
     */
    private int backupIndex = 0;
    /**
     * Slots already in use. It starts at the backup count and drops only when a backup strategy
     * fails while backupIndex is still 0.
     */
    private int preloadedCount;
    private int maxPreloadCount;
    private WaterfallLoader.AdListener callback;

    /**
     * Moving the index to the list size makes the index-based branch of loadNextBackup do nothing,
     * so no further strategies are started.
     */
    public void resetBackupIndex() {
        backupIndex = strategies.size();
    }

    public Map<String, AdStrategy> getPreloadMap() {
        return preloadMap;
    }

    public PreloadListener getPreloadListener() {
        return listener;
    }

    /**
     * A null token removes every pending timeout, for all strategies at once.
     */
    public void cancelTimeouts() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private Handler handler;

    private String tag = PreloadManager.class.getSimpleName();
    private WindMillAdRequest adRequest;

    /*
     * 预加载结果回调
     */
    private PreloadListener listener = new PreloadListener() {

        // Cancels the pending timeout first, so the timeout cannot later report a failure for a
        // strategy that already loaded.
        @Override
        public void onLoadSuccess(AdStrategy strategy, CustomAdapter adapter) {
            handler.removeMessages(messageWhat, strategy);
            strategy.markLoaded(true);
            resetBackupIndex();
        }

        @Override
        public void onLoadFailed(AdStrategy strategy, WMAdapterError adError, String stage) {
            handler.removeMessages(messageWhat, strategy);
            strategy.markFailed(true, adError);
            reportError(strategy, adError);
            // Each failure starts exactly one more strategy (or frees a backup slot), which keeps
            // the number of loads running near maxPreloadCount.
            loadNextBackup(strategy);
            // Only a timeout that happens after the controller is destroyed is also passed to the
            // controller.
            if (adError.getErrorCode() == WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode() && controller != null && controller.destroyed) {
                controller.onAdapterError(strategy, adError);
            }
        }

        @Override
        public void onCancelTimer(AdStrategy strategy) {
            WMLogUtil.d(WMLogUtil.TAG, "WMPreloadManager onCancelTimer " + strategy.getName());
            handler.removeMessages(messageWhat, strategy);
        }


    };


    /**
     * 构造函数，接收必须的参数
     *
     * @param strategies
     * @param count
     * @param callback
     * @param adRequest
     */
    public PreloadManager(BaseAdLoader controller, List<AdStrategy> strategies,
                          List<AdStrategy> backupStrategies, int count,
                          WaterfallLoader.AdListener callback, WindMillAdRequest adRequest) {
        // The handler runs on the main looper, so timeout failures are delivered on the main
        // thread whatever thread started the load.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == messageWhat) {
                    try {
                        if (msg.obj instanceof AdStrategy) {
                            AdStrategy strategy = (AdStrategy) msg.obj;
                            WMLogUtil.d(WMLogUtil.TAG, " WMPreloadManager handleMessage timeout " + strategy.getName());
                            WMAdapterError adError = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                            // A timeout goes through the same failure path as a real load error,
                            // so it also reports the error and starts the next strategy.
                            listener.onLoadFailed(strategy, adError, "ready");
                        }
                    } catch (Throwable e) {
                        WMLogUtil.e(tag, "WMPreloadManager preLoadAd strategy name" + e.getMessage());
                    }
                }
            }
        };
        this.controller = controller;
        this.strategies = strategies;
        this.backupStrategies = backupStrategies;

        this.maxPreloadCount = count;
        // Backup strategies take up slots from the start. For example, count 3 with 1 backup
        // leaves 2 slots for strategies.
        this.preloadedCount = backupStrategies.size();
        this.callback = callback;

        if (adRequest != null) {
            this.adRequest = adRequest;
            // 除广告类型 2 外，超时均为 15 秒
            if (adRequest.getAdType() != 2) {
                timeoutMillis = 15 * 1000;
            }
        }
    }


    /**
     * Marks the strategy as loading, fails it at once if AdLoader.checkLoadError finds a problem,
     * and otherwise arms its timeout before passing it to callback.onAdPreload together with the
     * listener. Any exception is printed and swallowed.
     */
    private void loadStrategy(AdStrategy strategy) {
        try {
            strategy.setLoading(true);
            strategy.setPreloadStarted(true);

            WindMillError windMillError = AdLoader.checkLoadError(strategy);
            if (windMillError != null) {
                PreloadListener preloadListener = this.listener;
                if (preloadListener != null) {
                    // A check failure returns before any timer is armed. Through onLoadFailed it
                    // may call loadNextBackup again within the same call stack.
                    preloadListener.onLoadFailed(strategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()), "load");
                    return;
                }
            }

            // Clears any earlier timer for this strategy so that a reload leaves only one pending
            // timeout.
            handler.removeMessages(messageWhat, strategy);
            Message message = Message.obtain(handler, messageWhat, strategy);
            // A load timeout of 0 on the strategy means it uses the default: 3 s, or 15 s when the
            // request's ad type is not 2.
            if (strategy.getLoadTimeout() != 0) {
                handler.sendMessageDelayed(message, strategy.getLoadTimeout());
            } else {
                handler.sendMessageDelayed(message, timeoutMillis);
            }

            if (callback != null) {
                callback.onAdPreload(strategy, getPreloadListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 按并发数预先加载策略
     */
    public void loadBackupStrategies() {
        // No free slots. Further loads start only when a failure calls loadNextBackup.
        if (maxPreloadCount <= preloadedCount) {
            WMLogUtil.d(tag, "-----------等待ctc执行结果loadBackupStrategy-----------" + (maxPreloadCount - preloadedCount));
            return;
        }

        if (backupStrategies.size() > 0) {
            // Example: 5 strategies, count 3, 1 backup gives backupIndex = min(5, 3 - 1) = 2, so
            // strategies 0 and 1 start now.
            backupIndex = Math.min(strategies.size(), maxPreloadCount - preloadedCount);
        } else {
            backupIndex = Math.min(strategies.size(), maxPreloadCount);
        }
        /*
         * 加载前 backupIndex 个策略
         */

        List<AdStrategy> subList = strategies.subList(0, backupIndex);
        for (int i = 0; i < subList.size(); i++) {
            AdStrategy adStrategy = subList.get(i);
            // Every started strategy is recorded by its unique key, so callers can look it up
            // through getPreloadMap.
            preloadMap.put(adStrategy.getUniqueKey(), adStrategy);
            loadStrategy(adStrategy);
        }
    }

    /**
     * 预加载策略
     */
    public synchronized void loadNextBackup(AdStrategy strategy) {
        // Index 0 means loadBackupStrategies started nothing, so a failure can only open a slot by
        // freeing a backup.
        if (backupIndex == 0) {
            if (backupStrategies.contains(strategy)) {
                preloadedCount--;
            }

            if (maxPreloadCount <= preloadedCount) {
                return;
            }
            // Exactly one strategy, the first one, is started here. Later failures continue from
            // index 1.
            backupIndex = 1;
            /*
             * 从第一个策略开始加载
             */
            for (int i = 0; i < backupIndex; i++) {
                AdStrategy adStrategy = strategies.get(i);
                preloadMap.put(adStrategy.getUniqueKey(), adStrategy);
                loadStrategy(adStrategy);
            }

        } else if (backupIndex < strategies.size()) {
            /*
             * 加载 backupIndex 处的下一个策略
             */
            AdStrategy adStrategy = strategies.get(backupIndex);
            WMLogUtil.d(WMLogUtil.TAG, " WMPreloadManager loadBackupStrategy backupIndex " + backupIndex + " name " + adStrategy.getName());
            // The index is advanced before loadStrategy runs. A synchronous failure inside it
            // re-enters this method (the lock is reentrant), and it must pick the next strategy,
            // not this one again.
            backupIndex++;
            if (preloadMap != null) {
                preloadMap.put(adStrategy.getUniqueKey(), adStrategy);
            }
            loadStrategy(adStrategy);
        }


    }

    /**
     * 上报预加载失败
     *
     * @param adStrategy
     * @param error
     */
    private void reportError(AdStrategy adStrategy, WMAdapterError error) {
        PointReporter.report("error", "ready", adRequest, adStrategy, error.getErrorCode(), error.getExternalErrorCode(), error.getMessage(), new PointReporter.ExtraFiller() {
            @Override
            public void onAddExtra(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind extra = (PointEntityWind) entity;
                    if (controller != null) {
                        // Execution scene is "0" when the controller has been destroyed and "1"
                        // otherwise.
                        extra.setExecution_scene(controller.destroyed ? "0" : "1");
                    }

                    if (adRequest != null && !TextUtils.isEmpty(adRequest.getLoadId())) {
                        extra.setLoad_id(adRequest.getLoadId());
                    }
                }
            }
        });
    }

    /**
     * Load outcomes for one strategy. Each method also clears that strategy's pending timeout.
     */
    public interface PreloadListener {

        void onLoadSuccess(AdStrategy strategy, CustomAdapter customAdapter);

        void onLoadFailed(AdStrategy strategy, WMAdapterError error, String stage);

        void onCancelTimer(AdStrategy strategy);
    }


}
