/*
 * Shows one game category's header (icon, background image, title and subtitle) in a collapsing
 * app bar, with an ArticleListFragment for that category placed in the content frame below.
 * newInstance puts the category into the arguments under "game_cat", and onViewCreated reads it
 * back before it binds views, wires the back button and the offset listener, and adds the child
 * list. The toolbar shows the category title only while the bar is fully collapsed.
 */
package com.tormeren.community.ui.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.image.ImageLoader;
import com.tormeren.community.R;
import com.tormeren.data.bean.CommunityGameCat;

public class GameDetailFragment extends BaseFragment {

    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private ImageView gameBgView;
    private ImageView gameIcon;
    private TextView gameNameView;
    private TextView gameDescView;
    private CommunityGameCat gameCat;


    /**
     * The category is stored as a Serializable under "game_cat", the same key onViewCreated reads,
     * so it survives the fragment being recreated.
     */
    public static GameDetailFragment newInstance(CommunityGameCat gameCat) {
        GameDetailFragment fragment = new GameDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("game_cat", gameCat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.community_layout_fragment_other_detail;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Code below reads gameCat without a null check, so the fragment needs arguments
            // holding a category, as newInstance provides.
            this.gameCat = ((CommunityGameCat) arguments.getSerializable("game_cat"));
        }
        appBarLayout = findView(R.id.app_bar_layout);
        collapsingToolbar = findView(R.id.collapsing_toolbar_layout);
        gameBgView = findView(R.id.iv_game_bg);
        gameIcon = findView(R.id.iv_game_icon);
        gameNameView = findView(R.id.tv_game_name);
        gameDescView = findView(R.id.tv_game_desc);
        toolbar = findView(R.id.appbar_layout_toolbar);
        // Pushes the toolbar down by the status bar height so it sits below the status bar rather
        // than under it.
        com.blankj.utilcode.util.BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        collapsingToolbar.setTitle("");
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));
        // The expanded title is transparent and the layout title is blank, so the only visible
        // title is the one onOffsetChanged sets on the toolbar.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) this::onOffsetChanged);
        ImageLoader.getInstance().load(this, gameIcon, gameCat.icon_image);
        ImageLoader.getInstance().load(this, gameBgView, gameCat.bg_image);
        Glide.with(this).load(gameCat.bg_image).into(gameBgView);
        gameDescView.setText(gameCat.sub_title);
        gameNameView.setText(gameCat.title);

        // The category type arrives as a string; Integer.parseInt throws NumberFormatException if
        // it is not a plain integer.
        final int type = Integer.parseInt(gameCat.type);
        ArticleListFragment fragment = ArticleListFragment.newInstance(5, type, gameCat.id);
        getChildFragmentManager().beginTransaction().add(R.id.fl_content, fragment, fragment.getTag()).commit();
    }

    private void onNavigationClick(View view) {
        goBack();
    }

    private void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when fully expanded and grows negative while collapsing; with a
        // scroll range of 300, an offset of -300 gives 300 >= 300 and shows the title, while -299
        // clears it.
        if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.setTitle(gameCat.title);
        } else {
            collapsingToolbar.setTitle("");
            toolbar.setTitle("");
        }
    }
}
