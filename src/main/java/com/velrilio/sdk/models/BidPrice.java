/*
 * String constants for the two bid currency codes used by the SDK.
 */
package com.velrilio.sdk.models;

/**
 * 竞价币种
 */
public class BidPrice {

    public static final String USD = "USD";
    public static final String CNY = "CNY";
}
