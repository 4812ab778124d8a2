/*
 * Robolectric tests drive MainActivity's games tab against a CloudServer started fresh for each
 * test, with ApiClient's server property pointed at its base URL before any activity is built.
 * Each test builds the activity through showGamesTab or openGames, which keeps the controller that
 * tearDown pauses, stops and destroys. The helpers read row texts out of the list, and waitFor
 * polls a condition while real time passes for network threads and the main looper runs posted
 * work. tearDown also empties the GameBean box, because that box comes from the DBManager
 * singleton and its records would otherwise carry into the next test.
 */
package com.tormeren.main.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormeren.data.DBManager;
import com.tormeren.data.bean.GameBean;
import com.tormeren.main.R;
import com.tormeren.net.ApiClient;
import com.google.gson.JsonNull;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import io.objectbox.Box;

@RunWith(RobolectricTestRunner.class)
public class GameCatDetailTest {

    private CloudServer cloud;
    private ActivityController<MainActivity> controller;
    /**
     * Shared with the app through the DBManager singleton, so records put here are the ones the
     * games list sees.
     */
    private final Box<GameBean> games = DBManager.getInstance().getBoxStore().boxFor(GameBean.class);

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
    }

    @After
    public void tearDown() {
        cloud.stop();
        controller.pause().stop().destroy();
        for (GameBean game : games.getAll()) {
            games.remove(game);
        }
    }

    /**
     * Each round sleeps 10 ms of real time so background requests can finish, then advances the
     * main looper by 20 ms so posted and delayed UI work runs; after 300 rounds (about 3 s real, 6
     * s looper time) the final assertion fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private ViewGroup showGamesTab() {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(1);
        // The first child of rv_content is the scrolling container that rows() and the scroll
        // calls work on.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.rv_content)).getChildAt(0);
    }

    /** Opens the games tab and waits for its first page. */
    private ViewGroup openGames() throws InterruptedException {
        ViewGroup scroller = showGamesTab();
        // 15 rows is one full page, the same page size the route in the refresh test serves.
        waitFor(() -> rows(scroller, R.id.tv_name).size() == 15);
        return scroller;
    }

    /**
     * Only children that contain a view with textId are counted, so rows without it, such as the
     * load-more footer, do not change the size.
     */
    private static List<String> rows(ViewGroup scroller, int textId) {
        List<String> texts = new ArrayList<>();
        ViewGroup list = (ViewGroup) scroller.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void gamesTabListsTheCategoryPageByPage() throws Exception {
        ViewGroup scroller = openGames();
        assertEquals("Star Racer", rows(scroller, R.id.tv_name).get(0));

        // Scrolling by the whole list height reaches its end, and requestLayout makes the scroll
        // take effect so the next page is asked for.
        scroller.scrollTo(0, scroller.getChildAt(0).getHeight());
        scroller.requestLayout();
        // 18 rows are the 15 of page one plus 3 on page two; a page shorter than 15 is the last,
        // so the end footer must show.
        waitFor(() -> rows(scroller, R.id.tv_name).size() == 18);
        assertEquals("Mech Storm", rows(scroller, R.id.tv_name).get(17));
        assertEquals(View.VISIBLE, scroller.findViewById(R.id.base_load_more_end).getVisibility());
        // Request 0 is the first page and request 1 the load-more, which must ask for page 2.
        assertEquals("2", cloud.requests("/android/v1/games").get(1).params.get("page"));
    }

    @Test
    public void aPullToRefreshDuringALoadMoreKeepsThePagesInOrder() throws Exception {
        ViewGroup scroller = openGames();
        CountDownLatch pageTwo = new CountDownLatch(1);
        CountDownLatch refresh = new CountDownLatch(1);
        // Every request blocks on a latch, page 2 on pageTwo and any other page (the refresh asks
        // for page 1) on refresh, so the test decides which response comes back first; each waits
        // at most 5 s.
        cloud.route("/android/v1/games", (c, r) -> {
            int page = CloudServer.intParam(r, "page", 1);
            try {
                (page == 2 ? pageTwo : refresh).await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return CloudServer.ok(CloudServer.page(c.collection("games"), page, 15));
        });
        scroller.scrollTo(0, scroller.getChildAt(0).getHeight());
        scroller.requestLayout();
        // Two recorded requests mean the load-more is in flight; only then is the refresh started,
        // so both overlap.
        waitFor(() -> cloud.requests("/android/v1/games").size() == 2);
        ((SmartRefreshLayout) scroller.getRootView().findViewById(R.id.smart_refresh_layout)).autoRefresh();
        // Runs the refresh's posted work so its request goes out and blocks on the refresh latch.
        shadowOf(Looper.getMainLooper()).idle();

        // Page two answers first and the wait confirms it was applied; the refresh then answers
        // last and the list must end as exactly the first page, headed by Star Racer.
        pageTwo.countDown();
        waitFor(() -> rows(scroller, R.id.tv_name).size() != 15);
        refresh.countDown();
        waitFor(() -> rows(scroller, R.id.tv_name).size() == 15 && "Star Racer".equals(rows(scroller, R.id.tv_name).get(0)));
    }

    @Test
    public void aSuccessWithoutDataShowsTheEmptyView() throws Exception {
        // A successful response whose data is JSON null.
        cloud.route("/android/v1/games", (c, r) -> CloudServer.ok(JsonNull.INSTANCE));
        ViewGroup scroller = showGamesTab();
        String empty = scroller.getContext().getString(R.string.placeholder_empty);
        waitFor(() -> withText(scroller, empty));
    }

    /**
     * Depth-first search through the view tree for a TextView showing exactly the given text.
     */
    private static boolean withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (withText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDownloadRecordOverridesTheInstalledCheck() throws Exception {
        // One game is installed only in the package manager; another exists only as a stored
        // GameBean marked installed, with no installed package.
        PackageInfo racer = new PackageInfo();
        racer.packageName = "com.example.starracer";
        racer.applicationInfo = new ApplicationInfo();
        racer.applicationInfo.packageName = racer.packageName;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(racer);
        GameBean fighter = new GameBean();
        fighter.packageName = "com.example.skyfighter";
        fighter.installed = true;
        games.put(fighter);

        List<String> states = rows(openGames(), R.id.tv_state);
        // The first three rows must read Installed, Installed, Download.
        assertEquals(List.of("Installed", "Installed", "Download"), states.subList(0, 3));
    }

    @Test
    public void aFailedFirstPageShowsTheErrorViewWhichReloads() throws Exception {
        // Stopping the server before the tab opens makes the first page request fail.
        cloud.stop();
        ViewGroup scroller = showGamesTab();
        waitFor(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
        // The error view sits as the first child of the first child of the list.
        TextView error = (TextView) ((ViewGroup) ((ViewGroup) scroller.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals("Network error", error.getText().toString());

        // The new server may listen elsewhere, so the property is set again before the click that
        // reloads.
        cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        error.performClick();
        waitFor(() -> rows(scroller, R.id.tv_name).size() == 15);
    }
}
