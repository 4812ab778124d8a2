/*
 * Declares the Retrofit endpoints that the floating-window code calls, each returning an RxJava
 * Observable. One POST sends a single form field "data" and gets game strategy data wrapped in
 * StrategyBaseResponse. Two POSTs send device and behaviour fields as form data and get a plain
 * BaseResponse. One GET fetches a firmware list filtered by a "type" query parameter.
 */
package com.tormeren.float_window;

import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.data.bean.GameStrategyBean;
import com.tormeren.net.BaseResponse;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public  interface StrategyApi {

    /**
     * The absolute URLs in the three POST annotations replace the Retrofit base URL, so these
     * calls go to their own hosts.
     */
    @FormUrlEncoded
    @POST("http://api.example/apiv3_2.php?action=get_game_strategy_data")
    Observable<StrategyBaseResponse<GameStrategyBean>> getGameStrategy(@Field("data") String data);

    @POST("https://data.example/pandora/android_behavior")
    @FormUrlEncoded
    Observable<BaseResponse> reportBehavior(@Field("version") String version, @Field("channel") String channel,
                                     @Field("imei") String imei, @Field("mac") String mac,
                                     @Field("box") String box, @Field("type") String type,
                                     @Field("value") String value);

    @POST("https://data.example/API/androidData")
    @FormUrlEncoded
    Observable<BaseResponse> uploadAndroidData(@Field("action") String action, @Field("fdgVersion") String fdgVersion,
                                        @Field("gameName") String gameName, @Field("gamepad") String gamepad,
                                        @Field("deviceID") String deviceID, @Field("manufacture") String manufacture,
                                        @Field("model") String model, @Field("sysVersion") String sysVersion);


    /**
     * A path starting with "/" resolves against the host of the Retrofit base URL and drops any
     * path the base URL carries.
     */
    @GET("/android/v1/firmwares")
    Observable<BaseResponse<List<FirmwareInfoBean>>> getFirmwares(@Query("type") String type);
}
