/*
 * Translates integer key codes to saved key names and back, and key names to icon resources, using
 * three static maps that the class initializer fills once. Every lookup first picks the keyboard
 * table for mode 1 and the gamepad table for any other mode, so one code can mean different keys:
 * code 4 is "LB" on a gamepad but "A" in mode 1. Icons are keyed by name rather than by code, so a
 * keyboard "A" and a gamepad "A" share one drawable. Names are unique within each table, so the
 * search from name to code has one answer.
 */
package com.tormeren.keymap;

import android.content.Context;

import com.tormeren.data.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Key codes, the key names saved in configs, and key icons. A device in mode 1 (keyboard and
 * mouse) reports HID keyboard usages (4 "A" to 82 "UP"), modifiers 100 to 106 and mouse buttons 108
 * to 111. In the other modes codes 0 to 42 are the gamepad's buttons (see KeyCodeProtocol). In
 * every mode 116 is the mouse and 240 and 241 are the left and right joysticks. A code without a
 * name is saved as "KEY_" + code.
 */
public class KeyConfigMapper {

    /**
     * Prefix for codes that have no table entry: convertKey(int, int) writes "KEY_50" for keyboard
     * code 50, and convertKey(String, int) reads the number after the prefix back, so unnamed keys
     * still round-trip.
     */
    private static final String UNNAMED = "KEY_";

    /**
     * Gamepad code to name, used for every mode except 1; codes 16, 17 and 21 to 36 have no entry.
     */
    private static final Map<Integer, String> GAMEPAD = new HashMap<>();
    /**
     * Mode 1 code to name; gaps such as 50, 70 to 72 and 107 fall back to the "KEY_" form.
     */
    private static final Map<Integer, String> KEYBOARD = new HashMap<>();
    /**
     * Name to drawable resource, shared by both tables; every name put in either table has an
     * entry here.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();

    static {
        // Names take consecutive codes from 0: A is 0, B is 1, and so on up to RIGHT at 15.
        put(GAMEPAD, 0, "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "L3", "R3", "SELECT", "START", "UP",
                "DOWN", "LEFT", "RIGHT");
        // BACK is 18, HOME is 19 and MENU is 20.
        put(GAMEPAD, 18, "BACK", "HOME", "MENU");
        // C is 37 through M4 at 42; C and Z also sit in the keyboard table under codes 6 and 29
        // and share their icons.
        put(GAMEPAD, 37, "C", "Z", "M1", "M2", "M3", "M4");
        // Letters take 4 to 29, the digits 1 to 9 and then 0 take 30 to 39, and ENTER through
        // BACKSLASH take 40 to 49.
        put(KEYBOARD, 4, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
                "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
                "ENTER", "ESC", "BACKSPACE", "TAB", "SPACE", "MINUS", "EQUAL", "LBRACKET", "RBRACKET",
                "BACKSLASH");
        // SEMICOLON starts at 51, so CAPSLOCK is 57 and F1 to F12 are 58 to 69; 50 is left
        // unnamed.
        put(KEYBOARD, 51, "SEMICOLON", "QUOTE", "GRAVE", "COMMA", "PERIOD", "SLASH", "CAPSLOCK",
                "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12");
        // INSERT is 73, HOME 74 and PAGEUP 75, on through UP at 82.
        put(KEYBOARD, 73, "INSERT", "HOME", "PAGEUP", "DELETE", "END", "PAGEDOWN", "RIGHT", "LEFT",
                "DOWN", "UP");
        // LCTRL is 100, on through RALT at 106.
        put(KEYBOARD, 100, "LCTRL", "LSHIFT", "LALT", "RCTRL", "WIN", "RSHIFT", "RALT");
        // MOUSE_RIGHT is 108, MOUSE_LEFT 109, MOUSE_SIDE 110 and MOUSE_MIDDLE 111.
        put(KEYBOARD, 108, "MOUSE_RIGHT", "MOUSE_LEFT", "MOUSE_SIDE", "MOUSE_MIDDLE");
        // The mouse and the joysticks get the same codes in both tables, so their names and titles
        // do not depend on the mode.
        for (Map<Integer, String> table : Arrays.asList(GAMEPAD, KEYBOARD)) {
            put(table, 116, "MOUSE");
            put(table, 240, "LS", "RS");
        }
        // Each icon is found by the name the table gives. A new key therefore needs a table entry
        // and an icon entry with the identical name, or it shows the default icon.
        icon("A", R.drawable.key_a);
        icon("B", R.drawable.key_b);
        icon("C", R.drawable.key_c);
        icon("X", R.drawable.key_x);
        icon("Y", R.drawable.key_y);
        icon("Z", R.drawable.key_z);
        icon("LB", R.drawable.key_lb);
        icon("RB", R.drawable.key_rb);
        icon("LT", R.drawable.key_lt);
        icon("RT", R.drawable.key_rt);
        icon("SELECT", R.drawable.key_select);
        icon("START", R.drawable.key_start);
        icon("HOME", R.drawable.key_home);
        icon("L3", R.drawable.key_l3);
        icon("R3", R.drawable.key_r3);
        icon("BACK", R.drawable.key_back);
        icon("MENU", R.drawable.key_menu);
        icon("M1", R.drawable.key_m1);
        icon("M2", R.drawable.key_m2);
        icon("UP", R.drawable.key_up);
        icon("DOWN", R.drawable.key_down);
        icon("LEFT", R.drawable.key_left);
        icon("RIGHT", R.drawable.key_right);
        icon("M3", R.drawable.key_m3);
        icon("M4", R.drawable.key_m4);
        icon("D", R.drawable.key_d);
        icon("E", R.drawable.key_e);
        icon("F", R.drawable.key_f);
        icon("G", R.drawable.key_g);
        icon("H", R.drawable.key_h);
        icon("I", R.drawable.key_i);
        icon("J", R.drawable.key_j);
        icon("K", R.drawable.key_k);
        icon("L", R.drawable.key_l);
        icon("M", R.drawable.key_m);
        icon("N", R.drawable.key_n);
        icon("O", R.drawable.key_o);
        icon("P", R.drawable.key_p);
        icon("Q", R.drawable.key_q);
        icon("R", R.drawable.key_r);
        icon("S", R.drawable.key_s);
        icon("T", R.drawable.key_t);
        icon("U", R.drawable.key_u);
        icon("V", R.drawable.key_v);
        icon("W", R.drawable.key_w);
        icon("1", R.drawable.key_1);
        icon("2", R.drawable.key_2);
        icon("3", R.drawable.key_3);
        icon("4", R.drawable.key_4);
        icon("5", R.drawable.key_5);
        icon("6", R.drawable.key_6);
        icon("7", R.drawable.key_7);
        icon("8", R.drawable.key_8);
        icon("9", R.drawable.key_9);
        icon("0", R.drawable.key_0);
        icon("ENTER", R.drawable.key_enter);
        icon("ESC", R.drawable.key_esc);
        icon("BACKSPACE", R.drawable.key_backspace);
        icon("TAB", R.drawable.key_tab);
        icon("SPACE", R.drawable.key_space);
        icon("MINUS", R.drawable.key_minus);
        icon("EQUAL", R.drawable.key_equal);
        icon("LBRACKET", R.drawable.key_lbracket);
        icon("RBRACKET", R.drawable.key_rbracket);
        icon("BACKSLASH", R.drawable.key_backslash);
        icon("SEMICOLON", R.drawable.key_semicolon);
        icon("QUOTE", R.drawable.key_quote);
        icon("GRAVE", R.drawable.key_grave);
        icon("COMMA", R.drawable.key_comma);
        icon("PERIOD", R.drawable.key_period);
        icon("SLASH", R.drawable.key_slash);
        icon("CAPSLOCK", R.drawable.key_capslock);
        icon("F1", R.drawable.key_f1);
        icon("F2", R.drawable.key_f2);
        icon("F3", R.drawable.key_f3);
        icon("F4", R.drawable.key_f4);
        icon("F5", R.drawable.key_f5);
        icon("F6", R.drawable.key_f6);
        icon("F7", R.drawable.key_f7);
        icon("F8", R.drawable.key_f8);
        icon("F9", R.drawable.key_f9);
        icon("F10", R.drawable.key_f10);
        icon("F11", R.drawable.key_f11);
        icon("F12", R.drawable.key_f12);
        icon("INSERT", R.drawable.key_insert);
        icon("PAGEUP", R.drawable.key_pageup);
        icon("DELETE", R.drawable.key_delete);
        icon("END", R.drawable.key_end);
        icon("PAGEDOWN", R.drawable.key_pagedown);
        icon("LCTRL", R.drawable.key_lctrl);
        icon("LSHIFT", R.drawable.key_lshift);
        icon("LALT", R.drawable.key_lalt);
        icon("RCTRL", R.drawable.key_rctrl);
        icon("WIN", R.drawable.key_win);
        icon("RSHIFT", R.drawable.key_rshift);
        icon("RALT", R.drawable.key_ralt);
        icon("MOUSE_RIGHT", R.drawable.key_mouse_right);
        icon("MOUSE_LEFT", R.drawable.key_mouse_left);
        icon("MOUSE_SIDE", R.drawable.key_mouse_side);
        icon("MOUSE_MIDDLE", R.drawable.key_mouse_middle);
        icon("MOUSE", R.drawable.key_mouse);
        icon("LS", R.drawable.key_ls);
        icon("RS", R.drawable.key_rs);
    }

    /**
     * Gives names to consecutive codes starting at firstCode; a later call over an overlapping
     * range replaces the earlier names.
     */
    private static void put(Map<Integer, String> table, int firstCode, String... names) {
        for (int i = 0; i < names.length; i++) {
            table.put(firstCode + i, names[i]);
        }
    }

    private static void icon(String name, int res) {
        ICONS.put(name, res);
    }

    /**
     * Any mode other than 1, including unknown values, selects the gamepad table.
     */
    private static Map<Integer, String> table(int mode) {
        return mode == 1 ? KEYBOARD : GAMEPAD;
    }

    /**
     * The name under which a key code is saved in configs.
     */
    public static String convertKey(int keyCode, int mode) {
        // An unknown code is not an error: code 99 in mode 1 yields "KEY_99".
        String name = table(mode).get(keyCode);
        return name != null ? name : UNNAMED + keyCode;
    }

    /**
     * The key code of a saved key name; -1 for no key (null or "").
     */
    public static int convertKey(String keyName, int mode) {
        // An empty name means the slot has no key assigned, and that is signalled by -1.
        if (keyName == null || keyName.isEmpty()) {
            return -1;
        }
        // This check runs before the table search, so "KEY_" names are read as numbers in any
        // mode. If the rest is not a number, Integer.parseInt throws NumberFormatException.
        if (keyName.startsWith(UNNAMED)) {
            return Integer.parseInt(keyName.substring(UNNAMED.length()));
        }
        // A linear search over the table. A name found only in the other mode's table, such as
        // "ESC" in gamepad mode, gives -1.
        for (Map.Entry<Integer, String> entry : table(mode).entrySet()) {
            if (entry.getValue().equals(keyName)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * The key's name as the title of its settings window; the joysticks get their full names.
     */
    public static String getKeyTitle(Context context, int keyCode, int mode) {
        // The code is checked before the table, so the joystick titles come from string resources
        // in every mode.
        if (keyCode == 240) {
            return context.getString(R.string.key_title_left_joystick);
        } else if (keyCode == 241) {
            return context.getString(R.string.key_title_right_joystick);
        }
        return convertKey(keyCode, mode);
    }

    /**
     * The prompt shown while waiting for a key press on the device.
     */
    public static CharSequence getWaitClickText(Context context, int mode) {
        return context.getText(mode == 1 ? R.string.wait_click_keyboard_mouse : R.string.wait_click_gamepad);
    }

    /**
     * The icon of a key; flymapping_after_def for a key without one. Every device type shares the
     * icon set, so deviceType does not change it.
     */
    public static int getKeyIconRes(int keyCode, String deviceType, int mode) {
        // A code without a name gives a null name, and HashMap.get returns null for it, so unnamed
        // codes also reach the default icon.
        Integer res = ICONS.get(table(mode).get(keyCode));
        return res != null ? res : R.drawable.flymapping_after_def;
    }

    /**
     * The greyed icon of a key the connected device cannot use.
     */
    public static int getDisabledIconRes(int keyCode) {
        // The same grey drawable is returned for every code.
        return R.drawable.key_gray;
    }
}
