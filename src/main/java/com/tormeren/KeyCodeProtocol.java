/*
 * Decodes 20-byte gamepad packets into kinds, button states and stick values, and translates
 * editor key codes and types into the device's codes. Every packet test goes through kind, which
 * rejects null and wrong-length arrays. Every button test goes through one bit helper that reads a
 * fixed byte and mask. The public key lists give on-screen positions for each key page, matched by
 * index. The map functions keep no state.
 */
package com.tormeren;

import com.tormeren.data.bean.CFGSubPropertyMacro;

/**
 * The gamepad's packets and key codes.
 * <p>
 * A 20-byte packet carries its kind in byte 10 and the model's absolute type in byte 13. Key
 * report (kind 1): sticks in bytes 0-3 (0x80 centre), buttons as bits of bytes 4, 5, 8 and 9,
 * triggers in bytes 6 and 7; bit 0x80 of byte 9 is set while the gamepad talks to the PC driver
 * (socket mode). State (kind 2): mode in byte 11 (0 driver, 1 T mode, 3 T mode for Mi8
 * developer), 0xFD in byte 18 while touch is on. Air mouse (kind 3): see DriverCommands.
 * Keyboard-mouse (kind 4): byte 9 bit 0x40 USB plugged, bit 0x80 keyboard-mouse mode. In UART test
 * mode the gamepad sends the first 14 bytes of each key report.
 * <p>
 * Key codes follow the button bits: byte 4 bits 0-7 are 0 A, 1 B, 2 X, 3 Y, 4 LB, 5 RB, 6 LT,
 * 7 RT; byte 5 bits 0-7 are 8 L3, 9 R3, 10 Select, 11 Start, 12 Up, 13 Down, 14 Left, 15 Right;
 * byte 8 bit 4 is 18 Back, bit 3 19 Home, bit 0 20 Menu; byte 9 bits 0-5 are 37 C, 38 Z,
 * 39 M1 .. 42 M4. 116 is the mouse, 240 and 241 the joysticks.
 */
public class KeyCodeProtocol {

    /**
     * These are values of byte 10; kind returns -1 for anything that is not a 20-byte array, which
     * matches none of them.
     */
    private static final int KIND_KEY = 1;
    private static final int KIND_STATE = 2;
    private static final int KIND_MOUSE = 3;
    private static final int KIND_KEYBOARD_MOUSE = 4;

    /**
     * Each key list pairs by index with its X and Y lists, so all three must keep the same length;
     * joystickKeys puts 240 at (200, 700).
     */
    public static final int[] joystickKeys = {240, 241, 116, 999};
    public static final float[] joystickKeyX = {200, 1400, 1700, 1800};
    public static final float[] joystickKeyY = {700, 500, 200, 900};
    /**
     * The mode-2 page holds only the left stick 240 and keys 0-7.
     */
    public static final int[] mode2Keys = {240, 0, 1, 2, 3, 4, 5, 6, 7};
    public static final float[] mode2KeyX = {200, 1600, 1700, 1500, 1600, 300, 1500, 400, 1400};
    public static final float[] mode2KeyY = {700, 800, 700, 700, 600, 300, 300, 200, 200};
    /**
     * Page 1 holds both sticks and keys 0-9. Page 2 holds the rest of bytes 5 and 8 plus C, Z, M1
     * and M2. Page 3 lays out M3, M4, the mouse and most keys again in two rows of twelve, at y
     * 400 and 600.
     */
    public static final int[] page1Keys = {240, 241, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final float[] page1KeyX = {200, 1400, 1600, 1700, 1500, 1600, 300, 1500, 400, 1400, 350, 1450};
    public static final float[] page1KeyY = {700, 500, 800, 700, 700, 600, 300, 300, 200, 200, 900, 900};
    public static final int[] page2Keys = {10, 11, 18, 19, 20, 12, 13, 14, 15, 37, 38, 39, 40};
    public static final float[] page2KeyX = {800, 1100, 950, 950, 950, 500, 500, 420, 580, 700, 1200, 700, 1200};
    public static final float[] page2KeyY = {400, 400, 300, 500, 600, 600, 760, 680, 680, 800, 800, 900, 900};
    public static final int[] page3Keys = {41, 42, 116, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 18, 19, 20, 37, 38};
    public static final float[] page3KeyX = {200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300,
            200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300};
    public static final float[] page3KeyY = {400, 400, 400, 400, 400, 400, 400, 400, 400, 400, 400, 400,
            600, 600, 600, 600, 600, 600, 600, 600, 600, 600, 600, 600};

    private static int kind(byte[] value) {
        // Byte 10 is compared as a signed byte, which does not affect kinds 1-4.
        return value != null && value.length == 20 ? value[10] : -1;
    }

    public static boolean isKeyPacket(byte[] value) {
        return kind(value) == KIND_KEY;
    }

    public static boolean isDeviceStatePacket(byte[] value) {
        return kind(value) == KIND_STATE;
    }

    public static boolean isMousePacket(byte[] value) {
        return kind(value) == KIND_MOUSE;
    }

    public static boolean isKeyboardMouseData(byte[] value) {
        return kind(value) == KIND_KEYBOARD_MOUSE;
    }

    /**
     * Key reports go on to the PC driver.
     */
    public static boolean isSocketData(byte[] value) {
        // This is the same test as isKeyPacket, so every key report is forwarded.
        return isKeyPacket(value);
    }

    /**
     * isSocketMode and isKeyboardMouseMode both test bit 0x80 of the byte passed in; the packet
     * kind it came from decides the meaning.
     */
    public static boolean isSocketMode(byte b) {
        return (b & 0x80) != 0;
    }

    public static boolean isKeyboardMouseMode(byte b) {
        return (b & 0x80) != 0;
    }

    public static int getUsbState(byte b) {
        // 1 while bit 0x40 is set, else 0.
        return (b & 0x40) != 0 ? 1 : 0;
    }

    private static boolean bit(byte[] data, int index, int mask) {
        // There is no length check, so data must reach the index. In UART test mode the 14-byte
        // reports still cover bytes 4-9.
        return (data[index] & mask) != 0;
    }

    public static boolean isAPressed(byte[] data) {
        return bit(data, 4, 0x01);
    }

    public static boolean isBPressed(byte[] data) {
        return bit(data, 4, 0x02);
    }

    public static boolean isXPressed(byte[] data) {
        return bit(data, 4, 0x04);
    }

    public static boolean isYPressed(byte[] data) {
        return bit(data, 4, 0x08);
    }

    public static boolean isLbPressed(byte[] data) {
        return bit(data, 4, 0x10);
    }

    public static boolean isRbPressed(byte[] data) {
        return bit(data, 4, 0x20);
    }

    public static boolean isLtPressed(byte[] data) {
        return bit(data, 4, 0x40);
    }

    public static boolean isRtPressed(byte[] data) {
        return bit(data, 4, 0x80);
    }

    public static boolean isL3Pressed(byte[] data) {
        return bit(data, 5, 0x01);
    }

    public static boolean isR3Pressed(byte[] data) {
        return bit(data, 5, 0x02);
    }

    public static boolean isSelectPressed(byte[] data) {
        return bit(data, 5, 0x04);
    }

    public static boolean isStartPressed(byte[] data) {
        return bit(data, 5, 0x08);
    }

    public static boolean isUpPressed(byte[] data) {
        return bit(data, 5, 0x10);
    }

    public static boolean isDownPressed(byte[] data) {
        return bit(data, 5, 0x20);
    }

    public static boolean isLeftPressed(byte[] data) {
        return bit(data, 5, 0x40);
    }

    public static boolean isRightPressed(byte[] data) {
        return bit(data, 5, 0x80);
    }

    public static boolean isBackPressed(byte[] data) {
        return bit(data, 8, 0x10);
    }

    public static boolean isHomePressed(byte[] data) {
        return bit(data, 8, 0x08);
    }

    public static boolean isMenuPressed(byte[] data) {
        return bit(data, 8, 0x01);
    }

    public static boolean isCPressed(byte[] data) {
        return bit(data, 9, 0x01);
    }

    public static boolean isZPressed(byte[] data) {
        return bit(data, 9, 0x02);
    }

    public static boolean isM1Pressed(byte[] data) {
        return bit(data, 9, 0x04);
    }

    public static boolean isM2Pressed(byte[] data) {
        return bit(data, 9, 0x08);
    }

    public static boolean isM3Pressed(byte[] data) {
        return bit(data, 9, 0x10);
    }

    public static boolean isM4Pressed(byte[] data) {
        return bit(data, 9, 0x20);
    }

    private static float axis(byte[] data, int index) {
        // The byte is read unsigned and centred on 0x80: 0x80 gives 0, 0x00 gives -1 and 0xFF
        // gives 127/128 ≈ 0.992, so the range is not symmetric.
        return ((data[index] & 0xff) - 0x80) / 128f;
    }

    public static float getLeftJoystickX(byte[] data) {
        return axis(data, 0);
    }

    public static float getLeftJoystickY(byte[] data) {
        return axis(data, 1);
    }

    public static float getRightJoystickX(byte[] data) {
        return axis(data, 2);
    }

    public static float getRightJoystickY(byte[] data) {
        return axis(data, 3);
    }

    private static boolean still(byte[] data, int index) {
        // Both axes of a stick must be within 0.1 of centre, which holds for raw bytes 116 to 140.
        return Math.abs(axis(data, index)) < 0.1f && Math.abs(axis(data, index + 1)) < 0.1f;
    }

    public static boolean isLeftJoystickStill(byte[] data) {
        return still(data, 0);
    }

    public static boolean isRightJoystickStill(byte[] data) {
        return still(data, 2);
    }

    public static boolean isSelectKey(int keyCode, int keyMode) {
        // keyMode 1 turns these four tests off; any other mode compares the code only.
        return keyMode != 1 && keyCode == 10;
    }

    public static boolean isThumbLKey(int keyCode, int keyMode) {
        return keyMode != 1 && keyCode == 8;
    }

    public static boolean isF1Key(int keyCode, int keyMode) {
        return keyMode != 1 && keyCode == 39;
    }

    public static boolean isF2Key(int keyCode, int keyMode) {
        return keyMode != 1 && keyCode == 40;
    }

    /**
     * The sixteen keys of bytes 4 and 5, which every model has.
     */
    public static boolean isStandardKey(int keyCode) {
        return keyCode >= 0 && keyCode <= 15;
    }

    /**
     * Keys of the small model (Wee): no triggers and no stick clicks.
     */
    public static boolean isReducedKey(int keyCode) {
        // Keys 6-9 (LT, RT, L3, R3) are dropped, so isReducedKey(7) is false and isReducedKey(10)
        // is true.
        return isStandardKey(keyCode) && (keyCode < 6 || keyCode > 9);
    }

    public static boolean isDeviceType2Key(int keyCode) {
        // The standard sixteen keys plus C (37) and Z (38).
        return isStandardKey(keyCode) || keyCode == 37 || keyCode == 38;
    }

    /**
     * Firmware 5790 and newer keeps Back, Home and Menu for the system.
     */
    public static boolean isHiddenOnNewFirmware(int keyCode) {
        return keyCode >= 18 && keyCode <= 20;
    }

    /**
     * Older firmware has no C, Z and M keys.
     */
    public static boolean isHiddenOnOldFirmware(int keyCode) {
        return keyCode >= 37 && keyCode <= 42;
    }

    /**
     * Device code of a key; the gamepad numbers its keys from 1, joysticks and the mouse keep
     * their codes. -1 for a code the gamepad does not have.
     */
    public static int mapKeyId(int keyId) {
        if (keyId >= 0 && keyId <= 42) {
            // Codes shift by one, so A (0) becomes 1 and M4 (42) becomes 43; codes 16, 17 and
            // 21-36 lie in range and shift too.
            return keyId + 1;
        }
        // Any other code, such as 999 in joystickKeys, gives -1.
        return keyId == 116 || keyId == 240 || keyId == 241 ? keyId : -1;
    }

    /**
     * Device action of a key type from the editor: 1 tap, 2 swipe, 3 view, 4 view with right
     * stick, 5-7 joystick push, 8 and 10 joystick with fixed radius, 11 cursor, 34 view with
     * visual right stick.
     */
    public static int mapKeyType(int type) {
        // Editor types not listed, 34 among them, pass through unchanged; 8 and 10 share 23.
        switch (type) {
            case 1:
                return 30;
            case 2:
                return 33;
            case 3:
                return 11;
            case 4:
                return 31;
            case 5:
                return 20;
            case 6:
                return 21;
            case 7:
                return 22;
            case 8:
            case 10:
                return 23;
            case 11:
                return 32;
            default:
                return type;
        }
    }

    /**
     * Tap sub types 2-6 are the run keys 1-5; -1 leaves the key to mapKeyType.
     */
    public static int mapSubType(int subType) {
        // Sub type 2 gives run key 1 and 6 gives 5; 0, 1 and 7 or more give -1.
        return subType >= 2 && subType <= 6 ? subType - 1 : -1;
    }

    /**
     * Joystick type from the editor (1 and 11 move, 4 view, 6 radius only, 2 fixed) to the
     * device's 10, 11, 13 and 14.
     */
    public static int mapJsType(int type) {
        // Anything not listed, 2 included, falls to 14.
        switch (type) {
            case 1:
            case 11:
                return 10;
            case 4:
                return 11;
            case 6:
                return 13;
            default:
                return 14;
        }
    }

    /**
     * A macro step is sent as the action of its key type; 2 (a swipe) stays 2.
     */
    public static int getMacroKeyType(CFGSubPropertyMacro step) {
        // Type 2 stays 2 instead of the 33 that mapKeyType would give, while type 1 becomes 30;
        // step must not be null.
        return step.type == 2 ? 2 : mapKeyType(step.type);
    }
}
