/*
 * Lists the firmware releases the caller passes in and forwards a picked one to
 * FirmwareUpdateActivity, along with the gamepad details this screen was started with. start packs
 * the release list and device details into intent extras. onCreate reads them back and builds a
 * plain RecyclerView with no layout file.
 */
package com.tormeren.device_manager.ui.firmware_update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.ui.firmware_update.adapter.FirmwareInfoAdapter;

import java.util.ArrayList;

/**
 * Every firmware release of the gamepad; picking one opens its update.
 */
public class FirmwareHistoryActivity extends Activity {

    /**
     * The list must be an ArrayList so it can travel as a Serializable extra; onCreate casts it
     * back to the same type.
     */
    public static void start(Activity activity, String deviceName, String deviceAddress, ArrayList<FirmwareInfoBean> firmwares,
                             String firmwareVersion, boolean deviceSupportT) {
        activity.startActivity(new Intent(activity, FirmwareHistoryActivity.class)
                .putExtra("device_name", deviceName)
                .putExtra("device_address", deviceAddress)
                .putExtra("firmwares", firmwares)
                .putExtra("firmware_version", firmwareVersion)
                .putExtra("device_support_t", deviceSupportT));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.history_version);
        Intent intent = getIntent();
        // true makes each row show its update link as well as the version.
        FirmwareInfoAdapter adapter = new FirmwareInfoAdapter(true);
        adapter.setNewData((ArrayList<FirmwareInfoBean>) intent.getSerializableExtra("firmwares"));
        // The device extras are read from the intent when the click happens, not copied
        // beforehand. position indexes the adapter's current data, so the tapped release is the
        // one passed on, and a missing device_support_t reads as false.
        adapter.setOnItemChildClickListener((a, view, position) -> FirmwareUpdateActivity.start(this,
                adapter.getData().get(position), intent.getStringExtra("device_name"),
                intent.getStringExtra("device_address"), intent.getStringExtra("firmware_version"),
                intent.getBooleanExtra("device_support_t", false)));
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        setContentView(list);
    }
}
