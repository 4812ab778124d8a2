/*
 * One receiver registered in onCreate routes each listed broadcast to onAction, which calls the
 * BluetoothDeviceClient for most actions. onDestroy releases the client and FloatWindowController.
 * Two fields link the actions: the window size and the connection state must both have arrived,
 * and the state must be connected, before sendConfig writes anything. Until then a config is
 * dropped without notice. Device state and mode are also stored in DeviceSettings and posted as
 * sticky events on HermesEventBus, where other screens read them.
 */
package com.tormeren.float_window;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.android.motionelf.BluetoothDeviceClient;
import com.android.motionelf.ConfigPacketBuilder;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.DeviceModeEvent;
import com.tormeren.keymap.DeviceSettings;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Holds the link to the gamepad and the overlay over games, and carries out the device actions the
 * screens send through "/float/provider" (the overlay takes its own).
 */
public class FloatWindowService extends Service {

    /**
     * onAction receives only the actions listed here, so a new case needs an entry too. The screen
     * on and off entries are system broadcasts.
     */
    private static final String[] ACTIONS = {
            "device_scan_request",
            "device_scan_stop",
            "device_scan_request_reconnect",
            "device_uart_test",
            "remote_action_make_screen_active",
            "remote_action_request_bluetooth_state",
            "remote_action_by_bluetooth_send_byte_array_with_callback",
            "remote_action_switch_mode_t",
            "remote_action_switch_mode_mi_8_developer",
            "remote_action_switch_mode",
            "remote_action_mappingicon_size",
            "remote_action_config",
            "remote_action_device_state_by_bluetooth",
            "remote_action_change_device_mode",
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_SCREEN_OFF,
    };

    private BluetoothDeviceClient deviceClient;
    private FloatWindowController floatWindows;
    /**
     * Null until the first "remote_action_mappingicon_size" arrives, and while null every config
     * is dropped.
     */
    private FloatWindowSizeBean windowSize;
    /**
     * Null until the first device state report, which also blocks configs.
     */
    private BluetoothConnectStateEvent connectState;

    /**
     * Registered without a Handler, so onReceive, and with it onAction and every field write, runs
     * on the main thread.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAction(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        deviceClient = new BluetoothDeviceClient(this);
        floatWindows = new FloatWindowController(this);
        // The client and controller exist before the receiver is registered, so onAction never
        // sees them null.
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps out broadcasts sent by other apps. Protected system
            // broadcasts such as screen on and off still arrive.
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    private void onAction(Intent intent) {
        // Only filtered actions arrive here, so the action is never null for the String switch. An
        // action with no case is ignored.
        switch (intent.getAction()) {
            case "device_scan_request":
                // The boolean defaults to true when "connection_type" is absent.
                deviceClient.setBondingEnabled(intent.getBooleanExtra("connection_type", true));
                break;
            case "device_scan_stop":
                deviceClient.stopScan();
                break;
            case "device_scan_request_reconnect":
                // Uses 15000 when the intent carries no limit.
                deviceClient.startTimedScan(intent.getIntExtra("reconnect_scan_time_limit", 15000));
                break;
            case "device_uart_test":
                deviceClient.postMessage(8197, null);
                break;
            case "remote_action_make_screen_active":
            // The app's own request and the system's screen-on broadcast both mark the screen
            // active.
            case Intent.ACTION_SCREEN_ON:
                deviceClient.setScreenActive(true);
                break;
            case Intent.ACTION_SCREEN_OFF:
                deviceClient.setScreenActive(false);
                break;
            case "remote_action_request_bluetooth_state":
                deviceClient.forceBroadcastConnectState();
                break;
            case "remote_action_by_bluetooth_send_byte_array_with_callback":
                deviceClient.sendBytesAsync(intent.getByteArrayExtra("byte_array"));
                break;
            case "remote_action_switch_mode_t":
                deviceClient.sendUartGameMode();
                break;
            case "remote_action_switch_mode_mi_8_developer":
                deviceClient.sendTModeUartMode();
                break;
            case "remote_action_switch_mode":
                deviceClient.sendQuitUartMode();
                break;
            case "remote_action_mappingicon_size":
                // Kept as well as forwarded, because sendConfig needs it. An intent without the
                // extra stores null, which blocks configs again.
                windowSize = (FloatWindowSizeBean) intent.getSerializableExtra("remote_action_mappingicon_size");
                deviceClient.setWindowSize(windowSize);
                break;
            case "remote_action_config":
                sendConfig((CFGEntity) intent.getSerializableExtra("remote_action_config"));
                break;
            case "remote_action_device_state_by_bluetooth":
                // The extra must be present, because the next line dereferences it. A connected
                // flag of false here also makes sendConfig drop configs.
                connectState = (BluetoothConnectStateEvent) intent.getSerializableExtra("device_state");
                DeviceSettings.getInstance().setConnectedDevice(connectState.name, connectState.isTMode());
                // The answer to a state request is not on the bus yet; a broadcast state already is.
                if (!connectState.equals(HermesEventBus.getDefault().getStickyEvent(BluetoothConnectStateEvent.class))) {
                    HermesEventBus.getDefault().postSticky(connectState);
                }
                break;
            case "remote_action_change_device_mode":
                // Defaults to 0 when absent. DeviceSettings is written before the event is posted,
                // so a subscriber that reads DeviceSettings sees the new mode.
                int deviceMode = intent.getIntExtra("device_mode", 0);
                DeviceSettings.getInstance().setDeviceMode(deviceMode);
                HermesEventBus.getDefault().postSticky(new DeviceModeEvent(deviceMode));
                break;
        }
    }

    /**
     * Writes the scheme to the connected gamepad; without one (none could be read) an empty
     * scheme clears the gamepad's.
     */
    private void sendConfig(CFGEntity entity) {
        // Nothing is queued. ConfigApplier has already reported success to its handler when this
        // returns early.
        if (windowSize == null || connectState == null || !connectState.connected) {
            return;
        }
        // The mode is read when the config is sent, not when it was applied.
        int mode = DeviceSettings.getInstance().getDeviceMode();
        deviceClient.enqueuePackets(ConfigPacketBuilder.buildConfigPackets(this,
                entity == null ? new CFGEntity() : entity, mode, windowSize, connectState, mode));
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no late broadcast reaches the controller or client after they
        // are released.
        unregisterReceiver(actionReceiver);
        floatWindows.release();
        deviceClient.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }
}
