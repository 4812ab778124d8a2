/*
 * Holds the resources of one connection step.
 */
package com.tormeren.device_manager.ui.device_connect;

/**
 * Resource ids of one connection step: its gif, action, notice and state texts; last marks the
 * final step.
 */
public class ConnectStepInfo {
    public int gif;
    public int action;
    public int notice;
    public int state;
    public boolean last;
}
