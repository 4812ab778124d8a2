/*
 * Drives the device module's key test, mapping-mode switch, switch result and firmware screens
 * under Robolectric. Each screen is opened through its ARouter route, and the real Activity is
 * then built from the start Intent that the route leaves on the shadow application. connect()
 * builds the float-window service from the start request already recorded, asks it to scan through
 * the "/float/provider" provider and lets the Gamepad pair, so the key test and the switch flow
 * see a live device. The switch refusals instead post a sticky BluetoothConnectStateEvent before
 * opening. Firmware tests start a CloudServer on first use and point ApiClient at it through a
 * system property, and tearDown ends every screen, the service and the server kept in fields.
 */
package com.tormeren.device_manager.ui;

import static gamepadstub.Gamepad.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.data.event.ActivityQuitEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.ui.firmware_update.FirmwareHistoryActivity;
import com.tormeren.device_manager.ui.firmware_update.FirmwareUpdateActivity;
import com.tormeren.float_window.FloatWindowService;
import com.tormeren.main.ui.main.MainActivity;
import com.tormeren.net.ApiClient;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import gamepadstub.Gamepad;

/**
 * The key test, mode switch and firmware screens, opened through their routes as the device page
 * opens them, with the float-window service and the gamepad stand-in or the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by started() or switchToTMode, in opening order. tearDown pauses,
     * stops and destroys each one, so a test that ends a screen early removes it from here first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set only by connect(), and null in tests that never connect, which tearDown checks before
     * destroying.
     */
    private ServiceController<FloatWindowService> service;
    /**
     * Started by the first openFirmware call and reused by later screens in the same test, so its
     * recorded requests add up across them.
     */
    private CloudServer cloud;
    /** The device page's card, once a switch was started from its mode line. */
    private View deviceCard;

    @Before
    public void setUp() {
        // Sticky events stay on the default bus between tests. switchScreen posts one, and without
        // this clear a later screen could read the previous test's connection state.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        if (cloud != null) cloud.stop();
    }

    private Gamepad connect() {
        // The Gamepad advertises the name, MAC and firmware version that the key test and the
        // switch tests later compare against the screens.
        Gamepad pad = new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").advertise(true, -50);
        // getNextStartedService takes the start request already recorded on the application, so
        // the service is created with the Intent it was started with.
        service = Robolectric.buildService(FloatWindowService.class, shadowOf(app).getNextStartedService()).create();
        ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                .sendActionWithExtra(app, "device_scan_request", "connection_type", true);
        // pairAndConnect answers the scan request just sent. Callers still advance time with
        // runFor before the screens show the device.
        pad.pairAndConnect();
        return pad;
    }

    private Activity open(Postcard route) throws Exception {
        // Under Robolectric, navigation() only records a start Intent on the application, and
        // started() turns that Intent into a running screen.
        route.navigation();
        return started();
    }

    @SuppressWarnings("unchecked")
    private Activity started() throws Exception {
        // Takes the oldest start request not yet read. Each call must follow exactly one
        // navigation or click that starts a screen, or it builds the wrong one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start, post-create, resume and visible, so the returned screen
        // already has its views laid out.
        ActivityController<?> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.add(screen);
        return (Activity) screen.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the string, checking a
     * view before its children. It returns null when nothing matches, which await treats as not
     * yet shown.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks through every broadcast sent so far, not just new ones, so a true result may come from
     * an earlier step of the same test.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    /**
     * Polls up to 200 times. Each round advances the main looper 50 ms of fake time and sleeps 20
     * ms of real time so background work such as cloud requests can finish. The wait is therefore
     * bounded near 10 s of looper time and 4 s of real time before the final assertion fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The dot stands at these parts of its travel in the box: 0 left or top edge, 0.5 centre, 1 right or bottom edge. */
    private static void assertDot(View dot, float x, float y) {
        // Example: a 300 px box holding a 60 px dot leaves 240 px of travel. x 0.5 then expects
        // getX() of 120 and x 1 expects 240, with 2 px allowed for rounding.
        View box = (View) dot.getParent();
        assertEquals(x * (box.getWidth() - dot.getWidth()), dot.getX(), 2f);
        assertEquals(y * (box.getHeight() - dot.getHeight()), dot.getY(), 2f);
    }

    private static int shownColour(View key) {
        // getCurrent picks the state drawable now in force, so this reads the pressed or the
        // normal colour. It throws ClassCastException if that state is not a plain ColorDrawable.
        return ((ColorDrawable) key.getBackground().getCurrent()).getColor();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void keyTestLightsTheKeysTheGamepadPresses() throws Exception {
        Gamepad pad = connect();
        Activity test = open(ARouter.getInstance().build("/device/key_mapping_test_new"));
        // 1500 ms pass before the header is read, so the screen has time to fill in the device's
        // details and put the Gamepad into its test mode.
        runFor(1500);

        assertEquals("Wasp A", text(test, R.id.tv_device_name));
        assertEquals(app.getString(R.string.mac_address_what, "AA:BB:CC:DD:EE:01"), text(test, R.id.tv_device_mac_address));
        assertEquals(app.getString(R.string.firmware_version_what, "5.8.0.0"), text(test, R.id.tv_firmware_version));
        // The screen has switched on the Gamepad's UART test. The end of this test checks that
        // destroying the screen switches it off again.
        assertTrue(pad.uartTest);
        View dot = test.findViewById(R.id.btn_left_joystick_point);
        // Only a key value is sent and both sticks are untouched, so both dots must sit in the
        // centre, A shows lib_color_8 and B keeps lib_color_2.
        pad.sendKeys(0x01, 0, 0, 0);
        runFor(100);
        assertDot(dot, 0.5f, 0.5f);
        assertDot(test.findViewById(R.id.btn_right_joystick_point), 0.5f, 0.5f);
        assertEquals(app.getColor(R.color.lib_color_8), shownColour(test.findViewById(R.id.btn_a)));
        assertEquals(app.getColor(R.color.lib_color_2), shownColour(test.findViewById(R.id.btn_b)));

        // sendKeys returns the report it sent, so one byte can be changed and the report resent
        // through notifyApp. With byte 0 set to 0xff, the left dot must reach the right edge while
        // its vertical position stays centred.
        byte[] report = pad.sendKeys(0x02, 0, 0, 0);
        report[0] = (byte) 0xff;
        pad.notifyApp(report);
        runFor(100);
        assertEquals(app.getColor(R.color.lib_color_8), shownColour(test.findViewById(R.id.btn_b)));
        assertEquals(app.getColor(R.color.lib_color_2), shownColour(test.findViewById(R.id.btn_a)));
        assertDot(dot, 1, 0.5f);

        // Removing the controller from screens before destroying it keeps tearDown from destroying
        // this screen a second time.
        screens.remove(0).pause().stop().destroy();
        runFor(1500);
        // Once the screen is destroyed, the UART test must be off and the Gamepad back in mode 0.
        assertFalse(pad.uartTest);
        assertEquals(0, pad.mode);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void halfGamepadTestLightsItsKeys() throws Exception {
        Gamepad pad = connect();
        // device_type 2 opens the half-gamepad layout, where a pressed key changes its background
        // resource and text colour rather than a ColorDrawable colour.
        Activity test = open(ARouter.getInstance().build("/device/key_mapping_test_new").withInt("device_type", 2));
        runFor(1500);

        pad.sendKeys(0x10, 0x01, 0, 0);
        runFor(100);
        Button lb = test.findViewById(R.id.btn_lb);
        assertEquals(app.getColor(R.color.white), lb.getCurrentTextColor());
        // getCreatedFromResId names the resource the background was loaded from, which tells the
        // pressed LB and fly drawables apart from the normal ones. A is not pressed in this report
        // and keeps the primary text colour.
        assertEquals(R.drawable.device_bg_lb_pressed, shadowOf(lb.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.device_bg_key_fly_pressed,
                shadowOf(test.findViewById(R.id.btn_fly).getBackground()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.colorTextPrimary), ((Button) test.findViewById(R.id.btn_a)).getCurrentTextColor());
        View dot = test.findViewById(R.id.view_left_joystick_point);
        assertDot(dot, 0.5f, 0.5f);
        // Resending the report with byte 1 set to 0 must take the left dot to the top edge while
        // it stays centred horizontally.
        byte[] report = pad.sendKeys(0, 0, 0, 0);
        report[1] = 0;
        pad.notifyApp(report);
        runFor(100);
        assertDot(dot, 0.5f, 0);
    }

    /** From the mode line of the device page's card. */
    private Activity switchToTMode(Gamepad pad) throws Exception {
        // The Gamepad reports its touch flag before the main screen is built, so the device card
        // starts from that state.
        pad.touch = true;
        pad.sendState();
        runFor(1500);
        // The main screen is tracked in screens like any other, so tearDown destroys it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        main.get().findViewById(R.id.ll_device_manager).performClick();
        runFor(1500);
        // Kept in a field so the reconnect test can still read the card's mode line after the
        // switch screen has closed.
        deviceCard = main.get().findViewById(R.id.dmv_device_connect_state);
        deviceCard.findViewById(R.id.tv_mode_name).performClick();
        // Tapping the mode line records the switch screen's start, and started() builds the screen
        // from that Intent.
        Activity screen = started();
        runFor(100);
        // After the T-mode card is tapped, 1500 ms let the Gamepad change mode and report back
        // before the caller checks the result.
        screen.findViewById(R.id.sv_t_mode).performClick();
        runFor(1500);
        return screen;
    }

    private int nameColour(Activity screen, int card) {
        return ((TextView) screen.findViewById(card).findViewById(R.id.tv_mode_name)).getCurrentTextColor();
    }

    @Test
    public void switchingToTModeSendsTheSwitchAndTheCardFollowsTheGamepad() throws Exception {
        Gamepad pad = connect();
        Activity screen = switchToTMode(pad);

        assertTrue(sent("remote_action_switch_mode_t"));
        assertEquals(1, pad.mode);
        // The chosen card's name turns colorPrimary and the other card's turns colorTextTertiary.
        // The T card also shows the firmware version given by connect().
        assertEquals(app.getColor(R.color.colorPrimary), nameColour(screen, R.id.sv_t_mode));
        assertEquals(app.getColor(R.color.colorTextTertiary), nameColour(screen, R.id.sv_driver_mode));
        assertEquals(app.getString(R.string.device_firmware_version_, "5.8.0.0"),
                ((TextView) screen.findViewById(R.id.sv_t_mode).findViewById(R.id.tv_firmware_version)).getText().toString());
    }

    @Test
    public void afterTheSwitchTheScreenScansAgainAndClosesWhenTheGamepadIsBack() throws Exception {
        Gamepad pad = connect();
        Activity screen = switchToTMode(pad);
        // 600 ms more brings the success toast, yet the screen stays open while it waits for the
        // gamepad to return.
        runFor(600);
        assertEquals(app.getString(R.string.switch_successed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Up to 30 rounds of 500 ms, 15 s in all, for the screen to scan again, see the gamepad
        // reconnect and finish. The loop stops as soon as the screen is finishing.
        for (int i = 0; i < 30 && !screen.isFinishing(); i++) {
            runFor(500);
        }
        assertTrue(sent("device_scan_request_reconnect"));
        assertEquals(app.getString(R.string.device_connect_succ), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // After the close, the main screen's card must show the T mapping mode name.
        runFor(1500);
        assertEquals(app.getString(R.string.t_mapping_mode), ((TextView) deviceCard.findViewById(R.id.tv_mode_name)).getText().toString());
    }

    private Activity switchScreen(String name, int mode, boolean supportT) throws Exception {
        // Posted sticky so the switch screen opened next reads this connection state when it
        // starts, with no service or gamepad running.
        EventBus.getDefault().postSticky(new BluetoothConnectStateEvent(true, name, "AA:BB:CC:DD:EE:09", "5.8.0.0",
                supportT, mode, true, false));
        return open(ARouter.getInstance().build("/device/switch_mapping_mode"));
    }

    private String toastAfterClick(Activity screen, int card) {
        screen.findViewById(card).performClick();
        // idle runs the work the click posted, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void switchRefusesWhatCannotBeDone() throws Exception {
        // With Bluetooth on, the screen refuses by toast: T in mode 1, driver mode in mode 2, and
        // T for the second device name even with T support set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(app.getString(R.string.already_device_mapping_mode), toastAfterClick(switchScreen("Wasp A", 1, true), R.id.sv_t_mode));
        assertEquals(app.getString(R.string.already_phone_mapping_mode), toastAfterClick(switchScreen("Wasp A", 2, true), R.id.sv_driver_mode));
        assertEquals(app.getString(R.string.current_device_not_support_t_mode), toastAfterClick(switchScreen("X9 Pro", 2, true), R.id.sv_t_mode));

        // With T support false, tapping T shows the dialog tagged dialog_update_remind instead of
        // switching. Its positive button must start FirmwareUpdateActivity with type 0, and no
        // switch broadcast goes out.
        Activity oldFirmware = switchScreen("Wasp A", 2, false);
        oldFirmware.findViewById(R.id.sv_t_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) oldFirmware.getFragmentManager().findFragmentByTag("dialog_update_remind");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent dfu = shadowOf(app).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals(0, dfu.getIntExtra("type", -1));
        assertFalse(sent("remote_action_switch_mode_t"));

        // With Bluetooth off, the tap only toasts and asks for ACTION_REQUEST_ENABLE, started for
        // a result from the screen itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity off = switchScreen("Wasp A", 2, true);
        assertEquals(app.getString(R.string.please_open_bluetooth), toastAfterClick(off, R.id.sv_t_mode));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void resultScreenTellsEachResult() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without result_type the screen shows the not-supported texts. Its next button starts
        // FirmwareUpdateActivity and finishes the screen.
        Activity unsupported = open(ARouter.getInstance().build("/device/switch_device_mode").withString("device_name", "Wasp A"));
        assertEquals(app.getString(R.string.current_not_support_flash_play), text(unsupported, R.id.tv_desc));
        assertEquals(app.getString(R.string.please_update_new), text(unsupported, R.id.tv_version));
        unsupported.findViewById(R.id.tv_next).performClick();
        Intent dfu = shadowOf(app).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), dfu.getComponent().getClassName());
        assertTrue(unsupported.isFinishing());

        // result_type 1 shows the switched texts, and its finish button closes the screen.
        Activity switched = open(ARouter.getInstance().build("/device/switch_device_mode").withInt("result_type", 1));
        assertEquals(app.getString(R.string.change_type_to_flash_play), text(switched, R.id.tv_desc));
        assertEquals(app.getString(R.string.finish), text(switched, R.id.tv_next));
        switched.findViewById(R.id.tv_next).performClick();
        assertTrue(switched.isFinishing());
        // Leaving before its reconnect starts ends the reconnect's pending checks.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // Three seconds of looper time let any queued check run, so the missing reconnect
        // broadcast shows that none was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(sent("device_scan_request_reconnect"));
    }

    private Activity openFirmware(int type, String name, String version) throws Exception {
        // Only the first call starts the server and sets ApiClient's server property, and later
        // calls reuse both.
        if (cloud == null) {
            cloud = new CloudServer(0).start();
            System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        }
        // The name and the type extra decide which firmware list is asked for, as the type
        // parameter recorded by the cloud shows.
        return open(ARouter.getInstance().build("/device/firmware_update_remove_bond").withInt("type", type)
                .withString("device_name", name).withString("device_address", "AA:BB:CC:DD:EE:01")
                .withString("firmware_version", version).withBoolean("device_support_t", true));
    }

    private Activity firmwareScreen(String version) throws Exception {
        Activity screen = openFirmware(0, "Wasp A", version);
        // The update panel turns visible only after the cloud's answer is shown, so callers can
        // read the list right away.
        await(() -> screen.findViewById(R.id.ll_upgrade).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void firmwareScreenListsTheNewestAndDownloadsIt() throws Exception {
        Activity screen = firmwareScreen("5.8.0.0");
        assertEquals(app.getString(R.string.current_firmware_version) + "V5.8.0.0", text(screen, R.id.tv_firmware_version));
        RecyclerView list = screen.findViewById(R.id.rv_content);
        // The list holds only the newest release, while the history screen receives both releases.
        // The request's type is the device name in lower case with its space removed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("V5.9.0.0", text(screen, R.id.tv_version));
        assertEquals("waspa", cloud.requests("/android/v1/firmwares").get(0).params.get("type"));

        screen.findViewById(R.id.tv_history_version).performClick();
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(FirmwareHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(2, ((List<?>) history.getSerializableExtra("firmwares")).size());

        screen.findViewById(R.id.btn_star_update).performClick();
        // The download finishes off the main thread, so await polls until the update screen's
        // start is recorded. peek leaves the Intent for the next line to take.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent update = shadowOf(app).getNextStartedActivity();
        FirmwareInfoBean firmware = (FirmwareInfoBean) update.getSerializableExtra("firmware");
        assertEquals("V5.9.0.0", firmware.version);
        // The firmware's file holds the bytes the cloud served, showing the download was complete
        // before the update screen started.
        assertEquals("firmware V5.9.0.0", new String(Files.readAllBytes(firmware.file.toPath())));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void firmwareScreenSaysCurrentIsNewWhenNotOlder() throws Exception {
        // An equal and a newer current version both disable the button and show current_is_new.
        // Each round opens its own screen and reuses the same cloud.
        for (String version : new String[]{"5.9.0.0", "6.0.0.0"}) {
            Button update = firmwareScreen(version).findViewById(R.id.btn_star_update);
            assertFalse(update.isEnabled());
            assertEquals(app.getString(R.string.current_is_new), update.getText().toString());
        }
    }

    @Test
    public void firmwareScreenLeavesOnASecondBackAndOnQuit() throws Exception {
        Activity screen = firmwareScreen("5.8.0.0");
        // The first back only toasts, and a second back with no time in between finishes the
        // screen.
        screen.onBackPressed();
        assertEquals(app.getString(R.string.exit_upgrade_ui), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        Activity other = firmwareScreen("5.8.0.0");
        // Posting ActivityQuitEvent finishes the subscribed screen before post returns, since it
        // is posted from the main thread.
        EventBus.getDefault().post(new ActivityQuitEvent());
        assertTrue(other.isFinishing());
    }

    @Test
    public void firmwareScreenWithoutReleasesHidesTheUpdateAndReloadsOnTap() throws Exception {
        // Type 1 with this name gets a list with no releases. The list then shows the main
        // module's empty placeholder and the update panel stays gone.
        Activity screen = openFirmware(1, "Q1", "1.0.0");
        RecyclerView list = screen.findViewById(R.id.rv_content);
        String empty = app.getString(com.tormeren.main.R.string.placeholder_empty);
        await(() -> find(list, empty) != null);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_upgrade).getVisibility());

        // Tapping the placeholder sends a second request, with the same type derived from the
        // name.
        find(list, empty).performClick();
        await(() -> cloud.requests("/android/v1/firmwares").size() == 2);
        assertEquals("q1", cloud.requests("/android/v1/firmwares").get(1).params.get("type"));
    }

    @Test
    public void firmwareScreenOfAGamepadInDfuModeGoesToTheDfuScan() throws Exception {
        // With an empty name and version, the screen starts FirmwareUpdateActivity and finishes
        // instead of waiting for a list.
        Activity screen = openFirmware(0, "", "");
        Intent dfu = shadowOf(app).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), dfu.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
