/*
 * Holds one macro: its trigger key, run type, stop key and the list of steps, which starts empty.
 */
package com.tormeren.data.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A macro: its steps run on key_id; type 0 once, 1 while held, 2 in a loop. key_cancel names the
 * stop key ("" none, key_id_cancel 255).
 */
public class CFGPropertyMacro implements Serializable {

    public int key_id;
    public int type;
    public int key_id_cancel = 255;
    public String key_cancel = "";
    public List<CFGSubPropertyMacro> macro_keys = new ArrayList<>();

    /**
     * Macro type as the T-mode firmware counts it, from 1.
     */
    public int convertTypeToTMode() {
        // Shifts the type up by one: 0 once becomes 1, 1 while held becomes 2, and 2 loop becomes
        // 3.
        return type + 1;
    }
}
