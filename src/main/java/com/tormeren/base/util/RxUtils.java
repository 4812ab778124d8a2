/*
 * Supplies a transformer that moves upstream work to the io pool and delivery to the main thread.
 */
package com.tormeren.base.util;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wraps the main handler's post as an executor, so each emission becomes a message on the main
     * looper.
     */
    private static final Scheduler mainThread = Schedulers.from(mainHandler::post);

    /**
     * Runs the work on the io scheduler and hands the results to the main thread.
     */
    public static <T> ObservableTransformer<T, T> applyIo2MainSchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(mainThread);
    }
}
