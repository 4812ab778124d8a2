/*
 * Community feed screen: a pull-to-refresh article list driven by CommunityPresenter. Refresh and
 * load-more gestures call the presenter, which hands back observables through onArticlesLoaded and
 * onMoreArticlesLoaded. The fragment subscribes to these, bound to its lifecycle, and updates the
 * adapter and the refresh indicator. The adapter's placeholder moves from the loading view to the
 * empty or error view, and tapping either placeholder starts a new refresh. Tapping an article
 * opens either the config viewer or the message detail screen.
 */
package com.tormeren.community.ui.main;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.common.BaseListFragment;
import com.tormeren.base.widget.CommonLoadMoreView;
import com.tormeren.community.R;
import com.tormeren.community.ui.CommunityMessageDetailActivity;
import com.tormeren.community.ui.config.ConfigViewActivity;
import com.tormeren.community.ui.main.mvp.CommunityPresenter;
import com.tormeren.community.ui.main.mvp.contract.CommunityView;
import com.tormeren.data.bean.ArticleList;
import com.tormeren.data.bean.BaseCommunityBean;
import com.tormeren.net.BaseResponse;
import com.tormeren.net.BaseResponseObserver;
import com.tormeren.net.FileDownloadObserver;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.Observable;

import java.util.List;

public class CommunityMainFragment extends BaseListFragment implements CommunityView {

    private SmartRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private CommunityPresenter presenter;

    private CommunityAdapter adapter;


    public static BaseFragment newInstance() {
        return new CommunityMainFragment();
    }

    @Override protected int getLayoutId() {
        return R.layout.community_layout_fragment_main;
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is created before the listeners that call it are attached.
        this.presenter = new CommunityPresenter(this);
        refreshLayout = findView(R.id.srl_community);
        recyclerView = findView(R.id.rv_community);
        initRecyclerView(recyclerView);
        // With no data the adapter starts empty, so the loading view set below shows until the
        // first result arrives.
        adapter = new CommunityAdapter(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostContext()));
        recyclerView.setAdapter(adapter);
        adapter.setEnableLoadMore(true);
        adapter.setLoadMoreView(new CommonLoadMoreView());
        adapter.setEmptyView(loadingView);
        adapter.setEnableLoadMore(true);
        emptyView.setOnClickListener(this::onRetryClick);
        errorView.setOnClickListener(this::onErrorRetryClick);
        adapter.setOnLoadMoreListener(this::onLoadMore, recyclerView);
        refreshLayout.setOnRefreshListener((OnRefreshListener) this::onRefresh);
        adapter.setOnItemClickListener(this::onItemClick);
    }

    private void onRetryClick(View view) {
        // Ends any running refresh first; autoRefresh then fires the refresh listener, which calls
        // onRefresh and asks the presenter again.
        refreshLayout.finishRefresh();
        refreshLayout.autoRefresh();
    }

    private void onErrorRetryClick(View view) {
        refreshLayout.finishRefresh();
        refreshLayout.autoRefresh();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Only ArticleBean items react to a tap. Config articles pass the whole bean, while others
        // pass their id, title and type as strings.
        Object item = adapter.getData().get(position);
        if (item instanceof ArticleList.ArticleBean) {
            ArticleList.ArticleBean itemData = (ArticleList.ArticleBean) item;
            if (itemData.isConfigType()) {
                ConfigViewActivity.start(getHostContext(), itemData);
            } else {
                CommunityMessageDetailActivity.start(getHostContext(), String.valueOf(itemData.getId()), itemData.getTitle(),
                        String.valueOf(itemData.getType()));
            }
        }
    }

    private void onLoadMore() {
        // Stops the pull-refresh indicator so that a refresh and a page load do not run at the
        // same time; onRefresh does the reverse.
        refreshLayout.finishRefresh();
        presenter.loadMore();
    }

    private void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout) {
        adapter.loadMoreComplete();
        presenter.refresh();
    }

    @Override protected void lazyLoad() {
        // The first fetch starts 500 ms after lazy loading, through autoRefresh and so through
        // onRefresh.
        refreshLayout.autoRefresh(500);
    }

    @Override public void onArticlesLoaded(Observable<List<BaseCommunityBean>> articlesObservable) {
        articlesObservable.compose(bindLifecycle()).subscribe(new FileDownloadObserver() {
            @Override public void onNext(Object list) {
                // The observer hands over a plain Object, so the list is cast here without a
                // check.
                handleArticles((List<BaseCommunityBean>) list);
            }

            public void handleArticles(List<BaseCommunityBean> list) {
                super.onNext(list);
                refreshLayout.finishRefresh();
                // An empty result only swaps in the empty view and leaves the adapter data
                // untouched, while a non-empty result replaces every row.
                if (list.size() == 0) {
                    adapter.setEmptyView(emptyView);
                } else {
                    adapter.setNewData(list);
                }
            }

            @Override public void onError(Throwable e) {
                super.onError(e);
                // The error view is the placeholder the adapter shows when it holds no rows.
                adapter.setEmptyView(errorView);
                refreshLayout.finishRefresh();
            }
        });
    }

    @Override public void onMoreArticlesLoaded(Observable<BaseResponse<ArticleList>> observable) {
        observable.compose(bindLifecycle()).subscribe(new BaseResponseObserver<BaseResponse<ArticleList>>() {
            @Override public void onSuccess(BaseResponse<ArticleList> baseResponse) {
                int size = baseResponse.data.getList().size();
                // A full page means more may follow, so load-more stays on. If PAGE_SIZE is 20, a
                // page of 20 items is appended and completed, while a page of 7 or 0 items is
                // appended and then ended so no further page is requested.
                if (size > 0 && size >= CommunityPresenter.PAGE_SIZE) {
                    adapter.loadMoreComplete();
                    adapter.addData(baseResponse.data.getList());
                } else {
                    // a short last page still carries items to show
                    adapter.addData(baseResponse.data.getList());
                    adapter.loadMoreEnd();
                }
            }

            @Override public void onFailure(String msg, int code) {
                super.onFailure(msg, code);
                // Marks the load-more footer as failed and appends nothing from this page.
                adapter.loadMoreFail();
            }
        });
    }
}
