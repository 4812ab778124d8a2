/*
 * Callbacks through which DeviceManagerPresenter hands the device page its data. Each one is an
 * Observable that the view subscribes to, so no work runs until the view subscribes.
 */
package com.tormeren.main.ui.main.mvp;

import com.tormeren.data.bean.LocalGameBean;

import java.util.ArrayList;

import io.reactivex.Observable;

public interface DeviceManagerContract {

    interface View {
        /** The local games, then the list again whenever a game's configs are added or deleted. */
        void onLocalGamesLoaded(Observable<ArrayList<LocalGameBean>> observable);

        /** Whether the config folder can be written. */
        void onStorageChecked(Observable<Boolean> observable);

        /** Whether to ask for the full-screen setting. */
        void onFullScreenChecked(Observable<Boolean> observable);
    }
}
