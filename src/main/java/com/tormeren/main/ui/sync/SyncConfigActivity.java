/*
 * Launches the sync screen for a result, passing share mode as the sync_config_share extra, and
 * hosts SyncConfigFragment in the content area.
 */
package com.tormeren.main.ui.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the config cloud-sync screen. In share mode the chosen config comes back as this screen's
 * result (see SyncConfigFragment).
 */
public class SyncConfigActivity extends Activity {

    public static void start(Activity activity, boolean share, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SyncConfigActivity.class).putExtra("sync_config_share", share), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment already added, so adding only
        // on a fresh start keeps a single copy. A missing extra means share mode is off.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    SyncConfigFragment.newInstance(getIntent().getBooleanExtra("sync_config_share", false))).commit();
        }
    }
}
