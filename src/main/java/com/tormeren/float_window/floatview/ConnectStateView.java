/*
 * Short status banner shown at the top centre of the screen with layout mode 3. The constructor
 * inflates it and schedules its own removal. setConnectState or showRemoveBoundFailed sets the
 * text, icon and colours. A tap or the timer detaches the banner through BaseFloatView.remove.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormeren.float_window.R;

/**
 * 显示连接状态的悬浮窗view
 */

public class ConnectStateView extends BaseFloatView {

    private TextView contentText;
    private ImageView unconnectedIcon;
    private LinearLayout rootLayout;

    public ConnectStateView(Context context) {
        super(context);
        // Because initialize runs here, the 2400 ms removal timer counts from construction, not
        // from show.
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        layoutMode = 3;
        inflateView(R.layout.float_layout_view_connect_state);
        rootLayout = (LinearLayout) floatView.findViewById(R.id.ll_bg);
        contentText = (TextView) floatView.findViewById(R.id.tv_content);
        unconnectedIcon = (ImageView) floatView.findViewById(R.id.iv_unconnected);
        floatView.setOnClickListener(this::onViewClicked);
        // If the banner was never shown, this remove only clears state and pending callbacks.
        handler.postDelayed(this::remove, 2400);
    }

    private void onViewClicked(View view) {
        remove();
    }

    /**
     * When connected, type fills the format argument of the connected string and the warning icon
     * is hidden. When disconnected, a fixed message is shown with the icon.
     */
    public void setConnectState(String type, boolean connected) {
        if (contentText != null) {
            if (connected) {
                contentText.setText(String.format(context.getString(R.string._something_connected), type));
                unconnectedIcon.setVisibility(View.GONE);
            } else {
                contentText.setText(R.string.device_disconnected);
                unconnectedIcon.setVisibility(View.VISIBLE);
            }
        }
        if (rootLayout != null) {
            // The app's foreground state is read once, at this call. If the app moves to or from
            // the foreground later, the banner keeps the style it already has.
            if (com.blankj.utilcode.util.AppUtils.isAppForeground()) {
                rootLayout.setBackgroundResource(R.drawable.float_bg_forgroud_connect_state);
                unconnectedIcon.setImageResource(R.drawable.float_ic_device_disconnected_forgroud);
                contentText.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            } else {
                rootLayout.setBackgroundResource(R.drawable.float_bg_backgroud_connect_state);
                unconnectedIcon.setImageResource(R.drawable.float_ic_device_disconnected_backgroud);
                contentText.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Always uses the foreground style, whatever the app's state.
     */
    public void showRemoveBoundFailed() {
        if (contentText != null) {
            contentText.setText(R.string.remove_bound_failed_notice);
            unconnectedIcon.setVisibility(View.VISIBLE);
        }
        if (rootLayout != null) {
            rootLayout.setBackgroundResource(R.drawable.float_bg_forgroud_connect_state);
            unconnectedIcon.setImageResource(R.drawable.float_ic_device_disconnected_forgroud);
            contentText.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
        }
    }
}
