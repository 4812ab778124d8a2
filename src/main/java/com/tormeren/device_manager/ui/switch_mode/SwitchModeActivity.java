/*
 * Hosts the mode-card fragment; it reads nothing from the intent, so every launch shows the same
 * screen.
 */
package com.tormeren.device_manager.ui.switch_mode;

import android.app.Fragment;

import com.tormeren.device_manager.ui.FragmentHostActivity;

/**
 * "/device/switch_mapping_mode": the mode cards.
 */
public class SwitchModeActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return SwitchModeFragment.newInstance();
    }
}
