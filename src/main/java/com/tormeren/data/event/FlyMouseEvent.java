/*
 * Carries the air-mouse position, the button byte and whether to show the pointer.
 */
package com.tormeren.data.event;

/**
 * Air-mouse position on screen and its button state.
 */
public class FlyMouseEvent extends BaseDeviceEvent {

    public int x;
    public int y;
    public byte buttons;
    public boolean show;

    public FlyMouseEvent(int x, int y, byte buttons, boolean show) {
        this.x = x;
        this.y = y;
        this.buttons = buttons;
        this.show = show;
    }
}
