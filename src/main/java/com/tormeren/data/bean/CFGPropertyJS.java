/*
 * Holds one joystick binding: position, radius, timing and sensitivity settings, an optional
 * shield key and the keys linked to the stick.
 */
package com.tormeren.data.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One joystick binding (key_id 240 left stick, 241 second slot).
 */
public class CFGPropertyJS implements Serializable {

    public int key_id;
    public String key;
    public float x;
    public float y;
    public int type;
    public int radius;
    public int start_delay;
    public int ban;
    public int edge_dropframe;
    public int senty_x;
    public int senty_y;
    public int js_mode;
    public String keyRadiusChange;
    /**
     * Null unless a shield key is set.
     */
    public CFGSubPropertyKey shield_key;
    /**
     * Starts empty. Each entry carries its own radius.
     */
    public List<CFGSubPropertyJSLinkKey> r_link_keys = new ArrayList<>();
}
