/*
 * Passes the launching intent's result type, gamepad name and address on to the result fragment.
 */
package com.tormeren.device_manager.ui.switch_mode;

import android.app.Fragment;

import com.tormeren.device_manager.ui.FragmentHostActivity;

/**
 * "/device/switch_device_mode": the mode-switch result. Without "result_type" it is 3, the gamepad
 * cannot take the mode and needs a firmware update, which is why the device page opens it.
 */
public class SwitchModeResultActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // A missing name or address reaches the fragment as null.
        return SwitchModeResultFragment.newInstance(getIntent().getIntExtra("result_type", 3),
                getIntent().getStringExtra("device_name"), getIntent().getStringExtra("device_address"));
    }
}
