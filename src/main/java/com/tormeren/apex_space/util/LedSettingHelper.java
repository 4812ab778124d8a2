/*
 * Captures one gamepad state package from the event bus and later turns it into an LED command
 * sent through the device provider. init clears any earlier capture and subscribes one shared
 * instance, and onEvent keeps the first matching package and then unsubscribes. restore does
 * nothing until a package has been captured, so init must run and the package must arrive before
 * restore has any effect.
 */
package com.tormeren.apex_space.util;

import android.content.Context;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;

import org.greenrobot.eventbus.Subscribe;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Keeps the LED effect the gamepad had when the LED settings opened, so that it can be put back.
 */
public class LedSettingHelper {

    /** Serial of the LED requests, byte 18 of each (low 8 bits). */
    public static int sequence = 0;
    public static boolean ledSaved = false;

    private static final LedSettingHelper RECORDER = new LedSettingHelper();
    private static byte[] recorded;

    /**
     * Records the next state package the gamepad sends (the answer to the handshake: its current
     * effect).
     */
    public static void init(Context context) {
        // Clearing first means a restore after init waits for a fresh package instead of replaying
        // an old one.
        recorded = null;
        // The guard stops a second init from subscribing the same instance twice.
        if (!HermesEventBus.getDefault().isRegistered(RECORDER)) {
            HermesEventBus.getDefault().register(RECORDER);
        }
    }

    @Subscribe
    public void onEvent(BluetoothDeviceOperateEvent event) {
        byte[] value = event.value;
        // Only a 20-byte package starting 0xBB 0x2F is kept; any other bytes on the bus are
        // ignored and the subscription stays in place.
        if (value.length == 20 && (value[0] & 0xFF) == 0xBB && (value[1] & 0xFF) == 0x2F) {
            recorded = value;
            HermesEventBus.getDefault().unregister(this);
        }
    }

    /**
     * Applies the recorded effect again: an LED command (0x20) with the recorded mode, time,
     * brightness and colours.
     */
    public static void restore(Context context) {
        if (recorded == null) {
            return;
        }
        byte[] command = new byte[20];
        command[0] = 0x20;
        command[1] = recorded[4];
        command[2] = recorded[5];
        command[3] = recorded[6];
        command[4] = 0x02;
        // Recorded bytes 8 to 13 become command bytes 5 to 10; command bytes 11 to 17 stay zero.
        System.arraycopy(recorded, 8, command, 5, 6);
        command[18] = (byte) sequence++;
        // Byte 19 is the sum of bytes 0 to 18, kept to 8 bits by byte overflow; e.g. a sum of
        // 0x1A3 leaves 0xA3.
        for (int i = 0; i < 19; i++) {
            command[19] += command[i];
        }
        ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                .doAction(context, "remote_action_by_bluetooth_send_byte_array_with_callback", "byte_array", command);
    }
}
