/*
 * Runs the community screens against a local CloudServer whose base URL ApiClient reads from a
 * system property. Network replies come back on other threads, so await() alternates idling the
 * main looper with short real sleeps until a condition holds. find() and clickRow() locate visible
 * text, then climb to the nearest clickable parent, which is how the tests reach tabs, rows and
 * the retry view. The tests cover paging to a short last page, the empty and error views with
 * retry, and the game detail list.
 */
package com.tormeren.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.tormeren.community.ui.CommunityMessageDetailActivity;
import com.tormeren.community.ui.config.ConfigViewActivity;
import com.tormeren.community.ui.detail.GameDetailActivity;
import com.tormeren.data.bean.CommunityGameCat;
import com.tormeren.main.ui.main.MainActivity;
import com.tormeren.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    private CloudServer cloud;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, so the URL is read back through baseUrl().
        cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
    }

    @After
    public void tearDown() {
        cloud.stop();
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    /**
     * Polls up to 200 times, each time advancing the main looper 50 ms and sleeping 20 ms of real
     * time so network threads can deliver; fails if the condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static View find(View v, String text) {
        // Returns the first visible TextView with exactly this text, searching depth first; hidden
        // views are skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The main screen on its community tab. */
    private Activity openFeed() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(c);
        View tab = find(c.get().getWindow().getDecorView(), c.get().getString(com.tormeren.main.R.string.feizhi_game_community));
        while (!tab.hasOnClickListeners()) tab = (View) tab.getParent();
        tab.performClick();
        return c.get();
    }

    private static BaseQuickAdapter<?, ?> feed(View root, int listId) {
        return (BaseQuickAdapter<?, ?>) ((RecyclerView) root.findViewById(listId)).getAdapter();
    }

    /**
     * Scrolls the list's first child down by the height of that child's own first child, to reach
     * the end that triggers loading more. It returns true so it can lead an && in an await
     * condition and be repeated on every poll.
     */
    private static boolean scrollToEnd(View list) {
        View scroller = ((ViewGroup) list).getChildAt(0);
        scroller.scrollTo(0, ((ViewGroup) scroller).getChildAt(0).getHeight());
        scroller.requestLayout();
        return true;
    }

    private void clickRow(Activity activity, String title) {
        View row = find(activity.getWindow().getDecorView(), title);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    @Test
    public void feedShowsFirstPageThenLoadsTheRestUntilAShortPage() throws Exception {
        Activity activity = openFeed();
        BaseQuickAdapter<?, ?> adapter = feed(activity.getWindow().getDecorView(), R.id.rv_community);
        // The first page holds 10 articles and takes one request.
        await(() -> adapter.getData().size() == 10);
        assertEquals(1, cloud.requests("/android/v1/community/articles").size());
        // Scrolling loads page 2, which holds 3 articles, giving 13 in all; a page shorter than 10
        // ends the loading.
        await(() -> scrollToEnd(activity.findViewById(R.id.rv_community)) && adapter.getData().size() == 13);
        View root = activity.getWindow().getDecorView();
        assertTrue(find(root, "Article 1") != null && find(root, "Article 13") != null);
        assertEquals(2, cloud.requests("/android/v1/community/articles").size());
        // The second request asks for page "2".
        assertEquals("2", cloud.requests("/android/v1/community/articles").get(1).params.get("page"));
        // rows by article type: the config article shows its gamepad, model, game and downloads
        assertTrue(find(root, "Racing Game") != null);
        assertTrue(find(root, activity.getString(R.string._times_download, 12)) != null);
        assertTrue(find(root, "Text of article 1") != null);

        // A config article opens the config viewer, while a plain article opens the detail screen
        // with its id as a string.
        clickRow(activity, "Article 4");
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigViewActivity.class.getName(), config.getComponent().getClassName());
        clickRow(activity, "Article 3");
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommunityMessageDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("3", article.getStringExtra("id"));
    }

    @Test
    public void emptyFeedShowsTheEmptyView() throws Exception {
        // Replaces the seeded articles with an empty array, so the first page returns no rows.
        cloud.store.put("articles", new JsonArray());
        Activity activity = openFeed();
        BaseQuickAdapter<?, ?> adapter = feed(activity.getWindow().getDecorView(), R.id.rv_community);
        await(() -> !cloud.requests("/android/v1/community/articles").isEmpty() && find(activity.getWindow().getDecorView(),
                activity.getString(R.string.placeholder_empty)) != null);
        assertEquals(0, adapter.getData().size());
    }

    @Test
    public void stoppedServerShowsTheErrorViewAndRetryLoads() throws Exception {
        // Stopped before the screen opens, so the first load fails and the error view shows.
        cloud.stop();
        Activity activity = openFeed();
        View root = activity.getWindow().getDecorView();
        String error = activity.getString(R.string.net_state_error);
        await(() -> find(root, error) != null);
        // The new server gets a new port, so the property must be updated before retry or the
        // request would go to the dead address.
        cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        View retry = find(root, error);
        while (!retry.hasOnClickListeners()) retry = (View) retry.getParent();
        retry.performClick();
        await(() -> feed(root, R.id.rv_community).getData().size() == 10);
    }

    @Test
    public void gameDetailShowsTheGameAndItsArticles() throws Exception {
        // The first seeded game category is parsed into the bean the detail screen expects as its
        // "game_cat" extra.
        CommunityGameCat gameCat = new com.google.gson.Gson().fromJson(cloud.seed("community_game_cats").get(0), CommunityGameCat.class);
        ActivityController<GameDetailActivity> c = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent().putExtra("game_cat", gameCat)).setup();
        controllers.add(c);
        View root = c.get().getWindow().getDecorView();
        await(() -> feed(root, R.id.rv_community).getData().size() == 4);
        assertTrue(find(root, "Racing Game") != null && find(root, "Tips and key maps") != null);
        // The articles request is filtered by the category's id, sent as the cat_id "1".
        assertEquals("1", cloud.requests("/android/v1/community/articles").get(0).params.get("cat_id"));
    }
}
