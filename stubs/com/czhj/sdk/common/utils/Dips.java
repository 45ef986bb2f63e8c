// Stand-in: a small working replacement of the outside common library's dip helper (com.czhj), written from its callers.
package com.czhj.sdk.common.utils;

import android.content.Context;

public class Dips {

    public static int asIntPixels(float dips, Context context) {
        return dipsToIntPixels(dips, context);
    }

    public static int dipsToIntPixels(float dips, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dips * density + 0.5f);
    }
}
