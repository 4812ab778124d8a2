package com.tormeren.device_manager.ui.device_test;

import android.app.Fragment;

import com.tormeren.device_manager.ui.FragmentHostActivity;

/**
 * "/device/key_mapping_test_new": the key test; extra "device_type" picks the test pane (0 by
 * default, the full gamepad).
 */
public class DeviceTestActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return DeviceTestFragment.newInstance(getIntent().getIntExtra("device_type", 0));
    }
}
