// Stand-in for AutoLayout's AutoLinearLayout: a LinearLayout that sets up the design-size
// configuration (children keep the sizes their layout gives them).
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zhy.autolayout.config.AutoLayoutConifg;

public class AutoLinearLayout extends LinearLayout {

    public AutoLinearLayout(Context context) {
        this(context, null);
    }

    public AutoLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        AutoLayoutConifg.getInstance().init(context);
    }
}
