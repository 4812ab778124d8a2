/*
 * Lets the presenter deliver each load or action result to the screen, which subscribes to the
 * given Observable and renders what it emits. onUploadConfigReady alone is a direct call, carrying
 * a bean and a success flag.
 */
package com.tormeren.main.ui.sync.presenter.contract;

import com.tormeren.data.bean.CloudConfigBean;
import com.tormeren.data.bean.ConfigShareResult;
import com.tormeren.data.bean.ConfigUploadBean;
import com.tormeren.data.bean.EntitySimpleConfig;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.net.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * The sync screen as its presenter sees it. Each result comes as an Observable that already
 * delivers on the main thread.
 */
public interface SyncConfigView {

    void showLocalGames(Observable<ArrayList<LocalGameBean>> gamesObservable);

    void showLocalConfigs(Observable<List<EntitySimpleConfig>> configObservable);

    void showCloudConfigs(Observable<BaseResponse<List<CloudConfigBean>>> configObservable);

    /**
     * The emitted list is the presenter's own cloud list, so rows bound from it share their edit
     * and tick state with later presenter calls.
     */
    void refreshCloudConfigs(Observable<List<CloudConfigBean>> configObservable);

    void onCloudConfigsDeleted(Observable<BaseResponse<Integer[]>> deletedObservable);

    void onLocalConfigsChanged(Observable<List<EntitySimpleConfig>> configObservable);

    /**
     * success is false when the chosen local row no longer exists.
     */
    void onUploadConfigReady(ConfigUploadBean bean, boolean success);

    void onConfigsUploaded(Observable<BaseResponse> upload);

    void onConfigShared(ConfigUploadBean bean, Observable<BaseResponse<ConfigShareResult>> observable);
}
