/*
 * Retrofit endpoints. Each returns an RxJava Observable that makes the request when subscribed and
 * wraps the body in BaseResponse. The two GETs send their arguments as query parameters. The
 * app-start report is a form-encoded POST whose ten string fields become the form body.
 */
package com.tormeren.main;

import com.tormeren.data.bean.CommunityGameCat;
import com.tormeren.data.bean.GameInCat;
import com.tormeren.net.BaseResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MainApi {

    @GET("/android/v1/community/game_cat")
    Observable<BaseResponse<CommunityGameCat>> getCommunityGameCat(@Query("package_name") String packageName);

    /**
     * page and page_size select one slice of the games in category cat_id.
     */
    @GET("/android/v1/games")
    Observable<BaseResponse<GameInCat>> getGameListByCat(@Query("page") int page, @Query("page_size") int pageSize,
                                                         @Query("cat_id") int catId);

    @POST("/android/v1/app_start")
    @FormUrlEncoded
    Observable<BaseResponse> reportAppStartData(@Field("type") String type, @Field("deviceID") String deviceID,
                                                @Field("deviceName") String deviceName, @Field("connectType") String connectType,
                                                @Field("driverVersion") String driverVersion,
                                                @Field("firmwareVersion") String firmwareVersion,
                                                @Field("appPkgName") String appPkgName, @Field("sysVersion") String sysVersion,
                                                @Field("manufacture") String manufacture, @Field("model") String model);
}
