/*
 * All state is reset on ACTION_DOWN, so one instance can serve many views, one gesture at a time.
 * The finger is tracked in raw screen coordinates, while the view is moved through its X and Y in
 * its parent. A drag adds the finger's offset to the starting position instead of adding small
 * steps, so the view stays under the finger.
 */
package com.tormeren.float_window.floatview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Moves the touched view with the finger once it has gone past the touch slop. On release it
 * tells whether the view was dragged and where it started, so a tap and a drag can be told apart.
 */
public class DragTouchListener implements View.OnTouchListener {

    public interface OnRelease {
        void onRelease(View v, boolean dragged, float startX, float startY);
    }

    private final OnRelease onRelease;
    /**
     * down* hold the finger's raw screen position at touch-down, and start* hold the view's
     * position at that moment.
     */
    private float downX, downY, startX, startY;
    private boolean dragged;

    public DragTouchListener(OnRelease onRelease) {
        this.onRelease = onRelease;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = v.getX();
                startY = v.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once set, dragged stays true for the whole gesture. With a slop of 16 px, moving
                // 20 px and then back to 5 px still counts as a drag, so the release is not a tap.
                dragged |= Math.hypot(dx, dy) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (dragged) {
                    v.setX(startX + dx);
                    v.setY(startY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                onRelease.onRelease(v, dragged, startX, startY);
                break;
        }
        // Every event is consumed, so the view receives MOVE and UP after DOWN. A click listener
        // on the same view would not fire.
        return true;
    }
}
