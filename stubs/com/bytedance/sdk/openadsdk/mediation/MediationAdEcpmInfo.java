// Stand-in for the Pangle (CSJ) eCPM info: the eCPM set through TTAdSdk.setEcpm.
package com.bytedance.sdk.openadsdk.mediation;

public class MediationAdEcpmInfo {

    private final String ecpm;

    MediationAdEcpmInfo(String ecpm) {
        this.ecpm = ecpm;
    }

    public String getEcpm() {
        return ecpm;
    }
}
