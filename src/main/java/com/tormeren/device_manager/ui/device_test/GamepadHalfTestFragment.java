/*
 * Shows live input from a half-size controller. Packets carried by device-operate events are
 * checked for a 14-byte length and then decoded by KeyCodeProtocol. The decoded data sets the
 * pressed state of the LB, LT, A, B and fly keys and the position of one joystick marker.
 * onViewCreated binds the views and computes the screen ratio before registering, because the
 * sticky subscription may deliver the last packet at once and drawing needs both. Unregistering in
 * onDestroyView stops updates once the views are gone.
 */
package com.tormeren.device_manager.ui.device_test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;
import com.tormeren.device_manager.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamepadHalfTestFragment extends BaseFragment {
    private Button btnLt;

    private Button btnLb;

    private android.view.View viewLeftJoystickPoint;

    private Button btnB;

    private Button btnA;

    private Button btnFly;

    /**
     * Actual screen width divided by the design width, used to scale joystick offsets from design
     * units to pixels.
     */
    private float screenRatio;


    public static GamepadHalfTestFragment newInstance() {
        return new GamepadHalfTestFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_fragment_gamepad_half_test;
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.btnLt = findView(R.id.btn_lt);
        this.btnLb = findView(R.id.btn_lb);
        this.viewLeftJoystickPoint = findView(R.id.view_left_joystick_point);
        this.btnB = findView(R.id.btn_b);
        this.btnA = findView(R.id.btn_a);
        this.btnFly = findView(R.id.btn_fly);
        // The float cast on the first operand makes the division floating-point; if the widths are
        // ints, 1080 over 720 gives 1.5 rather than 1.
        screenRatio = (float) com.zhy.autolayout.config.AutoLayoutConifg.getInstance().getScreenWidth() / com.zhy.autolayout.config.AutoLayoutConifg.getInstance().getDesignWidth();
        registerEventBus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent event) {
        // Other BaseDeviceEvent subclasses reach this method too, including the sticky one
        // replayed on registration, and are ignored.
        if (event instanceof BluetoothDeviceOperateEvent) {
            byte[] value = ((BluetoothDeviceOperateEvent) event).value;
            handleInputData(value);
        }
    }

    private void handleInputData(byte[] data) {
        // Packets of any other length are dropped without touching the views, so the screen keeps
        // showing the last valid packet.
        if (data.length == 14) {
            updateButtons(data);
            updateJoystick(data);
        }
    }

    /**
     * Each button follows one predicate: pressed means the pressed drawable and white text,
     * released means the normal drawable and the primary text color. The fly key follows the L3
     * predicate and only changes its background.
     */
    private void updateButtons(byte[] data) {
        btnLb.setBackgroundResource(KeyCodeProtocol.isLbPressed(data) ? R.drawable.device_bg_lb_pressed : R.drawable.device_bg_lb_normal);
        btnLb.setTextColor(KeyCodeProtocol.isLbPressed(data) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.colorTextPrimary));
        btnLt.setBackgroundResource(KeyCodeProtocol.isLtPressed(data) ? R.drawable.device_bg_lt_pressed : R.drawable.device_bg_lt_normal);
        btnLt.setTextColor(KeyCodeProtocol.isLtPressed(data) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.colorTextPrimary));
        btnA.setBackgroundResource(KeyCodeProtocol.isAPressed(data) ? R.drawable.device_bg_key_round_pressed : R.drawable.device_bg_key_round_normal);
        btnA.setTextColor(KeyCodeProtocol.isAPressed(data) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.colorTextPrimary));
        btnB.setBackgroundResource(KeyCodeProtocol.isBPressed(data) ? R.drawable.device_bg_key_round_pressed : R.drawable.device_bg_key_round_normal);
        btnB.setTextColor(KeyCodeProtocol.isBPressed(data) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.colorTextPrimary));
        btnFly.setBackgroundResource(KeyCodeProtocol.isL3Pressed(data) ? R.drawable.device_bg_key_fly_pressed : R.drawable.device_bg_key_fly_normal);
    }

    /**
     * Multiplier for the decoded stick value. It is public and non-final, so it can be changed
     * from outside, but the fixed 65 offset is not affected by it.
     */
    public float joystickRange = 65;

    private void updateJoystick(byte[] data) {
        // The drawable shows whether the stick is still; the position set below is in the parent's
        // coordinates.
        viewLeftJoystickPoint.setBackgroundResource(KeyCodeProtocol.isLeftJoystickStill(data) ? R.drawable.device_bg_test_joystick_point_still : R.drawable.device_bg_test_joystick_point_move);
        // stick value scaled by the range, offset by 65, both scaled to the screen
        viewLeftJoystickPoint.setX(KeyCodeProtocol.getLeftJoystickX(data) * joystickRange * screenRatio + screenRatio * 65);
        // Y uses the same formula as X. For example, with screenRatio 1.5 and a decoded value of
        // 0.5, Y is 0.5 × 65 × 1.5 + 1.5 × 65 = 48.75 + 97.5 = 146.25, and a value of 0 puts the
        // marker at 97.5.
        viewLeftJoystickPoint.setY(KeyCodeProtocol.getLeftJoystickY(data) * joystickRange * screenRatio + screenRatio * 65);
    }
}
