/*
 * Both checks read only the first entry of Build.SUPPORTED_ABIS, which is the ABI the system
 * prefers for this app, so key availability always follows the x86 check.
 */
package com.tormeren.keymap;

import android.os.Build;

/**
 * Which mapping driver serves the phone: the x86 one runs when the app runs on a PC (an x86
 * emulator), where the PC drives the keys.
 */
public class DriverFileUtils {

    public static boolean isX86Connected() {
        return Build.SUPPORTED_ABIS[0].startsWith("x86");
    }

    /**
     * Through the x86 driver every key reaches the game, whatever device type is connected.
     */
    public static boolean isAllKeysAvailable() {
        return isX86Connected();
    }
}
