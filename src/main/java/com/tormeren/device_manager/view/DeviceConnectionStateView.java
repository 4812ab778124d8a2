/*
 * Shows a connection status as an icon, a state line, a notice, an action button and a loading
 * spinner. initView fills the first four from dcsv_ XML attributes, and the public setters then
 * change one part at a time. A tap on the button is passed on to the ActionListener.
 */
package com.tormeren.device_manager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormeren.base.util.BaseView;
import com.tormeren.device_manager.R;

public class DeviceConnectionStateView extends BaseView {
    private ImageView iconView;
    private ProgressBar loadingBar;
    private TextView stateText;
    private TextView noticeText;
    private TextView actionButton;

    private ActionListener actionListener;

    public DeviceConnectionStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_view_device_connection_state;
    }

    @Override
    protected void initView(AttributeSet attrs) {
        iconView = findViewById(R.id.iv_icon_info);

        loadingBar = findViewById(R.id.pb_state_loading);

        stateText = findViewById(R.id.tv_state);

        noticeText = findViewById(R.id.tv_notice);

        actionButton = findViewById(R.id.btn_action);

        // Reads the dcsv_ attributes from the layout tag; a missing string comes back null and
        // leaves that text empty.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.DeviceConnectionStateView);
        if (null != typedArray) {
            int iconRes = typedArray.getResourceId(
                    R.styleable.DeviceConnectionStateView_dcsv_icon,
                    R.drawable.device_ic_device_disconnected);
            String state = typedArray.getString(
                    R.styleable.DeviceConnectionStateView_dcsv_state);
            String notice = typedArray.getString(
                    R.styleable.DeviceConnectionStateView_dcsv_notice);
            String buttonText = typedArray.getString(
                    R.styleable.DeviceConnectionStateView_dcsv_button_text);
            updateContent(iconRes, state, notice, buttonText);
            // The TypedArray has to be recycled once all values are read, and this happens only
            // inside the null check.
            typedArray.recycle();
        }

        actionButton.setOnClickListener(v -> onActionClick(v));
    }

    private void onActionClick(View v) {
        if (null != actionListener) {
            actionListener.onAction();
        }
    }

    /**
     * Sets all four parts in one go; it is called only from initView.
     */
    private void updateContent(int iconRes, String state, String notice, String buttonText) {
        iconView.setImageResource(iconRes);
        stateText.setText(state);
        noticeText.setText(notice);
        actionButton.setText(buttonText);
    }

    public void setNotice(String notice) {
        // The null check skips the update if this is called before initView has found the views;
        // the other setters do the same.
        if (null != noticeText) {
            noticeText.setText(notice);
        }
    }

    public void setState(String state) {
        if (null != stateText) {
            stateText.setText(state);
        }
    }

    public void setIcon(int iconRes) {
        if (null != iconView) {
            iconView.setImageResource(iconRes);
        }
    }

    public void setAction(String action) {
        if (null != actionButton) {
            actionButton.setText(action);
        }
    }

    /**
     * Changes only the spinner; GONE also frees its space in the layout, and icon and texts are
     * untouched.
     */
    public void setLoading(boolean load) {
        if (null == loadingBar){
            return;
        }
        if (load) {
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier listener; with null set, later taps are ignored.
     */
    public void setOnOperateListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface ActionListener {
        void onAction();
    }
}
