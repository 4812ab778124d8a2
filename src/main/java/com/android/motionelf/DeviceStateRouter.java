/*
 * Derives the connected device's mode from incoming reports and forwards the results to the
 * provider at "/float/provider". In dispatchDeviceData, a 20-byte report is posted as a sticky
 * event and forwarded. A keyboard-mouse report updates the USB state and keyboardMouseMode, and a
 * socket report updates socketMode and forwards a rebuilt 33-byte frame. A combined mode is then
 * chosen from the device type and sent only when it changes. The four static fields persist
 * between calls, and resetDeviceState returns them all to -1.
 */
package com.android.motionelf;

import android.content.Context;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.DeviceHelper;
import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.common.AppLog;
import com.tormeren.data.event.DeviceTypeFrom20ByteEvent;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 设备状态路由器
 */
public class DeviceStateRouter {

    /**
     * -1 means unknown; 0 and 1 mean the mode is off or on as last reported.
     */
    private static int socketMode = -1;
    private static int keyboardMouseMode = -1;
    private static int deviceMode = -1;
    private static int keyboardMouseUsbState = -1;

    /**
     * 分发设备数据到各个处理器
     */
    public static void dispatchDeviceData(
            Context context,
            byte[] data,
            boolean isLeft,
            String deviceName) {

        // 分发到各个处理器
        if (data.length == 20) {
            HermesEventBus.getDefault().postSticky(new DeviceTypeFrom20ByteEvent(data[13]));
            DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
            baseProvider.sendRemoteBytes(context, "remote_action_get_abs_device_tpye_from_bytearray", "byte_array", data);
        }

        // USB state handling
        if (KeyCodeProtocol.isKeyboardMouseData(data)) {
            int usbState = KeyCodeProtocol.getUsbState(data[9]);
            // The USB state is sent only on change; the first report after a reset always sends,
            // because the cached value is -1.
            if (keyboardMouseUsbState != usbState) {
                keyboardMouseUsbState = usbState;
                DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                baseProvider.sendRemoteInt(context, "remote_action_change_keyboard_mouse_usb_state", "keyboard_mouse_usb_state", usbState);
            }

            if (KeyCodeProtocol.isKeyboardMouseMode(data[9])) {
                keyboardMouseMode = 1;
            } else {
                keyboardMouseMode = 0;
            }

            // A keyboard-mouse report also clears socket mode to 0.
            socketMode = 0;
        }

        // Socket mode handling
        if (KeyCodeProtocol.isSocketData(data)) {
            if (KeyCodeProtocol.isSocketMode(data[9])) {
                socketMode = 1;
            } else {
                socketMode = 0;
            }

            // 构建socket数据包
            byte[] frame = buildSocketFrame(data, isLeft);
            DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
            baseProvider.sendRemoteBytes(context, "remote_action_by_socket_send_byte_array", "byte_array", frame);
        }

        int type = DeviceHelper.getDeviceType(deviceName);
        int mode = -1;
        // Type 1 uses keyboardMouseMode and type 0 is fixed at 2. Other types use the shared value
        // when both agree, else whichever is positive, else -1. For example, socket 0 with
        // keyboard-mouse -1 yields -1.
        if (type == 1) {
            mode = keyboardMouseMode;
        } else if (type == 0) {
            mode = 2;
        } else {
            if (keyboardMouseMode == socketMode) {
                mode = socketMode;
            } else if (socketMode > 0) {
                mode = socketMode;
            } else if (keyboardMouseMode > 0) {
                mode = keyboardMouseMode;
            }
        }

        // Listeners are told only when the chosen mode differs from the cached one.
        if (deviceMode != mode) {
            deviceMode = mode;
            DeviceBaseProvider baseProvider =
                    (DeviceBaseProvider) ARouter.getInstance()
                            .build("/float/provider")
                            .navigation();
            baseProvider.sendRemoteInt(
                    context,
                    "remote_action_change_device_mode",
                    "device_mode",
                    deviceMode);
        }
    }

    /**
     * 构建Socket数据帧
     */
    private static byte[] buildSocketFrame(byte[] sourceData, boolean isLeft) {
        // Unwritten bytes of the 33-byte frame stay zero. A socket-mode report fills bytes 0–13
        // only; otherwise fields are reordered into a different layout that ends with 0x66 and a
        // side byte of 0x12 (left) or 0x11 (right).
        byte[] data = new byte[33];

        if (KeyCodeProtocol.isSocketMode(sourceData[9])) {
            data[0] = (byte) 0x41;
            data[1] = (byte) 0x04;
            data[2] = (byte) 0xfe;
            data[3] = (byte) 0x77;

            data[4] = sourceData[9];
            data[5] = sourceData[8];
            data[6] = sourceData[1];
            data[7] = sourceData[2];
            data[8] = sourceData[3];
            data[9] = sourceData[4];
            data[10] = sourceData[5];
            data[11] = sourceData[11];
            data[12] = sourceData[12];
            data[13] = sourceData[13];

        } else {
            data[0] = (byte) 0x41;
            data[1] = (byte) 0x04;
            data[2] = (byte) 0xfe;
            data[3] = (byte) 0x66;

            data[4] = 0x00;
            data[5] = sourceData[11];
            data[6] = sourceData[12];
            data[7] = sourceData[13];
            data[8] = sourceData[9];
            data[9] = sourceData[8];
            data[10] = sourceData[4];
            data[11] = sourceData[5];

            data[18] = sourceData[0];
            data[19] = 0x00;
            data[20] = sourceData[1];
            data[21] = 0x00;
            data[22] = sourceData[2];
            data[23] = sourceData[3];
            data[24] = sourceData[6];
            data[25] = sourceData[7];

            data[31] = (byte) 0x66;

            if (isLeft) {
                data[32] = (byte) 0x12;
            } else {
                data[32] = (byte) 0x11;
            }
        }

        return data;
    }

    /**
     * 重置设备状态
     */
    public static void resetDeviceState(Context context) {
        socketMode = -1;
        keyboardMouseMode = -1;
        deviceMode = -1;
        keyboardMouseUsbState = -1;
        // Logs -1, since the fields are cleared first.
        AppLog.log("DeviceMode:" + deviceMode);
        DeviceBaseProvider baseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        // Sends 0 while the cache stays -1, so the next dispatch that yields any mode other than
        // -1 notifies again.
        baseProvider.sendRemoteInt(context, "remote_action_change_device_mode", "device_mode", 0);
    }
}
