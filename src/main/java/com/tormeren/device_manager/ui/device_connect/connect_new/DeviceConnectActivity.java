/*
 * Connects a gamepad in two steps: first the type picker, then the guide for the chosen type. Both
 * pages report back through listener interfaces this activity implements. The activity finishes
 * once the guide reports a connection.
 */
package com.tormeren.device_manager.ui.device_connect.connect_new;

import android.app.Fragment;
import android.content.Intent;

import com.tormeren.device_manager.R;
import com.tormeren.device_manager.ui.FragmentHostActivity;

/**
 * "/device/device_connect_new": the device-type picker first, then the guide of the chosen type.
 * Closes once a gamepad is connected.
 */
public class DeviceConnectActivity extends FragmentHostActivity implements ConnectTypeFragment.ConnectTypeListener, ConnectGuideFragment.OnGuideCallback {

    @Override
    protected Fragment createFragment() {
        // The picker is the first page. FragmentHostActivity adds it only on first creation.
        return ConnectTypeFragment.newInstance();
    }

    @Override
    public void onDeviceSelected(int deviceType) {
        // The guide replaces the picker and goes on the back stack, so back returns to the picker
        // through the default back handling.
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_content, ConnectGuideFragment.newInstance(deviceType))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onConnected() {
        // Finishing closes both pages, since they live only in this activity.
        finish();
    }

    @Override
    public void onUsbConnect() {
    }

    /**
     * The pages ask for Bluetooth through this activity (DeviceHelper.openBluetooth), so the answer
     * is handed to the page shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page now in the frame receives the result, so a page behind it on the back
        // stack sees nothing.
        Fragment page = getFragmentManager().findFragmentById(R.id.fl_content);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }
}
