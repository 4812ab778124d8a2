/*
 * Subclasses supply a layout id and a setup step, both called once from the constructor.
 */
package com.tormeren.base.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Base of the custom views built from a layout: inflates getLayoutId() into itself, then lets the
 * subclass find its views and read its XML attributes in initView.
 */
public abstract class BaseView extends FrameLayout {

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getLayoutId and initView run inside this constructor, before subclass field
        // initializers, so fields set in initView must have no initializers of their own.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        initView(attrs);
    }

    protected abstract int getLayoutId();

    protected abstract void initView(AttributeSet attrs);
}
