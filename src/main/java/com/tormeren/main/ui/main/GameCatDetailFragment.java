/*
 * Shows one game category as a paged list with pull-to-refresh, load-more and loading, empty and
 * error placeholders. The category comes in through the fragment arguments set by newInstance and
 * is read in onViewCreated, which also wires the adapter and the refresh callbacks. Every refresh,
 * retry or load-more goes through requestGameList. It fetches a page, overlays each game's local
 * install and download state, and hands the result to showGames. The page field is shared by these
 * steps: reset paths set it to 1 before requesting, and showGames advances it only after a
 * success.
 */
package com.tormeren.main.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.AppUtils;
import com.tormeren.base.common.BaseListFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.RxUtils;
import com.tormeren.base.widget.CommonLoadMoreView;
import com.tormeren.data.DBManager;
import com.tormeren.data.bean.GameBean;
import com.tormeren.data.bean.GameCatEntity;
import com.tormeren.data.bean.GameInCat;
import com.tormeren.main.MainApi;
import com.tormeren.main.R;
import com.tormeren.main.adapter.GameItemAdapter;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;
import com.tormeren.net.BaseResponseObserver;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;

import io.objectbox.Box;
import io.reactivex.functions.Function;

public class GameCatDetailFragment extends BaseListFragment {

    private RecyclerView recyclerView;
    private GameItemAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    private GameCatEntity category;
    private Box<GameBean> gameBox;
    private View loadingView;
    private View emptyView;
    private View errorView;

    /**
     * Next page to ask the server for; page 1 replaces the list instead of appending to it.
     */
    private int page = 1;
    private int pageSize = 15;


    public static GameCatDetailFragment newInstance(GameCatEntity category) {
        GameCatDetailFragment fragment = new GameCatDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("game_cat_bean", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_layout_fragment_game_cat_detail;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view wiring depends on the arguments being present, so a fragment built without
        // newInstance leaves adapter and refreshLayout unset.
        if (getArguments() != null) {
            category = (GameCatEntity) getArguments().get("game_cat_bean");
            gameBox = DBManager.getInstance().getBoxStore().boxFor(GameBean.class);

            refreshLayout = findView(R.id.smart_refresh_layout);
            recyclerView = findView(R.id.rv_content);
            adapter = new GameItemAdapter(null);
            recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // The placeholders are inflated against the list's parent for layout parameters but
            // not attached; the adapter shows whichever one was last passed to setEmptyView while
            // it holds no items.
            loadingView = getLayoutInflater().inflate(R.layout.main_layout_view_placeholder_loading,
                    (ViewGroup) recyclerView.getParent(), false);
            emptyView = getLayoutInflater().inflate(R.layout.main_layout_view_placehoder_empty,
                    (ViewGroup) recyclerView.getParent(), false);
            errorView = getLayoutInflater().inflate(R.layout.main_layout_view_placehoder_error,
                    (ViewGroup) recyclerView.getParent(), false);
            emptyView.setOnClickListener(this::onEmptyClick);
            errorView.setOnClickListener(this::onErrorClick);

            adapter.setEnableLoadMore(true);
            adapter.setLoadMoreView(new CommonLoadMoreView());
            // Load-more does not reset page, so it fetches the page that showGames set after the
            // previous success.
            adapter.setOnLoadMoreListener(this::requestGameList, recyclerView);
            refreshLayout.setOnRefreshListener(this::onRefresh);

        }
    }

    /**
     * Retrying from either placeholder restarts at the first page so the response replaces the
     * list.
     */
    private void onEmptyClick(View view) {
        page = 1;
        requestGameList();
    }

    private void onErrorClick(View view) {
        page = 1;
        requestGameList();
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        page = 1;
        requestGameList();
    }

    @Override
    protected void showLoading() {
        // autoRefresh starts the layout's refresh, whose listener onRefresh resets page to 1 and
        // requests, so the first load takes the same path as a pull-to-refresh.
        adapter.setEmptyView(loadingView);
        refreshLayout.autoRefresh();
    }

    private void requestGameList() {
        // The page this request asks for, so its response is handled as the refresh or load-more
        // it answers even when another request started meanwhile.
        final int requestedPage = page;
        ApiClient.getInstance()
                .getRetrofit()
                .create(MainApi.class)
                .getGameListByCat(page, pageSize, category.id)
                .map((Function<BaseResponse<GameInCat>, BaseResponse<GameInCat>>)
                        GameCatDetailFragment::markInstalledGames)
                .compose(RxUtils.applyIo2MainSchedulers())
                .compose(bindLifecycle())
                .subscribe(new BaseResponseObserver<BaseResponse<GameInCat>>() {
                    @Override
                    public void onSuccess(BaseResponse<GameInCat> response) {
                        // A first page ends the pull-to-refresh indicator; later pages end the
                        // adapter's load-more footer.
                        if (requestedPage == 1) {
                            refreshLayout.finishRefresh();
                        } else {
                            adapter.loadMoreComplete();
                        }
                        showGames(response.data, requestedPage);
                    }

                    @Override
                    public void onFailure(String errorMsg, int state) {
                        super.onFailure(errorMsg, state);
                        ToastUtils.show(getString(R.string.net_state_error));
                        // A failed first page swaps in the error view, whose click retries; a
                        // failed later page keeps the loaded items and marks the footer as failed.
                        if (requestedPage == 1) {
                            refreshLayout.finishRefresh();
                            adapter.setEmptyView(errorView);
                        } else {
                            adapter.loadMoreFail();
                        }
                    }
                });
    }

    /**
     * installed starts from whether the package is on the device; a stored record for the same
     * package then overrides it and supplies path, progress, Wi-Fi and update flags. For example,
     * a package the device reports as present but stored with installed false ends up false.
     */
    private static BaseResponse<GameInCat> markInstalledGames(BaseResponse<GameInCat> response) {
        GameInCat gameInCat = response.data;
        if (gameInCat != null && gameInCat.list != null) {
            for (GameBean gameBean : gameInCat.list) {
                //判定游戏包是否存在
                gameBean.installed = AppUtils.isAppInstalled(gameBean.packageName);
                //从数据库查询当前玩家下载的游戏
                GameBean installedGame = DBManager.getInstance()
                        .getInstalledGameBean(gameBean.packageName);
                if (installedGame != null) {
                    //更新当前游戏的下载信息
                    gameBean.installed = installedGame.installed;
                    gameBean.localPath = installedGame.localPath;
                    gameBean.progress = installedGame.progress;
                    gameBean.wifiRequired = installedGame.wifiRequired;
                    gameBean.updateAble = installedGame.updateAble;
                }
            }
        }
        return response;
    }

    private void showGames(GameInCat data, int requestedPage) {
        // A success without data is an empty page.
        if (data == null) {
            data = new GameInCat();
            data.list = new ArrayList<>();
        }
        // Example: requestedPage 1 with cur_page 1 and total_page 3 replaces the list and sets
        // page to 2; the request for page 3 appends, and since cur_page 3 reaches total_page 3 the
        // footer shows end-of-list.
        if (requestedPage == 1) {
            adapter.setNewData(data.list);
        } else {
            adapter.addData(data.list);
        }
        if (data.total == 0) {
            adapter.setEmptyView(emptyView);
        }
        if (data.cur_page >= data.total_page) {
            adapter.loadMoreEnd();
        }
        // Advancing from requestedPage rather than incrementing page keeps the counter right even
        // if a refresh reset page while this request was in flight.
        page = requestedPage + 1;
    }
}
