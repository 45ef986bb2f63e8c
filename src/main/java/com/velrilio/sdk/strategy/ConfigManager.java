/*
 * Keeps the single SDK configuration in effect and the endpoint URLs derived from it. On the first
 * getInstance call the constructor builds a hard-coded default config. It then loads a cached copy
 * from the storage directory only when the version string saved in shared preferences equals
 * sdkVersion, and falls back to the default otherwise. Each applied config is pushed into the
 * shared Config and TrackManager objects and reported to the update listener. Remote refresh runs
 * on the main-thread Handler: postRefresh or a scheduled refreshTask calls fetchConfig, and a good
 * response is applied, cached and followed by another delayed refresh; getters read the active
 * config and replace out-of-range values with defaults.
 */
package com.velrilio.sdk.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.Config;
import com.czhj.sdk.common.network.Networking;
import com.czhj.sdk.common.track.TrackManager;
import com.czhj.volley.RequestQueue;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.controller.PrivacyConfig;
import com.velrilio.sdk.models.Android;
import com.velrilio.sdk.models.Common;
import com.velrilio.sdk.models.CommonEndpointsConfig;
import com.velrilio.sdk.models.SdkConfig;
import com.velrilio.sdk.models.SdkConfigResponse;
import com.velrilio.sdk.utils.PrefsProvider;
import com.velrilio.sdk.utils.StorageDirProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * SDK配置管理：默认配置、本地缓存配置以及定时拉取远程配置
 */
public class ConfigManager {

    // ==================== 常量定义 ====================
    
    /** 当前SDK版本号 */
    private final String sdkVersion = "tb-3.9.1";
    
    /** Config版本号，用于控制配置缓存 */
    private static final String configVersionKey = "sdkConfigVer";
    
    /** Config缓存文件名 */
    private static final String configFileName = "/tb_config";
    
    /** 默认刷新间隔（秒） */
    private static final int DEFAULT_REFRESH_INTERVAL_SECONDS = 1000;
    
    /** 最小刷新间隔（毫秒） */
    private static final int MIN_REFRESH_INTERVAL_MS = 30000;
    
    /** 最小日志发送间隔（秒） */
    private static final int MIN_SEND_LOG_INTERVAL = 3;
    
    /** 默认日志记录最大条数 */
    private static final int DEFAULT_MAX_LOG_RECORDS = 100;
    
    /** 最小日志记录最大条数 */
    private static final int MIN_LOG_RECORDS = 10;
    
    /** 默认跟踪过期时间（秒） */
    private static final int DEFAULT_TRACKING_EXPIRATION_TIME = 86400;
    
    /** 最小跟踪过期时间（秒） */
    private static final int MIN_TRACKING_EXPIRATION_TIME = 1;
    
    /** 默认跟踪重试间隔（秒） */
    private static final int DEFAULT_TRACKING_RETRY_INTERVAL = 180;
    
    /** 最小跟踪重试间隔（秒） */
    private static final int MIN_TRACKING_RETRY_INTERVAL = 10;
    
    /** 默认广告过期时间（秒） */
    private static final long DEFAULT_READY_EXPIRE_TIME = 900L;
    
    /** 最小广告过期时间（秒） */
    private static final long MIN_READY_EXPIRE_TIME = 1L;
    
    /** 默认超时时间（毫秒） */
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    // ==================== 静态字段 ====================
    
    /** 单例实例 */
    private static volatile ConfigManager instance;
    
    /** 基础配置URL */
    private static String baseConfigUrl = "";
    
    /** 覆盖配置URL */
    private static String overrideConfigUrl = "";
    
    /** 超时键后缀 */
    public static String timeoutKeySuffix = "_timeout";
    
    /** 是否处于重试状态 */
    private static boolean retrying = false;
    
    /** 调试模式开关 */
    private static boolean debugEnabled;

    // ==================== 实例字段 ====================
    
    /** 配置刷新间隔（毫秒） */
    private long configRefreshMillis = 0;
    
    /** 已应用的配置 */
    private SdkConfig appliedConfig = null;
    
    /** 策略请求地址 */
    private String strategyUrl = "https://api.mediation.example/strategy/v6";
    
    /** Bidding请求地址 */
    private String biddingUrl = "https://api.mediation.example/waterfall/v1";
    
    /** 日志上报地址 */
    private String logUrl = "https://log.mediation.example/log";
    
    /** 默认配置 */
    private SdkConfig defaultConfig = null;
    
    /** 主线程Handler */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /** 是否自动刷新 */
    private boolean autoRefresh = true;
    
    /** 刷新任务 */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Every posted or delayed refresh ends here; because the same Runnable instance is
            // always posted, cancelRefresh can remove any pending copy before a new one is queued.
            fetchConfig();
        }
    };
    
    /** 配置更新监听器 */
    private ConfigUpdateListener updateListener;

    // ==================== 主要方法 ====================

    /**
     * 构建默认配置
     */
    private void buildDefaultConfig() {
        // Built only once. The fallback endpoints are the same instance URL fields the getters
        // fall back to, and configRefresh is in seconds, so 1000 here becomes a 1,000,000 ms delay
        // after applyConfig.
        if (defaultConfig == null) {
            SdkConfig.Builder builder = new SdkConfig.Builder();
            
            // Common配置
            Common.Builder common = new Common.Builder();
            CommonEndpointsConfig.Builder endpoints = new CommonEndpointsConfig.Builder();
            endpoints.log(logUrl);
            endpoints.strategy(strategyUrl);
            endpoints.bidding_url(biddingUrl);
            endpoints.config("https://cfg.mediation.example/w/config");
            
            common.endpoints(endpoints.build());
            common.configRefresh(DEFAULT_REFRESH_INTERVAL_SECONDS);
            // Location upload, boot mark, the OAID API, permission use and crash reporting all
            // start off until a server config says otherwise.
            common.disable_up_location(true);
            common.is_gdpr_region(false);
            common.enable_debug_level(false);
            
            // Android配置
            Android.Builder android = new Android.Builder();
            android.disable_boot_mark(true);
            android.oaid_api_is_disable(true);
            android.enable_permission(false);
            android.enable_report_crash(false);
            
            builder.common_config(common.build());
            builder.android_config(android.build());
            defaultConfig = builder.build();
        }
    }

    /**
     * True after a failed config request until the next successful response;
     * requestConfigFromServer uses it so a run of failures gets only one immediate retry before
     * falling back to the delayed schedule.
     */
    public static boolean isRetrying() {
        return retrying;
    }

    /**
     * Order matters: the default must exist before loadCachedConfig, which falls back to it. No
     * listener can be set yet, so this first apply notifies nobody.
     */
    private ConfigManager() {
        buildDefaultConfig();
        loadCachedConfig();
    }

    /**
     * removeCallbacks drops every pending post of refreshTask, so after a reschedule at most one
     * refresh is waiting.
     */
    private void cancelRefresh() {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(refreshTask);
        }
    }

    /**
     * 配置更新监听器
     */
    public interface ConfigUpdateListener {
        void onConfigUpdated();
    }

    /**
     * 设置配置更新监听器
     */
    public ConfigManager setUpdateListener(ConfigUpdateListener listener) {
        // Returns the shared instance so the call can be chained; the listener is called from each
        // later applyConfig.
        this.updateListener = listener;
        return instance;
    }

    /**
     * 加载缓存
     */
    private void loadCachedConfig() {
        // Without client metadata there is no context for preferences, so only the default is
        // applied.
        if (ClientMetadata.getInstance() == null) {
            applyConfig(defaultConfig);
            return;
        }

        SharedPreferences preferences = PrefsProvider.getSharedPreferences(ClientMetadata.getInstance().getContext());
        ObjectInputStream objectInputStream = null;
        String configVersion = preferences.getString(configVersionKey, null);
        File cacheFile = new File(StorageDirProvider.getStorageDir() + configFileName);
        // The cache file is used only when the stored marker equals this sdkVersion (saveConfig
        // writes it); a missing or different marker ignores the file and applies the default.
        if (sdkVersion.equals(configVersion) && cacheFile.exists()) {
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(cacheFile));
                SdkConfig config = SdkConfig.ADAPTER.decode(objectInputStream);
                applyConfig(config);
            } catch (Throwable e) {
                // Any open or decode failure, such as a corrupt file, falls back to the default
                // config.
                applyConfig(defaultConfig);
                WMLogUtil.e(e.getMessage());
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (Throwable e) {
                        WMLogUtil.e(e.getMessage());
                    }
                }
            }
        } else {
            applyConfig(defaultConfig);
        }
    }

    /**
     * 请求拉配置
     */
    private void fetchConfig() {
        if (ClientMetadata.getInstance() == null) {
            return;
        }
        // A request is sent only with network access and permission to collect personal
        // information; otherwise this attempt is skipped and retried after the normal delay, so
        // the refresh loop keeps running.
        if (ClientMetadata.getInstance().isNetworkConnected(getConfigUrl()) && PrivacyConfig.canCollectPersonalInformation()) {
            requestConfigFromServer();
        } else{
            WMLogUtil.e( "Can't load an ad because " +  " is no network or can not CollectPersonalInformation");
            scheduleRefresh();
        }
    }

    private void requestConfigFromServer() {
        RequestQueue queue = Networking.getRequestQueue();
        // Each callback branch ends in exactly one further refresh, either delayed or immediate.
        ConfigRequest request = new ConfigRequest(getConfigUrl(), new ConfigRequest.ConfigResponseListener() {
            @Override
            public void onResponse(SdkConfigResponse sdkConfigResponse) {
                WMLogUtil.dd(WMLogUtil.TAG,"SdkConfigResponse:" + sdkConfigResponse.toString());
                // Any delivered response, good or bad, ends the retry streak.
                retrying = false;
                SdkConfig config = sdkConfigResponse.config;
                // Only a zero code with a config body replaces and caches the config; an error
                // response keeps the current one.
                if (sdkConfigResponse.code == 0 && config != null) {
                    applyConfig(config);
                    saveConfig(config);
                } else {
                    WMLogUtil.e("ConfigResponseError:" + sdkConfigResponse.error_message);
                }
                scheduleRefresh();
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                WMLogUtil.e("ConfigResponseError:" + error.toString());
                // After a failure, later requests go to the config endpoint of the active config
                // (or the built-in one) with query parameters; this static override stays until
                // setOverrideConfigUrl changes it.
                overrideConfigUrl = buildConfigUrl();
                // First failure: retry at once with retrying set. A second consecutive failure
                // waits for the delayed schedule instead.
                if(isRetrying()){
                    scheduleRefresh();
                }else {
                    retrying = true;
                    mainHandler.post(refreshTask);
                }
            }
        });
        // With no queue nothing is sent, so another attempt is scheduled to keep the loop alive.
        if (queue == null) {
            WMLogUtil.e("queue is null");
            scheduleRefresh();
        }else {
            queue.add(request);
            WMLogUtil.i(WMLogUtil.TAG,"start update sdk config");
        }
    }

    /**
     * Example: configRefresh 10 s gives 10,000 ms, raised to the 30,000 ms floor; the default 1000
     * s gives 1,000,000 ms. With autoRefresh false nothing is queued after the cancel.
     */
    private void scheduleRefresh() {
        cancelRefresh();
        if (autoRefresh) {
            mainHandler.postDelayed(refreshTask, Math.max(MIN_REFRESH_INTERVAL_MS, configRefreshMillis));
        }
    }

    /**
     * Joins buildQueryParams with '?' when the endpoint has no query yet and '&' when it does; any
     * exception while reading the endpoints, such as a null endpoints object, falls through to the
     * built-in address.
     */
    private String buildConfigUrl() {
        try {
            String url = getCommonConfig().endpoints.config;
            if (!TextUtils.isEmpty(url)) {
                if (url.indexOf('?') == -1) {
                    return url + "?" + buildQueryParams();
                } else {
                    return url + "&" + buildQueryParams();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "https://cfg.mediation.example/w/config" + "?" + buildQueryParams();
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Reads as disabled whenever there is no config or no Android section.
     */
    public boolean isOaidApiDisabled() {
        // 配置未更新前也保持oaid关闭请求
        if (getActiveConfig() == null || getAndroidConfig() == null) {
            return true;
        }
        return getAndroidConfig().oaid_api_is_disable;
    }

    public boolean isBootMarkDisabled() {
        // 配置未更新前也保持关闭请求
        if (getActiveConfig() == null || getAndroidConfig() == null) {
            return true;
        }
        return getAndroidConfig().disable_boot_mark;
    }

    /**
     * The default until a config is applied; appliedConfig never returns to null because
     * applyConfig ignores null input.
     */
    public SdkConfig getActiveConfig() {
        return appliedConfig == null ? defaultConfig : appliedConfig;
    }

    public Common getCommonConfig() {
        return getActiveConfig().common_config;
    }

    public Android getAndroidConfig() {
        return getActiveConfig().android_config;
    }

    public String getLogUrl() {
        // Example: an endpoint already containing '?a=1' gets '&appId=...&sdkVersion=...'
        // appended, one without a query gets '?' instead; an empty endpoint uses the instance
        // fallback.
        String url = getCommonConfig().endpoints.log;
        if (!TextUtils.isEmpty(url)) {
            if (url.indexOf('?') == -1) {
                return url + "?" + buildQueryParams();
            } else {
                return url + "&" + buildQueryParams();
            }
        }
        return logUrl + "?" + buildQueryParams();
    }

    public String getStrategyUrl() {
        // Same joining rule as getLogUrl, with the strategy endpoint and its fallback.
        String url = getCommonConfig().endpoints.strategy;
        if (!TextUtils.isEmpty(url)) {
            if (url.indexOf('?') == -1) {
                return url + "?" + buildQueryParams();
            } else {
                return url + "&" + buildQueryParams();
            }
        }
        return strategyUrl + "?" + buildQueryParams();
    }

    public String getBiddingUrl() {
        // Same joining rule as getLogUrl, with the bidding endpoint and its fallback.
        String url = getCommonConfig().endpoints.bidding_url;
        if (!TextUtils.isEmpty(url)) {
            if (url.indexOf('?') == -1) {
                return url + "?" + buildQueryParams();
            } else {
                return url + "&" + buildQueryParams();
            }
        }
        return biddingUrl + "?" + buildQueryParams();
    }

    public int getMaxSendLogRecords() {
        int maxRecords = getCommonConfig().max_send_log_records;
        // Values under 10 count as unset: 5 becomes 100, 20 stays 20.
        return maxRecords < MIN_LOG_RECORDS ? DEFAULT_MAX_LOG_RECORDS : maxRecords;
    }

    public boolean isLogEncrypted() {
        // Off when there is no common section.
        return getCommonConfig() != null ? getCommonConfig().log_enc : false;
    }

    public int getTrackingExpirationTime() {
        if (getCommonConfig() != null) {
            // Anything under 1 second, such as 0, becomes 86400 seconds.
            return getCommonConfig().tracking_expiration_time < MIN_TRACKING_EXPIRATION_TIME ? 
                   DEFAULT_TRACKING_EXPIRATION_TIME : getCommonConfig().tracking_expiration_time;
        } else {
            return DEFAULT_TRACKING_EXPIRATION_TIME;
        }
    }

    public int getTrackingRetryInterval() {
        if (getCommonConfig() != null) {
            // Under 10 seconds falls back to 180: 5 becomes 180, 60 stays 60.
            return getCommonConfig().tracking_retry_interval < MIN_TRACKING_RETRY_INTERVAL ? 
                   DEFAULT_TRACKING_RETRY_INTERVAL : getCommonConfig().tracking_retry_interval;
        } else {
            return DEFAULT_TRACKING_RETRY_INTERVAL;
        }
    }

    public int getSendLogInterval() {
        int interval = getCommonConfig().send_log_interval;
        // Raised to the floor rather than defaulted: 1 becomes 3, 10 stays 10.
        return interval < MIN_SEND_LOG_INTERVAL ? MIN_SEND_LOG_INTERVAL : interval;
    }

    public List<Integer> getDclogBlacklist() {
        return getCommonConfig().dclog_blacklist;
    }

    public boolean isDebugLevelEnabled() {
        // A null flag counts as unset and reads as false.
        return getActiveConfig() != null && getCommonConfig().enable_debug_level != null ? 
               getCommonConfig().enable_debug_level : false;
    }

    public long getReadyExpireMillis() {
        // Zero or negative becomes 900 seconds; the result is in milliseconds, so 60 gives 60,000.
        long expireSeconds = getCommonConfig().ready_expire_timestamp < MIN_READY_EXPIRE_TIME ? 
                            DEFAULT_READY_EXPIRE_TIME : getCommonConfig().ready_expire_timestamp;
        return expireSeconds * 1000L;
    }

    public long getLoadIntervalMillis() {
        Integer interval = getCommonConfig().load_interval;
        // Missing or non-positive intervals return 0; 5 seconds gives 5000 ms.
        if (interval == null || interval < 1) {
            return 0;
        }
        return interval * 1000;
    }

    public boolean isUpLocationDisabled() {
        // A null flag reads as true, keeping location upload off.
        return getActiveConfig() != null && getCommonConfig().disable_up_location != null ? 
               getCommonConfig().disable_up_location : true;
    }

    public int getReportLogLevel() {
        return getActiveConfig() != null && getAndroidConfig() != null ? 
               getAndroidConfig().report_log : 0;
    }

    public int getDisableUpOaid() {
        return getActiveConfig() != null && getAndroidConfig() != null ? 
               getAndroidConfig().disable_up_oaid : 0;
    }

    public boolean isPermissionEnabled() {
        return getActiveConfig() != null && getAndroidConfig() != null ? 
               getAndroidConfig().enable_permission : false;
    }

    public boolean isReportCrashEnabled() {
        return getActiveConfig() != null && getAndroidConfig() != null ? 
               getAndroidConfig().enable_report_crash : false;
    }

    private void applyConfig(SdkConfig config) {
        // Configs without a common section are ignored, so the getters below can rely on it being
        // present.
        if (config == null || config.common_config == null) {
            return;
        }
        // Set before the calls below because every getter they use reads the active config.
        appliedConfig = config;
        Common common = config.common_config;
        // configRefresh is in seconds and is stored as milliseconds for scheduleRefresh.
        configRefreshMillis = common.configRefresh * 1000;
        
        // 通知监听器
        if (updateListener != null) {
            updateListener.onConfigUpdated();
        }
        
        // 更新Config
        Config.sharedInstance().update(debugEnabled, isBootMarkDisabled(),
                isOaidApiDisabled(), getDisableUpOaid(), getLogUrl(), getSendLogInterval(),
                getMaxSendLogRecords(), isLogEncrypted());
        TrackManager manager = TrackManager.getInstance();
        // Tracking expiry and retry interval are passed in seconds after the getters replace
        // out-of-range values.
        manager.setRetryExpiredTime(getTrackingExpirationTime());
        manager.setRetryInterval(getTrackingRetryInterval());
    }

    private void saveConfig(SdkConfig config) {
        if (config == null) {
            return;
        }
        // The old file is removed and the directory created before writing; the version marker
        // that loadCachedConfig checks is set only after the config has been encoded.
        File file = new File(StorageDirProvider.getStorageDir() + configFileName);
        if (file.exists()) {
            file.delete();
        }
        file.getParentFile().mkdirs();
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            config.encode(objectOutputStream);
            // 保存版本号，加载缓存时据此判断缓存配置是否可用
            SharedPreferences preferences = PrefsProvider.getSharedPreferences(ClientMetadata.getInstance().getContext());
            preferences.edit().putString(configVersionKey, sdkVersion).apply();
        } catch (IOException e) {
            WMLogUtil.e(e.getMessage());
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    WMLogUtil.e(e.getMessage());
                }
            }
        }
    }

    public static String setOverrideConfigUrl(String url) {
        // Any non-empty value wins over every other choice in getConfigUrl; an empty string
        // restores the normal order.
        overrideConfigUrl = url;
        return overrideConfigUrl;
    }

    /**
     * Query string added to every endpoint: the app id and a fixed SDK version string.
     */
    public static String buildQueryParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("appId=").append(WindMillAd.sharedAds().getAppId())
                .append("&sdkVersion=").append("3.9.1");
        return sb.toString();
    }

    public void postRefresh() {
        // Runs a refresh as soon as the main looper is free, replacing any pending delayed one.
        cancelRefresh();
        if(mainHandler!=null){
            mainHandler.post(refreshTask);
        }
    }

    public static boolean setRetrying(boolean retrying) {
        ConfigManager.retrying = retrying;
        return retrying;
    }

    public static String getConfigUrl() {
        // Order of choice: the override exactly as given, with no query added, then the base URL
        // plus query, then the built-in address plus query.
        if (!TextUtils.isEmpty(overrideConfigUrl)) {
            return overrideConfigUrl;
        } else if (!TextUtils.isEmpty(baseConfigUrl)) {
            return baseConfigUrl + "?" + buildQueryParams();
        } else {
            return "https://api.mediation.example/w/config" + "?" + buildQueryParams();
        }
    }

    public static String getExtConfigUrl() {
        return "https://api.mediation.example/extconfig?" + buildQueryParams();
    }

    /**
     * Double-checked locking on the volatile field creates one instance; construction reads the
     * cache file, so the first call does disk work on the calling thread.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public long getRequestTimeout(String name) {
        // 获取指定名称的请求超时时间
        try {
            Context context = ClientMetadata.getInstance().getContext();
            SharedPreferences preferences = PrefsProvider.getSharedPreferences(context);
            // Reads the int stored under name plus timeoutKeySuffix, giving 45000 when the key is
            // absent or any exception occurs.
            return preferences.getInt(name + timeoutKeySuffix, 45000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 45000;
    }

    public int getDefaultTimeout(String key) {
        try {
            Context context = ClientMetadata.getInstance().getContext();
            SharedPreferences preferences = PrefsProvider.getSharedPreferences(context);
            // Same lookup as getRequestTimeout but with the 5000 ms default.
            return preferences.getInt(key + timeoutKeySuffix, DEFAULT_TIMEOUT_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DEFAULT_TIMEOUT_MS;
    }
}
