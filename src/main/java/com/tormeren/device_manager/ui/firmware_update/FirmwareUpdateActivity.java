/*
 * Builds a single TextView from intent extras: the gamepad's display name, its address, its
 * current firmware and the target release. start is the entry point from the release lists.
 */
package com.tormeren.device_manager.ui.firmware_update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tormeren.DeviceHelper;
import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.device_manager.R;

/**
 * The firmware update of a gamepad (also "/device/firmware_update_dfu_scan", for a gamepad in DFU
 * mode): shows the gamepad, its firmware and the firmware to flash, with its file once downloaded.
 * Flashing is the gamepad's part.
 */
public class FirmwareUpdateActivity extends Activity {

    public static void start(Activity activity, FirmwareInfoBean firmware, String deviceName, String deviceAddress,
                             String firmwareVersion, boolean deviceSupportT) {
        activity.startActivity(new Intent(activity, FirmwareUpdateActivity.class)
                .putExtra("firmware", firmware)
                .putExtra("device_name", deviceName)
                .putExtra("device_address", deviceAddress)
                .putExtra("firmware_version", firmwareVersion)
                .putExtra("device_support_t", deviceSupportT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.start_upgrade);
        Intent intent = getIntent();
        String address = intent.getStringExtra("device_address");
        String version = intent.getStringExtra("firmware_version");
        // start never puts a "type" extra, so on that route the type passed on is -1 and only the
        // name identifies the gamepad.
        StringBuilder text = new StringBuilder(DeviceHelper.getDeviceDisplayName(intent.getIntExtra("type", -1),
                intent.getStringExtra("device_name"), null));
        // The address line is left out when the address is absent or empty.
        if (address != null && !address.isEmpty()) {
            text.append('\n').append(getString(R.string.mac_address_what, address));
        }
        // A missing or empty version shows as "--"; any other value gets a prefix, so "1.2" shows
        // as "V1.2".
        text.append('\n').append(getString(R.string.current_firmware_version))
                .append(version == null || version.isEmpty() ? "--" : "V" + version);
        // With no release extra only the gamepad lines appear, and the file path line appears only
        // once the release has a file.
        FirmwareInfoBean firmware = (FirmwareInfoBean) intent.getSerializableExtra("firmware");
        if (firmware != null) {
            text.append('\n').append(getString(R.string.firmware_version_what, firmware.version));
            if (firmware.file != null) {
                text.append('\n').append(firmware.file.getPath());
            }
        }
        // There is no layout file: this text view is the whole content.
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
