package com.tormeren.device_manager.ui.device_test;

import android.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.device_manager.ui.FragmentHostActivity;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * "/device/key_mapping_test_new": the key test; extra "device_type" picks the test pane (0 by
 * default, the full gamepad). While it shows, the gamepad is in UART test mode, in which it reports
 * its keys in the 14 bytes the panes read; leaving puts it back in its mode.
 */
public class DeviceTestActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return DeviceTestFragment.newInstance(getIntent().getIntExtra("device_type", 0));
    }

    @Override
    protected void onStart() {
        super.onStart();
        provider().doAction(this, "device_uart_test");
    }

    @Override
    protected void onStop() {
        super.onStop();
        BluetoothConnectStateEvent state = HermesEventBus.getDefault().getStickyEvent(BluetoothConnectStateEvent.class);
        if (state != null && state.connected) {
            provider().sendAction(this, !state.isTMode() ? "remote_action_switch_mode"
                    : state.tModeForMi8Developer ? "remote_action_switch_mode_mi_8_developer" : "remote_action_switch_mode_t");
        }
    }

    private static DeviceBaseProvider provider() {
        return (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
    }
}
