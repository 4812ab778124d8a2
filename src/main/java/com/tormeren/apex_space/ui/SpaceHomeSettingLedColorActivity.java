/*
 * Keeps the chosen colour in one HSV array that the three seek bars write and the preview reads.
 * onCreate seeds the array from the caller, sets the bars from it, and only then attaches
 * listeners. Every bar move rebuilds all three components and repaints the preview. confirm
 * converts the array to RGB and returns both forms.
 */
package com.tormeren.apex_space.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.tormeren.device_manager.R;

/**
 * Picks a custom LED colour by hue, saturation and value. In: extra "color", the HSV of the
 * colour shown first. Out: "red", "green", "blue" (0..255) and "color" (its HSV).
 */
public class SpaceHomeSettingLedColorActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Hue is in degrees; saturation and value are in 0..1. The values are zero until onCreate
     * copies in the caller's colour.
     */
    private final float[] hsv = {0, 0, 0};
    private SeekBar hueBar;
    private SeekBar saturationBar;
    private SeekBar valueBar;
    private View colorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.space_setting_led_custom_color);
        setContentView(R.layout.space_layout_activity_setting_led_color);
        float[] color = getIntent().getFloatArrayExtra("color");
        if (color != null) {
            // Only the first three floats are copied; a shorter array throws.
            System.arraycopy(color, 0, hsv, 0, 3);
        }
        colorView = findViewById(R.id.v_color);
        hueBar = findViewById(R.id.sb_hue);
        saturationBar = findViewById(R.id.sb_saturation);
        valueBar = findViewById(R.id.sb_value);
        hueBar.setProgress(Math.round(hsv[0]));
        // Saturation and value are shown as percent, so 0.5 becomes progress 50; hue progress is
        // the rounded degree.
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        // Listeners are attached after the initial setProgress calls, so seeding the bars does not
        // run onProgressChanged.
        hueBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        valueBar.setOnSeekBarChangeListener(this);
        colorView.setBackgroundColor(Color.HSVToColor(hsv));
        findViewById(R.id.tv_confirm).setOnClickListener(v -> confirm());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        hsv[0] = hueBar.getProgress();
        hsv[1] = saturationBar.getProgress() / 100f;
        hsv[2] = valueBar.getProgress() / 100f;
        colorView.setBackgroundColor(Color.HSVToColor(hsv));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void confirm() {
        // hsv {0, 1, 1} gives pure red: red 255, green 0, blue 0.
        int color = Color.HSVToColor(hsv);
        setResult(RESULT_OK, new Intent()
                .putExtra("red", Color.red(color))
                .putExtra("green", Color.green(color))
                .putExtra("blue", Color.blue(color))
                .putExtra("color", hsv));
        finish();
    }
}
