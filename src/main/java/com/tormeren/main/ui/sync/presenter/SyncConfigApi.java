/*
 * Declares the Retrofit endpoints for listing, downloading, uploading, deleting and sharing a
 * game's cloud configs, each answer wrapped in a BaseResponse and exposed as an RxJava Observable.
 * The paths are absolute, so they resolve against the root of the server ApiClient targets. Upload
 * and share post form-encoded fields that carry the configs as JSON text.
 */
package com.tormeren.main.ui.sync.presenter;

import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CloudConfigBean;
import com.tormeren.data.bean.ConfigShareResult;
import com.tormeren.net.BaseResponse;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The user's key-map configs kept in the cloud, per game.
 */
public interface SyncConfigApi {

    /**
     * Lists the cloud configs stored under one package name.
     */
    @GET("/android/v1/cloud_configs")
    Observable<BaseResponse<List<CloudConfigBean>>> getCloudConfigs(@Query("package_name") String packageName);

    /**
     * Fetches the full config behind one cloud id.
     */
    @GET("/android/v1/cloud_configs/download")
    Observable<BaseResponse<CFGEntity>> downloadConfig(@Query("id") int id);

    /** configs: the ConfigUploadBeans as JSON; a cloud config of the same title is replaced. */
    @POST("/android/v1/cloud_configs/upload")
    @FormUrlEncoded
    Observable<BaseResponse> uploadConfigs(@Field("package_name") String packageName, @Field("configs") String configs);

    /** ids separated by commas; answers the ids deleted. */
    @POST("/android/v1/cloud_configs/delete")
    @FormUrlEncoded
    Observable<BaseResponse<Integer[]>> deleteConfigs(@Field("ids") String ids);

    /**
     * config is a single ConfigUploadBean as JSON, as SyncConfigPresenter.shareConfig sends it.
     */
    @POST("/android/v1/cloud_configs/share")
    @FormUrlEncoded
    Observable<BaseResponse<ConfigShareResult>> shareConfig(@Field("package_name") String packageName,
                                                            @Field("config") String config);
}
