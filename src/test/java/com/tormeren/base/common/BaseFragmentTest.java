package com.tormeren.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.tormeren.main.R;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.subjects.PublishSubject;
import xiaofei.library.hermeseventbus.HermesEventBus;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    static final List<String> calls = new ArrayList<>();

    public static class Page extends BaseListFragment {
        @Override
        protected int getLayoutId() {
            return R.layout.main_layout_view_placehoder_empty;
        }

        @Override
        protected void lazyLoad() {
            calls.add("load " + getTag().charAt(getTag().length() - 1));
        }

        @Override
        public void onFragmentShown() {
            calls.add("shown " + getTag().charAt(getTag().length() - 1));
        }

        @Override
        protected void onFragmentHidden() {
            calls.add("hidden " + getTag().charAt(getTag().length() - 1));
        }
    }

    public static class TitledPage extends Page {
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initTitleBar(view);
            titleView.setText("Title");
        }

        @Subscribe(sticky = true)
        public void onEvent(String event) {
            calls.add(event + (titleView != null ? " with views" : ""));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            calls.add(item.getItemId() == android.R.id.home ? "back" : "item");
            return true;
        }
    }

    private ActivityController<Activity> startPages(Fragment... pages) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        ViewPager pager = new ViewPager(controller.create().get());
        pager.setId(0x7f7f0001);
        controller.get().setContentView(pager);
        pager.setAdapter(new FragmentPagerAdapter(controller.get().getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void pagerPagesLoadOnceWhenFirstShownAndHearWhenShownOrHidden() {
        calls.clear();
        ActivityController<Activity> controller = startPages(new Page(), new Page());
        ViewPager pager = (ViewPager) controller.get().findViewById(0x7f7f0001);

        pager.setCurrentItem(1);
        pager.setCurrentItem(0);

        assertEquals(List.of("load 0", "shown 0", "hidden 0", "load 1", "shown 1", "hidden 1", "shown 0"), calls);
    }

    @Test
    public void stickyEventsArriveAfterTheViewsAndBoundWorkStopsWithThePage() {
        calls.clear();
        HermesEventBus.getDefault().postSticky("connected");
        TitledPage page = new TitledPage();
        ActivityController<Activity> controller = startPages(page);
        PublishSubject<String> replies = PublishSubject.create();
        replies.compose(page.<String>bindLifecycle()).subscribe(calls::add);
        page.toolbar.getChildAt(1).performClick();

        replies.onNext("reply");
        controller.pause().stop().destroy();
        replies.onNext("late reply");

        assertEquals(List.of("connected with views", "load 0", "shown 0", "back", "reply", "hidden 0"), calls);
        assertFalse(HermesEventBus.getDefault().isRegistered(page));
        HermesEventBus.getDefault().removeStickyEvent(String.class);
    }
}
