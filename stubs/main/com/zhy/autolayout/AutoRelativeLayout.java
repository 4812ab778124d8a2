// Stand-in for AutoLayout's AutoRelativeLayout: a RelativeLayout that sets up the design-size
// configuration (children keep the sizes their layout gives them).
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zhy.autolayout.config.AutoLayoutConifg;

public class AutoRelativeLayout extends RelativeLayout {

    public AutoRelativeLayout(Context context) {
        this(context, null);
    }

    public AutoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        AutoLayoutConifg.getInstance().init(context);
    }
}
