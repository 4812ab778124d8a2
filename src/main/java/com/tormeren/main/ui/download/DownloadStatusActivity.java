/*
 * Shows the download menu label both as the window title and as a single TextView; start opens the
 * screen from any Context.
 */
package com.tormeren.main.ui.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tormeren.main.R;

public class DownloadStatusActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DownloadStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_download);
        TextView text = new TextView(this);
        text.setText(R.string.menu_download);
        // The TextView is the whole content view; no layout file is used.
        setContentView(text);
    }
}
