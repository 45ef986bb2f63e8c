// Stand-in: a small working replacement of the outside common library's ad status (com.czhj), written from its callers.
package com.czhj.sdk.common.models;

public enum AdStatus {
    AdStatusNone,
    AdStatusLoading,
    AdStatusReady,
    AdStatusPlaying,
    AdStatusClose
}
