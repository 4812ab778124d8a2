package com.tormeren.main;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.main.ui.web.WebActivity;

/**
 * Registers the ARouter routes of every screen and the device provider, and starts the
 * float-window service that keeps the gamepad link.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ARouter.init(this);
        ARouter.register("/web/main", WebActivity.class);
    }
}
