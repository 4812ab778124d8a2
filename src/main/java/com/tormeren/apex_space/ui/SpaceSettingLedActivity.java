/*
 * Hosts the LED settings screen; start opens it from any context, and createFragment supplies its
 * content.
 */
package com.tormeren.apex_space.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.tormeren.device_manager.ui.FragmentHostActivity;

/**
 * The LED settings of the LED gamepad model.
 */
public class SpaceSettingLedActivity extends FragmentHostActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SpaceSettingLedActivity.class));
    }

    @Override
    protected Fragment createFragment() {
        // Each call builds a new fragment instance.
        return SpaceSettingLedFragment.newInstance();
    }
}
