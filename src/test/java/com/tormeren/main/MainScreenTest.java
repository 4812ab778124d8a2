/*
 * Drives the main launcher activity under Robolectric against a local stub cloud server. The tests
 * check the toolbar title, the bottom-bar labels and the visible menu items as tabs change, and
 * which screens the menu items start. They also check that the chosen tab survives recreation,
 * that sticky bus events steer the start page and the account dot, and when the app-start report
 * is sent. setUp points the API client at the stub through a system property before any activity
 * exists. Every test must build its activity through start(), because tearDown destroys whatever
 * controller that field holds last.
 */
package com.tormeren.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.blankj.utilcode.util.SPUtils;
import com.tormeren.data.event.BadgeEvent;
import com.tormeren.data.event.XiaoYouActiveEvent;
import com.tormeren.main.ui.download.DownloadStatusActivity;
import com.tormeren.main.ui.game_setting.GameSettingActivity;
import com.tormeren.main.ui.main.MainActivity;
import com.tormeren.main.ui.web.WebActivity;
import com.tormeren.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudServer;
import xiaofei.library.hermeseventbus.HermesEventBus;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Started fresh for each test on port 0, so it takes a free port, and stopped in tearDown.
     */
    private CloudServer cloud;
    /**
     * Replaced by start() and by the recreation test, so teardown always destroys the newest
     * activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer(0).start();
        // Must happen before start(), or the activity's requests would not reach the stub that the
        // report test reads back.
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
    }

    @After
    public void tearDown() {
        cloud.stop();
        // The event bus outlives the test: the screens leave it with their activity.
        controller.pause().stop().destroy();
    }

    private MainActivity start() {
        // setup() runs create through resume; the idle that follows drains work the activity
        // posted to the main looper while starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gathers the non-empty texts of visible TextViews in depth-first child order; it is not
     * private, so other code in the package can call it.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden parent prunes its whole subtree, so labels inside a gone container never reach
        // the list.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so icon-only TextViews add no "" entries to the compared lists.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Unlike collect, this ignores visibility and returns the first exact match in depth-first
     * order, or null when none matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the bottom-bar title whose text is that string. */
    private void clickTab(Activity activity, int titleRes) {
        // The label itself may carry no listener, so the loop climbs to the first ancestor that
        // has one; it needs such an ancestor to exist under the indicator.
        View title = withText(activity.findViewById(R.id.magic_indicator), activity.getString(titleRes));
        while (!title.hasOnClickListeners()) title = (View) title.getParent();
        title.performClick();
        idle();
    }

    private static Menu menu(Activity activity) {
        // The first Toolbar found depth-first from the decor view is taken as the screen's
        // toolbar.
        return findToolbar(activity.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar findToolbar(View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Joins the resource entry names of the visible items in menu order, e.g. two visible items
     * give "menu_setting menu_question"; with none visible, trim leaves "".
     */
    private static String visibleItems(Activity activity) {
        Menu menu = menu(activity);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) s.append(activity.getResources().getResourceEntryName(menu.getItem(i).getItemId())).append(' ');
        }
        return s.toString().trim();
    }

    private static String title(Activity activity) {
        // The title is the first visible non-empty text inside the toolbar, so any visible label
        // placed before it would be read instead.
        return texts(findToolbar(activity.getWindow().getDecorView())).get(0);
    }

    @Test
    public void startShowsFivePagesWithTheirTitlesAndNoMenu() {
        MainActivity activity = start();
        assertEquals("Game recommendations", title(activity));
        List<String> bar = texts(activity.findViewById(R.id.magic_indicator));
        assertEquals(List.of("Recommended", "Games", "Game community", "Account"), bar);
        assertEquals("", visibleItems(activity));
    }

    @Test
    public void switchingTabsChangesTitleAndMenu() {
        MainActivity activity = start();
        // On the Games tab only the download item is visible.
        clickTab(activity, R.string.feizhi_game_title);
        assertEquals("Games", title(activity));
        assertEquals("menu_download", visibleItems(activity));
        // The device-manager button sits outside the indicator bar, so it is clicked directly; its
        // label stays selected until another tab is chosen.
        activity.findViewById(R.id.ll_device_manager).performClick();
        idle();
        assertEquals(activity.getString(R.string.home_device_manage), title(activity));
        assertEquals("menu_setting menu_question", visibleItems(activity));
        assertTrue(activity.findViewById(R.id.tv_device_manager).isSelected());
        clickTab(activity, R.string.home_account);
        assertEquals(activity.getString(R.string.home_account), title(activity));
        assertEquals("", visibleItems(activity));
        assertFalse(activity.findViewById(R.id.tv_device_manager).isSelected());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = start();
        activity.findViewById(R.id.ll_device_manager).performClick();
        idle();
        // clickMenuItem runs the activity's item handling, and getNextStartedActivity pops the
        // intent that handling recorded.
        shadowOf(activity).clickMenuItem(R.id.menu_question);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(activity.getString(R.string.title_help_fqa), web.getStringExtra("web_title"));
        // Builds the web screen from the recorded intent to prove it uses the extras: web_title
        // becomes its title and web_url is loaded into the WebView, the first child of the content
        // view.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(activity.getString(R.string.title_help_fqa), page.getTitle().toString());
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(web.getStringExtra("web_url"), shadowOf(webView).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        assertEquals(GameSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The download item is visible only on the Games tab, so the test switches there before
        // clicking it.
        clickTab(activity, R.string.feizhi_game_title);
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        assertEquals(DownloadStatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectedTabSurvivesRecreation() {
        MainActivity activity = start();
        clickTab(activity, R.string.feizhi_game_community);
        Bundle state = new Bundle();
        // State is saved before the old activity is torn down; the new controller replaces the
        // field so that tearDown destroys the recreated one.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        idle();
        // The old activity serves only for getString here.
        assertEquals(activity.getString(R.string.feizhi_game_community), title(controller.get()));
    }

    @Test
    public void stickyEventsJumpToTheDevicePageAndShowTheAccountDot() {
        // Both events are posted sticky before the activity exists, so they are delivered when its
        // subscribers register.
        HermesEventBus.getDefault().postSticky(new XiaoYouActiveEvent());
        HermesEventBus.getDefault().postSticky(new BadgeEvent(true));
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.home_device_manage), title(activity));
        // The page removes the handled active event from the default EventBus sticky store.
        assertNull(org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(XiaoYouActiveEvent.class));
        View accountTitle = withText(activity.findViewById(R.id.magic_indicator), activity.getString(R.string.home_account));
        // The dot is looked up from the title's grandparent, the cell that holds both the label
        // and the dot.
        View dot = ((View) accountTitle.getParent().getParent()).findViewById(R.id.view_indicator);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // A later sticky post reaches the live subscriber; idle lets its main-thread handling hide
        // the dot.
        HermesEventBus.getDefault().postSticky(new BadgeEvent(false));
        idle();
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void appStartDataIsReportedOnlyWithADeviceId() throws Exception {
        // An empty device ID is stored first, so the first start must send nothing; the final size
        // check of 1 covers both starts.
        SPUtils.getInstance("sp_main").put("app_start_data_statistics", "{\"deviceID\":\"\"}");
        start();
        SPUtils.getInstance("sp_main").put("app_start_data_statistics", "{\"deviceID\":\"D1\",\"deviceName\":\"pad\","
                + "\"connectType\":\"0\",\"driverVersion\":\"1\",\"firmwareVersion\":\"5800\",\"appPkgName\":\"g\","
                + "\"sysVersion\":\"15\",\"manufacture\":\"m\",\"model\":\"x\"}");
        // The second start reads the full record stored just above.
        controller.pause().stop().destroy();
        start();
        // The report is sent off the main thread, so this polls up to 100 times with 20 ms sleeps,
        // about 2 s, before reading the stub.
        for (int i = 0; i < 100 && cloud.requests("/android/v1/app_start").isEmpty(); i++) Thread.sleep(20);
        List<CloudServer.Request> reports = cloud.requests("/android/v1/app_start");
        assertEquals(1, reports.size());
        assertEquals("D1", reports.get(0).params.get("deviceID"));
        assertEquals("2", reports.get(0).params.get("type"));
        assertEquals("x", reports.get(0).params.get("model"));
    }
}
