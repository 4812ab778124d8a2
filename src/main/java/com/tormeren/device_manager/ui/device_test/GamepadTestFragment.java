/*
 * Shows live input from the full controller: every button in the layout and both joystick markers
 * mirror one decoded input packet. In onViewCreated the screen ratio is computed and the views are
 * bound before the bus registration. onEvent passes only 14-byte packets to handleInputData, which
 * asks KeyCodeProtocol about each control in turn. The subscription is not sticky, so the screen
 * reflects only packets posted after registration, and it ends in onDestroyView.
 */
package com.tormeren.device_manager.ui.device_test;

import android.os.Bundle;

import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.widget.SuperButton;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;
import com.tormeren.device_manager.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamepadTestFragment extends BaseFragment {
    /**
     * Each SuperButton field is bound in initViews and driven by one KeyCodeProtocol predicate in
     * handleInputData, so a new control needs both a lookup there and a setTouch line here.
     */
    private SuperButton btnLb;

    private SuperButton btnRb;

    private SuperButton btnLt;

    private SuperButton btnRt;

    private SuperButton btnSelect;

    private SuperButton btnBack;

    private SuperButton btnHome;

    private SuperButton btnMenu;

    private SuperButton btnStart;

    private SuperButton btnUp;

    private SuperButton btnLeft;

    private SuperButton btnRight;

    private SuperButton btnDown;

    private SuperButton btnC;

    private SuperButton btnZ;

    private SuperButton btnM1;
    private SuperButton btnM2;
    private SuperButton btnM3;
    private SuperButton btnM4;

    private SuperButton btnX;
    private SuperButton btnY;
    private SuperButton btnA;
    private SuperButton btnB;

    /**
     * L3 and R3 get their own buttons, while the joystick markers show only position and whether
     * the stick is still or moving.
     */
    private SuperButton btnL3;
    private SuperButton btnR3;

    /**
     * Moved by setX and setY in handleInputData; its drawable switches between the still and
     * moving backgrounds.
     */
    private android.view.View leftJoystickPoint;

    private android.view.View rightJoystickPoint;


    public static GamepadTestFragment newInstance() {
        return new GamepadTestFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_fragment_gamepad_test;
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Computed before the views are bound and the bus registered, so the first packet is
        // already scaled. The float cast keeps, for example, 1080 over 720 at 1.5 instead of 1
        // when the widths are ints.
        screenRatio = (float) com.zhy.autolayout.config.AutoLayoutConifg.getInstance().getScreenWidth() / com.zhy.autolayout.config.AutoLayoutConifg.getInstance().getDesignWidth();
        // Must run before registerEventBus, because handleInputData uses every bound view without
        // checking it.
        initViews();
        registerEventBus();
    }

    private void initViews() {
        btnLb = findView(R.id.btn_lb);
        btnRb = findView(R.id.btn_rb);
        btnLt = findView(R.id.btn_lt);
        btnRt = findView(R.id.btn_rt);
        btnSelect = findView(R.id.btn_select);
        btnBack = findView(R.id.btn_back);
        btnHome = findView(R.id.btn_home);
        btnMenu = findView(R.id.btn_menu);
        btnStart = findView(R.id.btn_start);

        btnUp = findView(R.id.btn_up);
        btnLeft = findView(R.id.btn_left);
        btnRight = findView(R.id.btn_right);
        btnDown = findView(R.id.btn_down);


        btnC = findView(R.id.btn_c);
        btnZ = findView(R.id.btn_z);
        btnM1 = findView(R.id.btn_m1);
        btnM2 = findView(R.id.btn_m2);
        btnM3 = findView(R.id.btn_m3);
        btnM4 = findView(R.id.btn_m4);

        btnX = findView(R.id.btn_x);
        btnY = findView(R.id.btn_y);
        btnA = findView(R.id.btn_a);
        btnB = findView(R.id.btn_b);

        leftJoystickPoint = findView(R.id.btn_left_joystick_point);
        rightJoystickPoint = findView(R.id.btn_right_joystick_point);

        btnL3 = findView(R.id.btn_l3);
        btnR3 = findView(R.id.btn_r3);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEventBus();
    }

    /**
     * Ratio of the actual screen width to the design width, recomputed each time the view is
     * created.
     */
    private float screenRatio;

    /**
     * Expects a 14-byte packet, which onEvent checks. setTouch is called for every button on every
     * packet, so a released button reverts at once instead of staying lit.
     */
    private void handleInputData(byte[] data) {
        btnLb.setTouch(KeyCodeProtocol.isLbPressed(data));
        btnRb.setTouch(KeyCodeProtocol.isRbPressed(data));
        btnLt.setTouch(KeyCodeProtocol.isLtPressed(data));
        btnRt.setTouch(KeyCodeProtocol.isRtPressed(data));
        btnSelect.setTouch(KeyCodeProtocol.isSelectPressed(data));
        btnBack.setTouch(KeyCodeProtocol.isBackPressed(data));
        btnHome.setTouch(KeyCodeProtocol.isHomePressed(data));
        btnMenu.setTouch(KeyCodeProtocol.isMenuPressed(data));
        btnStart.setTouch(KeyCodeProtocol.isStartPressed(data));

        // Each direction is read on its own, so two arrows can show pressed together if their
        // predicates both report pressed.
        btnUp.setTouch(KeyCodeProtocol.isUpPressed(data));
        btnLeft.setTouch(KeyCodeProtocol.isLeftPressed(data));
        btnRight.setTouch(KeyCodeProtocol.isRightPressed(data));
        btnDown.setTouch(KeyCodeProtocol.isDownPressed(data));

        btnC.setTouch(KeyCodeProtocol.isCPressed(data));
        btnZ.setTouch(KeyCodeProtocol.isZPressed(data));
        btnM1.setTouch(KeyCodeProtocol.isM1Pressed(data));
        btnM2.setTouch(KeyCodeProtocol.isM2Pressed(data));
        btnM3.setTouch(KeyCodeProtocol.isM3Pressed(data));
        btnM4.setTouch(KeyCodeProtocol.isM4Pressed(data));

        btnX.setTouch(KeyCodeProtocol.isXPressed(data));
        btnY.setTouch(KeyCodeProtocol.isYPressed(data));
        btnA.setTouch(KeyCodeProtocol.isAPressed(data));
        btnB.setTouch(KeyCodeProtocol.isBPressed(data));

        btnL3.setTouch(KeyCodeProtocol.isL3Pressed(data));
        btnR3.setTouch(KeyCodeProtocol.isR3Pressed(data));

//        左摇杆
        leftJoystickPoint.setBackgroundResource(KeyCodeProtocol.isLeftJoystickStill(data) ? R.drawable.device_bg_test_joystick_point_still : R.drawable.device_bg_test_joystick_point_move);
        //        右摇杆
        rightJoystickPoint.setBackgroundResource(KeyCodeProtocol.isRightJoystickStill(data) ? R.drawable.device_bg_test_joystick_point_still : R.drawable.device_bg_test_joystick_point_move);

        //      摇杆运动范围
        leftJoystickPoint.setX(KeyCodeProtocol.getLeftJoystickX(data) * joystickRange * screenRatio + screenRatio * 65);
        // Same formula as X: decoded value × joystickRange × screenRatio plus 65 × screenRatio. At
        // screenRatio 1, a value of −1 puts the marker at 0 and a value of +1 puts it at 130.
        leftJoystickPoint.setY(KeyCodeProtocol.getLeftJoystickY(data) * joystickRange * screenRatio + screenRatio * 65);

        // The right marker uses the same range and offset as the left, so both sticks share one
        // scale.
        rightJoystickPoint.setX(KeyCodeProtocol.getRightJoystickX(data) * joystickRange * screenRatio + screenRatio * 65);
        rightJoystickPoint.setY(KeyCodeProtocol.getRightJoystickY(data) * joystickRange * screenRatio + screenRatio * 65);

    }

    /**
     * Public and non-final, so it can be changed from outside; it scales the stick value but not
     * the fixed 65 offset.
     */
    public float joystickRange = 65;


    /**
     * Subscribes to the concrete event type with no sticky replay, unlike the half test, so
     * nothing moves until a new packet is posted after registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothDeviceOperateEvent deviceOperateEvent) {
        // Packets of other lengths are ignored, leaving the buttons and markers in their last
        // state.
        if (deviceOperateEvent.value.length == 14) {
            handleInputData(deviceOperateEvent.value);
        }
    }


}
