/*
 * The constructor does all the work: it copies the macro, builds the overlay with its button bar
 * and one marker per step, and adds it to the window manager. Only dismiss removes it. markers and
 * macro.macro_keys are parallel lists, so a marker's index is its step's index. Adding and
 * deleting only at the end keeps them aligned and keeps the numbers contiguous. Positions convert
 * between fractions of the game window and the marker's top-left pixel.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tormeren.base.util.FloatWindowParamManager;
import com.tormeren.data.bean.CFGPropertyMacro;
import com.tormeren.data.bean.CFGSubPropertyMacro;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.float_window.R;
import com.tormeren.keymap.KeyConfigMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen editor of a macro's steps over the game. Each step is a marker, numbered in step
 * order, where it touches the game window: dragging a marker moves the step, tapping it opens
 * FloatMacroPanel for the step's action and timing. It edits a copy of the macro. Confirm sends
 * what 0 with the edited copy, cancel sends what 0 without one, so the caller keeps its macro.
 */
public class MacroEditor {
    private final Context context;
    private final Handler handler;
    private final CFGPropertyMacro macro;
    private final boolean secondDevice;
    private final String deviceType;
    private final FloatWindowSizeBean windowSize;
    private final BluetoothConnectStateEvent connectState;
    private final int mode;
    private final WindowManager windowManager;
    private final RelativeLayout rootLayout;
    private final List<KeyButtonView> markers = new ArrayList<>();
    private final int markerSize;
    /**
     * The step panel's replies come to onPanelMessage on the main thread.
     */
    private final Handler panelHandler = new Handler(Looper.getMainLooper(), this::onPanelMessage);
    private FloatMacroPanel stepPanel;
    /**
     * The step the panel is showing. onPanelMessage writes back to this index, so only one step is
     * edited at a time.
     */
    private int editedStep;
    private final DragTouchListener markerDrag = new DragTouchListener(this::onMarkerReleased);

    public MacroEditor(Context context, Handler handler, CFGPropertyMacro macro, boolean secondDevice, String deviceType,
                       FloatWindowSizeBean windowSize, BluetoothConnectStateEvent connectState, int mode) {
        this.context = context;
        this.handler = handler;
        Gson gson = new Gson();
        // The Gson round trip makes a deep copy, so edits reach the caller's macro only through
        // the confirm message.
        this.macro = gson.fromJson(gson.toJson(macro), CFGPropertyMacro.class);
        this.secondDevice = secondDevice;
        this.deviceType = deviceType;
        this.windowSize = windowSize;
        this.connectState = connectState;
        this.mode = mode;
        // 40 dp in pixels. At density 2.75 this is (int) 110.0 = 110.
        markerSize = (int) (40 * context.getResources().getDisplayMetrics().density);

        rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundResource(R.color.color_black_trans_80);
        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setBackgroundResource(R.color.white);
        addButton(buttonBar, R.string.add, v -> addStep());
        addButton(buttonBar, R.string.delete, v -> deleteStep());
        // Neither button removes the overlay; it stays until the owner calls dismiss.
        addButton(buttonBar, R.string.cancel, v -> handler.sendEmptyMessage(0));
        addButton(buttonBar, R.string.confirm, v -> handler.obtainMessage(0, this.macro).sendToTarget());
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        barParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(buttonBar, barParams);
        for (int i = 0; i < this.macro.macro_keys.size(); i++) {
            addMarker(this.macro.macro_keys.get(i));
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(rootLayout, FloatWindowParamManager.getFloatLayoutParam(true, true));
    }

    private void addButton(LinearLayout bar, int textRes, View.OnClickListener listener) {
        TextView button = new TextView(context);
        button.setText(textRes);
        // A third of the marker size, e.g. 110 / 3 = 36 px on every side.
        int padding = markerSize / 3;
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        bar.addView(button);
    }

    /**
     * A step's x and y are fractions of the game window, whose origin and size windowSize gives.
     */
    private void addMarker(CFGSubPropertyMacro step) {
        KeyButtonView marker = new KeyButtonView(context);
        // Every marker shows the icon of the macro's own key.
        marker.setBackgroundResource(KeyConfigMapper.getKeyIconRes(macro.key_id, deviceType, mode));
        // Numbers are 1-based and taken from the current count, which stays contiguous because
        // deleteStep only removes the last one.
        marker.setMacroId(markers.size() + 1);
        // Centres the marker on the step's point. With a start x of 100, a width of 2000, step.x
        // 0.25 and markerSize 110: 100 + 500 - 55 = 545.
        marker.setX(windowSize.floatWindowStartPosition[0] + step.x * windowSize.floatWindowWidth - markerSize / 2f);
        marker.setY(windowSize.floatWindowStartPosition[1] + step.y * windowSize.floatWindowHeight - markerSize / 2f);
        marker.setOnTouchListener(markerDrag);
        markers.add(marker);
        rootLayout.addView(marker, new RelativeLayout.LayoutParams(markerSize, markerSize));
    }

    private void addStep() {
        CFGSubPropertyMacro step = new CFGSubPropertyMacro();
        step.type = 1;
        // A new step starts at the centre of the game window.
        step.x = 0.5f;
        step.y = 0.5f;
        macro.macro_keys.add(step);
        addMarker(step);
    }

    private void deleteStep() {
        // Does nothing when there are no steps. Otherwise the last step and its marker go
        // together, so the lists stay the same length.
        if (!markers.isEmpty()) {
            macro.macro_keys.remove(macro.macro_keys.size() - 1);
            rootLayout.removeView(markers.remove(markers.size() - 1));
        }
    }

    private void onMarkerReleased(View v, boolean dragged, float startX, float startY) {
        // The marker's index is the step's index because the lists are parallel.
        CFGSubPropertyMacro step = macro.macro_keys.get(markers.indexOf(v));
        if (dragged) {
            // Inverse of addMarker: X 545 gives (545 + 55 - 100) / 2000 = 0.25. Nothing limits the
            // result to 0..1, so a marker dragged outside the game window stores a value beyond
            // it.
            step.x = (v.getX() + markerSize / 2f - windowSize.floatWindowStartPosition[0]) / windowSize.floatWindowWidth;
            step.y = (v.getY() + markerSize / 2f - windowSize.floatWindowStartPosition[1]) / windowSize.floatWindowHeight;
        } else {
            editStep(markers.indexOf(v));
        }
    }

    private void editStep(int index) {
        editedStep = index;
        CFGSubPropertyMacro step = macro.macro_keys.get(index);
        String title = String.valueOf(index + 1);
        // One panel is built on the first tap and reused. Later taps refill it through showMask
        // and show it again.
        if (stepPanel == null) {
            stepPanel = new FloatMacroPanel(context, panelHandler, step, title, false, secondDevice, connectState);
        } else {
            stepPanel.showMask(step, title, false);
            stepPanel.show();
        }
    }

    /**
     * The panel sends a new step (101): its action and timing replace the edited step's, which
     * keeps its position and link. Cancel (111) changes nothing.
     */
    private boolean onPanelMessage(Message msg) {
        if (msg.what == 101) {
            CFGSubPropertyMacro edited = (CFGSubPropertyMacro) msg.obj;
            CFGSubPropertyMacro step = macro.macro_keys.get(editedStep);
            // Every field except x and y is copied, js_link included, so only the step's position
            // survives an edit.
            step.type = edited.type;
            step.radius = edited.radius;
            step.js_link = edited.js_link;
            step.range = edited.range;
            step.angle = edited.angle;
            step.wait_time = edited.wait_time;
            step.duration = edited.duration;
        }
        // Returns true for every message, so none is passed on to another handler.
        return true;
    }

    /**
     * Must be called once, after construction. Calling it again would remove a view that is no
     * longer attached.
     */
    public void dismiss() {
        if (stepPanel != null) {
            stepPanel.release();
        }
        windowManager.removeView(rootLayout);
    }
}
