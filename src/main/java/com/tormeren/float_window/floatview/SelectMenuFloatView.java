package com.tormeren.float_window.floatview;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.util.IntentUtil;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.DataConstant;
import com.tormeren.float_window.R;
import com.google.common.base.Strings;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * <pre>
 *     desc   : 选择配置悬浮界面
 * </pre>
 */
public class SelectMenuFloatView extends BaseFloatView {

    // 顶层视图
    private RelativeLayout selectMenuLayout;

    // 提示图标
    private ImageView hintIcon;

    // 中间按钮
    private View centerButton;
    /**
     * centerIcon and centerSmoba are shown together and centerSelect is shown otherwise;
     * setGamePackage switches them.
     */
    private View centerIcon;
    private View centerSmoba;
    private View centerSelect;

    // 隐藏配置按钮的文本
    private TextView hideToggleText;

    // 当前游戏包名
    private String gamePackage;
    // 按钮的宽高
    private float btnWidth;
    private float btnHeight;
    // 按钮显示的半径（小）
    private float radiusSmall;
    // 按钮显示的半径（大）
    private float radiusLarge;

    // 按钮图标Res
    private int[] iconRes = new int[]{
            R.drawable.float_select_menu_icon_edit,
            R.drawable.float_select_menu_icon_import,
            R.drawable.float_select_menu_icon_strategy,
            R.drawable.float_select_menu_icon_hide,
            R.drawable.float_select_menu_icon_home};

    // 按钮文本Res
    private int[] titleRes = new int[]{
            R.string.float_setting_config,
            R.string.float_import_setting,
            R.string.float_game_strategy,
            R.string.float_hide_config,
            R.string.float_back_home};

    // 当前外设类型
    private int peripheralMode = 0;
    // 点击事件处理时间
    private long lastToggleTime = 0;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public SelectMenuFloatView(Context context) {
        super(context);
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        setInvisibleOnHide(true);

        gravity = Gravity.START | Gravity.TOP;
        // Same mode and gravity that hideMenu sets, so a new view starts in the collapsed layout.
        layoutMode = 3;
        inflateView(R.layout.float_layout_view_select_menu);

        selectMenuLayout = floatView.findViewById(R.id.rl_select_menu);
        hintIcon = floatView.findViewById(R.id.iv_config_select_hint);
        centerButton = floatView.findViewById(R.id.rl_center);
        centerIcon = floatView.findViewById(R.id.iv_center);
        centerSmoba = floatView.findViewById(R.id.tv_center_smoba);
        centerSelect = floatView.findViewById(R.id.tv_center_select);

        // 添加点击事件
        selectMenuLayout.setOnClickListener(this::onSelectMenuClick);
        hintIcon.setOnClickListener(this::onHintClick);
        centerButton.setOnClickListener(this::onCenterClick);

        // 按钮容器
        RelativeLayout menuContainer = floatView.findViewById(R.id.rl_button_container);

        // 给容器添加子项
        btnWidth = SizeUtils.dp2px(30);
        btnHeight = SizeUtils.dp2px(30);
        radiusSmall = SizeUtils.dp2px(50);
        radiusLarge = SizeUtils.dp2px(100);

        // iconRes and titleRes must stay the same length and order. The index stored as the tag is
        // the case number in onItemClick.
        for (int i = 0; i < iconRes.length; i++) {
            View item = View.inflate(context, R.layout.float_item_select_menu, null);
            ImageView icon = item.findViewById(R.id.iv_icon);
            TextView text = item.findViewById(R.id.tv_title);
            icon.setImageResource(iconRes[i]);
            text.setText(titleRes[i]);

            // 记录隐藏按钮
            if (i == 3) {
                // Index 3 is the hide/show toggle. showMenu rewrites its text from the stored
                // flag.
                hideToggleText = text;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) btnWidth, (int) btnHeight);
            // Items are spread over a half circle, from top (90 degrees) to bottom (-90 degrees).
            float[] xy = computeItemPosition(iconRes.length, i);
            params.setMargins((int) xy[0], (int) xy[1], 0, 0);
            item.setLayoutParams(params);

            // 绑定下标与点击事件
            item.setTag(i);
            item.setOnClickListener(itemClickListener);

            menuContainer.addView(item);
        }
    }

    /**
     * A tap on the open menu background collapses it.
     */
    private void onSelectMenuClick(View view) {
        hideMenu();
    }

    private void onHintClick(View view) {
        showMenu();
    }

    private void onCenterClick(View view) {
        openStrategyWeb();
    }

    /**
     * 设置当前游戏包名
     *
     * @param gamePackage 包名
     */
    public void setGamePackage(String gamePackage) {
        this.gamePackage = gamePackage;

        // nullToEmpty makes a null package fall to the else branch. contains matches any package
        // string that includes this name.
        if (Strings.nullToEmpty(gamePackage).contains("com.tencent.tmgp.sgame")) {
            // 设置中心点图标
            centerIcon.setVisibility(View.VISIBLE);
            centerSmoba.setVisibility(View.VISIBLE);
            centerSelect.setVisibility(View.GONE);
        } else {
            centerIcon.setVisibility(View.GONE);
            centerSmoba.setVisibility(View.GONE);
            centerSelect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置当前外设类型
     *
     * @param peripheralMode 外设类型
     */
    public void setPeripheralMode(int peripheralMode) {
        this.peripheralMode = peripheralMode;
    }

    private View.OnClickListener itemClickListener = this::onItemClick;

    /**
     * 按钮菜单项点击事件
     * @param view 当前视图
     */
    private void onItemClick(View view) {
        int index = (int) view.getTag();
        boolean isHide;

        long now = System.currentTimeMillis();

        // lastToggleTime is set only in showMenu, so taps within 100 ms of opening the menu are
        // dropped.
        if (now - lastToggleTime < 100) {
            // 两次时间过短时，不处理
            return;
        }

        // The menu collapses before every action, including the default case.
        hideMenu();

        switch (index) {
            case 0:
                // 配置编辑
                DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                provider.sendFloatAction(context, "float_window_action_show_adjust_config");
                break;
            case 1:
                // 导入配置
                DeviceBaseProvider importProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                importProvider.sendFloatAction(context, "float_window_action_show_import_config");
                break;
            case 2:
                // 游戏攻略
                DeviceBaseProvider gameStrategyProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                gameStrategyProvider.sendFloatAction(context, "float_window_action_show_game_strategy");
                break;
            case 3:
                // 隐藏当前配置
                DeviceBaseProvider hideProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                hideProvider.sendFloatAction(context, "float_window_action_hide_float_mapping_icon");
                SPUtils spFloat = SPUtils.getInstance("sp_float");
                // Flips the per-package flag. showMenu reads it for the label, and
                // MappingIconFloatView.show reads the same prefix with its config name.
                isHide = spFloat.getBoolean(DataConstant.HIDE_CONFIG_PREFIX + gamePackage, false);
                spFloat.put(DataConstant.HIDE_CONFIG_PREFIX + gamePackage, !isHide);
                break;
            case 4:
                // 返回主界面
                Intent intent = IntentUtil.getStartAppIntent(context);
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏悬浮框菜单
     */
    private void hideMenu() {
        selectMenuLayout.setVisibility(View.GONE);
        hintIcon.setVisibility(View.VISIBLE);
        layoutMode = 3;
        gravity = Gravity.START | Gravity.TOP;
        applyLayoutParams(layoutMode);

        try {
            // updateViewLayout throws if the view is not attached. The exception is only logged
            // and reported, so the visibility and mode changes above stay in effect.
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Exception e) {
            AppLog.error(e, "");
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * 显示悬浮框菜单
     */
    private void showMenu() {
        // Marks the opening time for the 100 ms guard in onItemClick.
        lastToggleTime = System.currentTimeMillis();
        selectMenuLayout.setVisibility(View.VISIBLE);
        hintIcon.setVisibility(View.GONE);
        layoutMode = 1;
        applyLayoutParams(layoutMode);
        try {
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Exception e) {
            AppLog.error(e, "");
            CrashReport.postCatchedException(e);
        }

        // 设置当前按钮文本
        if (hideToggleText != null) {
            SPUtils spFloat = SPUtils.getInstance("sp_float");
            boolean isHide = spFloat.getBoolean(DataConstant.HIDE_CONFIG_PREFIX + gamePackage, false);

            if (isHide) {
                hideToggleText.setText(context.getText(R.string.float_show_config));
            } else {
                hideToggleText.setText(context.getText(R.string.float_hide_config));
            }
        }
    }

    /**
     * 切换菜单
     */
    public void toggleMenu() {
        if (selectMenuLayout.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * 打开游戏攻略
     */
    private void openStrategyWeb() {
        hideMenu();

        // Only this package opens a page. For any other package the tap just collapses the menu.
        if (Strings.nullToEmpty(gamePackage).contains("com.tencent.tmgp.sgame")) {
            // Opened full size (half = false), with peripheralMode appended to the query.
            openWebView("http://web.example/static/wzry/?hideTop=1&peripheralMode=" + peripheralMode, false);
        }
    }

    /**
     * 打开web界面
     *
     * @param url  url
     * @param half 界面大小
     */
    private void openWebView(String url, boolean half) {
        DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        provider.sendAction(context, "float_window_action_show_web_view", "float_show_web_view_half", half, "float_show_web_view_url", url);
    }

    /**
     * 计算按钮位置
     *
     * @param count 按钮数量
     * @param index 按钮位置
     * @return 按钮左边距、上边距
     */
    private float[] computeItemPosition(int count, int index) {
        // 按钮左上角位置
        float left;
        float top;

        // 圆环半径（中间点到按钮的距离）
        float radius = (radiusSmall + radiusLarge) / 2;

        // 顶部Y坐标
        float topY = radiusLarge - radius;

        // 边距
        float margin = SizeUtils.dp2px(15);

        // 按钮所在角度（度）
        float angle = 90f - (180f / (count - 1)) * index;

        // Needs count >= 2. With count 1, 180f / 0 is Infinity and 0 * Infinity is NaN. Taking
        // SizeUtils.dp2px(x) as x, with count 5 the angles are 90, 45, 0, -45 and -90, radius is (50+100)/2 =
        // 75 and topY is 25.
        double arc = angle * Math.PI / 180;
        // Index 0 gives x = 0 + 15 - 15 = 0 and y = 75 - 75 + 25 - 15 = 10. Index 2 gives x = 75
        // and y = 85. Index 4 gives x = 0 and y = 160.
        left = (float) (Math.cos(arc) * radius + margin - btnWidth / 2);
        top = (float) (radius - Math.sin(arc) * radius + topY - btnHeight / 2);

        return new float[]{left, top};
    }
}
