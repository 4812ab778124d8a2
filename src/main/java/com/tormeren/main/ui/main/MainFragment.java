/*
 * Builds the main screen: a ViewPager of tab pages, a MagicIndicator navigator of icon-and-title
 * tabs, a separate device-manager button for page 2, and a toolbar whose title and menu items
 * follow the selected tab. Swipes, tab taps, the device-manager button and a sticky event all
 * change the page through the pager, whose listeners call selectTab and notify the indicator.
 * selectTab records selectedTab and invalidates the options menu so onCreateOptionsMenu rebuilds
 * it for that tab. Setup runs in onViewCreated through setupPager, which also sends stored
 * app-start statistics, and two sticky bus events jump to the device-manager page or toggle the
 * account badge.
 */
package com.tormeren.main.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.util.RxUtils;
import com.tormeren.data.event.BadgeEvent;
import com.tormeren.data.event.XiaoYouActiveEvent;
import com.tormeren.main.MainApi;
import com.tormeren.main.R;
import com.tormeren.main.adapter.MainPagerAdapter;
import com.tormeren.main.ui.download.DownloadStatusActivity;
import com.tormeren.main.ui.game_setting.GameSettingActivity;
import com.tormeren.main.ui.search.SearchActivity;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;
import com.tormeren.net.BaseResponseObserver;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class MainFragment extends BaseFragment {

    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    private MainPagerAdapter pagerAdapter;
    private TextView deviceManagerText;
    private CommonNavigator navigator;
    private View badgeView;//account菜单小红点

    /**
     * Index of the current pager page; it drives the title, the visible menu items and the value
     * saved across state loss.
     */
    private int selectedTab;
    private MenuItem searchItem;
    private MenuItem downloadItem;
    private MenuItem settingItem;
    private MenuItem questionItem;

    /**
     * These three arrays hold resources for the four tabs drawn with icons, in slots 0 to 3; the
     * getters below map pager indices 0, 1, 3 and 4 onto those slots, and index 2, the
     * device-manager page, gets placeholders instead.
     */
    private int[] titleResIds = {R.string.home_recommend,
            R.string.feizhi_game_title,
            R.string.feizhi_game_community,
            R.string.home_account};
    private int[] selectedIconResIds = {
            R.drawable.main_ic_home_recommend_selected,
            R.drawable.main_ic_home_category_selected,
            R.drawable.main_ic_home_account_selected,
            R.drawable.main_ic_home_me_selected};
    private int[] normalIconResIds = {
            R.drawable.main_ic_home_recommend_normal,
            R.drawable.main_ic_home_category_normal,
            R.drawable.main_ic_home_account_normal,
            R.drawable.main_ic_home_me_normal};

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_layout_fragment_main;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitleBar(view);
        viewPager = findView(R.id.vp_main);
        magicIndicator = findView(R.id.magic_indicator);

        deviceManagerText = findView(R.id.tv_device_manager);
        // The device-manager entry is a view outside the navigator; clicking it jumps straight to
        // page 2 without animation.
        findView(R.id.ll_device_manager)
                .setOnClickListener(this::onDeviceManagerClick);

        setupToolbar(toolbar);


        if (getTitleBar() != null) {
            getTitleBar().setBackVisible(false);
        }
        setupPager();

    }

    private void onDeviceManagerClick(View view) {
        viewPager.setCurrentItem(2, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_main_menu, menu);
        searchItem = menu.findItem(R.id.menu_search);
        downloadItem = menu.findItem(R.id.menu_download);
        settingItem = menu.findItem(R.id.menu_setting);
        questionItem = menu.findItem(R.id.menu_question);
        // Which items show depends on selectedTab when the menu is built; selectTab calls
        // invalidateOptionsMenu so this runs again after every tab change. Tab 1 shows only
        // download, tab 2 shows setting and help, and the other tabs show none.
        switch (selectedTab) {
            case 0:
                searchItem.setVisible(false);
                downloadItem.setVisible(false);
                settingItem.setVisible(false);
                questionItem.setVisible(false);
                break;
            case 1: {
                downloadItem.setVisible(true);
                searchItem.setVisible(false);
                settingItem.setVisible(false);
                questionItem.setVisible(false);
                break;
            }
            case 2: {
                downloadItem.setVisible(false);
                searchItem.setVisible(false);
                settingItem.setVisible(true);
                questionItem.setVisible(true);
                break;
            }
            case 3: {
                downloadItem.setVisible(false);
                searchItem.setVisible(false);
                settingItem.setVisible(false);
                questionItem.setVisible(false);
                break;
            }
            case 4: {
                downloadItem.setVisible(false);
                searchItem.setVisible(false);
                settingItem.setVisible(false);
                questionItem.setVisible(false);
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_search) {
            SearchActivity.start(getContext());
            return true;
        }
        if (itemId == R.id.menu_download) {
            DownloadStatusActivity.start(getContext());
            return true;
        }
        if (itemId == R.id.menu_setting) {
            GameSettingActivity.start(getHostActivity());
            return true;
        }
        if (itemId == R.id.menu_question) {
            // Help opens the in-app web route with a fixed help page address and the localized
            // help title.
            ARouter.getInstance()
                    .build("/web/main")
                    .withString("web_url", "http://helper.gamepad.example/?hideTop=1")
                    .withString("web_title", getString(R.string.title_help_fqa))
                    .navigation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the index written by onSaveInstanceState under the same key, so the pager
            // reopens on the tab that was selected.
            int currentItem = savedInstanceState.getInt("current_item", -1);
            viewPager.setCurrentItem(currentItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_item", selectedTab);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseResources();
    }

    private void setupPager() {
        titleView.setText(R.string.feizhi_game_recommend);
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps selectedTab in step with swipes; the equality check skips redundant title and menu
        // updates.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == selectedTab) return;
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Keeps up to four pages on each side of the current one alive, so with the five pages
        // onEvent expects, none is destroyed and recreated when switching tabs.
        viewPager.setOffscreenPageLimit(4);
        setupIndicator();
        // Applies the first tab's title and menu directly, since the pager listener fires only on
        // later selections.
        selectTab(0);
        afterInitViews();
        uploadAppStartData();

    }


    private void setupIndicator() {
        navigator = new CommonNavigator(getContext());
        navigator.setAdjustMode(true);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The navigator draws one title per pager page, so its indices are pager indices.
                return pagerAdapter.getCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                CommonPagerTitleView pagerTitleView = new CommonPagerTitleView(context);
                View itemView = LayoutInflater.from(context).inflate(R.layout.main_layout_main_title_view, null);
                ImageView iconView = itemView.findViewById(R.id.iv_icon);
                TextView titleText = itemView.findViewById(R.id.tv_title);
                View indicator = itemView.findViewById(R.id.view_indicator);
                iconView.setImageResource(getNormalIcon(index));
                titleText.setText(getTitleRes(index));
                // Only the title at index 4 owns the badge; its indicator view is stored so
                // setBadgeVisible can show or hide it later.
                if (index == 4) {
                    //account menu
                    badgeView = indicator;
                }
                pagerTitleView.setContentView(itemView);
                // The navigator calls these as the pager selection changes, fed by the second page
                // listener below. onSelected also calls selectTab, so one selection may run
                // selectTab twice, which only repeats the same title and menu work.
                pagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {
                    @Override
                    public void onSelected(int index, int totalCount) {
                        selectTab(index);
                        iconView.setImageResource(getSelectedIcon(index));
                        titleText.setTextColor(getResources().getColor(R.color.colorTextPrimary));
                    }

                    @Override
                    public void onDeselected(int index, int totalCount) {
                        iconView.setImageResource(getNormalIcon(index));
                        titleText.setTextColor(getResources().getColor(R.color.colorTextTertiary));

                    }

                    @Override
                    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
                    }

                    @Override
                    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
                    }
                });
                // Tapping a title only moves the pager; the listeners then update the tab state.
                pagerTitleView.setOnClickListener(v -> onItemClick(index, v));
                return pagerTitleView;
            }

            private void onItemClick(int index, View v) {
                viewPager.setCurrentItem(index, false);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return null;
            }
        });
        magicIndicator.setNavigator(navigator);
        // Forwards each page selection to the indicator, which is what triggers the onSelected and
        // onDeselected callbacks above, and marks the device-manager text selected only on page 2.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
                if (position == 2) {
                    deviceManagerText.setSelected(true);
                } else {
                    deviceManagerText.setSelected(false);

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Maps a pager index to its unselected icon: 0 and 1 map to slots 0 and 1, 3 and 4 to slots 2
     * and 3, and any other index, including 2, gets the empty placeholder drawable. Example: index
     * 4 returns normalIconResIds[3].
     */
    private int getNormalIcon(int index) {
        switch (index) {
            case 0:
                return normalIconResIds[0];
            case 1:
                return normalIconResIds[1];
            case 3:
                return normalIconResIds[2];
            case 4:
                return normalIconResIds[3];
        }
        return R.drawable.bg_empty_holder;
    }

    /**
     * Same index mapping as getNormalIcon, for the selected icons.
     */
    private int getSelectedIcon(int index) {
        switch (index) {
            case 0:
                return selectedIconResIds[0];
            case 1:
                return selectedIconResIds[1];
            case 3:
                return selectedIconResIds[2];
            case 4:
                return selectedIconResIds[3];
        }
        return R.drawable.bg_empty_holder;
    }

    /**
     * Same index mapping for tab titles, with the empty placeholder string for unmapped indices.
     */
    private int getTitleRes(int index) {
        switch (index) {
            case 0:
                return titleResIds[0];
            case 1:
                return titleResIds[1];
            case 3:
                return titleResIds[2];
            case 4:
                return titleResIds[3];
        }
        return R.string.empty_holder;
    }


    /**
     * Does nothing until the account tab's title view has been built and badgeView captured.
     */
    private void setBadgeVisible(boolean visible) {
        // Events arriving before the account title is built are dropped, because badgeView is
        // still null.
        if (badgeView != null) {
            if (visible) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads a JSON string from the sp_main preferences and, when it has a non-empty deviceID,
     * reports it with the literal "2" and the stored device fields. If any listed field is
     * missing, getString throws JSONException before the call is made; the exception is caught and
     * printed, so the report is skipped. Both outcomes of the request are only logged.
     */
    private void uploadAppStartData() {
        String appStartDataStatisticsJson = SPUtils.getInstance("sp_main").getString("app_start_data_statistics", "");
        try {
            if (!appStartDataStatisticsJson.equals("")) {
                JSONObject jsonObject = new JSONObject(appStartDataStatisticsJson);
                if (jsonObject.has("deviceID") && jsonObject.getString("deviceID").length() > 0) {
                    ApiClient.getInstance()
                            .getRetrofit()
                            .create(MainApi.class)
                            .reportAppStartData("2",
                                    jsonObject.getString("deviceID"),
                                    jsonObject.getString("deviceName"),
                                    jsonObject.getString("connectType"),
                                    jsonObject.getString("driverVersion"),
                                    jsonObject.getString("firmwareVersion"),
                                    jsonObject.getString("appPkgName"),
                                    jsonObject.getString("sysVersion"),
                                    jsonObject.getString("manufacture"),
                                    jsonObject.getString("model")
                            )
                            .compose(RxUtils.applyIo2MainSchedulers())
                            .compose(bindLifecycle())
                            .subscribe(new BaseResponseObserver<BaseResponse>() {
                                @Override
                                public void onSuccess(BaseResponse response) {
                                    // A successful response is logged only when its state is 0.
                                    if (response.state == 0) {
                                        AppLog.log("apptest appStartDataStatistics response:" + response);
                                    }
                                }

                                @Override
                                public void onFailure(String errorMsg, int state) {
                                    AppLog.log("apptest appStartDataStatistics errorMsg:" + errorMsg);
                                }
                            });

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and separate from the pager: it sets the title and menu state but does not move the
     * page. Invalidating the menu makes the host call onCreateOptionsMenu again, which reads the
     * selectedTab just set; indices outside 0 to 4 leave the title unchanged.
     */
    public void selectTab(int index) {
        selectedTab = index;
        activity.invalidateOptionsMenu();
        switch (index) {
            case 0:
                titleView.setText(R.string.feizhi_game_recommend);
                break;
            case 1:
                titleView.setText(R.string.feizhi_game_title);
                break;
            case 2:
                titleView.setText(R.string.home_device_manage);
                break;
            case 3:
                titleView.setText(R.string.feizhi_game_community);
                break;
            case 4:
                titleView.setText(R.string.home_account);
                break;
        }
    }


    /**
     * Sticky, so an event posted before this subscriber registers is still delivered. It is acted
     * on only once the pager has an adapter with five pages; otherwise the event stays sticky and
     * can be delivered again later. Posting defers the page change until the pager's queued work
     * runs, and removing the sticky event stops a later registration from jumping again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(XiaoYouActiveEvent event) {
        if (viewPager != null
                && viewPager.getAdapter() != null
                && viewPager.getAdapter().getCount() == 5) {
            viewPager.post(this::scrollToDeviceManagerPage);
            HermesEventBus.getDefault().removeStickyEvent(XiaoYouActiveEvent.class);
        }

    }

    /**
     * Same jump as the device-manager button, without animation.
     */
    private void scrollToDeviceManagerPage() {
        viewPager.setCurrentItem(2, false);

    }

    /**
     * The sticky event is removed even when badgeView is not yet set, in which case the show flag
     * is lost.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BadgeEvent event) {
        setBadgeVisible(event.show);
        HermesEventBus.getDefault().removeStickyEvent(BadgeEvent.class);

    }
}
