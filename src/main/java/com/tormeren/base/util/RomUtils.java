/*
 * Identifies device families from build properties.
 */
package com.tormeren.base.util;

import android.os.Build;

public class RomUtils {

    /** Honor V10 models are named BKL-xxxx. */
    public static boolean isHonorV10() {
        return Build.MODEL != null && Build.MODEL.startsWith("BKL-");
    }

    public static boolean isMiuiRom() {
        // Calling equalsIgnoreCase on the constant keeps a null manufacturer from throwing.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
