/*
 * Maps a device position (0 to 7, ordered as in the class comment) to Android resource ids for
 * icons, names, DFU notices and GIFs, and to step-by-step connection guides. Each guide is a set
 * of parallel arrays indexed by step; connectStepInfo and keyboardMouseStepInfo copy one step's
 * entries into a new ConnectStepInfo and flag the final step as last. The itemN tables instead
 * hold one entry per position and are read through item1Info to item6Info. Array lookups throw on
 * an out-of-range index, while the switch lookups return -1 or an empty ConnectStepInfo.
 */
package com.tormeren.device_manager;

import com.tormeren.device_manager.ui.device_connect.ConnectStepInfo;

/**
 * Device positions: 0 Wasp A, 1 Q1, 2 Wee2, 3 Apex, 4 X8, 5 D1, 6 Wee, 7 X9.
 */
public class DeviceResources {

    /**
     * Kept in device-position order, so getDeviceImage(4) returns the X8 icon.
     */
    public static final int[] deviceIcons = {
            R.drawable.device_ic_wasp_a,
            R.drawable.device_ic_q1,
            R.drawable.device_ic_wee2,
            R.drawable.device_ic_apex,
            R.drawable.device_ic_x8,
            R.drawable.device_ic_d1,
            R.drawable.device_ic_wee,
            R.drawable.device_ic_x9,
    };

    /**
     * Indexes the array with no range check: a position below 0 or above 7 throws
     * ArrayIndexOutOfBoundsException instead of returning -1 as simpleIconRes does.
     */
    public static int getDeviceImage(int position) {
        return deviceIcons[position];
    }

    /**
     * Also in device-position order and parallel to deviceIcons, so index 5 is the D1 name.
     */
    public static final int[] deviceNames = {
            R.string.device_name_wasp_a,
            R.string.device_name_q1,
            R.string.device_name_wee2,
            R.string.device_name_apex,
            R.string.device_name_x8,
            R.string.device_name_d1,
            R.string.device_name_wee,
            R.string.device_name_x9,
    };

    /**
     * Not in device-position order: index 0 is Q1 and the Wasp and D1 entries sit at 6 and 7, so
     * read it through dfuNoticeRes rather than by position; reordering it means rewriting that
     * switch.
     */
    public static final int[] dfuNotices = {
            R.string.q1_dfu_notice,
            R.string.wee_dfu_notice,
            R.string.wee2_dfu_notice,
            R.string.apex_dfu_notice,
            R.string.x8_dfu_notice,
            R.string.x9_dfu_notice,
            R.string.wasp_dfu_notice,
            R.string.d1_dfu_notice,
    };

    /**
     * Shares the order of dfuNotices, so dfuGifRes uses the same index translation; the two arrays
     * have to be kept in step.
     */
    public static final int[] dfuGifs = {
            R.drawable.device_gif_dfu_q1,
            R.drawable.device_gif_dfu_wee,
            R.drawable.device_gif_dfu_wee2,
            R.drawable.device_gif_dfu_apex,
            R.drawable.device_gif_dfu_x8,
            R.drawable.device_gif_dfu_x9,
            R.drawable.device_gif_dfu_wasp,
            R.drawable.device_gif_dfu_d1,
    };

    // Q1
    public static final int[] q1ConnectActions = {
            R.string.q1_connect_step_1_action,
            R.string.q1_connect_step_2_action
    };

    /**
     * Each connect flow is four parallel arrays (actions, states, GIFs, notices) indexed by step,
     * and connectStepInfo reads all four with the same mainStep, so their lengths must match; Q1
     * has two steps.
     */
    public static final int[] q1ConnectStates = {
            R.string.q1_connect_step_1_state,
            R.string.q1_connect_step_2_state,
    };

    public static final int[] q1ConnectGifs = {
            R.drawable.device_gif_q1_1,
            R.drawable.device_gif_q1_2,
    };

    /**
     * Every connect notices array ends with empty_holder, so the final step of each flow shows
     * that placeholder instead of a notice.
     */
    public static final int[] q1ConnectNotices = {
            R.string.q1_connect_step_1_notice,
            R.string.empty_holder,
    };

    // Q1 键鼠模式
    public static final int[] q1KeyboardMouseActions = {
            R.string.q1_keyboard_mouse_step_1_action
    };

    /**
     * Q1's keyboard-mouse flow has a single step and no notices array, so step 0 is also its last
     * step.
     */
    public static final int[] q1KeyboardMouseStates = {
            R.string.q1_keyboard_mouse_step_1_state,
    };

    public static final int[] q1KeyboardMouseGifs = {
            R.drawable.device_gif_q1_keyboard_mouse_1,
    };

    //weewee
    public static final int[] weeConnectActions = {
            R.string.wee_connect_step_1_action,
            R.string.wee_connect_step_2_action,
            R.string.wee_connect_step_3_action
    };

    public static final int[] weeConnectStates = {
            R.string.wee_connect_step_1_state,
            R.string.wee_connect_step_2_state,
            R.string.wee_connect_step_3_state,
    };

    /**
     * The first two Wee steps reuse the Wee2 animations; only the third step has a Wee-specific
     * GIF.
     */
    public static final int[] weeConnectGifs = {
            R.drawable.device_gif_wee2_1,
            R.drawable.device_gif_wee2_2,
            R.drawable.device_gif_wee_3,
    };

    public static final int[] weeConnectNotices = {
            R.string.wee_connect_step_1_notice,
            R.string.wee_connect_step_2_notice,
            R.string.empty_holder,
    };

    // Wee2
    public static final int[] wee2ConnectActions = {
            R.string.wee2_connect_step_1_action,
            R.string.wee2_connect_step_2_action,
            R.string.wee2_connect_step_3_action
    };

    public static final int[] wee2ConnectStates = {
            R.string.wee2_connect_step_1_state,
            R.string.wee2_connect_step_2_state,
            R.string.wee2_connect_step_3_state,
    };

    public static final int[] wee2ConnectGifs = {
            R.drawable.device_gif_wee2_1,
            R.drawable.device_gif_wee2_2,
            R.drawable.device_gif_wee2_3,
    };

    public static final int[] wee2ConnectNotices = {
            R.string.wee2_connect_step_1_notice,
            R.string.wee2_connect_step_2_notice,
            R.string.empty_holder,
    };

    // Wee2 键鼠模式
    public static final int[] wee2KeyboardMouseActions = {
            R.string.wee2_keyboard_mouse_step_1_action,
            R.string.wee2_connect_step_2_action,
            R.string.wee2_connect_step_3_action
    };

    /**
     * Only the first step has its own keyboard-mouse strings; steps two and three reuse the normal
     * Wee2 state and action strings, while all three GIFs are keyboard-mouse specific.
     */
    public static final int[] wee2KeyboardMouseStates = {
            R.string.wee2_keyboard_mouse_step_1_state,
            R.string.wee2_connect_step_2_state,
            R.string.wee2_connect_step_3_state,
    };

    public static final int[] wee2KeyboardMouseGifs = {
            R.drawable.device_gif_wee2_keyboard_mouse_1,
            R.drawable.device_gif_wee2_keyboard_mouse_2,
            R.drawable.device_gif_wee2_keyboard_mouse_3,
    };

    // Apex
    public static final int[] apexConnectActions = {
            R.string.apex_connect_step_1_action,
            R.string.apex_connect_step_2_action,
            R.string.apex_connect_step_3_action
    };

    public static final int[] apexConnectStates = {
            R.string.apex_connect_step_1_state,
            R.string.apex_connect_step_2_state,
            R.string.apex_connect_step_3_state,
    };

    public static final int[] apexConnectGifs = {
            R.drawable.device_gif_apex_1,
            R.drawable.device_gif_apex_2,
            R.drawable.device_gif_apex_3,
    };

    public static final int[] apexConnectNotices = {
            R.string.apex_connect_step_1_notice,
            R.string.apex_connect_step_2_notice,
            R.string.empty_holder,
    };

    // X8
    public static final int[] x8ConnectActions = {
            R.string.x8_connect_step_1_action,
            R.string.x8_connect_step_2_action,
            R.string.x8_connect_step_3_action
    };

    public static final int[] x8ConnectStates = {
            R.string.x8_connect_step_1_state,
            R.string.x8_connect_step_2_state,
            R.string.x8_connect_step_3_state,
    };

    public static final int[] x8ConnectGifs = {
            R.drawable.device_gif_x8_1,
            R.drawable.device_gif_x8_2,
            R.drawable.device_gif_x8_3,
    };

    public static final int[] x8ConnectNotices = {
            R.string.x8_connect_step_1_notice,
            R.string.x8_connect_step_2_notice,
            R.string.empty_holder,
    };

    // X9
    public static final int[] x9ConnectActions = {
            R.string.x9_connect_step_1_action,
            R.string.x9_connect_step_2_action,
    };

    /**
     * X9 has two steps, so connectStepInfo(7, 1) is flagged last, while Apex and X8 need mainStep
     * 2.
     */
    public static final int[] x9ConnectStates = {
            R.string.x9_connect_step_1_state,
            R.string.x9_connect_step_2_state,
    };

    public static final int[] x9ConnectGifs = {
            R.drawable.device_gif_x9_1,
            R.drawable.device_gif_x9_2,
    };

    public static final int[] x9ConnectNotices = {
            R.string.x9_connect_step_1_notice,
            R.string.empty_holder,
    };

    // Wasp
    public static final int[] waspAConnectActions = {
            R.string.wee_connect_step_1_action,
            R.string.wee_connect_step_2_action,
            R.string.wee_connect_step_3_action
    };

    /**
     * Wasp A reuses the Wee action, state and notice strings and differs only in its GIFs, so
     * editing a wee_connect string changes both flows.
     */
    public static final int[] waspAConnectStates = {
            R.string.wee_connect_step_1_state,
            R.string.wee_connect_step_2_state,
            R.string.wee_connect_step_3_state,
    };

    public static final int[] waspAConnectGifs = {
            R.drawable.device_gif_wasp_a_1,
            R.drawable.device_gif_wasp_a_2,
            R.drawable.device_gif_wasp_a_3,
    };

    public static final int[] waspAConnectNotices = {
            R.string.wee_connect_step_1_notice,
            R.string.wee_connect_step_2_notice,
            R.string.empty_holder,
    };

    /**
     * Unlike the connect flows, each itemN table is indexed by device position with eight entries;
     * index 5 holds the str8 string and the D1 step drawable on the icons side.
     */
    public static final int[] item1Actions = {
            R.string.action_1_str1,
            R.string.action_1_str2,
            R.string.action_1_str3,
            R.string.action_1_str4,
            R.string.action_1_str5,
            R.string.action_1_str8,
            R.string.action_1_str6,
            R.string.action_1_str7
    };

    /**
     * item1 has no notices table, which is why item1Info sets only gif and action.
     */
    public static final int[] item1Icons = {
            R.drawable.device_item1_1,
            R.drawable.device_item1_2,
            R.drawable.device_item1_3,
            R.drawable.device_item1_4,
            R.drawable.device_item1_5,
            R.drawable.device_ic_d1_step_1,
            R.drawable.device_item1_6,
            R.drawable.device_item1_7,
    };

    public static final int[] item2Actions = {
            R.string.action_2_str1,
            R.string.action_2_str2,
            R.string.action_2_str3,
            R.string.action_2_str4,
            R.string.action_2_str5,
            R.string.action_2_str8,
            R.string.action_2_str6,
            R.string.action_2_str7
    };

    /**
     * The actions, notices and icons tables of one item are parallel by position, so a new device
     * needs an entry at the same index in each of them.
     */
    public static final int[] item2Notices = {
            R.string.notice_2_str1,
            R.string.notice_2_str2,
            R.string.notice_2_str3,
            R.string.notice_2_str4,
            R.string.notice_2_str5,
            R.string.notice_2_str8,
            R.string.notice_2_str6,
            R.string.notice_2_str7
    };

    public static final int[] item2Icons = {
            R.drawable.device_item2_1,
            R.drawable.device_item2_2,
            R.drawable.device_item2_3,
            R.drawable.device_item2_4,
            R.drawable.device_item2_5,
            R.drawable.device_ic_d1_step_2_3,
            R.drawable.device_item2_6,
            R.drawable.device_item2_7,
    };

    public static final int[] item3Actions = {
            R.string.action_3_str1,
            R.string.action_3_str2,
            R.string.action_3_str3,
            R.string.action_3_str4,
            R.string.action_3_str5,
            R.string.action_3_str8,
            R.string.action_3_str6,
            R.string.action_3_str7
    };

    public static final int[] item3Notices = {
            R.string.notice_3_str1,
            R.string.notice_3_str2,
            R.string.notice_3_str3,
            R.string.notice_3_str4,
            R.string.notice_3_str5,
            R.string.notice_3_str8,
            R.string.notice_3_str6,
            R.string.notice_3_str7
    };

    /**
     * Index 5 uses the same device_ic_d1_step_2_3 drawable as item2Icons, so D1 shows one picture
     * for both items.
     */
    public static final int[] item3Icons = {
            R.drawable.device_item3_1,
            R.drawable.device_item3_2,
            R.drawable.device_item3_3,
            R.drawable.device_item3_4,
            R.drawable.device_item3_5,
            R.drawable.device_ic_d1_step_2_3,
            R.drawable.device_item3_6,
            R.drawable.device_item3_7,
    };

    public static final int[] item4Actions = {
            R.string.action_4_str1,
            R.string.action_4_str2,
            R.string.action_4_str3,
            R.string.action_4_str4,
            R.string.action_4_str5,
            R.string.action_4_str8,
            R.string.action_4_str6,
            R.string.action_4_str7
    };

    public static final int[] item4Notices = {
            R.string.notice_4_str1,
            R.string.notice_4_str2,
            R.string.notice_4_str3,
            R.string.notice_4_str4,
            R.string.notice_4_str5,
            R.string.notice_4_str8,
            R.string.notice_4_str6,
            R.string.notice_4_str7,
            R.string.notice_4_str7
    };

    public static final int[] item4Icons = {
            R.drawable.device_item4_1,
            R.drawable.device_item4_2,
            R.drawable.device_item4_3,
            R.drawable.device_item4_4,
            R.drawable.device_item4_5,
            R.drawable.device_ic_d1_step_4,
            R.drawable.device_item4_6,
            R.drawable.device_item4_7,
    };

    public static final int[] item5Actions = {
            R.string.action_5_str1,
            R.string.action_5_str2,
            R.string.action_5_str3,
            R.string.action_5_str4,
            R.string.action_5_str5,
            R.string.action_5_str8,
            R.string.action_5_str6,
            R.string.action_5_str7
    };

    public static final int[] item5Notices = {
            R.string.notice_5_str1,
            R.string.notice_5_str2,
            R.string.notice_5_str3,
            R.string.notice_5_str4,
            R.string.notice_5_str5,
            R.string.notice_5_str8,
            R.string.notice_5_str6,
            R.string.notice_5_str7
    };

    public static final int[] item5Icons = {
            R.drawable.device_item5_1,
            R.drawable.device_item5_2,
            R.drawable.device_item5_3,
            R.drawable.device_item5_4,
            R.drawable.device_item5_5,
            R.drawable.device_ic_d1_step_5,
            R.drawable.device_item5_6,
            R.drawable.device_item5_7,
    };

    public static final int[] item6Actions = {
            R.string.action_6_str1,
            R.string.action_6_str2,
            R.string.action_6_str3,
            R.string.action_6_str4,
            R.string.action_6_str5,
            R.string.action_6_str8,
            R.string.action_6_str6,
            R.string.action_6_str7
    };

    public static final int[] item6Notices = {
            R.string.notice_6_str1,
            R.string.notice_6_str2,
            R.string.notice_6_str3,
            R.string.notice_6_str4,
            R.string.notice_6_str5,
            R.string.notice_6_str8,
            R.string.notice_6_str6,
            R.string.notice_6_str7
    };

    public static final int[] item6Icons = {
            R.drawable.device_item6_1,
            R.drawable.device_item6_2,
            R.drawable.device_item6_3,
            R.drawable.device_item6_4,
            R.drawable.device_item6_5,
            R.drawable.device_item6_7,
            R.drawable.device_item6_6,
            R.drawable.device_item6_7,
    };

    /**
     * Leaves notice, state and last as a new ConnectStepInfo has them; position indexes the arrays
     * directly, so a value outside 0 to 7 throws.
     */
    public static ConnectStepInfo item1Info(int position) {
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        connectStepInfo.gif = item1Icons[position];
        connectStepInfo.action = item1Actions[position];

        return connectStepInfo;
    }

    /**
     * Fills gif, notice and action from item2's three parallel tables; the order of these
     * assignments does not matter because each reads a separate array.
     */
    public static ConnectStepInfo item2Info(int position) {
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        connectStepInfo.gif = item2Icons[position];
        connectStepInfo.notice = item2Notices[position];
        connectStepInfo.action = item2Actions[position];

        return connectStepInfo;
    }

    public static ConnectStepInfo item3Info(int position) {
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        connectStepInfo.gif = item3Icons[position];
        connectStepInfo.action = item3Actions[position];
        connectStepInfo.notice = item3Notices[position];

        return connectStepInfo;
    }

    public static ConnectStepInfo item4Info(int position) {
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        connectStepInfo.gif = item4Icons[position];
        connectStepInfo.action = item4Actions[position];
        connectStepInfo.notice = item4Notices[position];

        return connectStepInfo;
    }

    public static ConnectStepInfo item5Info(int position) {
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        connectStepInfo.action = item5Actions[position];
        connectStepInfo.notice = item5Notices[position];
        connectStepInfo.gif = item5Icons[position];

        return connectStepInfo;
    }

    /**
     * For example, item6Info(5) yields action_6_str8, notice_6_str8 and the device_item6_7
     * drawable.
     */
    public static ConnectStepInfo item6Info(int position) {
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        connectStepInfo.action = item6Actions[position];
        connectStepInfo.notice = item6Notices[position];
        connectStepInfo.gif = item6Icons[position];

        return connectStepInfo;
    }

    /**
     * Position picks the flow and mainStep indexes its four arrays; last is set when mainStep is
     * that flow's final index. Example: connectStepInfo(1, 1) reads the second Q1 entries and,
     * since q1ConnectActions has length 2, sets last; connectStepInfo(3, 1) reads Apex step two
     * and leaves last unset because Apex has three steps.
     */
    public static ConnectStepInfo connectStepInfo(int position, int mainStep) {
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        switch (position) {
            case 0:
                // A mainStep outside the flow's range, negative included, throws
                // ArrayIndexOutOfBoundsException on this first read, before any field is set.
                connectStepInfo.action = waspAConnectActions[mainStep];
                connectStepInfo.state = waspAConnectStates[mainStep];
                connectStepInfo.gif = waspAConnectGifs[mainStep];
                connectStepInfo.notice = waspAConnectNotices[mainStep];
                // Wasp A tests the notices length while Q1 and Wee test the actions length; within
                // each flow the arrays are equally long, so both pick the same last step.
                if (mainStep == waspAConnectNotices.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            case 1:
                connectStepInfo.action = q1ConnectActions[mainStep];
                connectStepInfo.state = q1ConnectStates[mainStep];
                connectStepInfo.gif = q1ConnectGifs[mainStep];
                connectStepInfo.notice = q1ConnectNotices[mainStep];
                if (mainStep == q1ConnectActions.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            // Cases are not in numeric order: 6 (Wee) sits between 1 and 2, and position 5 (D1)
            // has no case.
            case 6:
                connectStepInfo.action = weeConnectActions[mainStep];
                connectStepInfo.state = weeConnectStates[mainStep];
                connectStepInfo.gif = weeConnectGifs[mainStep];
                connectStepInfo.notice = weeConnectNotices[mainStep];
                if (mainStep == weeConnectActions.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            case 2:
                connectStepInfo.action = wee2ConnectActions[mainStep];
                connectStepInfo.state = wee2ConnectStates[mainStep];
                connectStepInfo.gif = wee2ConnectGifs[mainStep];
                connectStepInfo.notice = wee2ConnectNotices[mainStep];
                if (mainStep == wee2ConnectNotices.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            case 3:
                connectStepInfo.action = apexConnectActions[mainStep];
                connectStepInfo.state = apexConnectStates[mainStep];
                connectStepInfo.gif = apexConnectGifs[mainStep];
                connectStepInfo.notice = apexConnectNotices[mainStep];
                if (mainStep == apexConnectNotices.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            case 4:
                connectStepInfo.action = x8ConnectActions[mainStep];
                connectStepInfo.state = x8ConnectStates[mainStep];
                connectStepInfo.gif = x8ConnectGifs[mainStep];
                connectStepInfo.notice = x8ConnectNotices[mainStep];
                if (mainStep == x8ConnectNotices.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            case 7:
                connectStepInfo.action = x9ConnectActions[mainStep];
                connectStepInfo.state = x9ConnectStates[mainStep];
                connectStepInfo.gif = x9ConnectGifs[mainStep];
                connectStepInfo.notice = x9ConnectNotices[mainStep];
                if (mainStep == x9ConnectNotices.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            // D1 and any unknown position end up here and get a fresh ConnectStepInfo with no
            // field assigned by this method.
            default:
                break;
        }
        return connectStepInfo;
    }

    // 获取键鼠模式每一步的信息
    public static ConnectStepInfo keyboardMouseStepInfo(int position, int mainStep) {
        // Only positions 1 and 2 have a keyboard-mouse flow. Other positions return an all-default
        // ConnectStepInfo. notice is never set here. For position 2, last is decided against the
        // normal connect actions array, which is as long as the keyboard-mouse array.
        ConnectStepInfo connectStepInfo = new ConnectStepInfo();
        switch (position) {
            case 1:
                // Q1's keyboard-mouse arrays have one entry, so only mainStep 0 is accepted and it
                // is always flagged last.
                connectStepInfo.action = q1KeyboardMouseActions[mainStep];
                connectStepInfo.state = q1KeyboardMouseStates[mainStep];
                connectStepInfo.gif = q1KeyboardMouseGifs[mainStep];
                if (mainStep == q1KeyboardMouseActions.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            case 2:
                connectStepInfo.action = wee2KeyboardMouseActions[mainStep];
                connectStepInfo.state = wee2KeyboardMouseStates[mainStep];
                connectStepInfo.gif = wee2KeyboardMouseGifs[mainStep];
                if (mainStep == wee2ConnectActions.length - 1) {
                    connectStepInfo.last = true;
                }
                break;
            default:
                break;
        }
        return connectStepInfo;
    }

    /**
     * Translates device position to the dfuNotices index, because that array uses its own order:
     * position 0 (Wasp A) reads index 6 and position 5 (D1) reads index 7. Positions outside 0 to
     * 7 return -1 instead of throwing, so callers need to test for it before using the value as a
     * resource id.
     */
    public static int dfuNoticeRes(int position) {
        switch (position) {
            case 0:
                return dfuNotices[6];
            case 1:
                return dfuNotices[0];
            case 2:
                return dfuNotices[2];
            case 3:
                return dfuNotices[3];
            case 4:
                return dfuNotices[4];
            case 5:
                return dfuNotices[7];
            case 6:
                return dfuNotices[1];
            case 7:
                return dfuNotices[5];
            default:
                return -1;
        }
    }

    /**
     * Uses the same position-to-index mapping as dfuNoticeRes, for example position 6 (Wee) reads
     * dfuGifs[1]; both switches change together if the DFU arrays are reordered.
     */
    public static int dfuGifRes(int position) {
        switch (position) {
            case 0:
                return dfuGifs[6];
            case 1:
                return dfuGifs[0];
            case 2:
                return dfuGifs[2];
            case 3:
                return dfuGifs[3];
            case 4:
                return dfuGifs[4];
            case 5:
                return dfuGifs[7];
            case 6:
                return dfuGifs[1];
            case 7:
                return dfuGifs[5];
            default:
                return -1;
        }
    }

    /**
     * Picks the simple icon through a switch in device-position order rather than an array, so an
     * unknown position returns -1 where getDeviceImage would throw.
     */
    public static int simpleIconRes(int position) {
        switch (position) {
            case 0:
                return R.drawable.device_ic_wasp_a_simple;
            case 1:
                return R.drawable.device_ic_q1_simple;
            case 2:
                return R.drawable.device_ic_wee2_simple;
            case 3:
                return R.drawable.device_ic_apex_simple;
            case 4:
                return R.drawable.device_ic_x8_simple;
            case 5:
                return R.drawable.device_ic_d1_simple;
            case 6:
                return R.drawable.device_ic_wee_simple;
            case 7:
                return R.drawable.device_ic_x9_simple;
            default:
                return -1;
        }
    }
}
