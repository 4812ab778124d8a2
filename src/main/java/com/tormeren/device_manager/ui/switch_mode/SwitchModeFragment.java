/*
 * Lets the user move a connected controller between T mode, a MIUI-only developer variant of T
 * mode and phone mapping mode, then reconnects it. Sticky connection events fill in the current
 * mode, firmware version, name and address. Each switch sends a named action through the provider
 * found at the "/float/provider" route and treats the switch as done after a fixed 2 s delay. A
 * chain of delayed handler steps then tries a direct connect, checks the bond, toggles Bluetooth
 * and finally asks for a scan. The shared switchStage field decides how incoming connection events
 * are read at each point.
 */
package com.tormeren.device_manager.ui.switch_mode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.BluetoothHelper;
import com.tormeren.DeviceHelper;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.RomUtils;
import com.tormeren.base.widget.dialog.ConfirmDialogBuilder;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothBondConnectEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.view.SwitchModeView;
import com.tormeren.keymap.VersionUtils;

import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subscribed to the event bus from onViewCreated until onDestroyView; all delayed steps run on the
 * handler from getHandler.
 */
public class SwitchModeFragment extends BaseFragment {

    /**
     * Obtained lazily in initBluetoothAdapter and left null when the Bluetooth system service is
     * missing; the reconnect helpers then report -1 or show a no-Bluetooth toast.
     */
    private BluetoothAdapter bluetoothAdapter;
    private SwitchModeView tModeView;
    private SwitchModeView tModeMi8DeveloperView;
    private SwitchModeView driverModeView;
    private TextView questionView;
    private int currentMode = 2;//1：T模式，2：手游映射模式
    /**
     * Copied from the connected event; when false, tapping T mode opens the firmware update dialog
     * instead of sending the switch action.
     */
    private boolean supportTOrAutoDfu = false;
    /**
     * firmwareVersion, deviceName and macAddress are only set from a connected event received
     * while switchStage is 0, and stay null before that.
     */
    private String firmwareVersion;
    private String deviceName;
    private String macAddress;
    private int switchStage = 0;//0:未切换，1：切换至重连，2：切换至回连
    /**
     * Together with currentMode 1 this marks the developer variant, so onResume can tell it apart
     * from plain T mode.
     */
    private boolean isTModeForMi8Developer;


    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_fragment_device_switch_mapping_mode;
    }

    public static SwitchModeFragment newInstance() {
        return new SwitchModeFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initTitleBar(view);

        titleView.setText(R.string.switch_mapping_mode);
        tModeView = findView(R.id.sv_t_mode);
        tModeMi8DeveloperView = findView(R.id.sv_t_mode_for_mi8_developer);
        driverModeView = findView(R.id.sv_driver_mode);

        tModeView.setOnClickListener(this::switchToTMode);

        // The developer row is shown only on MIUI, but its click handler is attached either way
        // and checks the ROM again itself.
        if(RomUtils.isMiuiRom()){
            tModeMi8DeveloperView.setVisibility(View.VISIBLE);
        } else{
            tModeMi8DeveloperView.setVisibility(View.GONE);
        }
        tModeMi8DeveloperView.setOnClickListener(this::switchToMi8DeveloperMode);

        driverModeView.setOnClickListener(this::switchToPhoneMappingMode);
        questionView = findView(R.id.tv_question);
        questionView.setOnClickListener(SwitchModeFragment::openHelpPage);
        initBluetoothAdapter();
        // Registration comes before the device-type check below, so a sticky connection event
        // delivered during registration has already set deviceName.
        registerEventBus();
        // Device type 0 gets an alternate description on both T-mode rows; with deviceName still
        // null this depends on what getDeviceType returns for null.
        if(DeviceHelper.getDeviceType(deviceName) == 0){
            tModeView.setDesc(getString(R.string.flash_play_desc_for_wasp));
            tModeMi8DeveloperView.setDesc(getString(R.string.flash_play_desc_for_wasp));
        }
    }

    /**
     * Guards run in a fixed order: Bluetooth on, not already in plain T mode, device type not 7,
     * firmware support, phone CPU support. The first failing guard shows a toast or dialog and
     * stops. Only if all pass is the switch action sent and the 2 s success callback posted.
     */
    private void switchToTMode(View view) {
        if(!BluetoothHelper.isBluetoothEnabled(getContext())){
            ToastUtils.show(getString(R.string.please_open_bluetooth));
            // Request code 11101 is matched in onActivityResult, which prompts again if the user
            // declines.
            DeviceHelper.requestEnableBluetooth(getFragment(), 11101);
            return;
        }
        // Being in the developer variant does not block this, so the user can move from the
        // developer variant to plain T mode.
        if(currentMode == 1 && !isTModeForMi8Developer) {
            ToastUtils.show(getString(R.string.already_device_mapping_mode));
            return;
        }
        if(DeviceHelper.getDeviceType(deviceName) == 7) {
            ToastUtils.show(getString(R.string.current_device_not_support_t_mode));
            return;
        }
        if(!supportTOrAutoDfu){//如果固件版本不支持T模式且不支持AutoDfu，提示升级固件
            showFirmwareUpdateDialog();
            return;
        }
        if(!VersionUtils.isCpuSupportTMode()){//判断手机cpu是否支持T模式
            ToastUtils.show(getString(R.string.phone_cpu_not_support_t_mode));
            return;
        }
        //浮窗发送切换模式指令
        DeviceBaseProvider deviceProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        deviceProvider.sendAction(activity,"remote_action_switch_mode_t");
        showLoading(getString(R.string.mode_switching), false);
        // No reply from the controller is checked; onTModeSwitched runs after 2000 ms whatever
        // happened.
        getHandler().postDelayed(this::onTModeSwitched,2*1000L);

    }

    /**
     * Unlike switchToTMode, this skips the device-type, firmware and CPU checks; it needs only a
     * MIUI ROM, Bluetooth on and not being in the developer variant already.
     */
    private void switchToMi8DeveloperMode(View view) {
        if(!RomUtils.isMiuiRom()){
            ToastUtils.show(getString(R.string.only_mi_8_developer_can_switch));
            return;
        }

        if(!BluetoothHelper.isBluetoothEnabled(getContext())){
            ToastUtils.show(getString(R.string.please_open_bluetooth));
            DeviceHelper.requestEnableBluetooth(getFragment(), 11101);
            return;
        }
        if(isTModeForMi8Developer) {
            ToastUtils.show(getString(R.string.already_mi_8_developer_mode));
            return;
        }

        //浮窗发送切换Mi8Developer模式指令
        DeviceBaseProvider deviceProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        deviceProvider.sendAction(activity,"remote_action_switch_mode_mi_8_developer");
        showLoading(getString(R.string.mode_switching), false);
        getHandler().postDelayed(this::onMi8DeveloperModeSwitched,2*1000L);

    }

    /**
     * Refuses only when currentMode is already 2, so it switches from either T variant, using the
     * same fixed 2 s success path.
     */
    private void switchToPhoneMappingMode(View view) {
        if(!BluetoothHelper.isBluetoothEnabled(getContext())){
            ToastUtils.show(getString(R.string.please_open_bluetooth));
            DeviceHelper.requestEnableBluetooth(getFragment(), 11101);
            return;
        }
        if(currentMode == 2) {
            ToastUtils.show(getString(R.string.already_phone_mapping_mode));
            return;
        }
        //浮窗发送切换到手游模式指令
        DeviceBaseProvider deviceProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        deviceProvider.sendAction(activity,"remote_action_switch_mode");
        showLoading(getString(R.string.mode_switching), false);
        getHandler().postDelayed(this::onPhoneMappingModeSwitched,2*1000L);


    }

    /**
     * Static because it uses no fragment state; it only routes to the in-app web page with a fixed
     * URL.
     */
    private  static void openHelpPage(View view) {
        ARouter.getInstance().build("/web/main").withString("web_url", "http://data.vendor.example/api/web/link?u=1536831576&hideTop=1").navigation();
    }

    /**
     * Cannot be dismissed by back or outside touch; the positive button leads to
     * navigateToFirmwareUpdate and the negative one only closes the dialog.
     */
    private void showFirmwareUpdateDialog(){
        new ConfirmDialogBuilder()
                .setTitle(getString(R.string.firmware_not_support))
                .setContent(getString(R.string.current_firmware_not_support_please_update))
                .setNegativeText(getString(R.string.cancel))
                .setPositiveText(getString(R.string.update_firmware_now))
                .setCancelable(false)
                .setPositiveListener(this::navigateToFirmwareUpdate)
                .setNegativeListener(android.support.v4.app.DialogFragment::dismiss)
                .show(getFragmentManager(),"dialog_update_remind");
    }

    private void navigateToFirmwareUpdate(android.support.v4.app.DialogFragment confirmDialog) {
                    // The route depends on the bond state: an unbonded device goes to the DFU scan
                    // page, a bonded one to the remove-bond page, which also gets the name and
                    // address. Both routes receive the device type, firmware version and support
                    // flag.
                    if(!DeviceHelper.isDeviceBonded(getAppContext(),deviceName,macAddress)){
                        ARouter.getInstance().build("/device/firmware_update_dfu_scan")
                                .withInt("type",DeviceHelper.getDeviceType(deviceName))
                                .withString("firmware_version",firmwareVersion)
                                .withBoolean("device_support_t",supportTOrAutoDfu)
                                .navigation();
                    }else{
                        ARouter.getInstance().build("/device/firmware_update_remove_bond")
                                .withInt("type",DeviceHelper.getDeviceType(deviceName))
                                .withString("device_name",deviceName)
                                .withString("device_address",macAddress)
                                .withString("firmware_version",firmwareVersion)
                                .withBoolean("device_support_t",supportTOrAutoDfu)
                                .navigation();
                    }
                    // Runs after either route has been opened, so the dialog is closed in both
                    // cases.
                    confirmDialog.dismiss();
    }

    /**
     * The three switch callbacks share one shape: clear loading, report success, mark the target
     * row active, start reconnecting. currentMode and isTModeForMi8Developer are not changed here,
     * and once switchStage leaves 0 later events no longer update them either.
     */
    private void onTModeSwitched(){
        hideLoading();
        ToastUtils.show(getString(R.string.switch_successed));
        showTModeState();
        //手柄断开，带上handler去重连
        startReconnect();
    }

    private void onMi8DeveloperModeSwitched(){
        hideLoading();
        ToastUtils.show(getString(R.string.switch_successed));
        showMi8DeveloperModeState();
        //手柄断开，带上handler去重连
        startReconnect();
    }

    private void onPhoneMappingModeSwitched(){
        hideLoading();
        ToastUtils.show(getString(R.string.switch_successed));
        showPhoneMappingModeState();
        //手柄断开，带上handler去重连
        startReconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selected row is restored only while no switch is running; in stages 1 and 2 the rows
        // keep what the switch callback set. Phone mapping wins first, so currentMode 2 with the
        // developer flag still true shows phone mapping.
        if(switchStage == 0){//已进入此页面，处于常规逻辑状态
                 if(currentMode == 2) {
                     showPhoneMappingModeState();
                     return;
                 }
                 if(isTModeForMi8Developer){
                     showMi8DeveloperModeState();
                     return;
                 }
                 showTModeState();
        }
    }

    /**
     * Each of the three show-state methods writes the version label on all rows, skipping it when
     * the version is null or empty, and marks exactly one row active.
     */
    private void showTModeState(){
        if (!TextUtils.isEmpty(firmwareVersion)) {
            tModeView.setVersionName(firmwareVersion);
            tModeMi8DeveloperView.setVersionName(firmwareVersion);
            driverModeView.setVersionName(firmwareVersion);
        }
        tModeView.setState(true);
        tModeMi8DeveloperView.setState(false);
        driverModeView.setState(false);
    }

    private void showMi8DeveloperModeState(){
        if (!TextUtils.isEmpty(firmwareVersion)) {
            tModeView.setVersionName(firmwareVersion);
            tModeMi8DeveloperView.setVersionName(firmwareVersion);
            driverModeView.setVersionName(firmwareVersion);
        }
        tModeView.setState(false);
        tModeMi8DeveloperView.setState(true);
        driverModeView.setState(false);
    }

    private void showPhoneMappingModeState(){
        if (!TextUtils.isEmpty(firmwareVersion)) {
            tModeView.setVersionName(firmwareVersion);
            tModeMi8DeveloperView.setVersionName(firmwareVersion);
            driverModeView.setVersionName(firmwareVersion);
        }
        tModeView.setState(false);
        tModeMi8DeveloperView.setState(false);
        driverModeView.setState(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerEventBus in onViewCreated, so no events reach the fragment after its
        // view is gone.
        unregisterEventBus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        // Returns true for every item, not only home, so each menu selection counts as handled
        // here.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 11101 is handled: on RESULT_OK the host activity is finished; otherwise the
        // enable prompt and toast are shown again, so the user is asked until they accept.
        if (requestCode == 11101) {
            if (resultCode == Activity.RESULT_OK) {
                activity.finish();
            } else {//未打开蓝牙时重新请求打开蓝牙
                DeviceHelper.requestEnableBluetooth(getFragment(), 11101);
                ToastUtils.show(getString(R.string.please_open_bluetooth));
            }
        }
    }

    /**
     * Sticky, so the last connection event is delivered at registration. In stage 0 a disconnect
     * closes the screen and a connect records mode and device data. In stage 2 a connect cancels
     * the timeout and closes the screen. Stage 1, and a disconnect in stage 2, change nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent event) {
        if(event instanceof BluetoothConnectStateEvent){
            BluetoothConnectStateEvent connectStateEvent = (BluetoothConnectStateEvent)event;
            if(switchStage == 0 && !connectStateEvent.connected){
                ToastUtils.show(getString(R.string.device_disconnect));
                activity.finish();
                return;
            }
            if(switchStage == 2 && connectStateEvent.connected){
                ToastUtils.show(getString(R.string.device_connect_succ));
                getHandler().removeCallbacks(connectTimeoutTask);
                activity.finish();
                return;
            }
            if(switchStage == 0 && connectStateEvent.connected){
                // An event that is neither T mode nor driver mode leaves currentMode and the rows
                // unchanged, but the device fields below are still copied.
                if(connectStateEvent.isTMode()){
                    currentMode = 1;
                    if(connectStateEvent.tModeForMi8Developer){
                        showMi8DeveloperModeState();
                    } else {
                        showTModeState();
                    }
                }else if(connectStateEvent.isDriverMode()){
                    currentMode = 2;
                    showPhoneMappingModeState();
                }
                // These copies feed the switch guards above and the bond lookups of the reconnect
                // flow.
                firmwareVersion = connectStateEvent.firmwareVersion;
                deviceName = connectStateEvent.name;
                macAddress =  connectStateEvent.macAddress;
                supportTOrAutoDfu = connectStateEvent.supportTOrAutoDfu;
                isTModeForMi8Developer = connectStateEvent.tModeForMi8Developer;

                AppLog.d(connectStateEvent.toString());
            }
        }else if(event instanceof BluetoothBondConnectEvent){
            // Bond events are handled in every stage. State 0 starts a 10 s connect timeout under
            // a loading overlay; state 2 reports failure at once. Any other state is ignored.
            BluetoothBondConnectEvent bondConnectEvent = (BluetoothBondConnectEvent)event;
            if(bondConnectEvent.state == 0){
                // Removing first keeps a single timeout pending, so a repeated state 0 restarts
                // the 10 s window instead of stacking timeouts.
                getHandler().removeCallbacks(connectTimeoutTask);
                showLoading(getString(R.string.connecting), false);
                getHandler().postDelayed(connectTimeoutTask,10*1000);
            } else if(bondConnectEvent.state == 2){
                getHandler().removeCallbacks(connectTimeoutTask);
                // Posting the same runnable, not calling it directly, lets a later removeCallbacks
                // still cancel it if it has not yet run.
                getHandler().post(connectTimeoutTask);//立即提示连接失败
            }
        }
    }

    /**
     * A single field instance lets removeCallbacks match the runnable that was posted; a new
     * method reference each time would not be equal to it.
     */
    public Runnable connectTimeoutTask = this::onConnectTimeout;

    /**
     * It only reports failure; switchStage stays as it is, so a later connected event in stage 2
     * can still close the screen.
     */
    private void onConnectTimeout(){
        hideLoading();
        ToastUtils.show(getString(R.string.connect_failed_notice));
    }

    /**
     * Called from onViewCreated; if Bluetooth is off it opens the system enable prompt with
     * startActivity, so no result comes back for it.
     */
    public void initBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (null != bluetoothAdapter && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            return;
        }
    }

    /**
     * Returns 1 when a bonded device matches, 0 when Bluetooth is on but nothing matches
     * (including an empty bond list), and -1 when there is no adapter or Bluetooth is off; in the
     * off case it also opens the enable prompt.
     */
    public int checkDeviceBonded(String name, String address) {
        //检测蓝牙是否打开
        if (null != bluetoothAdapter && !bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(intent);
            return -1;
        }
        //查找已经配对的手柄
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device == null) {
                        continue;
                    }
                    // Both address and name must match, so a bonded device whose name differs from
                    // deviceName counts as not bonded.
                    if (TextUtils.equals(device.getAddress(), address) && TextUtils.equals(device.getName(), name)) {
                        return 1;
                    }
                }
            }
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Stage 1 makes onEvent ignore connection events until the scan step. With Bluetooth on it
     * tries a direct connect and checks the bond 1 s later; with Bluetooth off it prompts and
     * polls. With no adapter it only shows a toast.
     */
    public void startReconnect() {
        switchStage = 1;
        showLoading(getString(R.string.start_reconnecting), false);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {//蓝牙可用的时候直接使用
                connectBondedDevice(deviceName, macAddress);
                getHandler().postDelayed(SwitchModeFragment.this::checkBondAndReconnect,1 * 1000);
            } else {//蓝牙不可用则打开蓝牙
                ToastUtils.show(getString(R.string.tips_turnon_bluetooth_try));
                requestBluetoothEnable();
            }
        } else {
            ToastUtils.show(getString(R.string.tips_not_support_bluetooth));
        }
    }

    /**
     * The result of connectBondedDevice is not used; the bond check alone picks the path. Result 0
     * (no bond) waits another second before deciding on a scan, while 1 or -1 turns Bluetooth off
     * and asks to enable it again.
     */
    private void checkBondAndReconnect(){
        if(checkDeviceBonded(deviceName, macAddress) == 0) {
            scheduleBondCheck();
        } else {//关闭蓝牙打开蓝牙
            disableBluetoothAndRetry();
        }
    }


    /**直接连接已经配对的设备
     * @return 是否连接成功
     */
    public boolean connectBondedDevice(String btDeviceName, String macAddress) {
        //检测蓝牙是否打开
        if (null != bluetoothAdapter && !bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(intent);
            return false;
        }
        // Stays false when Bluetooth is on but no bonded device matches both name and address; the
        // loop stops at the first match and returns the result of DeviceHelper.connectDevice.
        boolean connectResult = false;
        //连接已经配对的手柄
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device == null) {
                    continue;
                }
                if (TextUtils.equals(device.getAddress(), macAddress) && TextUtils.equals(device.getName(), btDeviceName)) {
                    connectResult =  DeviceHelper.connectDevice(device);
                    break;
                }
            }
        }
        return connectResult;
    }

    public void disableBluetoothAndRetry(){
        disableBluetooth();
        // After 1 s it requests enabling, which starts the polling in waitForBluetoothEnabled and
        // so continues the reconnect chain.
        getHandler().postDelayed(this::requestBluetoothEnable, 1000);
    }

    public void disableBluetooth() {
        //关闭蓝牙
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
            ToastUtils.show(getString(R.string.tips_bluetooth_closed));
        }
    }

    /**
     * A negative request code delivers no result, so the flow depends on the polling that starts
     * right away, whether Bluetooth is enabled from the prompt or elsewhere.
     */
    public void requestBluetoothEnable() {
        //先提示打开蓝牙，然后用一个定时器去检测蓝牙是否被打开，打开后立即去配对
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), -1);
        waitForBluetoothEnabled();
    }

    private void scheduleBondCheck(){
        // The 1 s wait comes before the bond is verified and the scan decided.
        getHandler().postDelayed(SwitchModeFragment.this::verifyBondAndStartScan,1 * 1000);
    }

    /**
     * Last decision of the chain: 0 starts a scan. With 1 or -1 a toast is shown and nothing more
     * is scheduled, leaving switchStage at 1, so no connection event ends the screen.
     */
    private void verifyBondAndStartScan(){
        hideLoading();
        int result = checkDeviceBonded(deviceName, macAddress);
        Log.e("mode","checkDeviceBonded3 result = " + result);
        if (result == 0) {
            //未配对成功就进行扫描
            startDeviceScan();
        } else {
            ToastUtils.show(getString(R.string.go_to_sys_cancel_match_and_reconnect));
        }
    }

    /**
     * Polls every second with no limit while Bluetooth stays off; once it is on, it tries the
     * direct connect and schedules the bond check.
     */
    public void waitForBluetoothEnabled() {
        if (bluetoothAdapter.isEnabled()) {
            ToastUtils.show(getString(R.string.tips_bluetooth_opened));
            connectBondedDevice(deviceName, macAddress);
            scheduleBondCheck();
        } else {
            getHandler().postDelayed(SwitchModeFragment.this::waitForBluetoothEnabled, 1000);
        }
    }

    /**
     * Stage 2 makes the next connected event close the screen. The provider is asked for a
     * reconnect scan limited to 15000 ms, and the same 15 s is posted as a local timeout. A bond
     * event with state 0 in between replaces it with a 10 s one.
     */
    private void startDeviceScan(){
        switchStage = 2;
        DeviceBaseProvider deviceProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        deviceProvider.sendActionWithExtra(activity, "device_scan_request_reconnect","reconnect_scan_time_limit",15*1000);
        showLoading(getString(R.string.start_scaning), false);
        getHandler().postDelayed(connectTimeoutTask,15*1000);
    }

}
