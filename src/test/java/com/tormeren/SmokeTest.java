package com.tormeren;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appNameComesFromResources() {
        assertEquals("Gamepad", RuntimeEnvironment.getApplication().getString(com.tormeren.main.R.string.app_name));
    }
}
