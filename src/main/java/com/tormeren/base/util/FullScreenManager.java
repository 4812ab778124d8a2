/*
 * Sends the user to the system display settings; nothing is returned and no result is observed.
 */
package com.tormeren.base.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class FullScreenManager {

    /**
     * Opens the system display settings, where apps are allowed to use the full screen.
     */
    public static void jumpToFullScreenSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }
}
