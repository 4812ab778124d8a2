/*
 * Declares the firmware release request for use with Retrofit. The model type goes in the "type"
 * query parameter, and the result arrives as an Observable of the wrapped list.
 */
package com.tormeren.device_manager;

import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.net.BaseResponse;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FirmwareApi {

    /**
     * Firmware releases of a model, newest first.
     */
    @GET("/android/v1/firmwares")
    Observable<BaseResponse<List<FirmwareInfoBean>>> getFirmwareList(@Query("type") String type);
}
