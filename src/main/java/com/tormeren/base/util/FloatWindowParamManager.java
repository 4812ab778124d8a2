/*
 * Builds window parameters for overlay windows and opens this app's system details page. The
 * parameters only describe the window; adding it is left to the caller's WindowManager.
 */
package com.tormeren.base.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

public class FloatWindowParamManager {

    /**
     * Window params for an overlay over other apps: full screen or the size of its content, and
     * taking touches or letting them through to the app below. It never takes key focus.
     */
    public static WindowManager.LayoutParams getFloatLayoutParam(boolean fullScreen, boolean touchable) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // This overlay type needs Android 8.0 or later and the permission to draw over other apps.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (!touchable) {
            // Without touches the overlay passes every tap to the window below.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // Width and height always take the same mode; e.g. fullScreen false gives a window sized
        // to its content on both axes.
        int size = fullScreen ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = size;
        params.height = size;
        return params;
    }

    /**
     * Opens the system page of this app's details (permissions and the like) and returns its
     * intent.
     */
    public static Intent getAppDetailSettingIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // The returned intent has already been started.
        activity.startActivity(intent);
        return intent;
    }
}
