/*
 * Holds one key-mapping scheme. Each list starts empty rather than null.
 */
package com.tormeren.data.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One key-mapping scheme of a game: keys, joysticks and macros, positions as fractions of the
 * screen.
 */
public class CFGEntity implements Serializable {

    public String title = "";
    public String desc = "";
    public int screen_edge_reset;
    public List<CFGPropertyKey> keyList = new ArrayList<>();
    public List<CFGPropertyJS> jsList = new ArrayList<>();
    public List<CFGPropertyMacro> marcoList = new ArrayList<>();

    @Override
    public String toString() {
        // Prints counts rather than the entries. A null macro list is counted as 0.
        return "CFGEntity{title=" + title + ", keys=" + keyList.size() + ", js=" + jsList.size()
                + ", macros=" + (marcoList == null ? 0 : marcoList.size()) + "}";
    }
}
