/*
 * Holds the rows of the LED type list as simple mutable items with a name and a selected flag.
 */
package com.tormeren.apex_space.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The LED effect types offered in the type list, one Item per row.
 */
public class LedTypeBean {

    /**
     * The live list is returned, so callers fill and change it directly.
     */
    private final List<Item> list = new ArrayList<>();

    public List<Item> getList() {
        return list;
    }

    public static class Item {
        private String name;
        /**
         * False until set, so a new item shows as unselected.
         */
        private boolean selected;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
