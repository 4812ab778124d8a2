/*
 * Shows the connection guide steps for one device type, keeps a Bluetooth scan running while the
 * screen is visible, and handles cancel-pairing and firmware-update requests coming from the step
 * views. onViewCreated reads the type position from the arguments, derives deviceKey from it and
 * binds seven step views. onResume checks Bluetooth and location permission before asking the
 * routed provider to scan, and onPause stops the scan. Cancelling removes the bond, checks again a
 * second later, and cycles Bluetooth off and on if the bond persists. EventBus bond and connect
 * events drive a 10-second loading timeout and report success to the host activity through
 * OnGuideCallback.
 */
package com.tormeren.device_manager.ui.device_connect.connect_new;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.BluetoothStateChecker;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.RomUtils;
import com.tormeren.base.widget.dialog.ConfirmDialogBuilder;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.DeviceHelper;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothBondConnectEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.view.DeviceConnectionShowView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectGuideFragment extends BaseFragment {

    private int position;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceConnectionShowView showView1;
    private DeviceConnectionShowView showView2;
    private DeviceConnectionShowView showView3;
    private DeviceConnectionShowView showView4;
    private DeviceConnectionShowView showView5;
    private DeviceConnectionShowView showView6;
    private DeviceConnectionShowView showView7;
    /**
     * Cleared each time a scan starts, and set to the address carried by a bond event with state
     * 0.
     */
    public String connectingAddress = "";
    private RxPermissions permissionRequester;
    private OnGuideCallback callback;
    /**
     * Substring that getBondState looks for, case-insensitively, in the names of bonded devices.
     */
    private String deviceKey;

    public interface OnGuideCallback {
        void onConnected();
    }

    public static ConnectGuideFragment newInstance(int position) {
        ConnectGuideFragment fragment = new ConnectGuideFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnGuideCallback, or this cast throws ClassCastException
        // when the fragment attaches.
        callback = (OnGuideCallback) context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_connection_fragment_device_guide_new;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissionRequester = new RxPermissions(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            position = bundle.getInt("position");
        }
        initTitleBar(view);
        // deviceKey has to be set here, before any step view can fire an operate callback, because
        // cancel and update both look up the bond state with it.
        deviceKey = DeviceHelper.getDeviceName(position);
        showView1 = findView(R.id.sv_show1);
        showView2 = findView(R.id.sv_show2);
        showView3 = findView(R.id.sv_show3);
        showView4 = findView(R.id.sv_show4);
        showView5 = findView(R.id.sv_show5);
        showView6 = findView(R.id.sv_show6);
        showView7 = findView(R.id.sv_show7);
        // Paired with unregisterEventBus in onDestroy, so events keep arriving while the fragment
        // is paused.
        registerEventBus();
        // Fills bluetoothAdapter, which cancelConnection and startFirmwareUpdate treat as
        // "Bluetooth not supported" while it is still null.
        checkBluetooth();
        setupShowViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts on every resume, including the return from the system enable prompt or
        // a firmware screen, and onPause stops it, so a scan runs only while this screen is in
        // front.
        checkPermissionAndScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDeviceScan();
    }

    private void stopDeviceScan() {
        // The provider is looked up by route path on each call and receives scan commands as
        // action strings.
        DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        baseProvider.sendAction(context, "device_scan_stop");
    }

    @SuppressLint("CheckResult")
    private void checkPermissionAndScan() {
        // -2: Bluetooth not supported, -1: Bluetooth turned off
        int result = BluetoothStateChecker.checkState(getContext(), -1);
        if (result == -2) {
            ToastUtils.show(getString(R.string.your_device_not_support));
            return;
        }
        if (result == -1) {
            // 11103 is the request code that onActivityResult matches to start scanning once the
            // user turns Bluetooth on.
            DeviceHelper.openBluetooth(getHostActivity(), 11103);
            return;
        }
        permissionRequester.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(this::onLocationPermissionResult);
    }

    private void onLocationPermissionResult(Boolean isOk) {
        if (isOk) {
            startScan();
        } else {
            ToastUtils.show(getString(R.string.location_permission_denied_cant_scan_bluetooth));
        }
    }

    private void startScan() {
        connectingAddress = "";
        DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        // The connection_type extra is true for this scan, whereas ConnectTypeFragment sends false
        // when the user explicitly picks a Bluetooth connection.
        baseProvider.sendActionWithExtra(context, "device_scan_request", "connection_type", true);
    }

    public void checkBluetooth() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) return;
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // This prompt is started without a request code, so its outcome never reaches
        // onActivityResult; the next onResume re-checks the state instead.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            return;
        }
        if (bluetoothAdapter == null) return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    private void setupShowViews() {
        titleView.setText(getString(R.string.connect_guide));
        // Each view gets the same device type position plus its step index from 1 to 7.
        showView1.setup(position, 1);
        showView2.setup(position, 2);
        showView3.setup(position, 3);
        showView4.setup(position, 4);
        showView5.setup(position, 5);
        showView6.setup(position, 6);
        showView7.setup(position, 7);
        // Only steps 3, 5, 6 and 7 report operations; taps on the other steps have no handler
        // here.
        showView3.setOperateListener(this::onShowViewOperate);
        showView5.setOperateListener(this::onShowViewOperate);
        showView6.setOperateListener(this::onShowViewOperate);
        showView7.setOperateListener(this::onShowViewOperate);
    }

    /**
     * Operate 5 cancels the connection, and 6 or 7 starts a firmware update. Device type 5
     * differs: its operate 3 cancels and its operate 5 updates.
     */
    private void onShowViewOperate(int deviceType, int operate) {
        // For example, type 2 with operate 5 cancels, and type 2 with operate 6 updates. Type 5
        // with operate 5 skips both branches of this chain and is handled by the last block
        // instead. Type 5 with operate 6 or 7 still reaches the update branch here.
        if (operate == 5 && deviceType != 5) {
            cancelConnection();
        } else if (operate == 6 || operate == 7) {
            // On this ROM the update is confirmed in a dialog first; elsewhere it starts directly.
            if (RomUtils.isHonorV10()) {
                showFirmwareUpdateDialog(deviceType);
            } else {
                startFirmwareUpdate(deviceType);
            }
        }
        if (operate == 3 && deviceType == 5) {
            cancelConnection();
        }
        if (operate == 5 && deviceType == 5) {
            if (RomUtils.isHonorV10()) {
                showFirmwareUpdateDialog(deviceType);
            } else {
                startFirmwareUpdate(deviceType);
            }
        }
    }

    private void showFirmwareUpdateDialog(int deviceType) {
        // Without a fragment manager the dialog cannot be shown, and the update does not start.
        if (getFragmentManager() != null) {
            new ConfirmDialogBuilder()
                    .setTitle(getString(R.string.firmware_update_notice))
                    .setContent(getString(R.string.firmware_update_notice_detail))
                    .setPositiveText(getString(R.string.continue_update_firmware)).setCancelable(true)
                    .setNegativeText(getString(R.string.cancel)).setPositiveListener(dialog -> onFirmwareDialogConfirm(deviceType, dialog)).setNegativeListener(android.support.v4.app.DialogFragment::dismiss).setCancelable(true).build()
                    .show(getFragmentManager(), null);
        }
    }

    private void onFirmwareDialogConfirm(int deviceType, android.support.v4.app.DialogFragment dialog) {
        dialog.dismiss();
        startFirmwareUpdate(deviceType);
    }

    public void startFirmwareUpdate(int type) {
        if (bluetoothAdapter == null) {
            ToastUtils.show(getString(R.string.bluetooth_not_support));
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            ToastUtils.show(getString(R.string.open_bluetooth_and_try_again));
            requestEnableBluetooth();
            return;
        }
        // A bond state of 0 means no bonded device name contains deviceKey, so the DFU scan screen
        // opens with the step view's device type. Otherwise, the remove-bond screen opens with
        // this fragment's position as its type.
        if (getBondState(deviceKey) == 0) {
            ARouter.getInstance().build("/device/firmware_update_dfu_scan")
                    .withInt("type", type)
                    .withString("firmware_version", "")
                    .withBoolean("device_support_t", false)
                    .navigation();
        } else {
            ARouter.getInstance().build("/device/firmware_update_remove_bond")
                    .withInt("type", position)
                    .withString("device_name", "")
                    .withString("device_address", "")
                    .withString("firmware_version", "")
                    .withBoolean("device_support_t", false)
                    .navigation();
        }
    }

    public void cancelConnection() {
        if (bluetoothAdapter == null) {
            ToastUtils.show(getString(R.string.bluetooth_not_support));
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            ToastUtils.show(getString(R.string.open_bluetooth_and_try_again));
            requestEnableBluetooth();
            return;
        }

        // 0 means nothing is bonded under deviceKey, so there is nothing to cancel.
        if (getBondState(deviceKey) == 0) {
            ToastUtils.show(getString(R.string.not_connect_device));
        } else {
            ToastUtils.show(getString(R.string.prepare_to_cancel_connect));
            DeviceHelper.removeBond(context, deviceKey);
            // removeBond is not assumed to take effect immediately; the result is checked one
            // second later.
            getHandler().postDelayed(this::verifyCancelConnect, 1000);
        }
    }

    private void verifyCancelConnect() {
        // If the bond is gone, a loading check confirms it after another second. If the bond is
        // still there, Bluetooth is switched off and back on, and removal is tried again.
        if (getBondState(deviceKey) == 0) {
            waitForConnectResult();
        } else {
            resetBluetooth();
        }
    }

    // Returns -1 if Bluetooth is off, 1 if a bonded device name contains the key, otherwise 0.
    public int getBondState(String nameKey) {
        // Returns -1 only for a present but disabled adapter, after also launching the enable
        // prompt; a null adapter passes this check.
        if (!(bluetoothAdapter == null || bluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
            return -1;
        }
        Set<BluetoothDevice> mDevices = bluetoothAdapter.getBondedDevices();
        if (mDevices != null && mDevices.size() > 0) {
            for (BluetoothDevice device : mDevices) {
                if (null != device) {
                    String name = device.getName();
                    if (!TextUtils.isEmpty(name)) {
                        // The match is a case-insensitive substring test, so a key of "abc"
                        // matches a bonded device named "My-ABC-01".
                        if (name.toLowerCase().contains(nameKey.toLowerCase())) {
                            return 1;
                        }
                    }
                }
            }
        }
        return 0;
    }

    private void waitForConnectResult() {
        // The loading dialog stays up until onConnectCheckTimeout hides it one second later.
        showLoading(getString(R.string.check_connected_device), true);
        getHandler().postDelayed(this::onConnectCheckTimeout, 1000);
    }

    private void onConnectCheckTimeout() {
        hideLoading();
        int state = getBondState(deviceKey);
        // State 0 confirms the cancel. State 1 means the bond survived even the Bluetooth restart,
        // so the remove-bond screen takes over. A state of -1 (Bluetooth off) only hides the
        // loading dialog.
        if (state == 0) {
            ToastUtils.show(getString(R.string.cancel_connected_success));
        } else if (state == 1) {
            ARouter.getInstance().build("/device/firmware_update_remove_bond")
                    .withInt("type", position)
                    .withString("device_name", "")
                    .withString("device_address", "")
                    .withString("firmware_version", "")
                    .withBoolean("remove_bonde_from_connect_guide", true)
                    .navigation();
        }
    }

    public void resetBluetooth() {
        disableBluetooth();
        // The enable request waits one second so the adapter has time to go down first.
        getHandler().postDelayed(this::requestEnableBluetooth, 1000);
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
            ToastUtils.show(getString(R.string.bluetooth_close));
        }
    }

    public void requestEnableBluetooth() {
        // A negative request code means the system delivers no result, so waitBluetoothEnabled
        // polls the adapter instead of relying on onActivityResult.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), -1);
        waitBluetoothEnabled();
    }

    // Polls every second until Bluetooth is on, then removes the bond again.
    public void waitBluetoothEnabled() {
        // Once the adapter reports enabled, the bond is removed again, and the result is checked
        // through waitForConnectResult. While Bluetooth stays off, the check reschedules itself
        // every second with no limit.
        if (bluetoothAdapter.isEnabled()) {
            ToastUtils.show(getString(R.string.bluetooth_open));
            DeviceHelper.removeBond(context, deviceKey);
            getHandler().postDelayed(this::waitForConnectResult, 1000);
        } else {
            getHandler().postDelayed(this::waitBluetoothEnabled, 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 11103, sent from checkPermissionAndScan, is handled here.
        if (requestCode == 11103) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else {
                ToastUtils.show(getString(R.string.please_open_bluetooth));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseDeviceEvent event) {
        if (event instanceof BluetoothConnectStateEvent) {
            BluetoothConnectStateEvent connectStateEvent = (BluetoothConnectStateEvent) event;
            if (connectStateEvent.connected) {
                // Removing the pending timeout stops the failure hint from appearing after a
                // successful connection.
                getHandler().removeCallbacks(connectTimeoutTask);
                callback.onConnected();
            }
        } else if (event instanceof BluetoothBondConnectEvent) {
            BluetoothBondConnectEvent bondEvent = (BluetoothBondConnectEvent) event;
            // State 0 starts a 10-second connecting window, and state 2 runs the timeout task at
            // once, which hides loading and shows the failure hint; other states are ignored.
            if (bondEvent.state == 0) {
                // Removing first means a repeated state-0 event restarts the 10-second window
                // instead of stacking timeouts.
                getHandler().removeCallbacks(connectTimeoutTask);
                showLoading("连接中...", true);
                getHandler().postDelayed(connectTimeoutTask, 10000);
                connectingAddress = bondEvent.address;
            } else if (bondEvent.state == 2) {
                getHandler().removeCallbacks(connectTimeoutTask);
                getHandler().post(connectTimeoutTask);
            }
        }
    }

    /**
     * One shared Runnable instance is kept so that removeCallbacks can find the one that was
     * posted.
     */
    public Runnable connectTimeoutTask = this::onConnectTimeout;

    private void onConnectTimeout() {
        hideLoading();
        ToastUtils.show("如果连接失败，请取消配对或开关蓝牙再试");
    }
}
