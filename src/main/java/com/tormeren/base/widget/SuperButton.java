/*
 * Exposes the pressed state so code can drive the button's look.
 */
package com.tormeren.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that can be shown pressed from code, e.g. while a gamepad key is held.
 */
public class SuperButton extends Button {

    public SuperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouch(boolean touch) {
        // Only changes the drawn state; no click is performed.
        setPressed(touch);
    }
}
