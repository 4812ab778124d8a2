/*
 * Robolectric tests of the float window service's overlays while a game runs. Setup starts a cloud
 * stub and points ApiClient at it through a system property, resolves the float provider, saves
 * two configs for GAME, advertises a gamepad stub, creates the service and requests a device scan.
 * Tests pair the pad, send actions through the provider and click menu entries and list rows. They
 * check window visibility, key icon positions, stored configs, cloud requests and the frames the
 * pad received. settle alternates real sleeps with the stub's runFor, windows are searched only
 * among attached ones, and tearDown destroys the service and stops the cloud after each test.
 */
package com.tormeren.float_window;

import static gamepadstub.Gamepad.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.event.BadgeEvent;
import com.tormeren.data.event.RemoveBoundFailedEvent;
import com.tormeren.download.FileDownloader;
import com.tormeren.float_window.floatview.ConnectStateView;
import com.tormeren.float_window.floatview.KeyButtonView;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.net.ApiClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudServer;
import gamepadstub.Gamepad;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private static final String GAME = "com.example.racer";

    private Application app;
    private CloudServer cloud;
    private DeviceBaseProvider provider;
    private ServiceController<FloatWindowService> service;
    private Gamepad pad;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sticky events are cleared first, so a BadgeEvent left by another test cannot satisfy the
        // firmware check.
        EventBus.getDefault().removeAllStickyEvents();
        // A new process starts in device mode 0; an earlier test may have left another.
        DeviceSettings.getInstance().setDeviceMode(0);
        cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        ARouter.init(app);
        ARouter.register("/float/provider", FloatWindowProvider.class);
        provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        // Entry 0, at x 0.5, is the config in use; entry 1, titled "at 0.1", is the single saved
        // alternative listed for import.
        saveConfigs(key(0.5f, 0.25f), key(0.1f, 0.1f));
        pad = new Gamepad("Apex", "AA:BB:CC:DD:EE:03", "5.8.0.0").advertise(true, -50);
        service = Robolectric.buildService(FloatWindowService.class).create();
        provider.sendActionWithExtra(app, "device_scan_request", "connection_type", true);
    }

    @After
    public void tearDown() {
        service.destroy();
        cloud.stop();
        System.clearProperty(ApiClient.SERVER_PROPERTY);
    }

    /**
     * One type 1 key with key_id 1 at the given fractions. The title is built from x, so float
     * formatting turns 0.1f into "at 0.1".
     */
    private static CFGEntity key(float x, float y) {
        CFGEntity entity = new CFGEntity();
        CFGPropertyKey key = new CFGPropertyKey();
        key.key_id = 1;
        key.show = 1;
        key.type = 1;
        key.x = x;
        key.y = y;
        entity.keyList.add(key);
        entity.title = "at " + x;
        return entity;
    }

    /** The configs of GAME: entry 0 is in use, the others are its saved configs. */
    private static void saveConfigs(CFGEntity... entities) throws Exception {
        CFGEntityList list = new CFGEntityList();
        for (CFGEntity e : entities) {
            list.gamepadList.add(e);
        }
        FileDownloader.saveConfigList(GAME, list);
    }

    /**
     * Fifteen rounds of a 30 ms real sleep followed by runFor(100) from the gamepad stub, giving
     * both real threads and the stub time to move.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(30);
            runFor(100);
        }
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Returns a copy, so windows added or removed while a caller iterates do not disturb that
        // loop.
        return new ArrayList<>(wm.getViews());
    }

    /** The shown window holding a view of that id. */
    private <T extends View> T find(int id) {
        for (View window : windows()) {
            View v = window.findViewById(id);
            if (v != null && window.isAttachedToWindow()) {
                return (T) v;
            }
        }
        return null;
    }

    /** The key-icon layer: the window that is the container layout itself. */
    private ViewGroup keyLayer() {
        for (View window : windows()) {
            // The first attached window that is itself an AutoRelativeLayout is taken to be the
            // key layer.
            if (window instanceof com.zhy.autolayout.AutoRelativeLayout && window.isAttachedToWindow()) return (ViewGroup) window;
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; returns null
     * when none matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private List<KeyButtonView> keyIcons() {
        ViewGroup layer = keyLayer();
        List<KeyButtonView> keys = new ArrayList<>();
        // Only direct children of the layer count, and an absent layer gives an empty list.
        for (int i = 0; layer != null && i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof KeyButtonView) keys.add((KeyButtonView) layer.getChildAt(i));
        }
        return keys;
    }

    private void openGame() throws InterruptedException {
        // Pairs only while the pad has received nothing, so a second openGame in one test does not
        // pair again.
        if (pad.written.isEmpty()) pad.pairAndConnect();
        provider.sendAction(app, "float_window_action_open_game", "game_package", GAME);
        settle();
    }

    private void tapMenuItem(int index) throws InterruptedException {
        find(R.id.iv_config_select_hint).performClick();
        Thread.sleep(120);
        ((ViewGroup) find(R.id.rl_button_container)).getChildAt(index).performClick();
        settle();
    }

    @Test
    public void openingAGameShowsTheMenuAndKeyIconsAndSendsTheConfigToTheGamepad() throws Exception {
        int before = pad.written.size();
        openGame();

        assertEquals(View.VISIBLE, find(R.id.iv_config_select_hint).getVisibility());
        List<KeyButtonView> keys = keyIcons();
        assertEquals(1, keys.size());
        assertEquals(0.5f, centre(keys.get(0))[0], 0.01f);
        assertEquals(0.25f, centre(keys.get(0))[1], 0.01f);
        assertTrue(configFramesSince(before) > 0);
        assertEquals(GAME, cloud.requests("/API/androidData").get(0).params.get("gameName"));
    }

    /** An icon's centre as fractions of the layer's long and short side. */
    private float[] centre(KeyButtonView icon) {
        // Takes the longer side as the width and the shorter as the height, so fractions come out
        // the same in either orientation. On a 1000 by 500 layer, an icon at x 450 that is 100
        // wide gives (450 + 50) / 1000 = 0.5.
        View layer = keyLayer();
        int w = Math.max(layer.getWidth(), layer.getHeight());
        int h = Math.min(layer.getWidth(), layer.getHeight());
        return new float[]{(icon.getX() + icon.getLayoutParams().width / 2f) / w, (icon.getY() + icon.getLayoutParams().height / 2f) / h};
    }

    /** Config frames (FD A0 starts one) the gamepad received after the first before writes. */
    private int configFramesSince(int before) throws InterruptedException {
        int count = 0;
        // awaitWritten(before + 1) waits for at least one new write, and the sublist end is read
        // afterwards, so every write up to that moment is counted.
        for (byte[] b : pad.awaitWritten(before + 1).subList(before, pad.written.size())) {
            if ((b[0] & 0xff) == 0xfd && (b[1] & 0xff) == 0xa0) count++;
        }
        return count;
    }

    @Test
    public void importingASavedOrACloudConfigReplacesTheIconsAndSendsItToTheGamepad() throws Exception {
        openGame();
        tapMenuItem(1);

        // Import opens listing only the saved configs beyond entry 0, which is why there is one
        // entry.
        ListView saved = find(R.id.listview_2);
        assertEquals(1, saved.getCount());
        assertEquals("at 0.1", saved.getAdapter().getItem(0));
        int before = pad.written.size();
        saved.performItemClick(saved.getChildAt(0), 0, 0);
        find(R.id.tv_ok).performClick();
        settle();

        assertNull(find(R.id.tv_ok));
        assertEquals(0.1f, centre(keyIcons().get(0))[0], 0.01f);
        assertTrue(configFramesSince(before) > 0);
        // Importing writes the chosen config into entry 0, so its title becomes the one in use.
        assertEquals("at 0.1", FileDownloader.loadConfigList(GAME).gamepadList.get(0).title);

        tapMenuItem(1);
        ListView cloudList = find(R.id.listview_3);
        // The cloud list comes from the stub; its first config puts the key icon at x 0.8.
        assertEquals("Official", cloudList.getAdapter().getItem(0));
        before = pad.written.size();
        cloudList.performItemClick(cloudList.getChildAt(0), 0, 0);
        find(R.id.tv_ok).performClick();
        settle();

        assertEquals(0.8f, centre(keyIcons().get(0))[0], 0.01f);
        assertTrue(configFramesSince(before) > 0);
        assertEquals("Official", FileDownloader.loadConfigList(GAME).gamepadList.get(0).title);
    }

    @Test
    public void gameStrategyShowsItsCategoriesOpensTheDetailAndCanBeTurnedOff() throws Exception {
        openGame();
        TextView title = find(R.id.rv_strategy).getRootView().findViewById(R.id.tv_title);
        assertEquals("Racer tips", title.getText().toString());
        withText(find(R.id.rv_strategy), "Corners").performClick();
        TextView detail = find(R.id.btn_detail);
        assertEquals("Cornering", detail.getText().toString());
        detail.performClick();
        settle();
        WebView web = find(R.id.wv_content);
        assertEquals("http://web.example/racer/corner", shadowOf(web).getLastLoadedUrl());
        web.getRootView().findViewById(R.id.iv_close).performClick();
        assertNull(find(R.id.wv_content));

        // Turning the strategy off stores a per-game flag under the sp_float preferences, so
        // opening the game again shows no strategy window.
        find(R.id.tv_no_more).performClick();
        assertNull(find(R.id.rv_strategy));
        assertTrue(SPUtils.getInstance("sp_float").getBoolean("sp_float_hide_game_strategy_prefix_" + GAME, false));
        openGame();
        assertNull(find(R.id.rv_strategy));

        // Menu entry 2 still opens the strategy with the turn-off button hidden, and the behavior
        // request to the cloud records the show action.
        tapMenuItem(2);
        assertEquals(View.GONE, find(R.id.tv_no_more).getVisibility());
        assertEquals("float_window_action_show_game_strategy",
                cloud.requests("/pandora/android_behavior").get(0).params.get("value"));
    }

    @Test
    public void menuHidesAndShowsTheIconsAndGoesBackToTheApp() throws Exception {
        openGame();
        tapMenuItem(3);
        assertEquals(View.INVISIBLE, keyLayer().getVisibility());
        find(R.id.iv_config_select_hint).performClick();
        Thread.sleep(120);
        // The hide/show entry's label, the second child of entry 3, switches to float_show_config
        // while the icons are hidden.
        TextView label = (TextView) ((ViewGroup) ((ViewGroup) find(R.id.rl_button_container)).getChildAt(3)).getChildAt(1);
        assertEquals(app.getString(R.string.float_show_config), label.getText().toString());
        ((ViewGroup) find(R.id.rl_button_container)).getChildAt(3).performClick();
        settle();
        assertEquals(View.VISIBLE, keyLayer().getVisibility());

        tapMenuItem(4);
        // Entry 4 must start this app's own launch activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), started.getComponent());
    }

    @Test
    public void editConfigHandsTheScreenToTheEditorsUntilTheyClose() throws Exception {
        openGame();
        tapMenuItem(0);
        // The edit entry hides both the menu's root window and the key layer until show_main_ui
        // brings them back.
        assertEquals(View.GONE, find(R.id.iv_config_select_hint).getRootView().getVisibility());
        assertEquals(View.GONE, keyLayer().getVisibility());

        provider.sendAction(app, "float_window_action_show_main_ui");
        settle();
        assertEquals(View.VISIBLE, find(R.id.iv_config_select_hint).getRootView().getVisibility());
        assertEquals(View.VISIBLE, keyLayer().getVisibility());
    }

    @Test
    public void aGameWithoutAnyConfigIsTriedFourTimesThenReported() throws Exception {
        pad.pairAndConnect();
        provider.sendAction(app, "float_window_action_open_game", "game_package", "com.example.none");
        // Four settle rounds give the service time for its four config requests; after the last
        // one it shows the no-config toast and places no icons.
        for (int i = 0; i < 4; i++) settle();
        assertEquals(4, cloud.requests("/android/v1/configs").size());
        assertEquals(app.getString(R.string.no_config_read), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(keyIcons().isEmpty());
    }

    @Test
    public void webViewOpensHalfOrFull() throws Exception {
        provider.sendAction(app, "float_window_action_show_web_view", "float_show_web_view_half", true,
                "float_show_web_view_url", "http://web.example/a");
        settle();
        View half = find(R.id.wv_content).getRootView();
        // The half view is exactly half the display width, using integer division of widthPixels.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, half.getLayoutParams().width);
        assertEquals("http://web.example/a", shadowOf((WebView) find(R.id.wv_content)).getLastLoadedUrl());
    }

    @Test
    public void bannerTellsConnectDisconnectAndAFailedUnbond() throws Exception {
        // The stub's clock runs before the pairing is confirmed. The banner is then polled for up
        // to 40 steps of 100 ms, and 2500 ms later it must be gone.
        runFor(1500);
        pad.confirmPairing();
        for (int i = 0; i < 40 && find(R.id.tv_content) == null; i++) runFor(100);
        assertEquals("Apex connected", ((TextView) find(R.id.tv_content)).getText().toString());
        runFor(2500);
        assertNull(find(R.id.tv_content));

        pad.disconnect();
        settle();
        assertEquals(app.getString(R.string.device_disconnected), ((TextView) find(R.id.tv_content)).getText().toString());
        runFor(2500);

        // A failed unbond reaches the banner only through the EventBus post, and runFor(0) lets it
        // be shown.
        EventBus.getDefault().post(new RemoveBoundFailedEvent(pad.device));
        runFor(0);
        assertEquals(app.getString(R.string.remove_bound_failed_notice), ((TextView) find(R.id.tv_content)).getText().toString());
        runFor(2500);

        // Tapped away in the task that showed it, before any layout pass.
        int before = windows().size();
        ConnectStateView banner = new ConnectStateView(app);
        banner.show();
        banner.remove();
        runFor(0);
        assertEquals(before, windows().size());
    }

    @Test
    public void firmwareCheckShowsTheBadgeWhenTheServerHasANewerOne() throws Exception {
        pad.pairAndConnect();
        provider.sendAction(app, "remote_action_check_firmware_update");
        settle();
        // The firmware request names the pad type in lower case, and a newer server version leaves
        // a sticky BadgeEvent with show true.
        assertEquals("apex", cloud.requests("/android/v1/firmwares").get(0).params.get("type"));
        assertTrue(EventBus.getDefault().getStickyEvent(BadgeEvent.class).show);
    }
}
