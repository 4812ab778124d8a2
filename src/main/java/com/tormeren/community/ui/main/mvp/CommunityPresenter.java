/*
 * Loads the community feed in pages and hands each request to the view as an Observable for it to
 * subscribe to. Both refresh() and loadMore() go through request(), which reads the category
 * filter from the view's arguments on every call. The page counter is the only state shared
 * between calls. refresh() resets it on a good first page, and loadMore() moves it up by one for
 * each good later page.
 */
package com.tormeren.community.ui.main.mvp;

import android.os.Bundle;

import com.tormeren.base.util.RxUtils;
import com.tormeren.community.CommunityApi;
import com.tormeren.community.ui.main.mvp.contract.CommunityView;
import com.tormeren.data.bean.ArticleList;
import com.tormeren.data.bean.BaseCommunityBean;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * Pages of 10 articles. refresh() starts again at page 1; loadMore() asks for the page after the
 * last one loaded, which advances only when that page arrives, so a failed page is asked again.
 */
public class CommunityPresenter {

    /**
     * The page size sent with every request.
     */
    public static final int PAGE_SIZE = 10;

    private final CommunityView view;
    /**
     * The number of the last page that loaded. loadMore asks for the page after it.
     */
    private int page = 1;

    public CommunityPresenter(CommunityView view) {
        this.view = view;
    }

    public void refresh() {
        view.onArticlesLoaded(request(1)
                .map(response -> {
                    // A non-zero state is thrown so that it reaches the view's subscriber as an
                    // error carrying the server message. The page counter is then left as it was.
                    if (response.state != 0) {
                        throw new IllegalStateException(response.msg);
                    }
                    page = 1;
                    List<BaseCommunityBean> list = new ArrayList<>();
                    // A missing data object or list gives an empty list rather than null. The view
                    // can then treat "no articles" like any other result.
                    if (response.data != null && response.data.getList() != null) {
                        list.addAll(response.data.getList());
                    }
                    return list;
                }));
    }

    public void loadMore() {
        view.onMoreArticlesLoaded(request(page + 1)
                .doOnNext(response -> {
                    if (response.state == 0) {
                        page++;
                    }
                }));
    }

    private Observable<BaseResponse<ArticleList>> request(int page) {
        // The arguments are read again for each request, so the filter always follows the view's
        // current arguments.
        Bundle args = view.getArguments();
        return ApiClient.getInstance().getRetrofit().create(CommunityApi.class)
                .getArticles(page, PAGE_SIZE, arg(args, "list_type"), arg(args, "cat_type"), arg(args, "cat_id"))
                .compose(RxUtils.applyIo2MainSchedulers());
    }

    private static Integer arg(Bundle args, String key) {
        // The containsKey check is needed because getInt returns 0 for a missing key, which could
        // not be told apart from a real 0. A missing bundle or key gives null.
        return args != null && args.containsKey(key) ? args.getInt(key) : null;
    }
}
