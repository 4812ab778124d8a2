/*
 * Holds one macro step. Its fields are read according to type.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

/**
 * One macro step: type 1 tap, 2 swipe (angle, range), 5/6 joystick push (radius, js_link).
 */
public class CFGSubPropertyMacro implements Serializable {

    public int type;
    public float x;
    public float y;
    public int angle;
    public int range;
    public int radius;
    public int js_link;
    public int duration;
    /**
     * The delay before the next step, alongside the step's own duration.
     */
    public int wait_time;
    public int next_vkey;
}
