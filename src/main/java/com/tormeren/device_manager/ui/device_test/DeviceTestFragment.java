/*
 * Hosts the test screen for one connected device: a device type passed in through the arguments
 * picks which child test view fills the container, or opens the LED settings screen instead. Once
 * the header views are bound, the fragment registers on the event bus. Connection-state events,
 * including the last sticky one, then fill in the device name, MAC address and firmware version.
 * Registration in onViewCreated is paired with unregistration in onDestroyView, so events reach
 * the header only while its views exist.
 */
package com.tormeren.device_manager.ui.device_test;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormeren.apex_space.ui.SpaceSettingLedActivity;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.util.ActivityFragmentUtils;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.device_manager.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceTestFragment extends BaseFragment {
    /**
     * Argument key shared by newInstance and onViewCreated; if the key is missing, Bundle.getInt
     * returns 0, which selects the full test.
     */
    private static final String PARAM_DEVICE_TYPE = "device_type";
    private TextView tvDeviceName;

    private TextView tvMacAddress;

    private TextView tvFirmwareVersion;

    private FrameLayout flTestContainer;


    /**
     * Read from the arguments in onViewCreated and used only by showTestFragment, where 0 to 3
     * pick a screen and other values show nothing.
     */
    private int deviceType;


    /**
     * Stores the type in the arguments bundle rather than in a field, because the framework hands
     * arguments back when it recreates the fragment. Use this factory instead of the constructor.
     */
    public static DeviceTestFragment newInstance(int deviceType) {
        DeviceTestFragment fragment = new DeviceTestFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_DEVICE_TYPE, deviceType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_fragment_device_test;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceType = bundle.getInt(PARAM_DEVICE_TYPE);
        } else {
            activity.finish();
        }
        initTitleBar(view);
        titleView.setText(getString(R.string.key_test));
        flTestContainer = findView(R.id.fl_test_container);

        tvDeviceName = findView(R.id.tv_device_name);
        tvMacAddress = findView(R.id.tv_device_mac_address);
        tvFirmwareVersion = findView(R.id.tv_firmware_version);
        // The views are looked up before registering because a sticky connection event is
        // delivered during registration and writes into them straight away.
        registerEventBus();
        showTestFragment();

    }

    private void showTestFragment() {
        // 0 adds the full test, 1 GamepadOtherTestFragment and 2 the half test; 3, the LED model,
        // opens its LED settings. Any other value leaves the container empty. Each child is tagged
        // with its class's simple name.
        switch (deviceType) {
            case 0:
                GamepadTestFragment gamepadFragment = GamepadTestFragment.newInstance();
                ActivityFragmentUtils.addFragment(getChildFragmentManager(), gamepadFragment, GamepadTestFragment.class.getSimpleName(), R.id.fl_test_container);
                break;
            case 1:
                GamepadOtherTestFragment otherFragment = GamepadOtherTestFragment.newInstance();
                ActivityFragmentUtils.addFragment(getChildFragmentManager(), otherFragment, GamepadOtherTestFragment.class.getSimpleName(), R.id.fl_test_container);
                break;
            case 2:
                GamepadHalfTestFragment halfFragment = GamepadHalfTestFragment.newInstance();
                ActivityFragmentUtils.addFragment(getChildFragmentManager(), halfFragment, GamepadHalfTestFragment.class.getSimpleName(), R.id.fl_test_container);
                break;
            case 3:
                SpaceSettingLedActivity.start(activity);
                break;
        }
    }


    /**
     * The setter does nothing while the view is null, so an event that arrives without a bound
     * view is dropped.
     */
    private void setDeviceName(String deviceName) {
        if (tvDeviceName != null) {
            tvDeviceName.setText(deviceName);
        }
    }

    private void setMacAddress(String macAddress) {
        if (tvMacAddress != null) {
            // The address is substituted into a localized template with String.format, so that
            // string resource must hold one placeholder; the firmware setter below works the same
            // way.
            tvMacAddress.setText(String.format(getString(R.string.mac_address_what), macAddress));
        }
    }

    private void setFirmwareVersion(String firmwareVersion) {
        if (tvFirmwareVersion != null) {
            tvFirmwareVersion.setText(String.format(getString(R.string.firmware_version_what), firmwareVersion));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item navigates back, but true is returned for every item, so no other
        // handler ever sees a menu selection from this fragment.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        return true;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEventBus();
    }

    /**
     * The parameter is the base event type, so EventBus's default supertype matching delivers
     * every subclass here. Because the subscription is sticky, the last event is replayed on
     * registration. Only connection-state events are used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent event) {
        if (event instanceof BluetoothConnectStateEvent) {
            BluetoothConnectStateEvent connectStateEvent = (BluetoothConnectStateEvent) event;
            setDeviceName(connectStateEvent.name);
            setMacAddress(connectStateEvent.macAddress);
            setFirmwareVersion(connectStateEvent.firmwareVersion);
        }
    }
}
