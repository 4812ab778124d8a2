/*
 * Holds one key linked to a joystick.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

/**
 * A key linked to a joystick, with the stick radius it moves to.
 */
public class CFGSubPropertyJSLinkKey implements Serializable {

    public int key_id;
    public String key;
    public int radius;
}
