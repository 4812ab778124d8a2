/*
 * Shows the outcome of switching a Bluetooth device's play mode and then tries to get the device
 * back. Result types 1 and 2 show success text and start a reconnect; type 3 shows a warning and
 * offers a firmware update. The reconnect runs as a chain of one-second steps on a shared Handler:
 * check the bond, either restart Bluetooth and poll until the adapter is on, or broadcast a scan
 * request. Sticky EventBus events feed in connection details and close the screen when the link
 * drops or returns, depending on reconnectState. onDestroyView clears every pending Handler task.
 */
package com.tormeren.device_manager.ui.switch_mode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.DeviceHelper;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothBondConnectEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.device_manager.R;
import com.google.common.base.Strings;

import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

public class SwitchModeResultFragment extends BaseFragment {

    private static final String KEY_TYPE = "result_type";
    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";
    private ImageView statusImage;
    private TextView nextButton;
    private TextView descText;
    private TextView versionText;
    private int resultType;//用来标识设置成功还是失败
    private String deviceName;
    private String deviceAddress;
    /**
     * Mirrors the connected flag of the latest BluetoothConnectStateEvent.
     */
    private boolean connected = false;
    private BluetoothAdapter bluetoothAdapter;
    private String firmwareVersion;
    /**
     * Set from deviceName at the end of updateViews and used later as the firmware-update route
     * type.
     */
    private int deviceType;
    private boolean supportTOrAutoDfu = false;
    /**
     * Bound to the looper of the thread that builds the fragment, and shared by every delayed
     * step, so removing its callbacks stops the whole reconnect chain.
     */
    private Handler handler = new Handler();
    /**
     * 0 before any reconnect, 1 once startReconnect runs, 2 after the scan broadcast; onEvent uses
     * it to decide when a state event should close the screen.
     */
    private int reconnectState = 0;

    /**
     * Puts the values in the argument Bundle, which onViewCreated reads back, so they survive
     * fragment recreation.
     */
    public static SwitchModeResultFragment newInstance(int resultType, String name, String address) {
        SwitchModeResultFragment fragment = new SwitchModeResultFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, resultType);
        args.putString(KEY_NAME, name);
        args.putString(KEY_ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_fragment_change_mode_result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            resultType = bundle.getInt(KEY_TYPE);
            deviceName = bundle.getString(KEY_NAME);
            deviceAddress = bundle.getString(KEY_ADDRESS);
        }
        initTitleBar(view);
        titleView.setText(getString(R.string.flash_play_mode));
        // Registering before updateViews lets a sticky connection event fill firmwareVersion
        // before updateViews reads it.
        registerEventBus();
        nextButton = findView(R.id.tv_next);
        descText = findView(R.id.tv_desc);
        versionText = findView(R.id.tv_version);
        statusImage = findView(R.id.iv_status_image);
        nextButton.setOnClickListener(view1 -> onNextClicked(view1));
        // The adapter must be set before updateViews, because startReconnect shows a "not
        // supported" toast when bluetoothAdapter is null.
        initBluetooth();
        updateViews();
    }

    /**
     * Types 1 and 2 only close the host activity; type 3 opens the firmware-update flow using the
     * deviceType worked out in updateViews.
     */
    private void onNextClicked(View view){
        if (resultType == 1){
            activity.finish();
        } else if (resultType == 2){
            activity.finish();
        } else if (resultType == 3){
            navigateToFirmwareUpdate(deviceType);
        }
    }

    /**
     * Only types 1 and 2 start a reconnect; type 3 leaves reconnectState at 0, so any later
     * disconnect event closes the screen.
     */
    private void updateViews(){
        if (resultType == 1){
            nextButton.setText(getString(R.string.finish));
            descText.setText(getString(R.string.change_type_to_flash_play));

            // The version line is only filled if a connection event has already supplied
            // firmwareVersion.
            if (!TextUtils.isEmpty(firmwareVersion))
                versionText.setText("固件版本  V" + firmwareVersion);
            startReconnect();
        } else if (resultType == 2){
            nextButton.setText(getString(R.string.finish));
            descText.setText(getString(R.string.change_type_to_tradition));
            if (!TextUtils.isEmpty(firmwareVersion))
                versionText.setText("固件版本  V" + firmwareVersion);
            startReconnect();
        } else if (resultType == 3){
            nextButton.setText(getString(R.string.update_device));
            descText.setText(getString(R.string.current_not_support_flash_play));
            versionText.setText(getString(R.string.please_update_new));
            statusImage.setBackgroundResource(R.drawable.device_connection_warn);
        }
        deviceType = DeviceHelper.getDeviceType(deviceName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEventBus();
        // Pending reconnect, bond check and adapter-wait tasks end with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    public void navigateToFirmwareUpdate(int type) {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                // A result of 0 means no bonded device name contains deviceName, so the flow
                // starts with a scan; a match sends the user to remove the bond first.
                if (findBondedByName(deviceName) == 0) {
                    //进入搜索页面
                    com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/device/firmware_update_dfu_scan")
                            .withInt("type", type)
                            .withString("firmware_version", "")
                            .navigation();
                } else {
                    //进入解绑页面
                    com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/device/firmware_update_remove_bond")
                            .withInt("type", deviceType)
                            .withString("device_name", "")
                            .withString("device_address", "")
                            .withString("firmware_version", "")
                            .navigation();
                }
                // The activity finishes after either route is opened.
                activity.finish();
            } else {//蓝牙开关
                ToastUtils.show(getString(R.string.open_bluetooth_and_try_again));
                // Also starts waitForAdapterReady polling, which ends in a bond check once the
                // adapter is on.
                requestEnableBluetooth();
            }
        } else {
            ToastUtils.show(getString(R.string.bluetooth_not_support));
        }
    }


    /**
     * Returns 1 if any bonded device's name contains the given name, ignoring case, otherwise 0;
     * -1 means the adapter was off and an enable request was started.
     */
    public int findBondedByName(String name) {
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device != null) {
                        String name_t = device.getName();
                        if (!TextUtils.isEmpty(name_t)) {
                            name_t = Strings.nullToEmpty(name_t).toLowerCase();
                            name = Strings.nullToEmpty(name).toLowerCase();
                            // Example: name "Pad" and bonded name "MyPad X" become "pad" and
                            // "mypad x", and the contains check returns 1.
                            if (name_t.contains(name))
                                return 1;
                        }
                    }
                }
            }
            return 0;
        } else {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            activity.startActivity(enableBtIntent);
            return -1;

        }
    }


    /**
     * Finishes the host activity before passing the back press to the base class.
     */
    @Override
    public boolean onBackPressed() {
        activity.finish();
        return super.onBackPressed();
    }

    /**
     * Returns true for every item, so no menu item reaches other handlers; only home finishes the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
        }
        return true;
    }

    /**
     * Sticky, so the last posted event is delivered on registration, and runs on the main thread
     * where views and the Handler are used.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent event) {
        if (event instanceof BluetoothConnectStateEvent) {
            BluetoothConnectStateEvent stateEvent = (BluetoothConnectStateEvent) event;
            // With no reconnect started, a disconnect closes the screen.
            if (reconnectState == 0 && !stateEvent.connected) {
                ToastUtils.show("手柄连接断开");
                activity.finish();
                return;
            } else if (reconnectState == 2 && stateEvent.connected) {
                ToastUtils.show("手柄连接成功");
                handler.removeCallbacks(reconnectTimeoutTask);
                activity.finish();
                return;
            }
            // Only a connected event carries device details, so name, address and version are
            // refreshed only then.
            if (stateEvent.connected) {
                firmwareVersion = stateEvent.firmwareVersion;
                deviceName = stateEvent.name;
                deviceAddress = stateEvent.macAddress;
                supportTOrAutoDfu = stateEvent.supportTOrAutoDfu;
                hideLoading();
            }
            connected = stateEvent.connected;
        } else if (event instanceof BluetoothBondConnectEvent){
            BluetoothBondConnectEvent connectEvent = (BluetoothBondConnectEvent)event;
            // The pending timeout is removed first so only one is queued, restarting a 10 s
            // window, for example 10 000 ms from the latest "connecting" event.
            if (connectEvent.state == 0){//连接设备中
                handler.removeCallbacks(reconnectTimeoutTask);
                showLoading("连接中...", false);
                handler.postDelayed(reconnectTimeoutTask, 10 * 1000);
            } else if (connectEvent.state == 2){//设备连接成功
                handler.removeCallbacks(reconnectTimeoutTask);
                handler.post(reconnectTimeoutTask);
            }
        }
    }

    /**
     * Kept in a field so removeCallbacks can match the same Runnable instance that was posted.
     */
    public Runnable reconnectTimeoutTask = () -> onReconnectTimeout();

    private void onReconnectTimeout() {
        hideLoading();
        ToastUtils.show("如果连接失败，请到【连接向导】尝试连接");
    }

    /**
     * Gets the adapter once; if the system gives no BluetoothManager, the adapter stays null and
     * later methods show "not supported" toasts.
     */
    public void initBluetooth() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager
                    = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                return;
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // A disabled adapter only triggers the system enable prompt here; nothing waits for the
        // answer.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivity(enableBtIntent);
        }
    }

    /**
     * Needs an exact match on both address and name; returns 1 on a match, 0 when none matches,
     * and -1 when the adapter is null or disabled (the disabled case also asks the user to enable
     * it).
     */
    public int checkBondedByNameAndAddress(String name, String address) {
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                if (bondedDevices != null && bondedDevices.size() > 0) {
                    for (BluetoothDevice device : bondedDevices) {
                        if (device != null) {
                            String address_t = device.getAddress();
                            String name_t = device.getName();

                            if (TextUtils.equals(address_t, address)
                                    && TextUtils.equals(name_t, name)) {
                                return 1;

                            }
                        }
                    }
                }
                return 0;
            } else {
                return -1;
            }
        } else {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            activity.startActivity(enableBtIntent);
            return -1;
        }
    }

    /**
     * Shows a loading view and then, 1 s later, checks the bond: 0 leads to another bond check and
     * a scan; any other result restarts Bluetooth.
     */
    public void startReconnect() {
        reconnectState = 1;
        showLoading("开始重新连接", false);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {//已打开状态
                // Asks whether the matching bonded device is connected; the answer does not change
                // the steps that follow.
                isBondedDeviceConnected(deviceName, deviceAddress);
                // The 1 s delay lets the bonded-device list settle before it is read.
                handler.postDelayed(() -> {
                    if (checkBondedByNameAndAddress(deviceName, deviceAddress) == 0) {
                        //延迟再次刷新
                        scheduleBondCheck();
                    } else {
                        restartBluetooth();
                    }
                }, 1000);
            } else {//关闭状态
                ToastUtils.show(getString(R.string.tips_turnon_bluetooth_try));
                requestEnableBluetooth();
            }
        } else {
            ToastUtils.show(getString(R.string.tips_not_support_bluetooth));
        }
    }

    /**
     * 判断设备是否已经连接
     */
    public boolean isBondedDeviceConnected(String name, String address) {

        // Returns the connection state of the first bonded device whose address and name both
        // match, or false when none does or the adapter is off.
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices != null && pairedDevices.size() > 0) {

                for (BluetoothDevice device : pairedDevices) {
                    if (device != null) {
                        String address_t = device.getAddress();
                        String name_t = device.getName();
                        if (TextUtils.equals(address_t, address)
                                && TextUtils.equals(name_t, name)) {
                            return DeviceHelper.isConnected(device);
                        }
                    }
                }
            }

            return false;
        } else {
            Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            activity.startActivity(enableBtIntent);
            return false;
        }
    }

    /**
     * Turns the adapter off and asks to enable it 1 s later; that request starts
     * waitForAdapterReady, which continues the chain.
     */
    public void restartBluetooth() {
        disableBluetooth();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestEnableBluetooth();
            }
        }, 1000);
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null) {

            bluetoothAdapter.disable();
            ToastUtils.show(getString(R.string.tips_bluetooth_closed));
        }
    }

    /**
     * Shows the system enable prompt and starts polling right away, without waiting for the
     * prompt's result.
     */
    public void requestEnableBluetooth() {
        Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        startActivityForResult(enableBtIntent, -1);
        waitForAdapterReady();
    }

    /**
     * 等待蓝牙打开后再检查绑定状态
     */
    public void waitForAdapterReady() {
        // Polls every 1 s until the adapter exists, is enabled and the fragment still has a host
        // context; onDestroyView ends the polling.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || getHostContext() == null) {
            handler.postDelayed(this::waitForAdapterReady, 1000);
            return;
        }
        ToastUtils.show(getHostContext().getString(R.string.tips_bluetooth_opened));
        // After the adapter is on, the chain continues with a bond check 1 s later.
        isBondedDeviceConnected(deviceName, deviceAddress);
        scheduleBondCheck();
    }

    private void scheduleBondCheck() {
        handler.postDelayed(() -> checkBondAndScan(), 1000);
    }

    /**
     * Hides the loading view first, because the next step either shows a new loading view for the
     * scan or ends with a hint toast.
     */
    private void checkBondAndScan() {
        hideLoading();
        int result = checkBondedByNameAndAddress(deviceName, deviceAddress);
        Log.e("mode", "checkDeviceBonded3 result = " + result);
        // Only an unbonded device (0) leads to a scan; a bonded match or an error ends with the
        // connection-guide hint.
        if (result == 0) {
            startReconnectScan();
        } else {
            ToastUtils.show("如果连接失败，请到【连接向导】尝试连接");
        }
    }

    private void startReconnectScan() {
        // Moving to state 2 means the next connected event will close the screen.
        reconnectState = 2;
        ((DeviceBaseProvider) com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/float/provider").navigation())
                .sendBroadcast(activity, "device_scan_request_reconnect",
                        "reconnect_scan_time_limit",
                        15000);
        showLoading("开始扫描...", false);
        // Uses the same 15000 ms as the scan limit sent in the broadcast, so the hint appears when
        // the scan window ends without a connection.
        handler.postDelayed(reconnectTimeoutTask, 15000L);
    }

}
