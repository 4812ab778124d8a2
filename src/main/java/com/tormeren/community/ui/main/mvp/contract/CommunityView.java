package com.tormeren.community.ui.main.mvp.contract;

import android.os.Bundle;

import com.tormeren.data.bean.ArticleList;
import com.tormeren.data.bean.BaseCommunityBean;
import com.tormeren.net.BaseResponse;

import java.util.List;

import io.reactivex.Observable;

public interface CommunityView {

    /**
     * Receives the first page as a ready list of beans. A server error arrives as an error on this
     * Observable.
     */
    void onArticlesLoaded(Observable<List<BaseCommunityBean>> articlesObservable);

    /**
     * Receives each later page as the raw response, with state and message left for the view to
     * check.
     */
    void onMoreArticlesLoaded(Observable<BaseResponse<ArticleList>> observable);

    /** A fragment's arguments: list_type, cat_type and cat_id narrow the feed to one category. */
    Bundle getArguments();
}
