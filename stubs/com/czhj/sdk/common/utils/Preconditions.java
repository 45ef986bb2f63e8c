// Stand-in: a small working replacement of the outside common library's preconditions (com.czhj), written from its callers.
package com.czhj.sdk.common.utils;

import android.util.Log;

public class Preconditions {

    /**
     * Checks that log the failure instead of throwing.
     */
    public static class NoThrow {

        public static boolean checkNotNull(Object object) {
            if (object == null) {
                Log.e("czhj", "Object can not be null.", new NullPointerException());
                return false;
            }
            return true;
        }
    }
}
