package com.tormeren.float_window.floatview;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.GameStrategyBean;
import com.tormeren.float_window.R;
import com.tormeren.float_window.adapter.GameStrategyAdapter;
import com.tormeren.image.ImageLoader;
import com.google.common.base.Strings;

/**
 * <pre>
 *     desc   : 游戏攻略悬浮框
 * </pre>
 */
public class GameStrategyFloatView extends BaseFloatView {

    private TextView tvTitle;
    private ImageView ivClose;
    private Button btnMore;
    private RecyclerView rvStrategy;
    private ImageView ivStrategy;
    private Button btnDetail;
    private TextView tvNoMore;
    private FrameLayout flProgress;

    // 适配器
    private GameStrategyAdapter adapter;
    // 选中的类别的位置
    private int selectedPosition = -1;
    // 当前游戏ID
    private final String gameId;
    // 是否隐藏「不再显示」按钮
    private final boolean hideNoMoreHint;
    // 攻略信息
    private GameStrategyBean strategyBean;
    // 点击次数
    private int clickCount = 0;

    /**
     * 构造方法
     *
     * @param context          上下文
     * @param gameId           当前游戏ID
     * @param hideNoMoreHint   是否隐藏「不再显示」按钮
     * @param gameStrategyBean 攻略信息
     */
    public GameStrategyFloatView(Context context, String gameId, boolean hideNoMoreHint, GameStrategyBean gameStrategyBean) {
        super(context);
        this.gameId = gameId;
        this.hideNoMoreHint = hideNoMoreHint;
        this.strategyBean = gameStrategyBean;
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        layoutMode = 1;
        inflateView(R.layout.float_layout_game_strategy);

        floatView.findViewById(R.id.rl_root).setOnClickListener(this::onRootClick);

        // 关闭按钮
        ivClose = floatView.findViewById(R.id.iv_close);
        // 标题
        tvTitle = floatView.findViewById(R.id.tv_title);
        // 更多按钮
        btnMore = floatView.findViewById(R.id.btn_more);
        // 列表
        rvStrategy = floatView.findViewById(R.id.rv_strategy);
        // 图片
        ivStrategy = floatView.findViewById(R.id.iv_strategy);
        // 详情按钮
        btnDetail = floatView.findViewById(R.id.btn_detail);
        // 不再显示
        tvNoMore = floatView.findViewById(R.id.tv_no_more);
        // 图片的进度环
        flProgress = floatView.findViewById(R.id.fl_progress);

        // 设置列表属性
        rvStrategy.setLayoutManager(new LinearLayoutManager(context));
        // 创建适配器
        adapter = new GameStrategyAdapter();
        // 确保 RecyclerView 大小的一致性，添加完数据后，RecyclerView 大小不会再改变
        rvStrategy.setHasFixedSize(true);
        // 绑定适配器
        rvStrategy.setAdapter(adapter);
        // 添加分割线
        rvStrategy.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // 设置点击事件
        adapter.setOnItemClickListener(this::onStrategyItemClick);

        // 隐藏不再显示按钮，本次悬浮框关闭之后，以后进入这个游戏就不再显示游戏攻略悬浮图片
        if (hideNoMoreHint) {
            tvNoMore.setVisibility(View.GONE);
        }
        tvNoMore.setOnClickListener(this::onHideClick);

        //设置关闭按钮的点击事件
        ivClose.setOnClickListener(this::onCloseClick);

        // Runs last because it writes into the views and adapter set up above. The bean from the
        // constructor is bound only here.
        bindStrategy(strategyBean);
    }

    /**
     * Counts taps on the root. The first tap does nothing and every later tap removes the view.
     * The counter is never reset in this class.
     */
    private void onRootClick(View view) {
        clickCount++;
        if (clickCount > 1) {
            remove();
        }
    }

    /**
     * 游戏攻略项点击事件
     *
     * @param adapter  适配器
     * @param view     点击项
     * @param position 位置
     */
    private void onStrategyItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Tapping the item that is already selected returns early, so the image is not loaded
        // again.
        if (position == selectedPosition) {
            // 选中的是已经选中项，啥都不用做
            return;
        }

        GameStrategyBean.CategoryBean categoryBean = this.adapter.getData().get(position);

        // 选中新项
        categoryBean.selected = true;
        // The new item is marked before the old one is cleared. The early return above means the
        // two positions always differ here, so the clear never undoes this mark.
        this.adapter.notifyItemChanged(position);

        // 取消上一项的选中
        if (selectedPosition != -1) {
            this.adapter.getData().get(selectedPosition).selected = false;
            this.adapter.notifyItemChanged(selectedPosition);
        }
        // 记录选中项位置
        selectedPosition = position;

        // 显示项图片
        showCategory(categoryBean);
    }

    /**
     * 隐藏点击事件点
     *
     * @param view 当前点击视图
     */
    private void onHideClick(View view) {
        // 不再显示
        SPUtils sp = SPUtils.getInstance("sp_float");
        // The flag is stored per game in the "sp_float" file. A null gameId still builds a key,
        // ending in "null" through string concatenation. Nothing in this class reads the flag
        // back.
        String key = "sp_float_hide_game_strategy_prefix_" + gameId;
        sp.put(key, true);
        remove();
    }

    /**
     * 关闭点击事件
     *
     * @param view 当前点击视图
     */
    private void onCloseClick(View view) {
        remove();
    }

    /**
     * 显示内容
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * 绑定游戏攻略数据
     *
     * @param bean GameStrategyBean
     */
    private void bindStrategy(GameStrategyBean bean) {
        // Hidden before the early returns below, so the progress ring goes away even when nothing
        // is bound.
        flProgress.setVisibility(View.GONE);

        if (tvTitle == null || ivClose == null) {
            // 控件为空，直接不显示
            return;
        }

        if (Strings.isNullOrEmpty(bean.title)) {
            // 如果标题为空，就啥都不显示了
            return;
        }

        //标题
        tvTitle.setText(bean.title);
        //更多按钮
        btnMore.setText(bean.more.text);
        //更多点击事件
        btnMore.setOnClickListener(v -> onMoreClick(bean, v));

        //游戏攻略列表
        adapter.setNewData(bean.category);
        // Posted so the default selection runs after the RecyclerView has taken the new data. The
        // size check matters because selectFirstCategory reads index 0 without checking.
        if (adapter.getData().size() > 0) {
            //设置默认选中
            rvStrategy.post(this::selectFirstCategory);
        }
    }

    /**
     * 更多按钮，点击事件
     *
     * @param bean StrategyBean
     * @param v    当前点击按钮
     */
    private void onMoreClick(GameStrategyBean bean, View v) {
        //跳转到浏览器详情
        openWebView(bean.more.url);
    }

    /**
     * 选中第一个条目
     */
    private void selectFirstCategory() {
        // Precondition: the adapter data is not empty, which the only caller checks. An earlier
        // selection is not cleared here.
        adapter.getData().get(0).selected = true;
        adapter.notifyItemChanged(0);
        selectedPosition = 0;
        GameStrategyBean.CategoryBean categoryBean = adapter.getItem(0);

        if (categoryBean != null) {
            showCategory(categoryBean);
        }
    }

    /**
     * 显示项内容
     *
     * @param categoryBean CategoryBean
     */
    private void showCategory(GameStrategyBean.CategoryBean categoryBean) {
        //加载攻略图
        ImageLoader.getInstance().load(ivStrategy, ivStrategy, categoryBean.image);

        //按钮文字
        btnDetail.setText(categoryBean.btn.text);
        // The detail button becomes visible only once a category has been shown.
        btnDetail.setVisibility(View.VISIBLE);
        // The listener is replaced on each call, so it always opens the category shown last.
        btnDetail.setOnClickListener(v -> onDetailClick(categoryBean, v));
    }

    /**
     * 查看攻略详情，点击事件
     * @param categoryBean CategoryBean
     * @param v    当前点击视图
     */
    private void onDetailClick(GameStrategyBean.CategoryBean categoryBean, View v) {
        //跳转到浏览器详情
        openWebView(categoryBean.btn.value);
    }

    /**
     * 打开web页
     *
     * @param url 页面地址
     */
    private void openWebView(String url) {
        // This view always asks for the half-size web page (true).
        DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        provider.sendAction(context, "float_window_action_show_web_view", "float_show_web_view_half", true, "float_show_web_view_url", url);
    }
}
