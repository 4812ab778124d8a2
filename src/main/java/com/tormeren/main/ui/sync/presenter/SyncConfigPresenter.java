/*
 * Loads a game's local and cloud configs and performs rename, delete, download, upload and share
 * on them, handing each result to SyncConfigView as an Observable. Local changes go through
 * changeLocal or localRows, which rebuild the rows from localEntities and store them in
 * localConfigs once they are delivered. As a result, a local position the view reports indexes
 * both lists while they stay in step, and cloud positions index cloudConfigs. The Observables are
 * cold, so no load or change happens until the view subscribes.
 */
package com.tormeren.main.ui.sync.presenter;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.tormeren.DeviceHelper;
import com.tormeren.base.util.RxUtils;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.CloudConfigBean;
import com.tormeren.data.bean.ConfigUploadBean;
import com.tormeren.data.bean.EntitySimpleConfig;
import com.tormeren.download.FileDownloader;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.main.ui.sync.presenter.contract.SyncConfigView;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Action;

/**
 * Local configs are a game's configs for the current device mode (see FileDownloader); cloud
 * configs are the user's, kept per game by the server. The screen names rows by position, so the
 * presenter keeps the lists it gave the screen: the rows of both lists are its own objects.
 */
public class SyncConfigPresenter {

    private final SyncConfigView view;
    private final Gson gson = new Gson();

    /**
     * localList is the whole list read for the game and is written back on every change.
     * localEntities is the part filtered to the device mode, and the rows show only that part.
     */
    private CFGEntityList localList = new CFGEntityList();
    private List<CFGEntity> localEntities = new ArrayList<>();
    private List<EntitySimpleConfig> localConfigs = new ArrayList<>();
    private List<CloudConfigBean> cloudConfigs = new ArrayList<>();

    public SyncConfigPresenter(SyncConfigView view) {
        this.view = view;
    }

    /**
     * A new proxy is created on each call from the shared Retrofit.
     */
    private static SyncConfigApi api() {
        return ApiClient.getInstance().getRetrofit().create(SyncConfigApi.class);
    }

    public void loadLocalGames() {
        view.showLocalGames(Observable.fromCallable(FileDownloader::loadLocalGames)
                .compose(RxUtils.applyIo2MainSchedulers()));
    }

    public void loadLocalConfigs(String packageName) {
        view.showLocalConfigs(changeLocal(() -> {
            localList = FileDownloader.loadConfigList(packageName);
            localEntities = FileDownloader.filterByMode(localList, DeviceSettings.getInstance().getDeviceMode());
        }));
    }

    /**
     * Runs the change on a worker thread and gives the local rows after it.
     */
    private Observable<List<EntitySimpleConfig>> changeLocal(Action change) {
        // The change runs inside fromCallable, so it happens on the scheduler applied downstream
        // at subscription time. An exception thrown by it reaches the view as an error.
        return localRows(Observable.fromCallable(() -> {
            change.run();
            return localList;
        }));
    }

    private Observable<List<EntitySimpleConfig>> localRows(Observable<?> change) {
        // Rows are rebuilt from localEntities whatever the upstream emitted, so the emitted value
        // only acts as a trigger.
        return change.map(changed -> {
            List<EntitySimpleConfig> rows = new ArrayList<>();
            for (CFGEntity entity : localEntities) {
                rows.add(new EntitySimpleConfig(entity.title));
            }
            return rows;
        }).compose(RxUtils.<List<EntitySimpleConfig>>applyIo2MainSchedulers()).doOnNext(rows -> localConfigs = rows);
    }

    public void loadCloudConfigs(String packageName) {
        view.showCloudConfigs(api().getCloudConfigs(packageName)
                .compose(RxUtils.applyIo2MainSchedulers())
                .doOnNext(response -> {
                    // A response with a non-zero state leaves the previous cloud list in place.
                    if (response.state == 0) {
                        cloudConfigs = response.data;
                    }
                }));
    }

    public void setCloudEditMode(boolean editMode) {
        // Switching edit mode also clears every tick. The same list objects are re-sent so the
        // adapter shows the changed flags.
        for (CloudConfigBean bean : cloudConfigs) {
            bean.editMode = editMode;
            bean.checked = false;
        }
        view.refreshCloudConfigs(Observable.just(cloudConfigs));
    }

    public void setLocalEditMode(boolean editMode) {
        for (EntitySimpleConfig config : localConfigs) {
            config.editMode = editMode;
            config.checked = false;
        }
        view.showLocalConfigs(Observable.just(localConfigs));
    }

    public boolean isConfigNameExist(String name) {
        // The match is exact and case-sensitive, and an empty list gives false.
        for (EntitySimpleConfig config : localConfigs) {
            if (config.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The cloud configs to download whose titles a local config already has. */
    public List<CloudConfigBean> getDownloadConflicts(List<Integer> cloudPositions) {
        List<CloudConfigBean> conflicts = new ArrayList<>();
        for (Integer position : cloudPositions) {
            // Example: local names [A, B] and cloud titles [B, C] at positions 0 and 1. Positions
            // [0, 1] give [B].
            if (isConfigNameExist(cloudConfigs.get(position).title)) {
                conflicts.add(cloudConfigs.get(position));
            }
        }
        return conflicts;
    }

    /** The cloud configs that have the title of a local config to upload. */
    public List<CloudConfigBean> getUploadConflicts(List<Integer> localPositions) {
        List<CloudConfigBean> conflicts = new ArrayList<>();
        for (Integer position : localPositions) {
            // A cloud config is added once per matching local position, so two chosen local rows
            // with the same name list it twice.
            for (CloudConfigBean bean : cloudConfigs) {
                if (bean.title.equals(localConfigs.get(position).getName())) {
                    conflicts.add(bean);
                }
            }
        }
        return conflicts;
    }

    public void renameConfig(String packageName, int localPosition, String newName) {
        // The entity is looked up now, on the caller's thread, so a bad position throws here.
        // Reloading the list before subscription does not change which entity is renamed.
        CFGEntity entity = localEntities.get(localPosition);
        view.onLocalConfigsChanged(changeLocal(() -> {
            entity.title = newName;
            FileDownloader.saveConfigList(packageName, localList);
        }));
    }

    public void deleteLocalConfigs(String packageName, Integer... localPositions) {
        // All entities are collected before anything is removed, because removing by position one
        // at a time would shift the positions of the rest.
        List<CFGEntity> deleted = new ArrayList<>();
        for (Integer position : localPositions) {
            deleted.add(localEntities.get(position));
        }
        view.onLocalConfigsChanged(changeLocal(() -> {
            localEntities.removeAll(deleted);
            FileDownloader.saveConfigList(packageName, localList);
        }));
    }

    /**
     * Saves the cloud config under its title, in place of a local config with that title.
     */
    public void downloadConfig(String packageName, Integer cloudPosition) {
        CloudConfigBean bean = cloudConfigs.get(cloudPosition);
        view.onLocalConfigsChanged(localRows(api().downloadConfig(bean.id)
                .doOnNext(response -> {
                    // Throwing inside doOnNext turns a failed state or an empty payload into an
                    // error for the view, and nothing is saved.
                    if (response.state != 0 || response.data == null) {
                        throw new IOException("Cannot download config " + bean.id + ": " + response.msg);
                    }
                    CFGEntity entity = response.data;
                    entity.title = bean.title;
                    // Example: local titles [A, B] and cloud title B stop the scan at 1, so B is
                    // replaced. Title C runs the scan to 2, the size, so it is appended.
                    int index = 0;
                    while (index < localEntities.size() && !localEntities.get(index).title.equals(bean.title)) {
                        index++;
                    }
                    if (index < localEntities.size()) {
                        localEntities.set(index, entity);
                    } else {
                        localEntities.add(entity);
                    }
                    FileDownloader.saveConfigList(packageName, localList);
                })));
    }

    /**
     * Prepares a local config for upload, made for the connected gamepad (cloud versions count
     * from 1, see CfgInfoBean); fails when the row is gone.
     */
    public void uploadConfig(int localPosition) {
        ConfigUploadBean bean = new ConfigUploadBean();
        // A position past the end leaves the bean unfilled, and that is reported through the
        // success flag. A negative position throws from get.
        if (localPosition < localEntities.size()) {
            bean.config = localEntities.get(localPosition);
            bean.title = bean.config.title;
            // Example: a device type of 0 gives version 1.
            bean.version = DeviceHelper.getDeviceType(DeviceSettings.getInstance().getDeviceName()) + 1;
        }
        view.onUploadConfigReady(bean, bean.config != null);
    }

    public void uploadConfigs(List<ConfigUploadBean> beans, String packageName) {
        view.onConfigsUploaded(api().uploadConfigs(packageName, gson.toJson(beans))
                .compose(RxUtils.applyIo2MainSchedulers()));
    }

    /**
     * Deletes the cloud configs; those the server reports deleted leave the list the screen shows.
     */
    public void deleteCloudConfigs(Integer... cloudPositions) {
        // Example: cloud ids 3 and 7 at the given positions are sent as the field "3,7".
        List<Integer> ids = new ArrayList<>();
        for (Integer position : cloudPositions) {
            ids.add(cloudConfigs.get(position).id);
        }
        view.onCloudConfigsDeleted(api().deleteConfigs(Joiner.on(",").join(ids))
                .compose(RxUtils.applyIo2MainSchedulers())
                .doOnNext(response -> {
                    if (response.state == 0) {
                        // Only ids the server lists leave cloudConfigs. An id it leaves out stays
                        // on screen.
                        List<Integer> deleted = Arrays.asList(response.data);
                        cloudConfigs.removeIf(bean -> deleted.contains(bean.id));
                    }
                }));
    }

    public void shareConfig(String packageName, ConfigUploadBean bean) {
        view.onConfigShared(bean, api().shareConfig(packageName, gson.toJson(bean))
                .compose(RxUtils.applyIo2MainSchedulers()));
    }
}
