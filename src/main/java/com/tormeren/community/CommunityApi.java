/*
 * Declares the community article request for Retrofit, returned as an RxJava Observable. The three
 * filters are Integer so they can be null, and Retrofit leaves a null query parameter out of the
 * request.
 */
package com.tormeren.community;

import com.tormeren.data.bean.ArticleList;
import com.tormeren.net.BaseResponse;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CommunityApi {

    /**
     * One page of the feed; with a list type, category type and category id, one game's articles.
     */
    @GET("/android/v1/community/articles")
    Observable<BaseResponse<ArticleList>> getArticles(@Query("page") int page, @Query("page_size") int pageSize,
                                                      @Query("list_type") Integer listType, @Query("cat_type") Integer catType,
                                                      @Query("cat_id") Integer catId);
}
