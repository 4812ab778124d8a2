/*
 * An RxJava Observer whose subscribe, next and complete callbacks do nothing, so a subclass
 * overrides only the callbacks it needs; an error falls through to AppLog unless a subclass
 * overrides onError.
 */
package com.tormeren.net;

import com.tormeren.base.common.AppLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An observer whose callbacks subclasses override as they need; an error nobody handles is
 * logged.
 */
public abstract class FileDownloadObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        AppLog.error(e, "FileDownloadObserver onError");
    }

    @Override
    public void onComplete() {
    }
}
