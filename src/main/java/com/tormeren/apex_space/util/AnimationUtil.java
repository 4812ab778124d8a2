/*
 * Animates a menu arrow between 0 and 180 degrees over 200 ms; the angle is absolute, so repeated
 * calls with the same flag change nothing.
 */
package com.tormeren.apex_space.util;

import android.widget.ImageView;

public class AnimationUtil {

    /**
     * Turns an arrow half round while its menu is open (restore false) and back when it closes.
     */
    public static void rotateArrow(ImageView arrow, boolean restore) {
        arrow.animate().rotation(restore ? 0f : 180f).setDuration(200).start();
    }
}
