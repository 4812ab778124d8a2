/*
 * Builds the byte arrays written to the gamepad and turns screen positions into the one-byte
 * coordinates they carry. All 4-byte commands come from one private builder. Config data goes out
 * as frameMarker(true), then packFrame frames in index order, then frameMarker(false). The
 * coordinate helpers read the system display metrics on each call and scale x by the long side and
 * y by the short side, so results do not depend on orientation.
 */
package com.android.motionelf;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.event.BluetoothConnectStateEvent;

import java.util.List;

/**
 * Commands written to the gamepad, config frames and screen scaling.
 * <p>
 * Commands are 4 bytes, 0x14 then the group: 01 app connect; 02 UART (01 test, 02 game, 00 quit
 * with the bonding flag); 03 T mode (01 touch, 02 UART test, 03 UART, 00 quit UART); 04 config
 * ('M' or 'H'). Config frames are 20 bytes: FD A0 (start), FD A1 group index + 16 data bytes,
 * FD A2 (end). Points are sent as bytes, 0-255 across the screen's long and short side.
 */
public class DriverCommands {

    /**
     * Reference width for getScaleFactor; a 2340-pixel-wide window gives 2340 / 1920 = 1.21875.
     */
    private static final float DESIGN_WIDTH = 1920f;

    /**
     * Each int keeps only its low 8 bits, so callers pass 0..255; a char such as 'M' becomes its
     * ASCII code.
     */
    private static byte[] command(int group, int value, int extra) {
        return new byte[]{0x14, (byte) group, (byte) value, (byte) extra};
    }

    public static byte[] getAppConnectCommand() {
        return command(0x01, 0x00, 0x00);
    }

    public static byte[] getUartTestModeCommand() {
        return command(0x02, 0x01, 0x00);
    }

    public static byte[] getUartGameModeCommand() {
        return command(0x02, 0x02, 0x00);
    }

    public static byte[] getQuitUartModeCommand(boolean bondingEnabled) {
        return command(0x02, 0x00, bondingEnabled ? 1 : 0);
    }

    public static byte[] getTModeTouchCommand() {
        return command(0x03, 0x01, 0x00);
    }

    public static byte[] getTModeUartTestModeCommand() {
        return command(0x03, 0x02, 0x00);
    }

    public static byte[] getTModeUartModeCommand() {
        return command(0x03, 0x03, 0x00);
    }

    public static byte[] getTModeQuitUartModeCommand() {
        return command(0x03, 0x00, 0x00);
    }

    public static byte[] getConfigCommandM() {
        return command(0x04, 'M', 0x00);
    }

    public static byte[] getConfigCommandH() {
        return command(0x04, 'H', 0x00);
    }

    public static byte[] frameMarker(boolean start) {
        // The other 18 bytes stay zero, so the start and end markers differ only in byte 1.
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xfd;
        frame[1] = (byte) (start ? 0xa0 : 0xa2);
        return frame;
    }

    /**
     * block must hold at most 16 bytes because data starts at byte 4 of a 20-byte frame; a longer
     * block throws ArrayIndexOutOfBoundsException, and a shorter one leaves the tail zero.
     */
    public static byte[] packFrame(List<Byte> block, int group, int index) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xfd;
        frame[1] = (byte) 0xa1;
        frame[2] = (byte) group;
        frame[3] = (byte) index;
        for (int i = 0; i < block.size(); i++) {
            frame[4 + i] = block.get(i);
        }
        return frame;
    }

    /**
     * Header byte 15: the device mode the scheme is for.
     */
    public static int headerCode(int mode) {
        return mode;
    }

    /**
     * Macros run on the gamepad only in T mode; the PC driver runs them otherwise.
     */
    public static boolean needsMacros(BluetoothConnectStateEvent connectEvent) {
        // A null event counts as not T mode, so no macros are sent.
        return connectEvent != null && connectEvent.isTMode();
    }

    private static DisplayMetrics screen() {
        return Resources.getSystem().getDisplayMetrics();
    }

    private static int longSide() {
        // Taking the max and min of width and height makes the sides independent of the current
        // rotation.
        return Math.max(screen().widthPixels, screen().heightPixels);
    }

    private static int shortSide() {
        return Math.min(screen().widthPixels, screen().heightPixels);
    }

    /**
     * Long side over short side: a length in x units is this many y units.
     */
    public static float getScale() {
        // For a 2340 x 1080 screen this is 2340 / 1080 ≈ 2.167.
        return longSide() / (float) shortSide();
    }

    public static float getScaleFactor(int width) {
        return width / DESIGN_WIDTH;
    }

    public static byte scaleX(float x, int startX, int width) {
        // x is a fraction of the window width, added after startX, and the pixel is mapped to
        // 0..255 over the long side. With startX 0, width 2340 and x 0.5 on a 2340-pixel side:
        // 1170 * 255 / 2340 = 127.5. That rounds to 128 and is stored as the signed byte -128,
        // bits 0x80; results past 255 wrap in the cast.
        return (byte) Math.round((startX + x * width) * 255f / longSide());
    }

    public static byte scaleY(float y, int startY, int height) {
        // With startY 0, height 1080 and y 0.25 on a 1080-pixel short side: 270 * 255 / 1080 =
        // 63.75, rounded to 64.
        return (byte) Math.round((startY + y * height) * 255f / shortSide());
    }

    /**
     * Horizontal end of a swipe of range (window units) in direction angle, in screen units.
     */
    public static float arcX(int angle, int range, int width, int startX) {
        // angle is in degrees and the result is a length, not a position. Angle 0, range 100 and a
        // width equal to the long side give 100; angle 90 gives nearly 0.
        return (float) (range * Math.cos(Math.toRadians(angle)) * width / longSide());
    }

    public static float arcY(int angle, int range, int height, int startY) {
        return (float) (range * Math.sin(Math.toRadians(angle)) * height / shortSide());
    }

    /**
     * Air-mouse packet with a position: byte 0 is 1, x and y (window pixels) in bytes 1-2 and 3-4.
     */
    public static boolean isMousePositionPacket(byte[] value) {
        // Only byte 0 is read here; getMouseX and getMouseY need at least five bytes.
        return value[0] == 0x01;
    }

    public static int getMouseX(byte[] value, int startX) {
        // Bytes 1-2 are read big-endian and unsigned, so 0x01, 0x2C gives 300. Masking with 0xff
        // keeps 0x90 at 144 instead of a negative value.
        return startX + ((value[1] & 0xff) << 8 | (value[2] & 0xff));
    }

    public static int getMouseY(byte[] value, int startY) {
        return startY + ((value[3] & 0xff) << 8 | (value[4] & 0xff));
    }

    /**
     * A float editor closed; the service restores the windows it hid.
     */
    public static void onFloatWindowClosed(Context context) {
        ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                .sendFloatAction(context, "float_window_action_float_window_closed");
    }
}
