/*
 * Holds a cloud scheme's id, title and version, plus row state for the sync screen.
 */
package com.tormeren.data.bean;

/**
 * A key-mapping scheme stored in the cloud; version is the gamepad version it was made for.
 */
public class CloudConfigBean {

    public int id;
    public String title;
    public int version;
    /** Row state on the sync screen: shown with a check box, and ticked. */
    public transient boolean editMode;
    public transient boolean checked;
}
