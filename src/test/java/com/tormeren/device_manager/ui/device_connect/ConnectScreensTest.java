/*
 * Checks the device-connect screens under Robolectric: the type grid and its guide steps, scanning
 * while the picker is resumed, the Bluetooth-off request, the bond timeout hint, cancelling or
 * renewing a pairing from a guide step, and the keyboard-and-mouse steps. setUp grants
 * permissions, turns the shadow adapter on and registers RecordingProvider at "/float/provider".
 * The screens' calls to that provider then become strings in a list instead of reaching the
 * float-window service. One test registers the real provider and runs a Gamepad against the real
 * service. open() follows a route to its start Intent and builds the Activity, keeping the
 * controller for tearDown.
 */
package com.tormeren.device_manager.ui.device_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.event.BluetoothBondConnectEvent;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.view.DeviceConnectionShowView;
import com.tormeren.device_manager.ui.device_connect.connect_new.DeviceConnectActivity;
import com.tormeren.float_window.FloatWindowProvider;
import com.tormeren.float_window.FloatWindowService;
import com.tormeren.main.ui.main.DeviceManagerFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import gamepadstub.Gamepad;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    /**
     * Holds the screen from the latest open() or the picker test, and tearDown closes just that
     * one.
     */
    private ActivityController<? extends Activity> controller;

    /** Takes the place of "/float/provider" and keeps the actions the screens send. */
    public static class RecordingProvider implements DeviceBaseProvider {
        /**
         * Static so the instance the router creates adds to the same list the test reads, and
         * setUp clears it before each test. sendActionWithExtra records "action key=value",
         * sendAction records just the action, and the other methods record nothing.
         */
        static final List<String> actions = new ArrayList<>();

        @Override public void init(Context context) { }
        @Override public void sendAction(Context context, String action, Object... extras) { actions.add(action); }
        @Override public void sendActionWithExtra(Context context, String action, String key, Object value) { actions.add(action + " " + key + "=" + value); }
        @Override public void sendBroadcast(Context context, String action, String key, int value) { }
        @Override public void sendFloatAction(Context context, String action) { }
        @Override public void sendRemoteBytes(Context context, String action, String key, byte[] value) { }
        @Override public void sendRemoteInt(Context context, String action, String key, int value) { }
        @Override public void doAction(Context context, String action, Object... extras) { }
    }

    @Before
    public void setUp() {
        // Granted before any screen opens, so the screens' permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Registered again before every test because one test replaces it with the real
        // FloatWindowProvider.
        ARouter.register("/float/provider", RecordingProvider.class);
        RecordingProvider.actions.clear();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // close() takes the screen through pause, stop and destroy.
            controller.close();
        }
    }

    private Activity open(String route, int type) throws ClassNotFoundException {
        ARouter.getInstance().build(route).withInt("type", type).navigation();
        Intent started = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        return controller.get();
    }

    private Activity openGuide(int type) throws Exception {
        Activity activity = open("/device/device_connect_new", 0);
        GridView grid = activity.findViewById(R.id.gv_grid_view);
        // Passing the type as both position and id picks that type's guide as a tap on the grid
        // would, and idle lets the step views appear.
        grid.performItemClick(null, type, type);
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void connectRouteShowsTypesAndATypeOpensItsGuideSteps() throws Exception {
        Activity activity = open("/device/device_connect_new", 0);
        GridView grid = activity.findViewById(R.id.gv_grid_view);
        // The grid offers eight types, and position 5 is labelled device_name_d1.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(app.getString(R.string.device_name_d1), text(grid.getAdapter().getView(5, null, grid), R.id.tv_name));

        grid.performItemClick(null, 5, 5);
        idle(0);
        View step1 = activity.findViewById(R.id.sv_show1);
        // Position 5 reads the str8 texts, as its step icons and the other step tables do.
        assertEquals(app.getString(R.string.action_1_str8), text(step1, R.id.tv_action));
        assertEquals(R.drawable.device_ic_d1_step_1,
                shadowOf(((ImageView) step1.findViewById(R.id.iv_gif)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.notice_4_str8), text(activity.findViewById(R.id.sv_show4), R.id.tv_notice));

        // The home menu item returns from the steps to the grid. There, position 6 opens a guide
        // whose step 4 reads the str6 notice.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle(0);
        ((GridView) activity.findViewById(R.id.gv_grid_view)).performItemClick(null, 6, 6);
        idle(0);
        assertEquals(app.getString(R.string.notice_4_str6), text(activity.findViewById(R.id.sv_show4), R.id.tv_notice));
    }

    @Test
    public void pickerScansWhileResumedAndStopsOnPause() throws Exception {
        open("/device/device_connect_new", 0);
        idle(100);
        // Resuming sends exactly one scan request with connection_type=true, and pausing then adds
        // device_scan_stop as the second action.
        assertEquals(Collections.singletonList("device_scan_request connection_type=true"), RecordingProvider.actions);
        controller.pause();
        assertEquals("device_scan_stop", RecordingProvider.actions.get(1));
    }

    @Test
    public void deviceCardOpensThePickerWhoseBluetoothOptionConnectsTheGamepadUnbondedAndCloses() throws Exception {
        // The real provider is needed here so the scan reaches FloatWindowService and the Gamepad
        // can connect.
        ARouter.register("/float/provider", FloatWindowProvider.class);
        Gamepad pad = new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").advertise(true, -50);
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class,
                shadowOf(app).getNextStartedService()).create();
        // A bare Activity hosts DeviceManagerFragment, and commitNow attaches it at once so its
        // device card can be clicked on the next line.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        home.getFragmentManager().beginTransaction().add(android.R.id.content, DeviceManagerFragment.newInstance()).commitNow();
        home.findViewById(com.tormeren.main.R.id.dmv_device_connect_state).findViewById(com.tormeren.main.R.id.tv_operate).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(DeviceConnectActivity.class, started).setup();
        Activity activity = controller.get();
        idle(100);

        // The arrow opens a popup of connection options. Picking tv_connection_by_fei must close
        // the popup and show a dialog. 3000 ms of Gamepad time later the picker has finished, and
        // the gamepad is connected without a bond.
        activity.findViewById(R.id.ll_connection_arrow_layout).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_connection_by_fei).performClick();
        assertFalse(popup.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Gamepad.runFor(3000);
        assertTrue(activity.isFinishing());
        assertEquals(BluetoothDevice.BOND_NONE, pad.device.getBondState());
        service.destroy();
    }

    @Test
    public void withBluetoothOffTheUserIsAskedToTurnItOnAndTheScanFollows() throws Exception {
        // With the adapter off, the picker asks for ACTION_REQUEST_ENABLE for a result and sends
        // nothing. Only a RESULT_OK result, with the adapter on again, makes it send the scan
        // request.
        shadowOf(adapter).setEnabled(false);
        Activity activity = open("/device/device_connect_new", 0);
        idle(100);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue(RecordingProvider.actions.isEmpty());

        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("device_scan_request connection_type=true"), RecordingProvider.actions);
    }

    @Test
    public void aBondThatDoesNotConnectWithinTenSecondsEndsInAHint() throws Exception {
        open("/device/device_connect_new", 0);
        // A bond event for an address that nothing answers opens the connecting dialog. 10000 ms
        // later the dialog is dismissed and the hint toast shows.
        EventBus.getDefault().post(new BluetoothBondConnectEvent(0, "AA:BB:CC:DD:EE:FF"));
        assertEquals(app.getString(R.string.connecting), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        idle(10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.if_connected_failed_please_cancel_match_or_toggle_bluetooth),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelPairingInTheGuideRemovesTheBondOfItsType() throws Exception {
        // A device bonded under a type 1 name and listed among the adapter's bonded devices gives
        // step 5 its cancel-pairing action.
        BluetoothDevice gamepad = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(gamepad).setName("Q1 Gamepad");
        shadowOf(gamepad).setCreatedBond(true);
        shadowOf(gamepad).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(gamepad)));
        View step5 = openGuide(1).findViewById(R.id.sv_show5);
        assertEquals(app.getString(R.string.click_cancel_match), text(step5, R.id.tv_action_click));

        // The tap removes the bond at once. The bonded set is then emptied by hand, so the check a
        // second later shows check_connected_device and a second after that reports success.
        step5.findViewById(R.id.tv_action_click).performClick();
        assertEquals(app.getString(R.string.prepare_to_cancel_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothDevice.BOND_NONE, gamepad.getBondState());
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        idle(1000);
        assertEquals(app.getString(R.string.check_connected_device), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        idle(1000);
        assertEquals(app.getString(R.string.cancel_connected_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStepShownAgainInAnotherStateKeepsNoNoticeOrButtonOfTheOldOne() throws Exception {
        Activity guide = openGuide(1);
        DeviceConnectionShowView step1 = guide.findViewById(R.id.sv_show1);
        DeviceConnectionShowView step5 = guide.findViewById(R.id.sv_show5);
        assertEquals(View.GONE, step1.findViewById(R.id.tv_notice).getVisibility());
        assertEquals(View.VISIBLE, step5.findViewById(R.id.tv_action_click).getVisibility());

        // setup(1, 2) redraws each step in another state: step 1 gains its notice and step 5 loses
        // its action button, so nothing from the earlier state stays visible.
        step1.setup(1, 2);
        step5.setup(1, 2);
        assertEquals(View.VISIBLE, step1.findViewById(R.id.tv_notice).getVisibility());
        assertEquals(View.GONE, step5.findViewById(R.id.tv_action_click).getVisibility());
    }

    @Test
    public void updateAgainOfD1OpensTheFirmwareScanWithoutCancellingThePairing() throws Exception {
        // A plain Activity is registered for the DFU scan route, so its start Intent can be read
        // without running a real scan screen.
        ARouter.register("/device/firmware_update_dfu_scan", Activity.class);
        View step5 = openGuide(5).findViewById(R.id.sv_show5);
        assertEquals(app.getString(R.string.click_update_again), text(step5, R.id.tv_action_click));

        // For type 5, step 5 offers update again. The tap starts the scan with type 5 and
        // device_support_t false, and shows no toast, so no cancel-pairing ran.
        step5.findViewById(R.id.tv_action_click).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(5, started.getIntExtra("type", -1));
        assertFalse(started.getBooleanExtra("device_support_t", true));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void keyboardMouseRouteShowsEveryStepOfTheType() throws Exception {
        Activity activity = open("/device/keyboard_mouse_connect", 1);
        // The route's content is a ScrollView whose single LinearLayout holds one view per step,
        // and type 1 has just one step.
        LinearLayout steps = (LinearLayout) ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(1, steps.getChildCount());
        assertEquals(app.getString(R.string.q1_keyboard_mouse_step_1_action), text(steps, R.id.tv_action));
        assertEquals(app.getString(R.string.q1_keyboard_mouse_step_1_state), text(steps, R.id.tv_state));
    }
}
