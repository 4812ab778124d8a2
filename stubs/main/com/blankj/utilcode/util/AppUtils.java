// Stand-in for utilcode's AppUtils: facts about installed apps and this app, from the
// PackageManager and the ActivityManager.
package com.blankj.utilcode.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isAppInstalled(String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        try {
            return Utils.getApp().getPackageManager().getApplicationInfo(pkgName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's label, or "" when it is not installed. */
    public static String getAppName(String packageName) {
        // A null or blank packageName goes straight to the PackageManager here, unlike utilcode,
        // which returns "" for it.
        PackageManager pm = Utils.getApp().getPackageManager();
        try {
            return pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whether this app's process is the one the user is looking at. */
    public static boolean isAppForeground() {
        ActivityManager am = (ActivityManager) Utils.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
        if (infos == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(Utils.getApp().getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
