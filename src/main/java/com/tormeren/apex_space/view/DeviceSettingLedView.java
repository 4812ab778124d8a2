/*
 * Shows one LED setting row and turns taps on it into open and close calls on a listener. Each tap
 * flips the open flag, turns the arrow to match and then calls onOperate or onCancel. The owner
 * closes a row from outside with resetState followed by refresh, and blocks taps with
 * setCoverView.
 */
package com.tormeren.apex_space.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.base.util.BaseView;
import com.tormeren.device_manager.R;

/**
 * One row of the LED settings: a name, then the chosen type (type row) or a colour icon (colour
 * rows), and an arrow that points up while the row's list is open. A covered row is greyed out
 * and takes no taps.
 */
public class DeviceSettingLedView extends BaseView {

    /**
     * onOperate follows a tap that opens the row, onCancel a tap that closes it.
     */
    public interface OnOperateListener {
        void onOperate();

        void onCancel();
    }

    /**
     * Indexed by setup's index, so any index outside 0 to 3 throws.
     */
    private static final int[] NAMES = {R.string.space_setting_led_type, R.string.space_setting_led_color,
            R.string.space_setting_led_color_1, R.string.space_setting_led_color_2};

    private TextView nameView;
    private TextView stateView;
    private ImageView iconView;
    private ImageView arrowView;
    private View coverView;
    private OnOperateListener operateListener;
    /**
     * Changed by taps and by resetState; the arrow only shows it after refresh.
     */
    private boolean open;

    public DeviceSettingLedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.space_layout_view_setting_led;
    }

    @Override
    protected void initView(AttributeSet attrs) {
        nameView = findViewById(R.id.tv_name);
        stateView = findViewById(R.id.tv_state);
        iconView = findViewById(R.id.iv_icon);
        arrowView = findViewById(R.id.iv_arrow);
        coverView = findViewById(R.id.v_cover);
        setOnClickListener(v -> onClick());
    }

    /**
     * @param kind  1 the type row, 0 a colour row
     * @param index 0 type, 1 colour, 2 colour 1, 3 colour 2
     */
    public void setup(int kind, int index) {
        nameView.setText(NAMES[index]);
        stateView.setVisibility(kind == 1 ? VISIBLE : GONE);
        iconView.setVisibility(kind == 1 ? GONE : VISIBLE);
    }

    private void onClick() {
        // A covered row, or one with no listener yet, ignores the tap without flipping open.
        if (coverView.getVisibility() == VISIBLE || operateListener == null) {
            return;
        }
        open = !open;
        // The arrow is turned before the listener runs, so the listener sees the row already in
        // its new state.
        refresh();
        if (open) {
            operateListener.onOperate();
        } else {
            operateListener.onCancel();
        }
    }

    public void setOperateListener(OnOperateListener operateListener) {
        this.operateListener = operateListener;
    }

    public void setStateText(String text) {
        stateView.setText(text);
    }

    public void resetState() {
        // Does not move the arrow; call refresh afterwards to show the closed state.
        open = false;
    }

    public void refresh() {
        // Sets the angle at once, without animation.
        arrowView.setRotation(open ? 180 : 0);
    }

    public void setCoverView(boolean cover) {
        coverView.setVisibility(cover ? VISIBLE : GONE);
    }

    public void setImageIconBackgroundColor(int color) {
        iconView.setBackgroundColor(color);
    }
}
