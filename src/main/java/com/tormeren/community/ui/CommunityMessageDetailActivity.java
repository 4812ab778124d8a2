/*
 * Takes its data only from the starting intent's string extras, which start fills in.
 */
package com.tormeren.community.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An article of the feed: shows the id, title and type it is opened with.
 */
public class CommunityMessageDetailActivity extends Activity {

    public static void start(Context context, String id, String title, String type) {
        context.startActivity(new Intent(context, CommunityMessageDetailActivity.class)
                .putExtra("id", id).putExtra("title", title).putExtra("type", type));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        TextView text = new TextView(this);
        // Missing extras print as null; e.g. id 42, title Hi and type news give Hi, then #42
        // (news) on the next line.
        text.setText(getIntent().getStringExtra("title") + "\n#" + getIntent().getStringExtra("id")
                + " (" + getIntent().getStringExtra("type") + ")");
        setContentView(text);
    }
}
