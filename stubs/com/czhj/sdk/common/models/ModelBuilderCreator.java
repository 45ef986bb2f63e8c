// Stand-in: a small working replacement of the outside common library's model factory (com.czhj), written from its callers.
package com.czhj.sdk.common.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.czhj.sdk.common.ClientMetadata;

import java.util.Locale;

/**
 * Returns the request model builders, filled from the app context where it knows the values.
 */
public class ModelBuilderCreator {

    public static App.Builder createApp() {
        App.Builder builder = new App.Builder();
        Context context = ClientMetadata.getInstance().getContext();
        if (context != null) {
            builder.app_package(context.getPackageName());
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                builder.app_version(nonNull(info.versionName));
            } catch (Exception e) {
                // version unknown
            }
        }
        return builder;
    }

    public static Device.Builder createDevice(Context context) {
        Device.Builder builder = new Device.Builder()
                .os_version(nonNull(Build.VERSION.RELEASE))
                .api_level(Build.VERSION.SDK_INT)
                .vendor(nonNull(Build.MANUFACTURER))
                .model(nonNull(Build.MODEL))
                .language(Locale.getDefault().getLanguage());
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            builder.screen_width(metrics.widthPixels).screen_height(metrics.heightPixels).screen_density(metrics.density);
        }
        return builder;
    }

    public static DeviceId.Builder createDeviceId(Context context) {
        DeviceId.Builder builder = new DeviceId.Builder();
        String uid = ClientMetadata.getUid();
        if (uid != null) {
            builder.uid(uid);
        }
        String userId = ClientMetadata.getUserId();
        if (userId != null) {
            builder.user_id(userId);
        }
        return builder;
    }

    public static Network.Builder createNetwork(Context context) {
        Network.Builder builder = new Network.Builder();
        if (context == null) {
            return builder;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        builder.connection_type(connectionType(info));
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            builder.operator_name(nonNull(telephony.getNetworkOperatorName()));
        }
        return builder;
    }

    public static AdSlot.Builder createAdSlot() {
        return new AdSlot.Builder();
    }

    public static WXProgramReq.Builder createWXProgramReq() {
        return new WXProgramReq.Builder();
    }

    /**
     * 0 none/unknown, 1 wifi, 2 mobile, 3 ethernet.
     */
    private static int connectionType(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            case ConnectivityManager.TYPE_ETHERNET:
                return 3;
            default:
                return 0;
        }
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
