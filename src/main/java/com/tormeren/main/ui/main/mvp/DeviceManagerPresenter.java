/*
 * Each subscribe call hands the view three lazy Observables. The local-games one starts a
 * FileObserver on the config folder when subscribed, and it emits the list again whenever a .json
 * file is created or deleted. unsubscribe emits on a PublishSubject; subscribe calls it first, and
 * so does detachView. That completes the running watch, and the watch's cancellable then stops the
 * FileObserver.
 */
package com.tormeren.main.ui.main.mvp;

import android.os.Build;
import android.os.FileObserver;

import com.blankj.utilcode.util.SPUtils;
import com.tormeren.data.DataConstant;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.download.FileDownloader;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.subjects.PublishSubject;

/**
 * Loads the device page: the games with configs in DataConstant.CONFIG_PATH, followed while
 * subscribed, plus the storage and full-screen checks.
 */
public class DeviceManagerPresenter {

    private final DeviceManagerContract.View view;
    /**
     * A PublishSubject emits only to current subscribers, so unsubscribe ends streams that are
     * already running but not ones subscribed later.
     */
    private final PublishSubject<Object> unsubscribed = PublishSubject.create();

    public DeviceManagerPresenter(DeviceManagerContract.View view) {
        this.view = view;
    }

    public void subscribe() {
        unsubscribe();
        view.onStorageChecked(Observable.fromCallable(DeviceManagerPresenter::canWriteConfigs));
        view.onFullScreenChecked(Observable.fromCallable(DeviceManagerPresenter::needFullScreenNotice));
        view.onLocalGamesLoaded(Observable.create(DeviceManagerPresenter::watchLocalGames).takeUntil(unsubscribed));
    }

    public void unsubscribe() {
        unsubscribed.onNext(this);
    }

    /**
     * The view stays the one given: the fragment makes a presenter for each of its views.
     */
    public void detachView() {
        unsubscribe();
    }

    private static boolean canWriteConfigs() {
        File dir = new File(DataConstant.CONFIG_PATH);
        // Returns false when a plain file holds the path, or when the folder cannot be made or
        // written.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * vivo phones keep apps out of the full screen until it is allowed in their settings; the
     * notice is given once.
     */
    private static boolean needFullScreenNotice() {
        SPUtils sp = SPUtils.getInstance("sp_main");
        if (!"vivo".equalsIgnoreCase(Build.MANUFACTURER) || sp.getBoolean("sp_full_screen_noticed", false)) {
            return false;
        }
        // The flag is saved as soon as true is returned, so every later call returns false.
        sp.put("sp_full_screen_noticed", true);
        return true;
    }

    private static void watchLocalGames(ObservableEmitter<ArrayList<LocalGameBean>> emitter) {
        // FileObserver calls onEvent on its own thread, so the emitter is serialized to keep those
        // calls from overlapping the first emission.
        ObservableEmitter<ArrayList<LocalGameBean>> serialized = emitter.serialize();
        File dir = new File(DataConstant.CONFIG_PATH);
        dir.mkdirs();
        FileObserver observer = new FileObserver(dir, FileObserver.CREATE | FileObserver.DELETE) {
            @Override
            public void onEvent(int event, String path) {
                if (path != null && path.endsWith(".json")) {
                    serialized.onNext(loadLocalGames());
                }
            }
        };
        // Watching starts before the first load, so a config created in between still triggers an
        // update.
        observer.startWatching();
        serialized.setCancellable(observer::stopWatching);
        serialized.onNext(loadLocalGames());
    }

    /**
     * The games with configs, then the entry that adds a game.
     */
    private static ArrayList<LocalGameBean> loadLocalGames() {
        ArrayList<LocalGameBean> games = FileDownloader.loadLocalGames();
        games.add(new LocalGameBean());
        return games;
    }
}
