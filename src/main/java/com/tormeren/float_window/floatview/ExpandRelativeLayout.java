/*
 * RelativeLayout that holds four ints, two floats and a locking flag for other code to read and
 * write. Measuring and layout only call the superclass, so the stored values never change how the
 * layout sizes or places its children.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ExpandRelativeLayout extends RelativeLayout {
    /**
     * These start at 0 and are only read or written through the underscore-named accessors below.
     */
    private int value1, value2, value3, value4;
    private float unit1, unit2;
    private boolean locking = false;

    /**
     * The only constructor takes an AttributeSet, which is what XML inflation calls. Code that
     * builds the layout directly must pass one, possibly null.
     */
    public ExpandRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pure delegation: this layout measures and lays out exactly like RelativeLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public int getValue_1() {
        return value1;
    }

    public void setValue_1(int value1) {
        this.value1 = value1;
    }

    public int getValue_2() {
        return value2;
    }

    public void setValue_2(int value2) {
        this.value2 = value2;
    }

    public int getValue_3() {
        return value3;
    }

    public void setValue_3(int value3) {
        this.value3 = value3;
    }

    public int getValue_4() {
        return value4;
    }

    public void setValue_4(int value4) {
        this.value4 = value4;
    }

    public boolean getLocking() {
        return locking;
    }

    public void setLocking(boolean locking) {
        this.locking = locking;
    }

    public float getUnit_1() {
        return unit1;
    }

    public void setUnit_1(float unit1) {
        this.unit1 = unit1;
    }

    public float getUnit_2() {
        return unit2;
    }

    public void setUnit_2(float unit2) {
        this.unit2 = unit2;
    }
}
