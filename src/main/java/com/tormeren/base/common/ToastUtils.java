/*
 * Shows toasts on the application context, posting to the main thread when called from elsewhere.
 */
package com.tormeren.base.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;

/**
 * Toasts from any thread, on the application context.
 */
public class ToastUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void show(String msg, int duration) {
        // On the main thread the toast shows at once; from any other thread it is queued on the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Utils.getApp(), msg, duration).show();
        } else {
            mainHandler.post(() -> Toast.makeText(Utils.getApp(), msg, duration).show());
        }
    }

    public static void showError(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }
}
