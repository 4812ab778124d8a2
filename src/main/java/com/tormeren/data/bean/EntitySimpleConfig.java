/*
 * Names a local scheme and holds its row state on the sync screen.
 */
package com.tormeren.data.bean;

/**
 * A local scheme, by name.
 */
public class EntitySimpleConfig {

    /**
     * Set only by the constructor. There is no setter.
     */
    private String name;
    /** Row state on the sync screen: shown with a check box, and ticked. */
    public boolean editMode;
    public boolean checked;

    public EntitySimpleConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
