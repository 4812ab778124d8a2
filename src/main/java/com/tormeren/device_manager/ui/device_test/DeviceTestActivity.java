/*
 * Hosts the key-test fragment for the pane number in the launching intent, and ties VersionUtils'
 * show and hide hooks to the time the activity is visible.
 */
package com.tormeren.device_manager.ui.device_test;

import android.app.Fragment;

import com.tormeren.device_manager.ui.FragmentHostActivity;
import com.tormeren.keymap.VersionUtils;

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
        // Runs after super.onStart; onStop mirrors it, so each onShow is paired with one onHide.
        VersionUtils.onShow(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VersionUtils.onHide(this);
    }
}
