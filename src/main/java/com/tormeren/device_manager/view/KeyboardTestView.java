/*
 * Shows an icon with a name label, both taken from ktv_ XML attributes when initView runs. After
 * that only the icon can be changed, through setIcon; the name stays as set from the attributes.
 */
package com.tormeren.device_manager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.base.util.BaseView;
import com.tormeren.device_manager.R;

public class KeyboardTestView extends BaseView {


    private ImageView iconView;
    private TextView nameText;

    public KeyboardTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_view_keyboard_test_view;
    }

    @Override
    protected void initView(AttributeSet attrs) {
        iconView = findViewById(R.id.iv_state);
        nameText = findViewById(R.id.tv_name);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KeyboardTestView);
        if (null != typedArray) {
            // Falls back to the left-mouse-button icon when ktv_icon is missing; a missing
            // ktv_name gives a null name and an empty label.
            int iconId = typedArray.getResourceId(R.styleable.KeyboardTestView_ktv_icon, R.drawable.device_ic_mouse_left_normal);
            String name = typedArray.getString(R.styleable.KeyboardTestView_ktv_name);
            updateView(iconId, name);
            typedArray.recycle();
        }
    }

    private void updateView(int iconId, String name) {
        iconView.setImageResource(iconId);
        nameText.setText(name);
    }

    /**
     * Uses iconView without a null check, so it needs initView to have run first.
     */
    public void setIcon(int iconId) {
        iconView.setImageResource(iconId);
    }
}
