package com.tormeren.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread, on the application context given to init at start.
 */
public class ToastUtils {

    private static Context appContext;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void show(String msg, int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, duration).show();
        } else {
            mainHandler.post(() -> Toast.makeText(appContext, msg, duration).show());
        }
    }

    public static void showError(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }
}
