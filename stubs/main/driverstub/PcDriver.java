// Stand-in for the PC-side driver (a host). The app reaches it through the broadcasts of
// "/float/provider": gamepad frames for its socket, the device's state, modes and config flags,
// connect and kill requests. It keeps what it is sent and answers on the event bus as the driver
// link does: a connect request with DriverConnectEvent and DriverConnectRequestEvent (active while
// it runs), and a kill with DriverConnectEvent(false). A driver older than the version this app
// needs answers a connect request with DriverNeedUpdate instead.
package driverstub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tormeren.data.event.DriverConnectEvent;
import com.tormeren.data.event.DriverConnectRequestEvent;
import com.tormeren.data.event.DriverNeedUpdate;
import com.tormeren.data.event.SocketConnectingEvent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class PcDriver extends BroadcastReceiver {

    private static final String[] ACTIONS = {
            "remote_action_by_socket_send_byte_array",
            "remote_action_get_abs_device_tpye_from_bytearray",
            "remote_action_change_keyboard_mouse_usb_state",
            "remote_action_change_device_mode",
            "remote_action_device_state_by_bluetooth",
            "remote_action_config_contains_select",
            "remote_action_config_contains_thumb_l",
            "remote_action_config_contains_f1",
            "remote_action_config_contains_f2",
            "remote_action_driver_connect_request",
            "remote_action_kill_driver",
    };

    /** The driver version this app needs. */
    public static final int REQUIRED_VERSION = 2;

    /** Frames written to the socket, in order. */
    public final List<byte[]> socketFrames = new CopyOnWriteArrayList<>();
    /** The last extra of every other action, by action. */
    public final Map<String, Serializable> received = new ConcurrentHashMap<>();
    public volatile boolean running = true;
    /** The version that runs, set by the run or test. */
    public volatile int version = REQUIRED_VERSION;

    public static PcDriver start(Context context) {
        PcDriver driver = new PcDriver();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(driver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(driver, filter);
        }
        return driver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "remote_action_by_socket_send_byte_array":
                socketFrames.add(intent.getByteArrayExtra("byte_array"));
                break;
            case "remote_action_driver_connect_request":
                if (version < REQUIRED_VERSION) {
                    HermesEventBus.getDefault().post(new DriverNeedUpdate());
                    break;
                }
                HermesEventBus.getDefault().postSticky(new SocketConnectingEvent());
                HermesEventBus.getDefault().postSticky(new DriverConnectEvent(running));
                HermesEventBus.getDefault().postSticky(new DriverConnectRequestEvent(running));
                break;
            case "remote_action_kill_driver":
                running = false;
                HermesEventBus.getDefault().postSticky(new DriverConnectEvent(false));
                break;
            default:
                if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
                    received.put(action, (Serializable) intent.getExtras().get(intent.getExtras().keySet().iterator().next()));
                }
        }
    }
}
