/*
 * Robolectric tests that drive the config editor overlay from end to end. Each test saves a
 * gamepad config list for one game package, opens the editor with ConfigEditController.show, and
 * then taps keys, picks rows in option lists and presses OK or cancel. It then reloads the stored
 * list to check what was written. Helpers search every window the shadow window manager holds,
 * topmost first, by id, text or key code. Every UI action is followed by a bounded wait that
 * advances the main looper, so posted work has run before the assertions. The first test goes
 * through the float window service against cloud and gamepad stubs and checks the bytes the pad
 * received.
 */
package com.tormeren.float_window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.android.motionelf.DeviceStateRouter;
import com.google.gson.Gson;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.CFGPropertyJS;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.bean.CFGPropertyMacro;
import com.tormeren.data.bean.CFGSubPropertyJSLinkKey;
import com.tormeren.data.bean.CFGSubPropertyMacro;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.download.FileDownloader;
import com.tormeren.float_window.floatview.FloatSettingState;
import com.tormeren.float_window.floatview.KeyButtonView;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.net.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import gamepadstub.Gamepad;

@RunWith(RobolectricTestRunner.class)
public class ConfigEditControllerTest {

    /**
     * Package name under which the fixture list is saved and reloaded; every test reads and writes
     * only this entry.
     */
    static final String GAME = "com.example.game";

    final Context context = RuntimeEnvironment.getApplication();
    final Gson gson = new Gson();
    ConfigEditController controller;

    /**
     * Resets shared static state, registers the provider route that the first test resolves, and
     * saves the fixture before creating the controller. The fixture is one entity with two keys, a
     * joystick with one right link key, and a two-step macro.
     */
    @Before
    public void setUp() throws Exception {
        // The device mode and the key-report router's modes outlive earlier tests that connected
        // a gamepad; configs here are the gamepad list.
        DeviceSettings.getInstance().setDeviceMode(0);
        ARouter.init(RuntimeEnvironment.getApplication());
        ARouter.register("/float/provider", FloatWindowProvider.class);
        DeviceStateRouter.resetDeviceState(context);
        CFGEntity entity = new CFGEntity();
        entity.keyList.add(key(0, "A", 0.5f, 0.5f, 1));
        // A type 8 key with radius 40 and js_link 17; untickingCameraLockChangesItsLink expects
        // js_link to become 1 while type 8 and radius 40 stay.
        CFGPropertyKey cameraLock = key(1, "B", 0.7f, 0.3f, 8);
        cameraLock.radius = 40;
        cameraLock.js_link = 17;
        entity.keyList.add(cameraLock);
        CFGPropertyJS js = new CFGPropertyJS();
        js.key_id = 240;
        js.key = "LS";
        js.x = 0.2f;
        js.y = 0.7f;
        js.type = 1;
        js.radius = 40;
        // joystickRadiusRoundTripsWithItsLinkKeyAndBan expects this ban of 127 and the link radius
        // of 50 to come back unchanged after only the radius is edited.
        js.ban = 127;
        CFGSubPropertyJSLinkKey link = new CFGSubPropertyJSLinkKey();
        link.key_id = 4;
        link.key = "LB";
        link.radius = 50;
        js.r_link_keys.add(link);
        entity.jsList.add(js);
        CFGPropertyMacro macro = new CFGPropertyMacro();
        macro.key_id = 3;
        // Two tap steps at x 0.25 and 0.5, both at y 0.5, waiting 10 and 11; the macro test checks
        // that step 1 keeps x 0.25 and wait 10 after its type changes.
        for (int i = 0; i < 2; i++) {
            CFGSubPropertyMacro step = new CFGSubPropertyMacro();
            step.type = 1;
            step.x = 0.25f * (i + 1);
            step.y = 0.5f;
            step.wait_time = 10 + i;
            step.duration = 5;
            macro.macro_keys.add(step);
        }
        entity.marcoList.add(macro);
        CFGEntityList list = new CFGEntityList();
        // gamepadList index 0 is the entity that savedEntity and the editor work on.
        list.gamepadList.add(entity);
        FileDownloader.saveConfigList(GAME, list);
        controller = new ConfigEditController(context);
    }

    /**
     * Builds a key with show set to 1 and the given id, name, fractional position and type.
     */
    static CFGPropertyKey key(int id, String name, float x, float y, int type) {
        CFGPropertyKey key = new CFGPropertyKey();
        key.key_id = id;
        key.key = name;
        key.x = x;
        key.y = y;
        key.show = 1;
        key.type = type;
        return key;
    }

    /**
     * Read by connectState on every open, so a test that needs CONNECT_T_MODE must set it before
     * calling open or openSecondDeviceKey.
     */
    int connectMode = BluetoothConnectStateEvent.CONNECT_DRIVER_MODE;

    BluetoothConnectStateEvent connectState() {
        BluetoothConnectStateEvent state = new BluetoothConnectStateEvent(true);
        state.connectMode = connectMode;
        state.name = "Wasp A";
        state.firmwareVersion = "5.8.0.0";
        return state;
    }

    /**
     * The 470 width is the divisor for saved x fractions: draggingPlacesKeys moves key A by 47 px,
     * so x goes from 0.5 to 0.5 + 47 / 470 = 0.6.
     */
    FloatWindowSizeBean windowSize() {
        FloatWindowSizeBean size = new FloatWindowSizeBean();
        size.floatWindowWidth = 470;
        size.floatWindowHeight = 320;
        return size;
    }

    /**
     * Shows the editor and waits until the button for key code 0 with tag 0, key A of the fixture,
     * has been placed.
     */
    void open() {
        controller.show(GAME, windowSize(), connectState());
        await(() -> placed(0) != null);
    }

    /**
     * Reads from storage on every call, so assertions see what the editor actually saved and not
     * an in-memory copy.
     */
    CFGEntity savedEntity() {
        return FileDownloader.loadConfigList(GAME).gamepadList.get(0);
    }

    /**
     * Runs up to 200 rounds, each advancing the main looper by 20 ms and sleeping 5 ms of real
     * time, for at most 4000 ms of looper time. It then always idles another 400 ms before
     * asserting. With a condition that is already true, as in await(() -> true), only that final
     * 400 ms idle runs, which flushes delayed UI work after an action.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /**
     * The views the shadow window manager has added, in the order they were added, so later
     * entries are the more recent windows.
     */
    List<View> windows() {
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The top visible window holding the id. */
    <T extends View> T find(int id) {
        List<View> views = windows();
        for (int i = views.size() - 1; i >= 0; i--) {
            View found = views.get(i).findViewById(id);
            if (found != null && views.get(i).getVisibility() == View.VISIBLE) {
                return (T) found;
            }
        }
        return null;
    }

    /**
     * Collects key buttons from every window whether shown or not, in window order and then
     * depth-first order.
     */
    List<KeyButtonView> buttons() {
        List<KeyButtonView> found = new ArrayList<>();
        for (View window : windows()) {
            collect(window, found);
        }
        return found;
    }

    /**
     * Does not descend into a KeyButtonView, so only the outermost button of a nested pair would
     * be found.
     */
    static void collect(View view, List<KeyButtonView> found) {
        if (view instanceof KeyButtonView) {
            found.add((KeyButtonView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The button the panel placed for a key of the config (tag 0). */
    KeyButtonView placed(int code) {
        return button(code, 0);
    }

    /** A button of the panel with the key code and tag (0 placed, 1..3 tray page). */
    KeyButtonView button(int code, int tag) {
        for (KeyButtonView b : buttons()) {
            if (b.keyId == code && Integer.valueOf(tag).equals(b.getTag())) {
                return b;
            }
        }
        return null;
    }

    /** The top visible view showing the text. */
    View text(int res) {
        ArrayList<View> found = new ArrayList<>();
        List<View> views = windows();
        for (int i = views.size() - 1; i >= 0 && found.isEmpty(); i--) {
            if (views.get(i).getVisibility() == View.VISIBLE)
                views.get(i).findViewsWithText(found, context.getString(res), View.FIND_VIEWS_WITH_TEXT);
        }
        return found.get(0);
    }

    /**
     * All three events share one timestamp and start from (100, 100), so only dx and dy matter.
     * With both at zero no MOVE is sent, which makes the gesture a plain tap.
     */
    static void touch(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        if (dx != 0 || dy != 0) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        await(() -> true);
    }

    /**
     * Passes a null row view and uses the position as the id, so the list's item click listener
     * must not depend on the view argument.
     */
    static void pick(ListView list, int position) {
        list.performItemClick(null, position, position);
        await(() -> true);
    }

    /**
     * Throws NullPointerException when no visible window holds the id, which fails the test at the
     * missing view.
     */
    void click(int id) {
        find(id).performClick();
        await(() -> true);
    }

    @Test
    public void keyTypeEditedFromTheSelectMenuIsSavedAndSentToTheGamepad() throws Exception {
        // Reaches the editor the way a user does: the service scans, the pad pairs, the game
        // opens, and the first entry of the config menu is clicked.
        CloudServer cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        Gamepad pad = new Gamepad("Apex", "AA:BB:CC:DD:EE:08", "5.8.0.0").advertise(true, -50);
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class).create();
        DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        try {
            provider.sendActionWithExtra(context, "device_scan_request", "connection_type", true);
            pad.pairAndConnect();
            provider.sendAction(context, "float_window_action_open_game", "game_package", GAME);
            await(() -> find(com.tormeren.float_window.R.id.iv_config_select_hint) != null);
            find(com.tormeren.float_window.R.id.iv_config_select_hint).performClick();
            // A real-time pause before the menu's container children are clicked, the same pattern
            // OverlayTest.tapMenuItem uses.
            Thread.sleep(120);
            ((ViewGroup) find(com.tormeren.float_window.R.id.rl_button_container)).getChildAt(0).performClick();
            await(() -> placed(0) != null);

            // Only writes made after this point are searched, so frames sent when the game opened
            // cannot satisfy the final check.
            int before = pad.written.size();
            touch(placed(0), 0, 0);
            // Row 0 then sub row 1 is the path that the everyKeyTypeAndSubTypeRoundTrips table
            // maps to type 1 and sub_type 1.
            pick(find(com.tormeren.float_window.R.id.listview_1), 0);
            pick(find(com.tormeren.float_window.R.id.listview_2), 1);
            click(com.tormeren.float_window.R.id.tv_ok);

            CFGPropertyKey saved = savedEntity().keyList.get(0);
            assertEquals(1, saved.type);
            assertEquals(1, saved.sub_type);
            assertEquals(4, saved.click_times);
            assertEquals(0.5f, saved.x, 0.001f);
            // Key A (device code 1) as a tap (30) with its click rate 1000 / (4 * 30) twice.
            await(() -> indexOf(frameData(pad.written.subList(before, pad.written.size())), 1, 30, -1, -1, 8, 8) >= 0);
        } finally {
            // Runs even when an assertion fails, so no later test talks to a stopped stub server
            // through the leftover property.
            service.destroy();
            cloud.stop();
            System.clearProperty(ApiClient.SERVER_PROPERTY);
        }
    }

    /** The data bytes of the config frames (FD A1) in order. */
    static byte[] frameData(List<byte[]> writes) {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        for (byte[] w : writes) {
            if (w.length == 20 && (w[0] & 0xff) == 0xfd && (w[1] & 0xff) == 0xa1) {
                data.write(w, 4, 16);
            }
        }
        return data.toByteArray();
    }

    /** Where the bytes appear in data; -1 in pattern matches any byte. */
    static int indexOf(byte[] data, int... pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && (pattern[j] == -1 || (data[i + j] & 0xff) == pattern[j])) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void cancelLeavesTheConfigAsItWas() {
        // The whole list is compared as Gson JSON, so any field the editor changed before cancel
        // would show up as a difference.
        String before = gson.toJson(FileDownloader.loadConfigList(GAME));
        open();
        touch(placed(0), 0, 0);
        pick(find(com.tormeren.float_window.R.id.listview_1), 2);
        click(com.tormeren.float_window.R.id.tv_cancel);

        assertEquals(before, gson.toJson(FileDownloader.loadConfigList(GAME)));
        // Cancel must not broadcast remote_action_config, the action this check treats as sending
        // the config on.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> "remote_action_config".equals(i.getAction())));
        // listview_3 no longer being found shows that the editor window has gone.
        assertNull(find(com.tormeren.float_window.R.id.listview_3));
        assertEquals(View.VISIBLE, placed(0).getVisibility());
    }

    @Test
    public void joystickRadiusRoundTripsWithItsLinkKeyAndBan() {
        // This test runs in CONNECT_T_MODE, where the joystick editor is found under view id 1.
        connectMode = BluetoothConnectStateEvent.CONNECT_T_MODE;
        open();
        touch(placed(240), 0, 0);
        ((SeekBar) find(1).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(90);
        // Slot 5 has its own ban bar (0%); coming back to slot 1 keeps slot 1's.
        pick(find(com.tormeren.float_window.R.id.listview_1), 4);
        pick(find(com.tormeren.float_window.R.id.listview_1), 0);
        click(com.tormeren.float_window.R.id.tv_ok);
        CFGPropertyJS saved = savedEntity().jsList.get(0);
        assertEquals(90, saved.radius);
        assertEquals(127, saved.ban);
        assertEquals(50, saved.r_link_keys.get(0).radius);
        assertEquals(0.2f, saved.x, 0.001f);

        // Second round: reopening and pressing OK without changes must show the saved 90 and
        // rewrite identical JSON.
        String json = gson.toJson(saved);
        touch(placed(240), 0, 0);
        assertEquals(90, ((SeekBar) find(1).findViewById(com.tormeren.float_window.R.id.seekbar_1)).getProgress());
        click(com.tormeren.float_window.R.id.tv_ok);
        assertEquals(json, gson.toJson(savedEntity().jsList.get(0)));
    }

    @Test
    public void slotFiveLinkRadiusIsSavedAsShown() throws Exception {
        CFGEntityList list = FileDownloader.loadConfigList(GAME);
        // Type 11 is written to storage before opening, so the editor starts from it.
        list.gamepadList.get(0).jsList.get(0).type = 11;
        FileDownloader.saveConfigList(GAME, list);
        connectMode = BluetoothConnectStateEvent.CONNECT_T_MODE;
        open();
        touch(placed(240), 0, 0);
        // The value shown in the senior_value_1 field of view 5 must equal the stored link radius,
        // which the OK press then keeps at 50.
        assertEquals("50", ((TextView) find(5).findViewById(com.tormeren.float_window.R.id.senior_value_1)).getText().toString());
        click(com.tormeren.float_window.R.id.tv_ok);
        assertEquals(11, savedEntity().jsList.get(0).type);
        assertEquals(50, savedEntity().jsList.get(0).r_link_keys.get(0).radius);
    }

    @Test
    public void aRecycledOptionRowShowsTheHighlightOfTheItemItNowShows() {
        open();
        touch(placed(240), 0, 0);
        ListView list = find(com.tormeren.float_window.R.id.listview_1);
        // After row 1 is picked, the test hands each row view to getView for the other position,
        // as a recycling list would. The highlight image must follow the position and not the
        // reused view.
        pick(list, 1);
        View highlighted = list.getChildAt(1);
        View other = list.getChildAt(0);
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, highlighted, list).findViewById(com.tormeren.float_window.R.id.iv_img).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, other, list).findViewById(com.tormeren.float_window.R.id.iv_img).getVisibility());
    }

    @Test
    public void macroStepsRoundTripThroughTheMacroEditor() {
        open();
        // Key 3, the fixture macro, sits on tray page 1, and touching it opens the macro panel
        // whose count reads 2 followed by the unit string.
        touch(button(3, 1), 0, 0);
        assertEquals("2" + context.getString(com.tormeren.float_window.R.string.str_lib_text_355),
                ((TextView) find(com.tormeren.float_window.R.id.tv_macro_number)).getText().toString());
        click(com.tormeren.float_window.R.id.btn_edit_macro);
        assertEquals(2, markers().size());
        // Step 1 becomes a swipe to the right, step 2 a joystick push with both boxes ticked, and
        // an added step 3 one without: the reused step panel starts with both boxes off.
        editStep(0, 2, 3, false);
        editStep(1, 1, 0, true);
        // Adds a third step, which editStep(2, ...) then reaches as the third marker.
        text(com.tormeren.float_window.R.string.add).performClick();
        editStep(2, 1, 0, false);
        text(com.tormeren.float_window.R.string.confirm).performClick();
        await(() -> true);

        CFGPropertyMacro saved = savedEntity().marcoList.get(0);
        assertEquals(3, saved.key_id);
        assertEquals(3, saved.macro_keys.size());
        assertEquals(2, saved.macro_keys.get(0).type);
        assertEquals(90, saved.macro_keys.get(0).angle);
        assertEquals(0.25f, saved.macro_keys.get(0).x, 0.001f);
        assertEquals(10, saved.macro_keys.get(0).wait_time);
        assertEquals(5, saved.macro_keys.get(1).type);
        assertEquals(6, saved.macro_keys.get(1).js_link);
        assertEquals(0.5f, saved.macro_keys.get(1).x, 0.001f);
        assertEquals(5, saved.macro_keys.get(2).type);
        assertEquals(0, saved.macro_keys.get(2).js_link);

        // Second round: opening each step and pressing OK unchanged, then confirming, must leave
        // identical JSON.
        String json = gson.toJson(saved);
        touch(button(3, 1), 0, 0);
        click(com.tormeren.float_window.R.id.btn_edit_macro);
        for (int i = 0; i < 3; i++) {
            touch(markers().get(i), 0, 0);
            click(com.tormeren.float_window.R.id.tv_ok);
        }
        text(com.tormeren.float_window.R.string.confirm).performClick();
        await(() -> true);
        assertEquals(json, gson.toJson(savedEntity().marcoList.get(0)));
    }

    /**
     * Opens a step marker, picks a type row and a sub row, optionally clicks both check boxes in
     * view 21, and presses OK.
     */
    void editStep(int step, int row, int subRow, boolean tickBoth) {
        touch(markers().get(step), 0, 0);
        pick(find(com.tormeren.float_window.R.id.listview_1), row);
        pick(find(com.tormeren.float_window.R.id.listview_2), subRow);
        if (tickBoth) {
            find(21).findViewById(com.tormeren.float_window.R.id.checkbox_1).performClick();
            find(21).findViewById(com.tormeren.float_window.R.id.checkbox_2).performClick();
        }
        click(com.tormeren.float_window.R.id.tv_ok);
    }

    /**
     * Markers are the key buttons whose getMacroId is not -1, in buttons order; the tests index
     * them as step order.
     */
    List<KeyButtonView> markers() {
        List<KeyButtonView> markers = new ArrayList<>();
        for (KeyButtonView b : buttons()) {
            if (b.getMacroId() != -1) {
                markers.add(b);
            }
        }
        return markers;
    }

    @Test
    public void untickingCameraLockChangesItsLink() {
        open();
        touch(placed(1), 0, 0);
        // Clicks the image check box in view 35 of the editor for key 1.
        find(35).findViewById(com.tormeren.float_window.R.id.checkbox_3_image).performClick();
        click(com.tormeren.float_window.R.id.tv_ok);
        assertEquals(8, savedEntity().keyList.get(1).type);
        assertEquals(1, savedEntity().keyList.get(1).js_link);
        assertEquals(40, savedEntity().keyList.get(1).radius);
    }

    @Test
    public void aNewMacroIsRefusedAtOneHundred() {
        open();
        touch(placed(0), 0, 0);
        // macroCount is static state set directly, so the next macro request sees 100 macros
        // already.
        FloatSettingState.macroCount = 100;
        pick(find(com.tormeren.float_window.R.id.listview_3), 0);
        int windows = windows().size();
        click(com.tormeren.float_window.R.id.btn_edit_macro);
        assertEquals(context.getString(com.tormeren.float_window.R.string.str_lib_text_295), ShadowToast.getTextOfLatestToast());
        // Besides the refusal toast, the window count must not grow, which shows no macro editor
        // was added.
        assertEquals(windows, windows().size());
    }

    @Test
    public void draggingPlacesKeys() {
        open();
        touch(placed(0), 47, 0);
        assertEquals(0.6f, savedEntity().keyList.get(0).x, 0.01f);

        // A tray key dropped on the game opens its editor; OK adds it where it was dropped.
        KeyButtonView tray = button(4, 1);
        float x = tray.getX() + 30;
        touch(tray, 30, 0);
        click(com.tormeren.float_window.R.id.tv_ok);
        CFGPropertyKey added = savedEntity().keyList.get(2);
        assertEquals(4, added.key_id);
        assertEquals("LB", added.key);
        assertEquals((x + tray.getWidth() / 2f) / 470, added.x, 0.001f);
        // Once dropped and saved, the button is tagged 0 like the other placed keys, and the new
        // key is appended as keyList index 2.
        assertEquals(0, tray.getTag());
    }

    @Test
    public void panelTabsAndCollapse() {
        open();
        assertEquals(View.VISIBLE, button(4, 1).getVisibility());
        assertEquals(View.GONE, button(10, 2).getVisibility());
        text(com.tormeren.float_window.R.string.expand).performClick();
        assertEquals(View.GONE, button(4, 1).getVisibility());
        assertEquals(View.VISIBLE, button(10, 2).getVisibility());

        View shrink = null;
        // Finds the collapse control in the topmost window: the first touchable FZGrayImageView
        // that is square and whose top margin is less than twice its left margin.
        for (View v : windows().get(windows().size() - 1).getTouchables()) {
            if (v instanceof com.tormeren.base.widget.FZGrayImageView && v.getLayoutParams().width == v.getLayoutParams().height
                    && ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin < ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin * 2) {
                shrink = v;
                break;
            }
        }
        // Collapsing hides tray page 2 but leaves the placed key shown; a second click brings the
        // tray back.
        shrink.performClick();
        assertEquals(View.GONE, button(10, 2).getVisibility());
        assertEquals(View.VISIBLE, placed(0).getVisibility());
        shrink.performClick();
        assertEquals(View.VISIBLE, button(10, 2).getVisibility());
    }

    @Test
    public void everyKeyTypeAndSubTypeRoundTrips() {
        // {key-type row, sub row, saved type, sub_type or angle}, as the key editor saves them.
        int[][] paths = {{0, 0, 1, 0}, {0, 1, 1, 1}, {0, 2, 1, 4}, {0, 3, 1, 5}, {0, 4, 1, 6}, {0, 5, 1, 7},
                {1, 0, 3, -1}, {1, 1, 4, -1}, {1, 2, 10, -1}, {2, 0, 5, -1}, {2, 1, 6, -1}, {2, 2, 7, -1},
                {2, 3, 1, 2}, {2, 4, 8, -1}, {2, 5, 1, 3}, {3, 0, 2, 0}, {3, 1, 2, 180}, {3, 2, 2, 270},
                {3, 3, 2, 90}, {3, 4, 2, 315}, {3, 5, 2, 45}, {3, 6, 2, 225}, {3, 7, 2, 135}};
        // One editor and one key are reused for every path, so each path starts from the key the
        // previous path saved. For type 2 the fourth column is checked against angle, otherwise
        // against sub_type, and -1 skips that check.
        open();
        for (int[] path : paths) {
            touch(placed(0), 0, 0);
            pick(find(com.tormeren.float_window.R.id.listview_1), path[0]);
            pick(find(com.tormeren.float_window.R.id.listview_2), path[1]);
            click(com.tormeren.float_window.R.id.tv_ok);
            CFGPropertyKey saved = savedEntity().keyList.get(0);
            String where = path[0] + "/" + path[1];
            assertEquals(where, path[2], saved.type);
            if (path[3] >= 0) {
                assertEquals(where, path[3], path[2] == 2 ? saved.angle : saved.sub_type);
            }
            // After each path, reopening and pressing OK unchanged must keep the saved key's JSON
            // exactly.
            String json = gson.toJson(saved);
            touch(placed(0), 0, 0);
            click(com.tormeren.float_window.R.id.tv_ok);
            assertEquals(where, json, gson.toJson(savedEntity().keyList.get(0)));
        }
    }

    /** Loads the first key as the given type on the second device, and opens its editor. */
    void openSecondDeviceKey(int type) throws Exception {
        CFGEntityList list = FileDownloader.loadConfigList(GAME);
        list.gamepadList.get(0).keyList.get(0).type = type;
        list.gamepadList.get(0).keyList.get(0).sub_type = 1;
        FileDownloader.saveConfigList(GAME, list);
        connectMode = BluetoothConnectStateEvent.CONNECT_T_MODE;
        open();
        touch(placed(0), 0, 0);
    }

    @Test
    public void anUntickedRightJoystickLinkStaysOffThroughOk() throws Exception {
        openSecondDeviceKey(3);
        // The JSON is taken from storage before OK, so the test fails if OK changes any field of a
        // type 3 key.
        String json = gson.toJson(savedEntity().keyList.get(0));
        click(com.tormeren.float_window.R.id.tv_ok);
        assertEquals(json, gson.toJson(savedEntity().keyList.get(0)));
    }

    @Test
    public void assistFireShowsItsRightJoystickValueInThirds() throws Exception {
        openSecondDeviceKey(34);
        // The editor for a type 34 key shows 3.3 in the right joystick x value field of view 23.
        assertEquals("3.3", ((TextView) find(23).findViewById(com.tormeren.float_window.R.id.value_right_joystick_associate_x)).getText().toString());
    }

    @Test
    public void slotTwoLinkRadiusKeepsItsValueThroughOk() throws Exception {
        CFGEntityList list = FileDownloader.loadConfigList(GAME);
        // Type 4 with a link radius of 27, opened in driver mode; pressing OK unchanged must keep
        // 27.
        list.gamepadList.get(0).jsList.get(0).type = 4;
        list.gamepadList.get(0).jsList.get(0).r_link_keys.get(0).radius = 27;
        FileDownloader.saveConfigList(GAME, list);
        open();
        touch(placed(240), 0, 0);
        click(com.tormeren.float_window.R.id.tv_ok);
        assertEquals(27, savedEntity().jsList.get(0).r_link_keys.get(0).radius);
    }
}
