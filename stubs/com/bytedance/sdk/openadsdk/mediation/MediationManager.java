// Stand-in for the Pangle (CSJ) mediation manager of a loaded ad: its eCPM info (null without an eCPM), and destroy, after which the ad stays silent.
package com.bytedance.sdk.openadsdk.mediation;

import android.os.Handler;
import android.os.Looper;

public class MediationManager {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final MediationAdEcpmInfo showEcpm;
    private boolean destroyed;

    public MediationManager(String ecpm) {
        showEcpm = ecpm == null ? null : new MediationAdEcpmInfo(ecpm);
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return showEcpm;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Posts one step of the ad's life on the main looper; a destroyed ad stays silent. */
    public void post(final Runnable step) {
        handler.post(() -> {
            if (!destroyed) {
                step.run();
            }
        });
    }
}
