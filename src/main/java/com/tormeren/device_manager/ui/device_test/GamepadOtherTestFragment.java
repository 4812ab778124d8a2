/*
 * Adds nothing to GamepadTestFragment except a factory, so the other models get the same key and
 * stick test.
 */
package com.tormeren.device_manager.ui.device_test;

/**
 * Key test of the other gamepad models: the full test's keys and sticks.
 */
public class GamepadOtherTestFragment extends GamepadTestFragment {

    public static GamepadOtherTestFragment newInstance() {
        return new GamepadOtherTestFragment();
    }
}
