/*
 * Nested holder that exposes a single integer id through a getter.
 */
package com.velrilio.sdk;

/**
 * 渠道初始化配置
 */
public class WMNetworkConfig {

    public static class WMAdnInit {

        private int adnId;

        public int getAdnId() {
            return adnId;
        }
    }
}
