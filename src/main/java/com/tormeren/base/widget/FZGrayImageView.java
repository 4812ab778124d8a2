/*
 * Reacts to view state changes by tinting or untinting the image.
 */
package com.tormeren.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/**
 * An image that turns grey while it is pressed or disabled.
 */
public class FZGrayImageView extends ImageView {

    public FZGrayImageView(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed() || !isEnabled()) {
            // A half-transparent grey over the image's own pixels; SRC_ATOP leaves transparent
            // areas clear.
            setColorFilter(Color.argb(0x80, 0x80, 0x80, 0x80), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
