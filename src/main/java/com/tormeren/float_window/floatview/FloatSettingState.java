/*
 * Plain static fields, shared across the process and not synchronized; the owner sets them before
 * the editor reads them.
 */
package com.tormeren.float_window.floatview;

/**
 * State the key editor reads from its owner: whether the first-use guide is still to be shown,
 * and how many macros the game's config holds.
 */
public class FloatSettingState {

    public static boolean showGuide;

    public static int macroCount;
}
