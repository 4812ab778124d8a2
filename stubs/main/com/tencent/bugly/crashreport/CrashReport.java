// Stand-in for Bugly's CrashReport: crash reports are not sent; each caught exception is written to
// the log.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public static void postCatchedException(Throwable throwable) {
        Log.e(TAG, "postCatchedException", throwable);
    }

    public static void postCatchedException(Throwable throwable, Thread thread) {
        Log.e(TAG, "postCatchedException on " + (thread == null ? null : thread.getName()), throwable);
    }
}
