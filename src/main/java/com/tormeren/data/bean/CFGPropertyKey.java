/*
 * Holds one mapped key: position, type, and tap, swipe, joystick and cursor settings.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

/**
 * One mapped key. A value of -1 in click_times or the right-joystick fields means none.
 */
public class CFGPropertyKey implements Serializable, Cloneable {

    public String key;
    public int key_id;
    public float x;
    public float y;
    public int show;
    public int type;
    public int sub_type;
    /**
     * Fields not set explicitly default to 0. Only this field and the four right-joystick fields
     * start at -1.
     */
    public int click_times = -1;
    public int duration;
    public int angle;
    public int range;
    public int radius;
    public int js_link;
    public int senty_x;
    public int senty_y;
    public int speedy_gua;
    public int senVisualRJsX = -1;
    public int senVisualRJsY = -1;
    public int sentyRJsX = -1;
    public int sentyRJsY = -1;
    public int cursorControlSpeedX;
    public int cursorControlSpeedY;
    public int cursorRJsX;
    public int cursorRJsY;

    /**
     * The link flags set in the editor: 4 reverse, 2 unique, plus the offsets some types add.
     */
    public int getReverseOrUnique() {
        // Returns js_link exactly as stored, with no masking, so the type offsets stay in the
        // value.
        return js_link;
    }

    @Override
    public CFGPropertyKey clone() {
        try {
            return (CFGPropertyKey) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here and this branch
            // only satisfies the checked exception.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "CFGPropertyKey{key=" + key + ", key_id=" + key_id + ", x=" + x + ", y=" + y
                + ", type=" + type + ", sub_type=" + sub_type + "}";
    }
}
