/*
 * Holds a game's schemes in three lists, one per device kind, each starting empty so callers can
 * add to them at once.
 */
package com.tormeren.data.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The schemes of one game, one list per device kind (0 gamepad, 1 keyboard-mouse, 2 v1).
 */
public class CFGEntityList implements Serializable {

    public List<CFGEntity> gamepadList = new ArrayList<>();
    public List<CFGEntity> keydMosList = new ArrayList<>();
    public List<CFGEntity> v1List = new ArrayList<>();
}
