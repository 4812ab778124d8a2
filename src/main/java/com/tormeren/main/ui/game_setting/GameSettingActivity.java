/*
 * Shows one padded TextView under the settings menu title; tapping it opens SyncConfigActivity
 * with the arguments false and 0.
 */
package com.tormeren.main.ui.game_setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tormeren.main.R;
import com.tormeren.main.ui.sync.SyncConfigActivity;

public class GameSettingActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, GameSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_setting);
        TextView text = new TextView(this);
        text.setText(R.string.config_cloud_sync);
        // setPadding takes raw pixels, so the padding does not scale with screen density.
        text.setPadding(48, 48, 48, 48);
        text.setOnClickListener(view -> SyncConfigActivity.start(this, false, 0));
        setContentView(text);
    }
}
