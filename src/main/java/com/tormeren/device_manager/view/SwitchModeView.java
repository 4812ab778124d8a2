/*
 * Shows a selectable mode card with a check icon, a mode name, a firmware version and a
 * description. initView fills the three texts from sv_ XML attributes, and setDesc and
 * setVersionName change them later. setState switches the card between a selected look (blue
 * outline, checked icon, primary name colour) and an unselected look (gray outline, unchecked
 * icon, tertiary name colour).
 */
package com.tormeren.device_manager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.base.util.BaseView;
import com.tormeren.device_manager.R;

public class SwitchModeView extends BaseView {

    private ConstraintLayout rootLayout;
    private ImageView iconView;
    private TextView modeNameText;
    private TextView versionText;
    private TextView descText;

    public SwitchModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_view_switch_mode;
    }

    @Override
    protected void initView(AttributeSet attrs) {
        rootLayout = findViewById(R.id.cl_root);
        iconView = findViewById(R.id.iv_state);
        modeNameText = findViewById(R.id.tv_mode_name);
        versionText = findViewById(R.id.tv_firmware_version);
        descText = findViewById(R.id.tv_desc);

        // No icon attribute is read, so the icon stays as the layout sets it until setState is
        // called.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SwitchModeView);
        if (null != typedArray) {
            String modeName = typedArray.getString(R.styleable.SwitchModeView_sv_mode_name);
            String version = typedArray.getString(R.styleable.SwitchModeView_sv_version);
            String desc = typedArray.getString(R.styleable.SwitchModeView_sv_desc);
            // Missing attributes come back null and leave those texts empty.
            updateInfo(modeName, version, desc);
            typedArray.recycle();
        }
    }

    private void updateInfo(String modeName, String version, String desc) {
        modeNameText.setText(modeName);
        versionText.setText(version);
        descText.setText(desc);
    }

    public void setDesc(String desc) {
        descText.setText(desc);
    }

    public void setVersionName(String versionName) {
        // Puts versionName into the device_firmware_version_ string, whereas initView shows the
        // raw sv_version text with no formatting.
        versionText.setText(String.format(getContext().getString(R.string.device_firmware_version_), versionName));
    }

    /**
     * true selects the card; neither branch touches the version or description texts.
     */
    public void setState(boolean state) {
        if (state) {
            rootLayout.setBackgroundResource(R.drawable.apex_bg_white_5_stroke_blue);
            iconView.setImageResource(R.drawable.device_switch_checkbox_yes);
            // Only the name's colour follows the state; the version and description colours are
            // not changed.
            modeNameText.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        } else {
            rootLayout.setBackgroundResource(R.drawable.apex_bg_white_5_stroke_gray);
            iconView.setImageResource(R.drawable.device_switch_checkbox_no);
            modeNameText.setTextColor(getContext().getResources().getColor(R.color.colorTextTertiary));
        }
    }
}
