/*
 * Resolves colour attributes against the theme of the given context.
 */
package com.pririvia.bestdriver.ui;

import android.content.Context;
import android.content.res.TypedArray;

import com.drivewayca.R;

/**
 * The theme's primary colours.
 */
public class ThemeColors {
    public static int getPrimaryColor(Context context) {
        return themeColor(context, R.attr.colorPrimary);
    }

    public static int getPrimaryDarkColor(Context context) {
        return themeColor(context, R.attr.colorPrimaryDark);
    }

    private static int themeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Opaque black is returned when the theme does not define the attribute. The TypedArray is
        // recycled, so it must not be used after this point.
        int color = a.getColor(0, 0xff000000);
        a.recycle();
        return color;
    }
}
