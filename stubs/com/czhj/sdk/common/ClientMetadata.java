// Stand-in: a small working replacement of the outside common library's client metadata (com.czhj), written from its callers.
package com.czhj.sdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowInsets;

/**
 * Holds what the SDK knows about the app and device: the application context, the server-given uid,
 * the app's user id, the window insets; answers the network state.
 */
public class ClientMetadata {

    private static final ClientMetadata instance = new ClientMetadata();

    private volatile Context context;
    private volatile String uid;
    private volatile String userId;
    private volatile WindowInsets windowInsets;

    private ClientMetadata() {
    }

    public static ClientMetadata getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public Context getContext() {
        return context;
    }

    public static String getUid() {
        return instance.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public static String getUserId() {
        return instance.userId;
    }

    public static void setUserId(String userId) {
        instance.userId = userId;
    }

    public void setWindInsets(WindowInsets windowInsets) {
        this.windowInsets = windowInsets;
    }

    public boolean isNetworkConnected(String url) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
