// Stand-in for AutoLayout's AutoLayoutConifg: the screen size and the design size that layouts were
// drawn for (the manifest's design_width/design_height meta-data; without them the screen size in
// dp, so one design unit is one dp, as the layouts are written, on any density).
package com.zhy.autolayout.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class AutoLayoutConifg {

    private static final AutoLayoutConifg INSTANCE = new AutoLayoutConifg();

    private int screenWidth;
    private int screenHeight;
    private int designWidth;
    private int designHeight;
    /** The application whose screen the sizes were read from. */
    private Object application;

    /** The configuration, read from the running application's screen once per application. */
    public static AutoLayoutConifg getInstance() {
        // Unlike the library, whose getInstance only returns the instance, this reads the sizes
        // again for each new application.
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null && app != INSTANCE.application) {
                INSTANCE.application = app;
                INSTANCE.init((Context) app);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return INSTANCE;
    }

    public void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        designWidth = Math.round(screenWidth / metrics.density);
        designHeight = Math.round(screenHeight / metrics.density);
        // Without the meta-data these dp sizes stay, unlike the library, which throws when either
        // design size is missing.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.getInt("design_width") > 0 && metaData.getInt("design_height") > 0) {
                designWidth = metaData.getInt("design_width");
                designHeight = metaData.getInt("design_height");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getDesignWidth() {
        return designWidth;
    }

    public int getDesignHeight() {
        return designHeight;
    }
}
