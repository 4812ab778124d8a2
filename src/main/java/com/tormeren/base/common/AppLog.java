/*
 * Thin wrappers over android.util.Log under one tag; log and i both write at info level, and error
 * adds the throwable's stack trace.
 */
package com.tormeren.base.common;

import android.util.Log;

/**
 * The app's log, written under one tag.
 */
public class AppLog {

    private static final String TAG = "AppLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(Throwable e, String msg) {
        Log.e(TAG, msg, e);
    }
}
