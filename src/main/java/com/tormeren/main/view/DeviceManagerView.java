/*
 * Inflates the device row layout and wires three click listeners once in initView. setData then
 * fills the views and sets the active flag and mode clickability, which those listeners read at
 * tap time. The button goes to the key test or to the operation depending on active, and a tap on
 * the row acts only when active. setLoading swaps the button for the progress view.
 */
package com.tormeren.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.base.util.BaseView;
import com.tormeren.main.R;

/**
 * One row of the device page: icon, title, a mode line and a button, or a spinner while loading.
 * An active row's button starts the key test and a tap on the row opens the connection; an
 * inactive row's button does the row's operation.
 */
public class DeviceManagerView extends BaseView {

    public interface OperateListener {
        void onKeyTestClick();

        void onOperateClick();

        void onModeClick();
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView modeView;
    private TextView operateView;
    private View loadingView;
    private OperateListener operateListener;
    /**
     * The click listeners read this when tapped, so a later setData changes their behaviour
     * without rewiring them.
     */
    private boolean active;

    public DeviceManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_layout_device_manager_view;
    }

    @Override
    protected void initView(AttributeSet attrs) {
        iconView = findViewById(R.id.iv_icon);
        titleView = findViewById(R.id.tv_title);
        modeView = findViewById(R.id.tv_mode_name);
        operateView = findViewById(R.id.tv_operate);
        loadingView = findViewById(R.id.pb_state_loading);
        // When no listener is set, every tap does nothing.
        operateView.setOnClickListener(v -> {
            if (operateListener == null) {
                return;
            }
            if (active) {
                operateListener.onKeyTestClick();
            } else {
                operateListener.onOperateClick();
            }
        });
        setOnClickListener(v -> {
            if (active && operateListener != null) {
                operateListener.onOperateClick();
            }
        });
        modeView.setOnClickListener(v -> {
            // setOnClickListener makes the view clickable, so the switchable flag only holds once
            // setData has called setClickable after initView. This check also stops a programmatic
            // click on a line that is not switchable.
            if (modeView.isClickable() && operateListener != null) {
                operateListener.onModeClick();
            }
        });
    }

    /**
     * @param showButton     whether the button shows
     * @param modeSwitchable whether a tap on the mode line switches the mapping mode
     */
    public void setData(int iconRes, String title, String mode, String buttonText, int buttonBgRes, int buttonTextColorRes,
                        boolean active, boolean showButton, boolean modeSwitchable) {
        this.active = active;
        iconView.setImageResource(iconRes);
        titleView.setText(title);
        modeView.setText(mode);
        modeView.setClickable(modeSwitchable);
        operateView.setText(buttonText);
        operateView.setBackgroundResource(buttonBgRes);
        operateView.setTextColor(getContext().getColor(buttonTextColorRes));
        // While the spinner shows, the button stays gone even when showButton is true.
        operateView.setVisibility(showButton && !isLoading() ? VISIBLE : GONE);
    }

    public void setOperateListener(OperateListener operateListener) {
        this.operateListener = operateListener;
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        // Ending loading makes the button visible regardless of the showButton last passed to
        // setData.
        operateView.setVisibility(loading ? GONE : VISIBLE);
    }

    public boolean isLoading() {
        // Loading state is read back from the spinner's visibility rather than stored in a field.
        return loadingView.getVisibility() == VISIBLE;
    }
}
