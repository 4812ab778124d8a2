/*
 * Builds a full-screen floating overlay for arranging on-screen key buttons. A dimmed root layout
 * holds a notice, a centred panel with optional tabs and a side bar, shrink controls, and freely
 * positioned KeyButtonView instances. Construction runs initialize, which builds the whole view
 * tree in a fixed order and then starts an asynchronous config load. The loaded entity moves
 * matching buttons to saved screen fractions and marks them with tag 0. Each key button's Integer
 * tag drives visibility: 1 to 3 ties it to a tab and 0 means placed from the config. The keyViews
 * multimap, keyed by key code, is the shared index that creation fills and applyEntity searches.
 */
package com.tormeren.float_window.floatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.android.motionelf.DriverCommands;
import com.tormeren.DeviceHelper;
import com.tormeren.KeyCodeProtocol;
import com.tormeren.download.FileDownloader;
import com.tormeren.base.util.RxUtils;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.widget.FZGrayImageView;
import com.tormeren.base.widget.superlink.SuperLinkTextView;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.CFGPropertyJS;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.float_window.R;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.keymap.DriverFileUtils;
import com.tormeren.keymap.KeyConfigMapper;
import com.tormeren.net.FileDownloadObserver;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.primitives.Ints;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Key buttons receive the caller's touch listener, so touch handling on the keys lives with the
 * caller; this class only lays buttons out and switches their visibility.
 */
public class FloatSettingPanel extends BaseFloatView {
    /**
     * Layout mode chosen by the caller: 0 builds the tabbed three-page key set, 1 the joystick key
     * set and 2 the mode-2 key set, while any other value builds no key buttons. It is also passed
     * to KeyConfigMapper when converting codes and choosing icons.
     */
    private int mode;
    private String deviceTypeName;
    private String configName;
    /**
     * Numeric device type derived from the name by DeviceHelper; only the greying rules in
     * addIconKeys read it.
     */
    private int deviceType;

    private AutoRelativeLayout rootLayout;
    private AutoRelativeLayout panelContainer;
    private AutoRelativeLayout contentPanel;

    /**
     * Maps a key code to every button created for it. In mode 0 addIconKeys runs three times, so
     * most codes hold three buttons. applyEntity hands each config entry the first button under
     * its code whose tag is not yet 0, so repeated entries for one code land on separate copies.
     */
    ArrayListMultimap<Integer, KeyButtonView> keyViews;
    /**
     * Long and short sides of the display, so the layout assumes landscape whatever the current
     * orientation; applyEntity multiplies saved fractions by these.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Multiplier applied to every design size and position in this class, taken from
     * DriverCommands for the long side; with scale 1.5 a 45-unit key becomes (int) 67.5 = 67 px.
     */
    private float scale;

    // 标签按钮
    private String[] tabTitles;
    private ArrayList<TextView> tabViews;
    /**
     * Index of the selected tab, reused to restore visibility after the config loads and after
     * expanding.
     */
    private int currentTab;

    /**
     * Side-bar icon drawables; each array index becomes that icon's tag, which onSideIconAction
     * switches on.
     */
    private int[] sideIconRes;

    // 收缩按钮
    private FZGrayImageView shrinkButton;
    private FZGrayImageView mappingButton;
    /**
     * True while the panel is shrunk; toggleCollapse flips it after applying the new state.
     */
    private boolean collapsed;
    private View horizontalDivider;
    private View verticalDivider;
    /**
     * Screen position of the shrink button, filled once after layout by captureShrinkLocation.
     */
    private int[] shrinkButtonLocation;

    /**
     * Caller-supplied handler attached to every clickable key button, including those created from
     * the config.
     */
    private View.OnTouchListener touchListener;

    /**
     * Display metrics are read once, so screen size and scale do not follow later rotations or
     * resizes. initialize must come last because building the views needs scale, mode, deviceType
     * and the collections set above.
     */
    public FloatSettingPanel(Context context, int mode, String configName, String deviceType, View.OnTouchListener touchListener) {
        super(context);
        this.mode = mode;
        this.configName = configName;
        this.deviceTypeName = deviceType;
        this.deviceType = DeviceHelper.getDeviceType(deviceType);
        this.touchListener = touchListener;
        keyViews = ArrayListMultimap.create();
        tabViews = new ArrayList<>();
        sideIconRes = new int[]{R.drawable.float_select_menu_icon_edit, R.drawable.float_select_menu_icon_home};
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        scale = DriverCommands.getScaleFactor(screenWidth);
        initialize();
    }

    /**
     * Lets the base setup run before this panel's own view tree is built.
     */
    @Override
    public void initialize() {
        super.initialize();
        layoutMode = 1;
        buildRoot();
    }

    /**
     * Inflates the container layout and keeps its rl_root child as the parent for everything else.
     * The empty click listener makes the root clickable, so taps on the dimmed background are
     * consumed instead of falling through to views behind it.
     */
    private void buildRoot() {
        rootLayout = (AutoRelativeLayout) inflateView(R.layout.float_layout_view_container).findViewById(R.id.rl_root);
        rootLayout.setBackgroundResource(R.color.color_black_trans_80);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        buildLayout();
    }

    /**
     * Order matters: addPanel must run before addModeViews, addSideBar and addShrinkButtons, which
     * add into contentPanel and panelContainer. Keys must exist before selectTab(0) sets their
     * visibility, and loadConfig runs last because its callback repositions those keys.
     */
    private void buildLayout() {
        rootLayout.removeAllViews();
        addNoticeView();
        addPanel();
        addModeViews();
        addSideBar();
        addShrinkButtons();
        selectTab(0);
        loadConfig();
    }

    /**
     * Adds the notice centred at the top; text size and padding scale with the display, so at
     * scale 1 it has 24 px text, 20 px side padding and 10 px top and bottom padding.
     */
    private void addNoticeView() {
        SuperLinkTextView noticeTv = new SuperLinkTextView(context);
        noticeTv.setText(R.string.float_setting_notice);
        noticeTv.setTextColor(context.getResources().getColor(R.color.white));
        noticeTv.setSuperLinkColor(context.getResources().getColor(R.color.lib_color_8));
        noticeTv.setBackgroundColor(context.getResources().getColor(R.color.lib_color_18));
        noticeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale);
        // Link taps ignore the view and text and all go to onNoticeClick.
        noticeTv.setSuperLinkClickListener((textView, text) -> onNoticeLinkClick(textView, text));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = (int) (20 * scale);
        int paddingV = (int) (10 * scale);
        noticeTv.setPadding(padding, paddingV, padding, paddingV);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = padding;
        rootLayout.addView(noticeTv, params);
    }

    private void onNoticeLinkClick(View v, String result) {
        onNoticeClick();
    }

    /**
     * Builds a 700x460 wrapper 50 units below the top and centres a 600x360 content panel inside
     * it, leaving a 50-unit border on every side; the shrink and mapping buttons are placed from
     * the wrapper's top-left corner.
     */
    private void addPanel() {
        // 包装布局，设置中心位置和宽高尺寸
        panelContainer = new AutoRelativeLayout(context);
        RelativeLayout.LayoutParams containerParams =
                new RelativeLayout.LayoutParams((int) (700 * scale), (int) (460 * scale));
        containerParams.topMargin = (int) (50 * scale);
        containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        panelContainer.setLayoutParams(containerParams);
        // 阻止点击触摸事件传递到布局底层
        contentPanel = new AutoRelativeLayout(context);
        contentPanel.setBackgroundColor(context.getResources()
                .getColor(R.color.lib_color_18));
        // Alpha 200 of 255 keeps the content background partly see-through.
        contentPanel.getBackground().setAlpha(200);
        // An empty click listener makes the panel consume taps, so they do not reach the root or
        // views beneath.
        contentPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (600 * scale), (int) (360 * scale));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentPanel.setLayoutParams(lp);
        panelContainer.addView(contentPanel);
        rootLayout.addView(panelContainer);
    }

    /**
     * Unknown modes add nothing, leaving the panel with no keys or tabs; selectTab and loadConfig
     * still run over the empty key map.
     */
    private void addModeViews() {
        switch (mode) {
            case 0:
                addBasicKeys();
                break;
            case 1:
                addJoystickKeys();
                break;
            case 2:
                addMode2Keys();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the tabs, then three full key sets. addIconKeys adds its two large page-1 buttons
     * only while the map holds fewer than two entries, so only the first pass adds them and the
     * later passes add duplicates of the small keys alone.
     */
    private void addBasicKeys() {
        addTabs();
        for (int i = 0; i < 3; i++) {
            addIconKeys();
        }
    }

    /**
     * Places every joystick-mode key at its scaled default position with tag 1, so all of them
     * belong to tab 0. The first two are 100-unit buttons and the rest 45-unit, with index 0
     * marked as the joystick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addJoystickKeys() {
        for (int index = 0; index < KeyCodeProtocol.joystickKeys.length; index++) {
            int keyId = KeyCodeProtocol.joystickKeys[index];
            KeyButtonView keyButton = new KeyButtonView(context);
            // X0/Y0 keep the default position alongside the current one; setReset(true) here
            // versus false in applyEntity separates default-placed buttons from config-placed
            // ones.
            keyButton.setX0(KeyCodeProtocol.joystickKeyX[index] * scale);
            keyButton.setY0(KeyCodeProtocol.joystickKeyY[index] * scale);
            keyButton.setX(KeyCodeProtocol.joystickKeyX[index] * scale);
            keyButton.setY(KeyCodeProtocol.joystickKeyY[index] * scale);
            keyButton.setPage(1);
            keyButton.setTag(1);
            keyButton.setReset(true);
            keyButton.setVisibility(View.VISIBLE);
            keyButton.setBackgroundResource(KeyConfigMapper.getKeyIconRes(keyId, deviceTypeName, mode));
            keyButton.setClickable(true);
            keyButton.setOnTouchListener(touchListener);
            keyButton.keyId = keyId;
            keyButton.label = KeyConfigMapper.convertKey(keyId, mode);
            RelativeLayout.LayoutParams params;

            if (index < 2) {
                params =
                        new RelativeLayout.LayoutParams((int) (100 * scale), (int) (100 * scale));
                if (index == 0) {
                    keyButton.setJoystick(true);
                }
            } else {
                keyButton.setJoystick(false);
                params = new RelativeLayout.LayoutParams((int) (45 * scale), (int) (45 * scale));
            }
            // Key 999 replaces the device-type icon with the question-mark drawable.
            if (keyButton.keyId == 999) {
                keyButton.setBackgroundResource(R.drawable.float_ic_floatingsetting_icon_question);
            }
            keyButton.setLayoutParams(params);
            // On a fresh map the large buttons go in at sizes 0 and 1, so both are added; the
            // guard skips them only if keys were already present.
            if (index >= 2 || keyViews.size() <= 2) {
                rootLayout.addView(keyButton);
                keyViews.put(keyId, keyButton);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addMode2Keys() {
        for (int index = 0; index < KeyCodeProtocol.mode2Keys.length; index++) {
            int keyId = KeyCodeProtocol.mode2Keys[index];
            KeyButtonView keyButton = new KeyButtonView(context);
            keyButton.setX0(KeyCodeProtocol.mode2KeyX[index] * scale);
            keyButton.setY0(KeyCodeProtocol.mode2KeyY[index] * scale);
            keyButton.setX(KeyCodeProtocol.mode2KeyX[index] * scale);
            keyButton.setY(KeyCodeProtocol.mode2KeyY[index] * scale);
            keyButton.setPage(1);
            keyButton.setTag(1);
            keyButton.setReset(true);
            keyButton.setVisibility(View.VISIBLE);
            keyButton.setBackgroundResource(KeyConfigMapper.getKeyIconRes(keyId, deviceTypeName, mode));
            keyButton.setClickable(true);
            keyButton.setOnTouchListener(touchListener);
            keyButton.keyId = keyId;
            keyButton.label = KeyConfigMapper.convertKey(keyId, mode);
            RelativeLayout.LayoutParams params;

            if (index < 1) {
                params =
                        new RelativeLayout.LayoutParams((int) (100 * scale), (int) (100 * scale));
                keyButton.setJoystick(true);
            } else {
                keyButton.setJoystick(false);
                params = new RelativeLayout.LayoutParams((int) (45 * scale), (int) (45 * scale));
            }
            keyButton.setLayoutParams(params);
            if (index >= 1 || keyViews.size() <= 1) {
                rootLayout.addView(keyButton);
                keyViews.put(keyId, keyButton);
            }
        }
    }

    /**
     * Builds a 480x56 bar at the top of the content panel with three equal-weight titles separated
     * by 2-unit dividers; no divider follows the last tab.
     */
    private void addTabs() {
        tabTitles = new String[] {
                context.getResources().getString(R.string.basic),
                context.getResources().getString(R.string.expand),
                context.getResources().getString(R.string.combination)
        };
        AutoLinearLayout navBar = new AutoLinearLayout(context);
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        itemParams.weight = 1;
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams((int) (2 * scale), ViewGroup.LayoutParams.MATCH_PARENT);
        for (int index = 0; index < this.tabTitles.length; index++) {
            TextView tab = new TextView(context);
            tab.setText(tabTitles[index]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scale);
            tab.setTextColor(context.getResources().getColor(R.color.white));
            tab.setGravity(Gravity.CENTER);
            tab.setBackgroundResource(R.color.lib_color_19);
            tab.getBackground().setAlpha(200);
            // A per-iteration copy of the index is needed for the lambda, which can only capture
            // effectively final locals.
            int position = index;
            tab.setOnClickListener((v) -> onTabClick(position, v));
            tabViews.add(tab);
            navBar.addView(tab, itemParams);
            if (index < this.tabTitles.length - 1) {
                View divider = new View(context);
                divider.setBackgroundResource(R.color.lib_color_18);
                divider.setLayoutParams(dividerParams);
                navBar.addView(divider);
            }
        }
        RelativeLayout.LayoutParams navParams =
                new RelativeLayout.LayoutParams((int) (480 * scale), (int) (56 * scale));
        navParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        navBar.setLayoutParams(navParams);
        contentPanel.addView(navBar);
    }

    private void onTabClick(int tab, View tv) {
        selectTab(tab);
    }

    /**
     * Highlights the chosen tab with lib_color_18, sets the others to lib_color_19, then refreshes
     * key visibility. With no tabs (modes 1 and 2) only the refresh has an effect, and index 0
     * shows the tag-1 keys those modes create.
     */
    private void selectTab(int tabIndex) {
        currentTab = tabIndex;
        if(tabViews != null) {
            for (int index = 0; index < tabViews.size(); index++) {
                if (index == tabIndex) {
                    tabViews.get(index).setBackgroundResource(R.color.lib_color_18);
                } else {
                    tabViews.get(index).setBackgroundResource(R.color.lib_color_19);
                }
            }
        }
        showKeysForTab(tabIndex);
    }

    /**
     * Runs fetchEntity through RxUtils' scheduler transformer and applies the result in onNext.
     * Exceptions thrown inside the create block, such as an empty sub-list in fetchEntity, reach
     * onError, which ignores them, so the panel keeps its default layout.
     */
    private void loadConfig() {
        Observable.create((io.reactivex.ObservableOnSubscribe<Object>) emitter -> fetchEntity(emitter)).compose(RxUtils
                .applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver() {
                    @Override
                    public void onNext(Object t) {
                        onEntityLoaded((CFGEntity) t);
                    }

                    public void onEntityLoaded(CFGEntity cfgEntity) {
                        applyEntity(cfgEntity);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Loads the list for configName and emits the first entry of the sub-list picked by device
     * mode, with 0, 1 and 2 selecting the three sub-lists in the order written. For any other mode
     * it emits a freshly constructed CFGEntity.
     */
    private void fetchEntity(io.reactivex.ObservableEmitter e) {
        CFGEntity entity = new CFGEntity();
        CFGEntityList list = FileDownloader.loadConfigList(configName);
        if (DeviceSettings.getInstance().getDeviceMode() == 0) {
            entity = list.gamepadList.get(0);
        } else if (DeviceSettings.getInstance().getDeviceMode() == 1) {
            entity = list.keydMosList.get(0);
        } else if (DeviceSettings.getInstance().getDeviceMode() == 2) {
            entity = list.v1List.get(0);
        }
        e.onNext(entity);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void applyEntity(CFGEntity entity) {
        // Entries that find no free button stay in this copy; mode 1 then creates buttons for
        // them.
        ArrayList<CFGPropertyKey> toBeRemovedKeyList = new ArrayList<>(entity.keyList);
        // Iterates entity.keyList rather than the copy, so removing from toBeRemovedKeyList inside
        // the loop does not disturb iteration.
        for (CFGPropertyKey key : entity.keyList) {
            // 1. 键位
            int keyCode = KeyConfigMapper.convertKey(key.key, mode);
            // ArrayListMultimap returns an empty list for an unknown code, so unmatched entries
            // skip the inner loop and stay in the copy.
            List<KeyButtonView> keyButtons = keyViews.get(keyCode);
            for (KeyButtonView b : keyButtons) {
                if ((Integer) b.getTag() == 0) {
                    continue;
                }
                b.setReset(false);
                b.setTag(0);
                // Config coordinates are fractions of the long and short screen sides and mark the
                // button centre, so half the size is subtracted to get the top-left corner. Width
                // 2340, key.x 0.5 and a 45 px button give 1170 - 22 = 1148, since width / 2 is
                // integer division.
                float x = screenWidth * key.x - b.getLayoutParams().width / 2;
                float y = screenHeight * key.y - b.getLayoutParams().height / 2;
                b.setX(x);
                b.setY(y);
                b.keyId = keyCode;
                b.label = key.key;
                b.type = key.type;
                b.subType = key.sub_type;
                b.show = key.show;
                b.sentyX = key.senty_x;
                b.sentyY = key.senty_y;
                b.speedyGua = key.speedy_gua;
                b.clickTimes = key.click_times;
                b.angle = key.angle;
                b.range = key.range;
                b.duration = key.duration;
                b.jsLink = key.js_link;
                b.radius = key.radius;

                // Removing by equality and breaking leaves the remaining copies free for later
                // entries with the same code.
                toBeRemovedKeyList.remove(key);
                break;
            }
        }
        // Only joystick mode creates extra buttons; codes from the built-in joystick set are
        // skipped, so leftover entries for those codes get no new button.
        if (mode == 1) {
            // Wraps the int array as a List view so contains can compare boxed codes.
            List<Integer> list = Ints.asList(KeyCodeProtocol.joystickKeys);
            int iw = (int) (45 * scale);
            for (CFGPropertyKey key : toBeRemovedKeyList) {
                int keyCode = KeyConfigMapper.convertKey(key.key, mode);
                if (!list.contains(keyCode)) {
                    // The new button is 45 units square, tagged 0 at once and registered in
                    // keyViews, so later passes treat it as placed.
                    KeyButtonView b = new KeyButtonView(context);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iw, iw);
                    b.setLayoutParams(lp);
                    b.setReset(false);
                    b.keyId = keyCode;
                    b.label = key.key;
                    b.type = key.type;
                    b.subType = key.sub_type;
                    b.show = key.show;
                    b.sentyX = key.senty_x;
                    b.sentyY = key.senty_y;
                    b.speedyGua = key.speedy_gua;
                    b.clickTimes = key.click_times;
                    b.angle = key.angle;
                    b.range = key.range;
                    b.duration = key.duration;
                    b.jsLink = key.js_link;
                    b.radius = key.radius;
                    b.setPage(1);
                    b.setVisibility(View.VISIBLE);
                    b.setBackgroundResource(KeyConfigMapper.getKeyIconRes(b.keyId, deviceTypeName, mode));
                    b.setClickable(true);
                    b.setOnTouchListener(touchListener);
                    b.setJoystick(false);
                    b.setTag(0);
                    rootLayout.addView(b);
                    keyViews.put(keyCode, b);
                }
            }
        }
        // 2. 摇杆
        ArrayList<CFGPropertyJS> toBeRemovedJsList = new ArrayList<>(entity.jsList);

        // Joystick entries only move buttons and set their code. Unlike the key loop there is no
        // break, so every still-unclaimed button under that code is moved to the same spot and
        // claimed.
        for (CFGPropertyJS js : toBeRemovedJsList) {
            int keyCode = KeyConfigMapper.convertKey(js.key, mode);
            List<KeyButtonView> keyButtons = keyViews.get(keyCode);
            for (KeyButtonView b : keyButtons) {
                if ((Integer) b.getTag() == 0) {
                    continue;
                }
                b.setReset(false);
                b.setTag(0);
                float x = screenWidth * js.x - b.getLayoutParams().width / 2;
                float y = screenHeight * js.y - b.getLayoutParams().height / 2;
                b.setX(x);
                b.setY(y);
                b.keyId = keyCode;
            }
        }

        // Re-applies visibility so newly claimed tag-0 buttons show whatever the current tab.
        selectTab(currentTab);
    }

    /**
     * Buttons whose tag equals tab + 1 show, so tab 2 shows tag-3 buttons. Config-placed buttons
     * (tag 0) show on every tab unless greyed, each moved to child index 0 of the root so it draws
     * beneath the other children; all remaining buttons are gone.
     */
    private void showKeysForTab(int tab) {
        for (KeyButtonView b : keyViews.values()) {
            if ((Integer) b.getTag() == tab + 1) {
                b.setVisibility(View.VISIBLE);
            } else if ((Integer) b.getTag() == 0){
                if(b.getIconBlack()){
                    b.setVisibility(View.GONE);
                }else {
                    b.setVisibility(View.VISIBLE);
                    rootLayout.removeView(b);
                    rootLayout.addView(b, 0);
                }
            } else {
                b.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when collapsing: hides tab-page buttons but leaves tag-0 buttons as they are, so placed
     * keys stay on screen while the panel is shrunk.
     */
    private void hideTabKeys() {
        for (KeyButtonView b : keyViews.values()) {
            int tag = (Integer) b.getTag();
            if (tag == 1 || tag == 2 || tag == 3) {
                b.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addIconKeys() {
        for (int index = 0; index < KeyCodeProtocol.page1Keys.length; index++) {
            int keyId = KeyCodeProtocol.page1Keys[index];
            KeyButtonView keyBtn = new KeyButtonView(context);
            float lx = KeyCodeProtocol.page1KeyX[index] * scale;
            float ty = KeyCodeProtocol.page1KeyY[index] * scale;
            keyBtn.setX0(lx);
            keyBtn.setY0(ty);
            keyBtn.setX(lx);
            keyBtn.setY(ty);
            keyBtn.setPage(1);
            keyBtn.setTag(1);
            keyBtn.setReset(true);
            keyBtn.setBackgroundResource(KeyConfigMapper.getKeyIconRes(keyId, deviceTypeName, mode));
            keyBtn.setClickable(true);
            keyBtn.setOnTouchListener(touchListener);
            keyBtn.keyId = keyId;
            keyBtn.label = KeyConfigMapper.convertKey(keyId, mode);
            RelativeLayout.LayoutParams params;

            if (index < 2) {
                keyBtn.setJoystick(true);
                params =
                        new RelativeLayout.LayoutParams((int) (100 * scale), (int) (100 * scale));
            } else {
                keyBtn.setJoystick(false);
                params = new RelativeLayout.LayoutParams((int) (45 * scale), (int) (45 * scale));
            }
            keyBtn.setLayoutParams(params);
            // The two large page-1 buttons are added only while the map has fewer than two
            // entries, which holds only during the first call; smaller keys are added on every
            // call.
            if (index < 2) {
                if (keyViews.size() < 2) {
                    rootLayout.addView(keyBtn);
                    keyViews.put(keyId, keyBtn);
                }
            } else {
                rootLayout.addView(keyBtn);
                keyViews.put(keyId, keyBtn);
            }
        }
        for (int index = 0; index < KeyCodeProtocol.page2Keys.length; index++) {
            int keyId = KeyCodeProtocol.page2Keys[index];
            KeyButtonView keyBtn = new KeyButtonView(context);
            float lx = KeyCodeProtocol.page2KeyX[index] * scale;
            float ty = KeyCodeProtocol.page2KeyY[index] * scale;
            keyBtn.setX0(lx);
            keyBtn.setY0(ty);
            keyBtn.setX(lx);
            keyBtn.setY(ty);
            keyBtn.setPage(2);
            keyBtn.setTag(2);
            keyBtn.setReset(true);
            // Keys the connected device type cannot use are shown greyed out
            boolean blackIcon = false;
            // When all keys are available no key is greyed, whatever the device type.
            if(DriverFileUtils.isAllKeysAvailable()) {
                blackIcon = false;
            } else if (deviceType == 6) {
                blackIcon =
                        index == 0 ||
                                index == 1 ||
                                index == 2 ||
                                index == 6 ||
                                index == 7 ||
                                index == 8 ||
                                index == 9 ||
                                index == 10 ||
                                index == 11 ||
                                index == 12;
            } else if (deviceType == 2) {
                blackIcon = index == 0 ||
                        index == 1 ||
                        index == 2 ||
                        index == 6 ||
                        index == 7 ||
                        index == 8 ||
                        index == 9 ||
                        index == 10;
            } else if (deviceType == 4
                    || deviceType == 7) {
                blackIcon = index == 7 ||
                        index == 8 ||
                        index == 9 ||
                        index == 10 ||
                        index == 11 ||
                        index == 12;
            }
            // A greyed button that a config later claims is hidden, since showKeysForTab hides
            // tag-0 buttons with a black icon.
            if (blackIcon) {
                keyBtn.setIconBlack(true);
                keyBtn.setBackgroundResource(KeyConfigMapper.getDisabledIconRes(keyId));
            } else {
                keyBtn.setBackgroundResource(KeyConfigMapper.getKeyIconRes(keyId, deviceTypeName, mode));
                keyBtn.setClickable(true);
                keyBtn.setOnTouchListener(touchListener);
            }
            keyBtn.keyId = keyId;
            keyBtn.label = KeyConfigMapper.convertKey(keyId, mode);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams((int) (45 * scale), (int) (45 * scale));
            keyBtn.setLayoutParams(params);
            rootLayout.addView(keyBtn);
            keyViews.put(keyId, keyBtn);
        }
        for (int index = 0; index < KeyCodeProtocol.page3Keys.length; index++) {
            int keyId = KeyCodeProtocol.page3Keys[index];
            KeyButtonView keyBtn = new KeyButtonView(context);
            float lx = KeyCodeProtocol.page3KeyX[index] * scale;
            float ty = KeyCodeProtocol.page3KeyY[index] * scale;
            keyBtn.setX0(lx);
            keyBtn.setY0(ty);
            keyBtn.setX(lx);
            keyBtn.setY(ty);
            keyBtn.setPage(3);
            keyBtn.setTag(3);
            keyBtn.setReset(true);
            boolean blackIcon = false;
            // Type 3 greys nothing on page 3; types 6, 4 and 7 grey 4, 5, 10, 11 and 16-23, while
            // type 2 greys the same set without 18-21.
            if(DriverFileUtils.isAllKeysAvailable()) {
                blackIcon = false;
            } else if (deviceType == 3) {
                blackIcon = false;
            } else if (deviceType == 6) {
                blackIcon =
                        index == 4 ||
                                index == 5 ||
                                index == 10 ||
                                index == 11 ||
                                index == 16 ||
                                index == 17 ||
                                index == 18 ||
                                index == 19 ||
                                index == 20 ||
                                index == 21 ||
                                index == 22 ||
                                index == 23;
            } else if (deviceType == 2) {
                blackIcon = index == 4 ||
                        index == 5 ||
                        index == 10 ||
                        index == 11 ||
                        index == 16 ||
                        index == 17 ||
                        index == 22 ||
                        index == 23;
            } else if (deviceType == 4
                    || deviceType == 7) {
                blackIcon = index == 4 ||
                        index == 5 ||
                        index == 10 ||
                        index == 11 ||
                        index == 16 ||
                        index == 17 ||
                        index == 18 ||
                        index == 19 ||
                        index == 20 ||
                        index == 21 ||
                        index == 22 ||
                        index == 23;
            }

            if (blackIcon) {
                keyBtn.setIconBlack(true);
                keyBtn.setBackgroundResource(KeyConfigMapper.getDisabledIconRes(keyId));
            } else {
                keyBtn.setBackgroundResource(KeyConfigMapper.getKeyIconRes(keyId, deviceTypeName, mode));
                keyBtn.setClickable(true);
                keyBtn.setOnTouchListener(touchListener);
            }
            keyBtn.keyId = keyId;
            keyBtn.label = KeyConfigMapper.convertKey(keyId, mode);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams((int) (45 * scale), (int) (45 * scale));
            keyBtn.setLayoutParams(params);
            rootLayout.addView(keyBtn);
            keyViews.put(keyId, keyBtn);
        }
    }

    /**
     * Adds a 120x360 column on the right of the content panel, vertically centred, splitting its
     * height equally among the icons with 2-unit dividers between them.
     */
    private void addSideBar() {
        AutoLinearLayout container = new AutoLinearLayout(context);
        container.setBackgroundResource(R.color.lib_color_19);
        container.getBackground().setAlpha(200);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) (120 * scale), (int) (360 * scale));
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        containerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        itemLp.weight = 1;
        final int padding = (int) (10 * scale);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * scale));
        for (int index = 0; index < sideIconRes.length; index++) {
            FZGrayImageView icon = new FZGrayImageView(context);
            icon.setPadding(padding, padding, padding, padding);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(sideIconRes[index]);
            icon.setTag(index);
            // Each icon's tag is its index in sideIconRes, read back in onSideIconAction.
            icon.setOnClickListener((v) -> onSideIconClick(icon, v));
            container.addView(icon, itemLp);
            if (index < sideIconRes.length - 1) {
                View divider = new View(context);
                divider.setBackgroundResource(R.color.lib_color_18);
                divider.setLayoutParams(dividerLp);
                container.addView(divider);
            }
        }
        contentPanel.addView(container, containerParams);
    }

    private void onSideIconClick(FZGrayImageView icon, View v) {
        onSideIconAction(icon);
    }

    /**
     * Places the shrink button at (25, 25) and the mapping button at (25, 90) in the wrapper, both
     * 50 units square. It then adds two invisible 1-unit guide lines to the root, 90 units from
     * the top and from the left.
     */
    private void addShrinkButtons() {
        RelativeLayout.LayoutParams buttonParams =
                new RelativeLayout.LayoutParams((int) (50 * scale), (int) (50 * scale));
        buttonParams.leftMargin = (int) (25 * scale);
        buttonParams.topMargin = (int) (25 * scale);

        shrinkButton = new FZGrayImageView(context);
        shrinkButton.setImageResource(R.drawable.device_ic_shrink);
        shrinkButton.setOnClickListener((v) -> onShrinkClick(v));
        panelContainer.addView(shrinkButton, buttonParams);
        // Deferred with post so the location is read after the button has been attached and laid
        // out; reading it at once would give a position from before layout.
        shrinkButton.post(() -> captureShrinkLocation());

        RelativeLayout.LayoutParams buttonParams2 =
                new RelativeLayout.LayoutParams((int) (50 * scale), (int) (50 * scale));
        buttonParams2.setMargins((int) (25 * scale), (int) (90 * scale), 0, 0);

        mappingButton = new FZGrayImageView(context);
        mappingButton.setImageResource(R.drawable.device_ic_flymapping_setting);
        // The listener makes the button clickable, so taps on it are consumed.
        mappingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        panelContainer.addView(mappingButton, buttonParams2);


        RelativeLayout.LayoutParams horizontalDividerParams
                = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(1 * scale));
        horizontalDividerParams.topMargin = (int)(90 * scale);
        horizontalDivider = new View(context);
        horizontalDivider.setBackgroundColor(
                context.getResources().getColor(R.color.lib_color_8));
        horizontalDivider.setLayoutParams(horizontalDividerParams);
        horizontalDivider.setVisibility(View.INVISIBLE);
        rootLayout.addView(horizontalDivider);


        RelativeLayout.LayoutParams verticalDividerParams
                = new RelativeLayout.LayoutParams((int)(1 * scale),
                ViewGroup.LayoutParams.MATCH_PARENT);
        verticalDividerParams.leftMargin = (int)(90 * scale);
        verticalDivider = new View(context);
        verticalDivider.setBackgroundColor(
                context.getResources().getColor(R.color.lib_color_8));
        verticalDivider.setLayoutParams(verticalDividerParams);
        verticalDivider.setVisibility(View.INVISIBLE);
        rootLayout.addView(verticalDivider);
    }

    private void onShrinkClick(View v) {
        toggleCollapse();
    }

    private void captureShrinkLocation() {
        shrinkButtonLocation = new int[2];
        shrinkButton.getLocationOnScreen(shrinkButtonLocation);
    }

    /**
     * Collapsing hides the content panel, mapping button and tab-page keys but keeps config-placed
     * keys; expanding restores them through showKeysForTab with the remembered tab. The shrink
     * button stays visible so it can expand again.
     */
    private void toggleCollapse() {
        if (!collapsed) {
            shrinkButton.setImageResource(R.drawable.device_ic_expand);
            contentPanel.setVisibility(View.GONE);
            mappingButton.setVisibility(View.GONE);
            hideTabKeys();
        } else {
            shrinkButton.setImageResource(R.drawable.device_ic_shrink);
            contentPanel.setVisibility(View.VISIBLE);
            mappingButton.setVisibility(View.VISIBLE);
            showKeysForTab(currentTab);
        }
        collapsed = !collapsed;
    }

    /**
     * Tag 0 shows a toast; tag 1 asks the DeviceBaseProvider found by the router to open the main
     * UI, then removes this overlay. The cast assumes the route resolves to that provider type.
     */
    private void onSideIconAction(FZGrayImageView icon) {
        int tag = (int) icon.getTag();
        if (tag == 0) {
            ToastUtils.show("yingyong");
        } else if (tag == 1) {
            DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
            provider.sendAction(context, "float_window_action_show_main_ui");
            remove();
        }
    }

    private void onNoticeClick() {

    }
}
