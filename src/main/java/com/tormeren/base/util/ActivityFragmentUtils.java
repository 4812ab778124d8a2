/*
 * Adds a fragment to a container in one platform transaction; commit only schedules it, so it is
 * not attached on return.
 */
package com.tormeren.base.util;

import android.app.Fragment;
import android.app.FragmentManager;

public class ActivityFragmentUtils {

    public static void addFragment(FragmentManager manager, Fragment fragment, String tag, int containerId) {
        manager.beginTransaction().add(containerId, fragment, tag).commit();
    }
}
