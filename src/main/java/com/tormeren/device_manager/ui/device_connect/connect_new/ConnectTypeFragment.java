/*
 * Lets the user pick a device type from a grid, or choose Bluetooth or USB connection from a
 * popup, and reports each choice to the host activity through ConnectTypeListener. While resumed,
 * a background Bluetooth scan runs after Bluetooth and location-permission checks, and onPause
 * stops it. Choosing Bluetooth connection shows a loading dialog and requests a different scan.
 * Sticky EventBus events about bonding and connection then drive a 10-second timeout and the
 * onConnected callback. Request codes 11102 and 11103 route enable-Bluetooth results back to the
 * connect path or the scan path respectively.
 */
package com.tormeren.device_manager.ui.device_connect.connect_new;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SizeUtils;
import com.tormeren.BluetoothStateChecker;
import com.tormeren.apex_space.util.AnimationUtil;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.DeviceHelper;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothBondConnectEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.device_manager.DeviceResources;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.ui.device_connect.ConnectTypeItem;
import com.tormeren.device_manager.ui.device_connect.adapter.ConnectTypeGridAdapter;
import com.tormeren.device_manager.view.GridViewForScrollView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectTypeFragment extends BaseFragment {

    private LinearLayout arrowLayout;
    private ImageView arrowView;
    private GridViewForScrollView gridView;
    private ConnectTypeGridAdapter adapter;
    private List<ConnectTypeItem> deviceTypes;
    private RxPermissions permissionRequester;
    private ConnectTypeListener listener;
    /**
     * Counts enable prompts raised by the resume-time check; nothing shown resets it, so one
     * fragment instance asks at most twice.
     */
    private int retryCount;
    public String connectingAddress;

    public interface ConnectTypeListener {
        void onDeviceSelected(int deviceType);

        void onConnected();

        void onUsbConnect();
    }

    {
        deviceTypes = new ArrayList<>();
        connectingAddress = "";
        retryCount = 0;
    }

    public static ConnectTypeFragment newInstance() {
        return new ConnectTypeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConnectTypeListener, or this cast throws
        // ClassCastException on attach.
        listener = (ConnectTypeListener) context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_fragment_device_connection_type_new;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissionRequester = new RxPermissions(this);
        initTitleBar(view);
        arrowLayout = findView(R.id.ll_connection_arrow_layout);
        arrowView = findView(R.id.iv_arrow);
        gridView = findView(R.id.gv_grid_view);
        registerEventBus();
        arrowLayout.setOnClickListener(this::onArrowClick);
        setupDeviceList();
    }

    private void onArrowClick(View v) {
        turnArrowOpen();
        showConnectionPopup(arrowLayout);
    }

    public void turnArrowOpen() {
        AnimationUtil.rotateArrow(arrowView, false);
    }

    public void turnArrowBack() {
        AnimationUtil.rotateArrow(arrowView, true);
        setWindowAlpha(1f);
    }

    /**
     * Dims the window to 0.7 while the popup is open. Every dismissal path goes through
     * turnArrowBack, which restores alpha 1.
     */
    private void showConnectionPopup(View anchor) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_window_connection_type, null);
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // The window is dimmed to 0.7 while the popup is open.
        setWindowAlpha(0.7f);
        TextView bluetoothConnectionView = view.findViewById(R.id.tv_connection_by_fei);
        TextView usbConnectionView = view.findViewById(R.id.tv_connection_by_usb);
        bluetoothConnectionView.setOnClickListener(v -> onBluetoothConnectClick(popupWindow, v));
        usbConnectionView.setOnClickListener(v -> onUsbConnectClick(popupWindow, v));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        // The popup drops down under the anchor, shifted 20 dp to the left.
        popupWindow.showAsDropDown(anchor, -SizeUtils.dp2px(20.0F), 0);
        // Both option clicks and outside touches end in dismiss, so this listener is reached on
        // every close even though it is set after show.
        popupWindow.setOnDismissListener(this::turnArrowBack);
    }

    private void onBluetoothConnectClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        checkBluetoothAndConnect();
    }

    private void onUsbConnectClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        listener.onUsbConnect();
    }

    private void setWindowAlpha(float bgAlpha) {
        try {
            // requireNonNull throws when there is no activity; the catch then leaves the alpha
            // unchanged instead of crashing.
            WindowManager.LayoutParams lp = Objects.requireNonNull(getActivity()).getWindow().getAttributes();
            lp.alpha = bgAlpha;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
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

    @Override
    public void onResume() {
        super.onResume();
        // The check is deferred 100 ms through the scheduler instead of running inside onResume
        // itself.
        scheduler().schedule(this::checkBluetoothAndScan, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDeviceScan();
    }

    private void setupDeviceList() {
        titleView.setText(R.string.connect_guide);
        if (deviceTypes != null) {
            // The fragment instance outlives its view, so clearing the list stops a recreated view
            // from listing every device type twice.
            deviceTypes.clear();
        }
        // deviceNames must have at least as many entries as deviceIcons, or the lookup goes out of
        // bounds.
        for (int i = 0; i < DeviceResources.deviceIcons.length; i++) {
            ConnectTypeItem item = new ConnectTypeItem();
            item.setIcon(DeviceResources.deviceIcons[i]);
            item.setName(DeviceResources.deviceNames[i]);
            deviceTypes.add(item);
        }
        adapter = new ConnectTypeGridAdapter(context, deviceTypes);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this::onDeviceItemClick);
    }

    private void onDeviceItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The grid position is passed on as the device type, relying on the grid order matching
        // the DeviceResources arrays.
        listener.onDeviceSelected(position);
    }

    private void stopDeviceScan() {
        DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        baseProvider.sendAction(context, "device_scan_stop");
    }

    @SuppressLint("CheckResult")
    private void checkBluetoothAndScan() {
        // -2: Bluetooth not supported, -1: Bluetooth turned off
        int result = BluetoothStateChecker.checkState(getContext(), -1);
        if (result == -2) {
            ToastUtils.show(getString(R.string.your_device_not_support));
            return;
        }
        if (result == -1) {
            // Ask to turn Bluetooth on at most twice
            if (retryCount < 2) {
                DeviceHelper.openBluetooth(getHostActivity(), 11103);
                retryCount++;
            }
            // Once both prompts have been used, a resume with Bluetooth off returns here without
            // any message.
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
        baseProvider.sendActionWithExtra(context, "device_scan_request", "connection_type", true);
    }

    @SuppressLint("CheckResult")
    private void checkBluetoothAndConnect() {
        int result = BluetoothStateChecker.checkState(getContext(), -1);
        if (result == -2) {
            ToastUtils.show(getString(R.string.your_device_not_support));
            return;
        }
        if (result == -1) {
            // 11102 makes onActivityResult retry this connect path instead of a plain scan.
            DeviceHelper.openBluetooth(getHostActivity(), 11102);
            return;
        }
        permissionRequester.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(this::onConnectPermissionResult);
    }

    private void onConnectPermissionResult(Boolean isOk) {
        if (isOk) {
            startBluetoothConnect();
        } else {
            ToastUtils.show(getString(R.string.location_permission_denied_cant_scan_bluetooth));
        }
    }

    private void startBluetoothConnect() {
        showLoading(getString(R.string.feizhi_connecting_wait), true);
        // The loading dialog stays up until a connect-state event or the timeout task hides it.
        requestConnectScan();
    }

    private void requestConnectScan() {
        DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        // false here marks an explicit connection request, while the resume-time scan sends true.
        baseProvider.sendActionWithExtra(context, "device_scan_request", "connection_type", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result arriving after detach is ignored, because getString and the provider need an
        // attached context.
        if (isDetached()) return;
        if (requestCode == 11102) {
            if (resultCode == Activity.RESULT_OK) {
                checkBluetoothAndConnect();
            } else {
                ToastUtils.show(getString(R.string.please_open_bluetooth));
            }
        }
        if (requestCode == 11103) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else {
                ToastUtils.show(getString(R.string.please_open_bluetooth));
            }
        }
    }

    /**
     * Being sticky, this subscriber receives the most recent sticky event as soon as it registers,
     * so a connection made before this screen opened can call onConnected right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent event) {
        if (event instanceof BluetoothConnectStateEvent) {
            BluetoothConnectStateEvent connectStateEvent = (BluetoothConnectStateEvent) event;
            if (connectStateEvent.connected) {
                getHandler().removeCallbacks(connectTimeoutTask);
                listener.onConnected();
            }
            // Loading is hidden on every connect-state event, whether or not the device connected.
            hideLoading();
        } else if (event instanceof BluetoothBondConnectEvent) {
            BluetoothBondConnectEvent bondEvent = (BluetoothBondConnectEvent) event;
            // State 0 opens a 10-second connecting window, and state 2 fires the timeout task
            // immediately; other states are ignored.
            if (bondEvent.state == 0) {
                // Removing first restarts the window on repeated state-0 events instead of
                // stacking timeouts.
                getHandler().removeCallbacks(connectTimeoutTask);
                showLoading(getString(R.string.connecting), true);
                getHandler().postDelayed(connectTimeoutTask, 10000);
                connectingAddress = bondEvent.address;
            } else if (bondEvent.state == 2) {
                getHandler().removeCallbacks(connectTimeoutTask);
                getHandler().post(connectTimeoutTask);
            }
        }
    }

    /**
     * One shared instance is kept so that removeCallbacks can match the posted Runnable.
     */
    public Runnable connectTimeoutTask = this::onConnectTimeout;

    private void onConnectTimeout() {
        hideLoading();
        ToastUtils.show(getString(R.string.if_connected_failed_please_cancel_match_or_toggle_bluetooth));
    }
}
