// Stand-in for the Pangle (CSJ) mediation manager of a loaded ad: its eCPM, and destroy, after which the ad stays silent.
package com.bytedance.sdk.openadsdk.mediation;

public class MediationManager {

    private final MediationAdEcpmInfo showEcpm;
    private boolean destroyed;

    public MediationManager(String ecpm) {
        showEcpm = new MediationAdEcpmInfo(ecpm);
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
}
