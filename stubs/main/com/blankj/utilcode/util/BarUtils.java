// Stand-in for utilcode's BarUtils: makes room for the status bar above a view.
package com.blankj.utilcode.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public final class BarUtils {

    private static final int KEY_OFFSET = -123;

    private BarUtils() {
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId == 0 ? 0 : resources.getDimensionPixelSize(resourceId);
    }

    /** Adds the status bar height to the view's top margin, once. */
    public static void addMarginTopEqualStatusBarHeight(View view) {
        if (view.getTag(KEY_OFFSET) != null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin += getStatusBarHeight();
        view.setLayoutParams(params);
        view.setTag(KEY_OFFSET, true);
    }
}
