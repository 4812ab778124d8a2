// Stand-in for AutoLayout's AutoUtils: turns sizes in design pixels into screen pixels.
package com.zhy.autolayout.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.autolayout.config.AutoLayoutConifg;

public class AutoUtils {

    /** Scales the view's size, margins, padding and text size from design to screen pixels. */
    public static void auto(View view) {
        AutoLayoutConifg.getInstance().init(view.getContext());
        // Each call scales the current values again, so a second call on the same view scales
        // twice, unlike the library, which tags a view and skips it after the first time.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) {
                params.width = getPercentWidthSize(params.width);
            }
            if (params.height > 0) {
                params.height = getPercentHeightSize(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(getPercentWidthSize(margins.leftMargin), getPercentHeightSize(margins.topMargin),
                        getPercentWidthSize(margins.rightMargin), getPercentHeightSize(margins.bottomMargin));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(getPercentWidthSize(view.getPaddingLeft()), getPercentHeightSize(view.getPaddingTop()),
                getPercentWidthSize(view.getPaddingRight()), getPercentHeightSize(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPercentHeightSize((int) text.getTextSize()));
        }
    }

    public static int getPercentWidthSize(int val) {
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        return config.getDesignWidth() == 0 ? val : (int) ((long) val * config.getScreenWidth() / config.getDesignWidth());
    }

    public static int getPercentHeightSize(int val) {
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        return config.getDesignHeight() == 0 ? val : (int) ((long) val * config.getScreenHeight() / config.getDesignHeight());
    }
}
