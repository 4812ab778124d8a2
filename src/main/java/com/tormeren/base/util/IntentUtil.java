/*
 * Builds the launch intent for this app's own package.
 */
package com.tormeren.base.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtil {

    /** The intent that opens this app at its launcher screen. */
    public static Intent getStartAppIntent(Context context) {
        // The package manager returns null when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
