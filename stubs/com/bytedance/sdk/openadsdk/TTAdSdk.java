// Stand-in for the Pangle (CSJ) SDK entry point: no ad service, loads answer with the eCPM and failing code id set here.
package com.bytedance.sdk.openadsdk;

/**
 * A test or the example sets what the stand-in answers: the eCPM of loaded ads (null: no eCPM) and a code id
 * whose loads fail (null: every load succeeds). The values are read when a load starts.
 */
public class TTAdSdk {

    private static final TTAdManager adManager = new TTAdManager();

    private static volatile String ecpm;
    private static volatile String failingCodeId;

    public static TTAdManager getAdManager() {
        return adManager;
    }

    public static void setEcpm(String ecpm) {
        TTAdSdk.ecpm = ecpm;
    }

    public static void setFailingCodeId(String codeId) {
        failingCodeId = codeId;
    }

    static String getEcpm() {
        return ecpm;
    }

    static boolean isFailing(String codeId) {
        return failingCodeId != null && failingCodeId.equals(codeId);
    }
}
