/*
 * Singleton holding the privacy settings; of these, only the GDPR consent can be changed in this
 * class. isGdprAllowed counts both unknown and accepted as allowed and treats only the denied
 * value, 2, as refusal. canCollectPersonalInformation applies that same test.
 */
package com.velrilio.sdk.controller;

/**
 * 隐私设置：GDPR授权 0 未知, 1 同意, 2 拒绝
 */
public class PrivacyConfig {

    public static final int GDPR_UNKNOWN = 0;
    public static final int GDPR_ACCEPTED = 1;
    public static final int GDPR_DENIED = 2;

    private static volatile PrivacyConfig instance;

    /**
     * The defaults assume an adult user with personalisation on, while age and child protection
     * start at 0.
     */
    private boolean adult = true;
    private boolean personalized = true;
    private int age;
    private int childProtection;
    private int gdprConsent = GDPR_UNKNOWN;
    private boolean changeRecommendationState;

    private PrivacyConfig() {
    }

    public static PrivacyConfig getInstance() {
        if (instance == null) {
            synchronized (PrivacyConfig.class) {
                if (instance == null) {
                    instance = new PrivacyConfig();
                }
            }
        }
        return instance;
    }

    public static boolean isGdprAllowed() {
        return getInstance().gdprConsent != GDPR_DENIED;
    }

    public static boolean canCollectPersonalInformation() {
        return isGdprAllowed();
    }

    public boolean isAdult() {
        return adult;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public int getAge() {
        return age;
    }

    public int getChildProtection() {
        return childProtection;
    }

    public int getGdprConsent() {
        return gdprConsent;
    }

    /**
     * Any integer is stored without checking; every value other than 2 counts as allowed.
     */
    public void setGdprConsent(int gdprConsent) {
        this.gdprConsent = gdprConsent;
    }

    public boolean getChangeRecommendationState() {
        return changeRecommendationState;
    }
}
