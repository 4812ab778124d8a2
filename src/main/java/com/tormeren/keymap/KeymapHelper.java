/*
 * Launches a game only when the overlay permission is held. Before the launch it tells the
 * float-window service, reached through the "/float/provider" route, which package is being
 * mapped.
 */
package com.tormeren.keymap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.R;

/**
 * Starts games with their key mapping. Mapping draws over the game, so it needs the permission to
 * show floating windows.
 */
public class KeymapHelper {

    /**
     * Whether games can be mapped; without the floating-window permission its settings page is
     * opened instead.
     */
    public static boolean canAddGame(Activity activity) {
        if (Settings.canDrawOverlays(activity)) {
            return true;
        }
        ToastUtils.show(activity.getString(R.string.float_permission_needed));
        // The intent carries this app's package URI, so the permission page opens for this app.
        // Because false comes back at once, callers stop, and the user has to try again after
        // granting the permission.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    /**
     * Tells the float-window service which game is mapped ("game_package"), then starts the game.
     */
    public static void openGame(Activity activity, String packageName) {
        if (!canAddGame(activity)) {
            return;
        }
        // This is null when the package is not installed or has no launcher activity; then neither
        // the game nor the service is touched.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            ToastUtils.show(activity.getString(R.string.game_not_installed));
            return;
        }
        DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        // The action is sent before startActivity, so the service has the package before the game
        // comes to the front.
        provider.sendAction(activity, "float_window_action_open_game", "game_package", packageName);
        activity.startActivity(intent);
    }
}
