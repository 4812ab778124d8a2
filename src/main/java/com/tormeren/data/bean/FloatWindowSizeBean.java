/*
 * Holds the key-icon window's position and size.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

/**
 * Position ([0] x, [1] y) and size of the key-icon window on screen.
 */
public class FloatWindowSizeBean implements Serializable {

    /**
     * Always two entries, starting at 0.
     */
    public int[] floatWindowStartPosition = new int[2];
    public int floatWindowWidth;
    public int floatWindowHeight;
}
