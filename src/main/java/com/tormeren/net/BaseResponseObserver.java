/*
 * Maps RxJava Observer callbacks onto response-level ones. Only onSuccess must be implemented, and
 * by default onFailure logs the message with its code.
 */
package com.tormeren.net;

import com.tormeren.base.common.AppLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Splits a server answer into onSuccess (state 0) and onFailure (any other state, or no answer:
 * code -1). onLoading is true from subscription until the end, and onFinish then tells whether it
 * succeeded.
 */
public abstract class BaseResponseObserver<T extends BaseResponse> implements Observer<T> {

    /**
     * Set on the first successful answer and never cleared, so it tells whether any answer in the
     * stream succeeded.
     */
    private boolean success;

    public abstract void onSuccess(T response);

    public void onFailure(String msg, int code) {
        AppLog.i("request failed (" + code + "): " + msg);
    }

    public void onLoading(boolean loading) {
    }

    public void onFinish(boolean success) {
    }

    @Override
    public void onSubscribe(Disposable d) {
        onLoading(true);
    }

    @Override
    public void onNext(T response) {
        if (response.state == 0) {
            success = true;
            onSuccess(response);
        } else {
            onFailure(response.msg, response.state);
        }
    }

    @Override
    public void onError(Throwable e) {
        // An error ends the stream without onComplete, so loading and finish are closed here. A
        // null message becomes the text "null".
        onFailure(String.valueOf(e.getMessage()), -1);
        onLoading(false);
        onFinish(false);
    }

    @Override
    public void onComplete() {
        onLoading(false);
        onFinish(success);
    }
}
