/*
 * Holds the icon and name of one entry in the device-type grid.
 */
package com.tormeren.device_manager.ui.device_connect;

/**
 * One device type of the connect grid: its icon and name resources.
 */
public class ConnectTypeItem {
    /**
     * Drawable and string resource ids, as read by ConnectTypeGridAdapter.
     */
    private int icon;
    private int name;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }
}
