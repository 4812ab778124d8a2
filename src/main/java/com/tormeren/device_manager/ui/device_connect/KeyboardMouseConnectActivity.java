/*
 * Lists the keyboard-mouse connection steps of one gamepad type, top to bottom in a scroll view.
 * It asks DeviceResources for step 0, 1, 2 and so on, and adds a row with each step's gif, action
 * and state text. It stops at the first empty step or after the step marked last.
 */
package com.tormeren.device_manager.ui.device_connect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormeren.device_manager.DeviceResources;
import com.tormeren.device_manager.R;
import com.tormeren.image.ImageLoader;

/**
 * Steps of the keyboard-mouse connection of the gamepad type given as "type".
 */
public class KeyboardMouseConnectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.VERTICAL);
        // -1 when no type is passed. The loop then stops at step 0 if DeviceResources returns an
        // empty step for it.
        int type = getIntent().getIntExtra("type", -1);
        // There is no fixed bound. The loop ends only on an empty step or a last step, so for
        // three steps with the third marked last, steps 0 to 2 are shown.
        for (int step = 0; ; step++) {
            ConnectStepInfo info = DeviceResources.keyboardMouseStepInfo(type, step);
            // A type without a keyboard-mouse flow gives an empty step.
            if (info.action == 0) {
                break;
            }
            // Inflated with the container as parent but not attached, so its layout params apply.
            // It is added on the next lines.
            View item = getLayoutInflater().inflate(R.layout.device_item_keyboard_mouse_step, steps, false);
            ImageLoader.getInstance().load(this, (ImageView) item.findViewById(R.id.iv_gif), info.gif);
            ((TextView) item.findViewById(R.id.tv_action)).setText(info.action);
            ((TextView) item.findViewById(R.id.tv_state)).setText(info.state);
            steps.addView(item);
            if (info.last) {
                break;
            }
        }
        ScrollView content = new ScrollView(this);
        content.addView(steps);
        setContentView(content);
    }
}
