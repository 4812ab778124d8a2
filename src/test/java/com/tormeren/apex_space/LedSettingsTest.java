/*
 * Tests the LED settings screen against a Gamepad that keeps an LED state. connect() links a pad
 * of a given name through the float-window service, and open() starts a screen and waits for its
 * handshake. ledCommands() picks the 20-byte apply (0x20) and preview (0x21) writes out of all the
 * pad's writes. The tests tap rows of the popups with tap() and collect(), then check the sent
 * bytes, the pad's state, toasts, dialogs and whether the screen finishes.
 */
package com.tormeren.apex_space;

import static gamepadstub.Gamepad.runFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.apex_space.ui.SpaceHomeSettingLedColorActivity;
import com.tormeren.apex_space.ui.SpaceSettingLedActivity;
import com.tormeren.apex_space.ui.SpaceSettingLedFragment;
import com.tormeren.device_manager.ui.device_test.DeviceTestActivity;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.device_manager.R;
import com.tormeren.float_window.FloatWindowService;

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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gamepadstub.Gamepad;

/**
 * The LED settings screen with the LED model of the gamepad stand-in on the shadow radio.
 */
@RunWith(RobolectricTestRunner.class)
public class LedSettingsTest {

    private Application app;
    private ServiceController<FloatWindowService> service;
    private final List<ActivityController<SpaceSettingLedActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An ARM ABI by default, because apply is refused with a toast on x86, as the last apply
        // test shows.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // Clears sticky events so a connection state from another test does not reach the new
        // screen.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        for (ActivityController<SpaceSettingLedActivity> screen : screens) {
            // Screens are taken through pause, stop and destroy so none of them outlives its test.
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private Gamepad connect(String name) {
        // The name decides the model: the apply test shows that only "Apex" may apply.
        Gamepad pad = new Gamepad(name, "AA:BB:CC:DD:EE:03", "5.8.0.0").advertise(true, -50);
        service = Robolectric.buildService(FloatWindowService.class, shadowOf(app).getNextStartedService()).create();
        ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                .sendActionWithExtra(app, "device_scan_request", "connection_type", true);
        pad.pairAndConnect();
        return pad;
    }

    private Activity open() {
        ActivityController<SpaceSettingLedActivity> screen = Robolectric.buildActivity(SpaceSettingLedActivity.class).setup();
        screens.add(screen);
        // Waits two seconds so the screen's handshake with the pad completes before the test reads
        // it.
        runFor(2000);
        return screen.get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static List<byte[]> ledCommands(Gamepad pad) {
        List<byte[]> commands = new ArrayList<>();
        for (byte[] value : pad.written) {
            // Only 20-byte writes beginning 0x20 or 0x21 count, so the handshake request (0x2F)
            // and other writes are skipped.
            if (value.length == 20 && (value[0] == 0x20 || value[0] == 0x21)) {
                commands.add(value);
            }
        }
        return commands;
    }

    /** Taps the index-th view with this id under root: a row of the popup list or grid. */
    private static void tap(View root, int id, int index) {
        // Views are collected in depth-first layout order, so index follows the order the rows
        // appear in.
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        found.get(index).performClick();
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        // Only a ViewGroup has children to search; for any other view the loop does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void handshakeShowsTheCurrentEffectOfTheGamepad() {
        Gamepad pad = connect("Apex");
        pad.ledType = 2;
        // Slot 2 is the effect the screen shows, with time byte 0x50 and brightness 40.
        pad.leds[2] = new int[]{3, 0x50, 40, 0, 0xFF, 0, 0, 0, 0};
        pad.leds[3] = new int[]{4, 0x46, 90, 0, 0, 0, 0, 0, 0};

        Activity page = open();

        byte[] request = pad.written.stream().filter(v -> v[0] == 0x2F).findFirst().get();
        // The handshake request has 0xFF in byte 1, and byte 19 is the sum of bytes 0, 1 and 18,
        // kept to 8 bits.
        assertEquals(0xFF, request[1] & 0xFF);
        assertEquals((0x2F + 0xFF + (request[18] & 0xFF)) & 0xFF, request[19] & 0xFF);
        assertEquals("Kill", ((TextView) page.findViewById(R.id.sslv_view_layout_type).findViewById(R.id.tv_state)).getText());
        assertEquals(View.VISIBLE, page.findViewById(R.id.sslv_view_layout_color).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.al_layout_time).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.al_layout_color_random).getVisibility());
        // The time bar's progress is the time byte minus 14, so 0x50 shows as 80 - 14 = 66.
        assertEquals(0x50 - 14, ((SeekBar) page.findViewById(R.id.sb_seek_bar_time)).getProgress());
        assertEquals("40", text(page, R.id.tv_value_light));
        assertEquals(40, ((SeekBar) page.findViewById(R.id.seek_bar_light)).getProgress());
    }

    @Test
    public void customColourAndBrightnessAreAppliedAcknowledgedAndReportedBack() {
        Gamepad pad = connect("Apex");
        pad.ledType = 2;
        Activity page = open();

        page.findViewById(R.id.sslv_view_layout_color).performClick();
        // The eighth swatch opens the picker, which receives black as hue, saturation and value 0,
        // 0, 0.
        tap(popup(), R.id.iv_color, 7);
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertArrayEquals(new float[]{0, 0, 0}, pick.getFloatArrayExtra("color"), 0);
        // Hue 120 at full saturation and value is pure green, which must come back as RGB 0, 255,
        // 0.
        pick.putExtra("color", new float[]{120, 1, 1});
        Activity picker = Robolectric.buildActivity(SpaceHomeSettingLedColorActivity.class, pick).setup().get();
        picker.findViewById(R.id.tv_confirm).performClick();
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((SeekBar) page.findViewById(R.id.seek_bar_light)).setProgress(60);
        page.findViewById(R.id.tv_apply).performClick();
        runFor(1000);

        byte[] command = ledCommands(pad).get(0);
        // Bytes 5 to 7 carry green as 0, 0xFF, 0; byte 3 carries the brightness 60; the time byte
        // is 0x46.
        assertArrayEquals(new byte[]{0x20, 3, 0x46, 60, 2, 0, (byte) 0xFF, 0}, Arrays.copyOf(command, 8));
        // The logged colour joins the decimal channels with no separator: 0, 255 and 0 give
        // "02550".
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.contains("RGB_Color=02550"));
        Dialog keep = ShadowDialog.getLatestDialog();
        // Confirming the keep dialog finishes the screen and leaves the new effect stored on the
        // pad.
        keep.findViewById(R.id.tv_confirm).performClick();
        assertTrue(page.isFinishing());
        assertArrayEquals(new int[]{3, 0x46, 60, 0, 0xFF, 0, 0, 0, 0}, pad.leds[2]);

        Activity again = open();
        // A screen opened afterwards reads the stored effect back, showing brightness 60.
        assertEquals("60", text(again, R.id.tv_value_light));
    }

    @Test
    public void eachColourSwatchShowsTheColourItsPickSends() {
        Gamepad pad = connect("Apex");
        pad.ledType = 2;
        // The first seven swatches, each on a fresh screen, with each apply checked against the
        // colour the swatch draws.
        for (int i = 0; i < 7; i++) {
            Activity page = open();
            page.findViewById(R.id.sslv_view_layout_color).performClick();
            List<View> swatches = new ArrayList<>();
            collect(popup(), R.id.iv_color, swatches);
            int shown = ((GradientDrawable) ((ImageView) swatches.get(i)).getDrawable()).getColor().getDefaultColor();
            swatches.get(i).performClick();
            page.findViewById(R.id.tv_apply).performClick();
            runFor(1000);

            List<byte[]> commands = ledCommands(pad);
            byte[] command = commands.get(commands.size() - 1);
            // The swatch colour without alpha must equal the RGB carried in bytes 5 to 7 of the
            // last command.
            assertEquals(shown & 0xFFFFFF, (command[5] & 0xFF) << 16 | (command[6] & 0xFF) << 8 | command[7] & 0xFF);
        }
    }

    @Test
    public void ownColourTypePickedAgainKeepsTheRandomSwitchOn() {
        Gamepad pad = connect("Apex");
        Activity page = open();

        // The random switch is turned on before the first type row is picked again.
        page.findViewById(R.id.iv_switch_random).performClick();
        page.findViewById(R.id.sslv_view_layout_type).performClick();
        tap(popup(), R.id.tv_name, 0);
        page.findViewById(R.id.tv_apply).performClick();
        runFor(1000);

        // Byte 1 of the command is 2 when the random switch stays on after the type is picked
        // again.
        assertEquals(2, ledCommands(pad).get(0)[1]);
    }

    @Test
    public void refusedCommandIsSentAgainAndCancelRestoresTheEffectItFound() {
        Gamepad pad = connect("Apex");
        // The pad refuses one LED command, so the screen must send the same bytes again.
        pad.ledNaks = 1;
        Activity page = open();

        page.findViewById(R.id.sslv_view_layout_type).performClick();
        tap(popup(), R.id.tv_name, 3);
        page.findViewById(R.id.tv_apply).performClick();
        runFor(1000);

        List<byte[]> commands = ledCommands(pad);
        assertEquals(2, commands.size());
        assertArrayEquals(commands.get(0), commands.get(1));
        // The resent command was accepted, changing the pad's type to 0.
        assertEquals(0, pad.ledType);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        runFor(1000);
        // Cancelling the keep dialog sends back the effect found at open (type 1) and finishes the
        // screen.
        assertEquals(1, pad.ledType);
        assertTrue(page.isFinishing());
    }

    @Test
    public void previewShowsTheEffectWithTheTimeTheBarShows() {
        Gamepad pad = connect("Apex");
        pad.leds[2] = new int[]{3, 0x50, 100, 0xFF, 0, 0, 0, 0, 0};
        Activity page = open();

        page.findViewById(R.id.sslv_view_layout_type).performClick();
        tap(popup(), R.id.tv_name, 1);
        // Picking type row 1 moves the time bar to that effect's 0x46, shown as 0x46 - 14 = 56,
        // not the pad's 0x50.
        assertEquals(0x46 - 14, ((SeekBar) page.findViewById(R.id.sb_seek_bar_time)).getProgress());
        page.findViewById(R.id.tv_preview).performClick();
        runFor(1000);

        // A preview is sent as 0x21 with the bar's time 0x46, not as an apply.
        assertArrayEquals(new byte[]{0x21, 3, 0x46}, Arrays.copyOf(pad.ledPreview, 3));
        assertEquals("LED preview sent", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void applyIsRefusedOnX86ForOtherModelsAndWhenDisconnected() {
        Gamepad pad = connect("Wasp A");
        Activity page = open();
        View apply = page.findViewById(R.id.tv_apply);

        // The checks run in order: the x86 ABI first, then the model, then the connection, each
        // with its own toast.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        apply.performClick();
        assertEquals("x86 connect warning", ShadowToast.getTextOfLatestToast());
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        apply.performClick();
        assertEquals("Only Apex is supported", ShadowToast.getTextOfLatestToast());
        pad.disconnect();
        runFor(1000);
        apply.performClick();
        assertEquals("You are disconnected", ShadowToast.getTextOfLatestToast());
        runFor(1000);
        // No refused apply may send an LED command.
        assertTrue(ledCommands(pad).isEmpty());
    }

    @Test
    public void acknowledgementMatchesAfter256Commands() throws Exception {
        connect("Apex");
        Activity page = open();
        Field rev = SpaceSettingLedFragment.class.getDeclaredField("rev");
        rev.setAccessible(true);
        // Sets the fragment's rev counter to 256, one past the range of a single byte, through
        // reflection.
        rev.setInt(page.getFragmentManager().findFragmentById(R.id.fl_content), 256);

        page.findViewById(R.id.tv_apply).performClick();
        runFor(1000);

        // The keep dialog appears only if the pad's acknowledgement was matched to the command.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keyTestOfTheLedModelOpensTheLedSettings() {
        // Device type 3 is the LED model, whose key test must start the LED settings screen.
        Intent keyTest = new Intent(app, DeviceTestActivity.class).putExtra("device_type", 3);
        Activity test = Robolectric.buildActivity(DeviceTestActivity.class, keyTest).setup().get();

        assertEquals(SpaceSettingLedActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }
}
