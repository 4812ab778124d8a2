/*
 * Runs once per app process, before any screen: it initializes ARouter, binds each route path to
 * its class, and starts FloatWindowService. KeymapHelper and VersionUtils look up
 * "/float/provider" and cast the result to DeviceBaseProvider, so that path must stay bound to
 * FloatWindowProvider.
 */
package com.tormeren.main;

import android.app.Application;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.community.ui.detail.GameDetailActivity;
import com.tormeren.device_manager.ui.device_connect.KeyboardMouseConnectActivity;
import com.tormeren.device_manager.ui.device_connect.connect_new.DeviceConnectActivity;
import com.tormeren.device_manager.ui.device_test.DeviceTestActivity;
import com.tormeren.device_manager.ui.firmware_update.FirmwareMatchActivity;
import com.tormeren.device_manager.ui.firmware_update.FirmwareUpdateActivity;
import com.tormeren.device_manager.ui.switch_mode.SwitchModeActivity;
import com.tormeren.device_manager.ui.switch_mode.SwitchModeResultActivity;
import com.tormeren.float_window.FloatWindowProvider;
import com.tormeren.float_window.FloatWindowService;
import com.tormeren.main.ui.web.WebActivity;

/**
 * Registers the ARouter routes of every screen and the device provider, and starts the
 * float-window service that keeps the gamepad link.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // init comes before the register calls, so the routes are in place before any activity
        // navigates.
        ARouter.init(this);
        ARouter.register("/web/main", WebActivity.class);
        ARouter.register("/device/device_connect_new", DeviceConnectActivity.class);
        ARouter.register("/device/keyboard_mouse_connect", KeyboardMouseConnectActivity.class);
        ARouter.register("/device/key_mapping_test_new", DeviceTestActivity.class);
        ARouter.register("/device/switch_mapping_mode", SwitchModeActivity.class);
        ARouter.register("/device/switch_device_mode", SwitchModeResultActivity.class);
        ARouter.register("/device/firmware_update_remove_bond", FirmwareMatchActivity.class);
        ARouter.register("/device/firmware_update_dfu_scan", FirmwareUpdateActivity.class);
        ARouter.register("/float/provider", FloatWindowProvider.class);
        ARouter.register("/community/game_detail", GameDetailActivity.class);
        // A started service keeps running after the activities close, until it stops itself or is
        // stopped.
        startService(new Intent(this, FloatWindowService.class));
    }
}
