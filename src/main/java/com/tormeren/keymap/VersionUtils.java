/*
 * Helpers for device handling: byte formatting, version comparison, hardware and ABI checks,
 * reading a process's name, and moving the device into and out of UART test mode. onShow sends
 * "device_uart_test". onHide sends the mode-switch action that matches the sticky
 * BluetoothConnectStateEvent. Both reach the device through the "/float/provider" route.
 */
package com.tormeren.keymap;

import android.content.Context;
import android.os.Build;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.event.BluetoothConnectStateEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class VersionUtils {

    public static int toUnsignedInt(byte b) {
        // Masking drops the sign extension, so (byte) 0xFF gives 255, not -1.
        return b & 0xFF;
    }

    /**
     * Bytes as two-digit upper-case hex, separated by spaces: {0x0a, (byte) 0xff} gives "0A FF".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Whether version is older than other. Versions are compared number by number, whatever
     * separates the numbers, and a missing number counts as 0: "1.2.9" is older than "1.2.10".
     */
    public static boolean isOlderVersion(String version, String other) {
        // Leading non-digits are removed first, so "v1.2" does not split into an empty first
        // number; "" or "beta" leaves a single empty part, which is read as 0.
        String[] a = version.replaceFirst("^\\D+", "").split("\\D+");
        String[] b = other.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Trace of "1.2.9" against "1.2.10": parts 1 and 2 match, then 9 < 10 returns true.
            // "1.2" against "1.2.0" differs nowhere and returns false.
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /**
     * Whether the phone runs on a MediaTek chip, whose hardware names start with "mt".
     */
    public static boolean isMtk() {
        return Build.HARDWARE.toLowerCase(Locale.ROOT).startsWith("mt");
    }

    /**
     * T mode needs the phone's own Bluetooth, which an x86 phone (a PC emulator) does not offer.
     */
    public static boolean isCpuSupportTMode() {
        return !DriverFileUtils.isX86Connected();
    }

    /**
     * The command line of the process pid (its program name); "" when there is no such process.
     */
    public static String getDriverName(int pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            // read returns -1 for an empty file, such as a kernel thread's, so the value is
            // clamped to 0 and the result is empty; only the first 256 bytes are read.
            int n = Math.max(in.read(buffer), 0);
            String cmdline = new String(buffer, 0, n, StandardCharsets.UTF_8);
            // The file holds the arguments separated by NUL bytes, so the text before the first
            // NUL is the program name.
            int end = cmdline.indexOf('\0');
            return end < 0 ? cmdline : cmdline.substring(0, end);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A key editor shows: the device is put in UART test mode, so that it reports the keys pressed
     * for the editor to pick up.
     */
    public static void onShow(Context context) {
        provider().doAction(context, "device_uart_test");
    }

    /**
     * A key editor (or the key test) hides or closes: the connected device leaves UART test mode
     * for the mode it was in.
     */
    public static void onHide(Context context) {
        BluetoothConnectStateEvent state = HermesEventBus.getDefault().getStickyEvent(BluetoothConnectStateEvent.class);
        if (state != null && state.connected) {
            // Outside T mode the plain switch is sent; in T mode, tModeForMi8Developer chooses
            // between the two T-mode actions.
            provider().sendAction(context, !state.isTMode() ? "remote_action_switch_mode"
                    : state.tModeForMi8Developer ? "remote_action_switch_mode_mi_8_developer" : "remote_action_switch_mode_t");
        }
    }

    /**
     * An imported config is in use. ConfigApplier has already sent it to the gamepad, and the
     * key icons reload when the import window closes, so this only records the import.
     */
    public static void onConfigImported(Context context) {
        EventTracker.track("config_imported");
    }

    private static DeviceBaseProvider provider() {
        return (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
    }
}
