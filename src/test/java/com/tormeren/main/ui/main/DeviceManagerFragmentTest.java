/*
 * Exercises the device-manager page fragment inside a plain Activity. ARouter routes are mapped to
 * empty test activities and the float-window provider to Recorder, so started intents and sent
 * actions can be read back. The page's state arrives as sticky greenrobot EventBus events sent
 * through post(). Its game list follows config files under DataConstant.CONFIG_PATH together with
 * launcher activities registered on the shadow package manager. setUp clears the sticky events,
 * the recorded actions and the config directory because all three outlive a test; tests that need
 * the real float-window provider, a PC driver stub, a gamepad stub or a cloud stub set those up
 * themselves.
 */
package com.tormeren.main.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.base.widget.ConfirmDialog;
import com.tormeren.data.DBManager;
import com.tormeren.data.DataConstant;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.CommunityGameCat;
import com.tormeren.data.bean.GameBean;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.DriverConnectEvent;
import com.tormeren.data.event.DriverConnectRequestEvent;
import com.tormeren.data.event.ExitAppEvent;
import com.tormeren.data.event.SocketConnectingEvent;
import com.tormeren.download.FileDownloader;
import com.tormeren.float_window.FloatWindowProvider;
import com.tormeren.float_window.FloatWindowService;
import com.tormeren.main.R;
import com.tormeren.main.ui.game_local.GameLocalDialog;
import com.tormeren.main.ui.game_local.adapter.LocalGameAdapter;
import com.tormeren.main.view.CijiNoticeDialog;
import com.tormeren.main.view.DeviceManagerView;
import com.tormeren.net.ApiClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cloudstub.CloudServer;
import driverstub.PcDriver;
import gamepadstub.Gamepad;
import io.objectbox.Box;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerFragmentTest {

    /** Records the actions the page sends to the float-window service. */
    public static class Recorder implements DeviceBaseProvider {
        /**
         * Static because the router creates its own instances; only sendAction records anything,
         * and setUp clears the list before each test.
         */
        static final List<String> actions = new ArrayList<>();

        @Override public void init(Context context) { }
        /**
         * Only the action name is kept; its extras are dropped.
         */
        @Override public void sendAction(Context c, String action, Object... extras) { actions.add(action); }
        @Override public void sendActionWithExtra(Context c, String action, String key, Object value) { }
        @Override public void sendBroadcast(Context c, String action, String key, int value) { }
        @Override public void sendFloatAction(Context c, String action) { }
        @Override public void sendRemoteBytes(Context c, String action, String key, byte[] value) { }
        @Override public void sendRemoteInt(Context c, String action, String key, int value) { }
        @Override public void doAction(Context c, String action, Object... extras) { }
    }

    /** Stands for the screen of one route, so a started intent tells the route. */
    public static class KeyTest extends Activity { }
    public static class Connect extends Activity { }
    public static class MappingMode extends Activity { }
    public static class DeviceMode extends Activity { }
    public static class KeyboardMouse extends Activity { }
    public static class GameDetail extends Activity { }

    /**
     * The package the tests install, configure and list.
     */
    private static final String GAME = "com.example.racing";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until open(), which lets tearDown skip tests that never opened the page.
     */
    private ActivityController<Activity> host;
    private DeviceManagerFragment page;

    @Before
    public void setUp() {
        // Sticky events left by an earlier test would otherwise be replayed to the new page as
        // soon as it registers.
        EventBus.getDefault().removeAllStickyEvents();
        ARouter.init(app);
        ARouter.register("/float/provider", Recorder.class);
        ARouter.register("/device/key_mapping_test_new", KeyTest.class);
        ARouter.register("/device/device_connect_new", Connect.class);
        ARouter.register("/device/switch_mapping_mode", MappingMode.class);
        ARouter.register("/device/switch_device_mode", DeviceMode.class);
        ARouter.register("/device/keyboard_mouse_connect", KeyboardMouse.class);
        ARouter.register("/community/game_detail", GameDetail.class);
        Recorder.actions.clear();
        // Reports the overlay permission as granted in every test.
        ShadowSettings.setCanDrawOverlays(true);
        // Empties the config directory and then deletes it; listFiles returns null when the path
        // is missing, which ends the loop at once. The final delete also removes a plain file the
        // storage test leaves at that path.
        File[] configs = new File(DataConstant.CONFIG_PATH).listFiles();
        for (int i = 0; configs != null && i < configs.length; i++) {
            configs[i].delete();
        }
        new File(DataConstant.CONFIG_PATH).delete();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.pause().stop().destroy();
        }
    }

    private void open() {
        host = Robolectric.buildActivity(Activity.class).setup();
        page = DeviceManagerFragment.newInstance();
        // commitNow adds the fragment synchronously, so page.getView() exists on return; idle(0)
        // then runs the work posted while creating it.
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the paused main-looper clock by that many milliseconds and runs every task
        // falling due, so delayed posts inside the window execute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Background work such as database reads or server calls posts its result later, so this polls
     * up to 250 times with a 20 ms sleep and a looper idle each time, about 5 s, then fails the
     * assertion if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 250 && !met; i++) {
            Thread.sleep(20);
            idle(0);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private static void post(Object event) {
        EventBus.getDefault().postSticky(event);
        // The 600 ms advance lets delayed reactions to the event run as well as immediate ones.
        idle(600);
    }

    private static BluetoothConnectStateEvent connected(String name, int mode, String firmware) {
        // Only name, mode and firmware vary; per the card test, mode 2 shows the traditional
        // mapping mode text.
        return new BluetoothConnectStateEvent(true, name, "00:11:22:33:44:55", firmware, false, mode, true, false);
    }

    private DeviceManagerView row(int id) {
        return page.getView().findViewById(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent started() {
        // Each call pops the intent it returns, so the next call sees the following start, or null
        // when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private String routed() {
        Intent intent = started();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void installGame(String packageName) {
        // Registers a MAIN/LAUNCHER activity so the package is found among launchable apps.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Maps the adapter rows to package names for entries of type 1 and "+" for any other, e.g. one
     * game plus the add cell gives [GAME, "+"].
     */
    private List<String> listedGames() {
        List<String> games = new ArrayList<>();
        for (LocalGameBean game : ((LocalGameAdapter) ((RecyclerView) page.getView().findViewById(R.id.rv_game)).getAdapter()).getData()) {
            games.add(game.type == 1 ? game.packageName : "+");
        }
        return games;
    }

    /** The view with this id in the game list's row at this position. */
    private View inRow(int position, int id) {
        // Counts matches depth-first over the RecyclerView's laid-out children, so the position is
        // the n-th bound row that holds such a view.
        List<View> found = new ArrayList<>();
        collect(page.getView().findViewById(R.id.rv_game), v -> v.getId() == id, found);
        return found.get(position);
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        if (match.test(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), match, found);
        }
    }

    private ConfirmDialog dialog(String tag) {
        // Pending fragment transactions are run first, so a dialog shown just before is findable;
        // the cast fails if the tag holds another type.
        idle(0);
        return (ConfirmDialog) host.get().getFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void cardShowsTheDeviceAndItsButtonsReachTheirRoutes() {
        open();
        DeviceManagerView card = row(R.id.dmv_device_connect_state);
        assertEquals(app.getString(R.string.device_unconnected), text(card, R.id.tv_title));
        assertEquals(app.getString(R.string.connect_device), text(card, R.id.tv_operate));
        // While disconnected, the operate button routes to the connect screen and asks the float
        // window to wake the screen.
        card.findViewById(R.id.tv_operate).performClick();
        assertEquals(Connect.class.getName(), routed());
        assertTrue(Recorder.actions.contains("remote_action_make_screen_active"));

        // After connecting, the page asks for a firmware check, the same button routes to the key
        // test and the mode name routes to the mapping-mode switch.
        post(connected("Wasp A", 2, "1.0.3"));
        assertEquals("Wasp A", text(card, R.id.tv_title));
        assertEquals(app.getString(R.string.traditional_mapping_mode), text(card, R.id.tv_mode_name));
        assertEquals(app.getString(R.string.key_test), text(card, R.id.tv_operate));
        assertTrue(Recorder.actions.contains("remote_action_check_firmware_update"));
        card.findViewById(R.id.tv_operate).performClick();
        assertEquals(KeyTest.class.getName(), routed());
        card.findViewById(R.id.tv_mode_name).performClick();
        assertEquals(MappingMode.class.getName(), routed());
    }

    @Test
    public void aLocalGameShowsOpensAndLeavesTheListWhenDeleted() throws Exception {
        // An empty config list, the installed launcher and the stored GameBean together put the
        // game in the list; deleting must remove the row, the GAME + ".json" file and the box
        // entry.
        FileDownloader.saveConfigList(GAME, new CFGEntityList());
        installGame(GAME);
        GameBean game = new GameBean();
        game.packageName = GAME;
        Box<GameBean> box = DBManager.getInstance().getBoxStore().boxFor(GameBean.class);
        box.put(game);
        open();
        await(() -> listedGames().equals(Arrays.asList(GAME, "+")));

        inRow(0, R.id.tv_open).performClick();
        // Opening starts the game's launcher activity and tells the float window.
        assertEquals(GAME, started().getComponent().getPackageName());
        assertTrue(Recorder.actions.contains("float_window_action_open_game"));

        ((View) inRow(0, R.id.ll_game).getParent()).performLongClick();
        press(dialog("delete"));
        await(() -> listedGames().equals(Collections.singletonList("+")));
        assertFalse(new File(DataConstant.CONFIG_PATH + GAME + ".json").exists());
        assertFalse(box.getAll().contains(game));
    }

    @Test
    public void pubgShowsItsNoticeBeforeOpening() throws Exception {
        // For this package the page shows a notice dialog first, and nothing starts until its
        // positive button is pressed.
        String pubg = "com.tencent.tmgp.pubgmhd";
        FileDownloader.saveConfigList(pubg, new CFGEntityList());
        installGame(pubg);
        open();
        await(() -> listedGames().contains(pubg));
        inRow(0, R.id.tv_open).performClick();
        CijiNoticeDialog notice = (CijiNoticeDialog) ShadowDialog.getLatestDialog();
        assertNull(started());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(pubg, started().getComponent().getPackageName());
    }

    @Test
    public void mappingRowAsksForTheDriverAndKeyboardRowConnects() {
        open();
        post(connected("Q1", 2, "1.0.3"));
        DeviceManagerView mapping = row(R.id.dmv_mapping_state);
        DeviceManagerView keyboard = row(R.id.dmv_keyboard_mouse_state);
        assertEquals(View.VISIBLE, mapping.getVisibility());
        assertEquals(View.VISIBLE, keyboard.getVisibility());

        // The mapping button sends a driver connect request and shows loading;
        // DriverConnectRequestEvent(false) ends the loading and routes to the device-mode switch
        // with the connected name in device_name.
        mapping.findViewById(R.id.tv_operate).performClick();
        assertTrue(Recorder.actions.contains("remote_action_driver_connect_request"));
        assertTrue(mapping.isLoading());
        EventBus.getDefault().postSticky(new DriverConnectRequestEvent(false));
        idle(0);
        assertFalse(mapping.isLoading());
        Intent modeSwitch = started();
        assertEquals(DeviceMode.class.getName(), modeSwitch.getComponent().getClassName());
        assertEquals("Q1", modeSwitch.getStringExtra("device_name"));

        keyboard.findViewById(R.id.tv_operate).performClick();
        Intent keyboardConnect = started();
        assertEquals(KeyboardMouse.class.getName(), keyboardConnect.getComponent().getClassName());
        // The keyboard-and-mouse route receives type 1.
        assertEquals(1, keyboardConnect.getIntExtra("type", -1));

        // SocketConnectingEvent turns loading back on and the page removes it from the sticky
        // store; DriverConnectEvent(true) then hides the mapping row and the card shows driver
        // mode as active.
        EventBus.getDefault().postSticky(new SocketConnectingEvent());
        idle(0);
        assertTrue(mapping.isLoading());
        assertNull(EventBus.getDefault().getStickyEvent(SocketConnectingEvent.class));
        post(new DriverConnectEvent(true));
        assertEquals(View.GONE, mapping.getVisibility());
        assertEquals(app.getString(R.string.active_already_driver_mode),
                text(row(R.id.dmv_device_connect_state), R.id.tv_mode_name));
    }

    @Test
    public void mtkPhoneHintsUntilTheUserHasChecked() {
        // With this hardware value, connecting shows a one-button hint; after it is pressed, the
        // operate button reopens the hint with a check-again title instead of routing.
        ShadowBuild.setHardware("mt6765");
        open();
        post(connected("Wasp A", 1, "1.0.3"));
        ConfirmDialog hint = dialog("mtk_failed_dialog");
        assertEquals(app.getString(R.string.mtk_failed_dialog), hint.title);
        assertEquals(app.getString(R.string.i_know), hint.singleText);
        press(hint);

        row(R.id.dmv_device_connect_state).findViewById(R.id.tv_operate).performClick();
        // The 200 ms lets any delayed start happen before checking that none did.
        idle(200);
        assertNull(started());
        assertEquals(app.getString(R.string.please_check_again), dialog("mtk_failed_dialog").title);
    }

    @Test
    public void anOutOfDateDriverAsksForAnUpdateThatStopsItAndClosesTheApp() {
        // The real provider is routed here so the page's actions reach the PC driver stub, whose
        // version one below the required one makes the page offer the update dialog.
        ARouter.register("/float/provider", FloatWindowProvider.class);
        PcDriver driver = PcDriver.start(app);
        driver.version = PcDriver.REQUIRED_VERSION - 1;
        ExitWatcher watcher = new ExitWatcher();
        EventBus.getDefault().register(watcher);
        open();
        post(connected("Q1", 2, "1.0.3"));
        row(R.id.dmv_mapping_state).findViewById(R.id.tv_operate).performClick();
        idle(0);
        press(dialog("driver_update"));
        idle(0);
        assertFalse(driver.running);
        // The default is true, so reading false proves the page stored false.
        assertFalse(SPUtils.getInstance("sp_main").getBoolean("sp_main_tcpip_have_able_to_active", true));
        // The exit event comes only after a delay: it is absent right after the press and arrives
        // within the next 1000 ms.
        assertNull(watcher.exit);
        idle(1000);
        assertNotNull(watcher.exit);
        EventBus.getDefault().unregister(watcher);
    }

    public static class ExitWatcher {
        ExitAppEvent exit;

        @Subscribe
        public void onEvent(ExitAppEvent event) {
            exit = event;
        }
    }

    @Test
    public void storageAndFullScreenPromptsOpenTheSettings() throws Exception {
        // A plain file is created at the config directory's path, so the path exists but is not a
        // directory; the page answers with the "read_write_failed" dialog.
        File dir = new File(DataConstant.CONFIG_PATH);
        dir.getParentFile().mkdirs();
        assertTrue(new File(dir.getPath()).createNewFile());
        // This manufacturer value makes the page also show the full-screen prompt.
        ShadowBuild.setManufacturer("vivo");
        open();
        press(dialog("read_write_failed"));
        // The storage prompt opens the app's details settings; the full-screen prompt opens
        // display settings and is dismissed.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        ConfirmDialog fullScreen = dialog("full_screen_dialog");
        press(fullScreen);
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, started().getAction());
        assertFalse(fullScreen.isAdded());
    }

    @Test
    public void disconnectedPageAsksForTheStateAndKeepsItAcrossRecreation() {
        open();
        // While disconnected, the page asks for the bluetooth state within 1000 ms.
        idle(1000);
        assertTrue(Recorder.actions.contains("remote_action_request_bluetooth_state"));
        post(connected("Wasp A", 2, "1.0.3"));
        // Sticky events are cleared before recreation, so the name shown afterwards must come from
        // the saved state, not from a replayed event.
        EventBus.getDefault().removeAllStickyEvents();
        host.recreate();
        // Recreation builds a new fragment instance, so the field is fetched again from the
        // container.
        page = (DeviceManagerFragment) host.get().getFragmentManager().findFragmentById(android.R.id.content);
        idle(0);
        assertEquals("Wasp A", text(row(R.id.dmv_device_connect_state), R.id.tv_title));
    }

    @Test
    public void addedGameJoinsTheListAndMoreOpensItsCommunity() throws Exception {
        // This test alone uses the cloud stub; the property is cleared in finally so later tests
        // do not point at a stopped server.
        CloudServer cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        try {
            installGame(GAME);
            open();
            await(() -> listedGames().equals(Collections.singletonList("+")));
            // The add cell opens the picker, whose list shows the one installed game; picking it
            // closes the picker, adds the row and stores the config the stub serves, whose first
            // gamepad entry is titled "Official".
            inRow(0, R.id.ll_add).performClick();
            idle(0);
            GameLocalDialog picker = (GameLocalDialog) host.get().getFragmentManager().findFragmentByTag("GameLocalDialog");
            List<View> lists = new ArrayList<>();
            collect(picker.getDialog().getWindow().getDecorView(), v -> v instanceof ListView, lists);
            ListView games = (ListView) lists.get(0);
            assertEquals(1, games.getAdapter().getCount());
            games.performItemClick(null, 0, 0);
            await(() -> listedGames().equals(Arrays.asList(GAME, "+")));
            assertFalse(picker.isAdded());
            assertEquals("Official", FileDownloader.loadConfigList(GAME).gamepadList.get(0).title);

            inRow(0, R.id.tv_more).performClick();
            // A one-slot array lets the lambda keep the intent it popped.
            Intent[] detail = new Intent[1];
            await(() -> (detail[0] = started()) != null);
            assertEquals(GameDetail.class.getName(), detail[0].getComponent().getClassName());
            // The game_cat extra carries the community category served by the stub.
            assertEquals("Racing Game", ((CommunityGameCat) detail[0].getSerializableExtra("game_cat")).title);
        } finally {
            cloud.stop();
            System.clearProperty(ApiClient.SERVER_PROPERTY);
        }
    }

    @Test
    public void aGamepadConnectedBeforeTheLauncherShowsOnTheCard() {
        ARouter.register("/float/provider", FloatWindowProvider.class);
        // The gamepad is paired before the launcher starts; Robolectric only records started
        // services, so the recorded FloatWindowService intent is created by hand.
        new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").pairedAsInputDevice();
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class,
                shadowOf(app).getNextStartedService()).create();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            main.get().findViewById(R.id.ll_device_manager).performClick();
            Gamepad.runFor(3000);
            View card = main.get().findViewById(R.id.dmv_device_connect_state);
            assertEquals("Wasp A", text(card, R.id.tv_title));
            assertEquals(app.getString(R.string.traditional_mapping_mode), text(card, R.id.tv_mode_name));
        } finally {
            // Both the activity and the service are destroyed even when an assertion fails.
            main.pause().stop().destroy();
            service.destroy();
        }
    }

    @Test
    public void theListFollowsTheConfigsAgainAfterAnotherTab() throws Exception {
        installGame(GAME);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            ViewPager pager = main.get().findViewById(R.id.vp_main);
            // The pager leaves page 2 and returns to it before a config is saved, so the list must
            // still follow config changes after reattaching; two entries with GAME first means the
            // game row plus the add cell.
            pager.setCurrentItem(2);
            idle(500);
            pager.setCurrentItem(1);
            idle(500);
            pager.setCurrentItem(2);
            idle(500);
            FileDownloader.saveConfigList(GAME, new CFGEntityList());
            LocalGameAdapter games = (LocalGameAdapter) ((RecyclerView) main.get().findViewById(R.id.rv_game)).getAdapter();
            await(() -> games.getData().size() == 2 && GAME.equals(games.getData().get(0).packageName));
        } finally {
            main.pause().stop().destroy();
        }
    }
}
