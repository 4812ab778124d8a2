/*
 * Builds the match fragment from the launching intent's gamepad name, address, type, firmware
 * version and support flag.
 */
package com.tormeren.device_manager.ui.firmware_update;

import android.app.Fragment;
import android.content.Intent;

import com.tormeren.device_manager.ui.FragmentHostActivity;

/**
 * "/device/firmware_update_remove_bond": the firmware of a bonded gamepad against the newest.
 */
public class FirmwareMatchActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        // A missing type becomes 0 and a missing support flag becomes false; missing strings reach
        // the fragment as null.
        return FirmwareMatchFragment.newInstance(intent.getStringExtra("device_name"), intent.getStringExtra("device_address"),
                intent.getIntExtra("type", 0), intent.getStringExtra("firmware_version"),
                intent.getBooleanExtra("device_support_t", false));
    }
}
