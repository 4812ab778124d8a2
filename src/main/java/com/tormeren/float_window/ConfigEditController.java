/*
 * Loads the game's config list, picks the active config for the device mode, and turns each touch
 * on the panel into either a move or an editor session. Editor results come back as Handler
 * messages; each result is spliced into the active config, then the config is saved and sent. The
 * state set by show (package, mode, config list, active entity) is shared by every later step.
 * Each editor session adds editedButton, editedEntry and a screen-fraction position, so an editor
 * message only makes sense after openEditor has set them. show must run before any touch or
 * message arrives.
 */
package com.tormeren.float_window;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.tormeren.base.common.AppLog;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.CFGPropertyJS;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.bean.CFGPropertyMacro;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.download.FileDownloader;
import com.tormeren.float_window.floatview.FloatSettingPanel;
import com.tormeren.float_window.floatview.DragTouchListener;
import com.tormeren.float_window.floatview.FloatSettingState;
import com.tormeren.float_window.floatview.FloatingSettingView;
import com.tormeren.float_window.floatview.JoystickFloatSettingWindow;
import com.tormeren.float_window.floatview.KeyButtonView;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.keymap.KeyConfigMapper;

import java.io.IOException;
import java.util.List;

/**
 * The "edit config" overlay of a game: FloatSettingPanel shows the keys of the config in use.
 * Dragging a placed key moves it; tapping a key, or dropping one from the tray, opens its editor
 * (JoystickFloatSettingWindow for the joysticks 240/241, FloatingSettingView otherwise). An
 * editor's result replaces the entry in the config, the game's config file is saved and the
 * config is sent to the gamepad ("remote_action_config"). Editors work on copies, so cancel
 * leaves the config as it was. Positions are fractions of the screen and mark a key's centre.
 * The panel's "main UI" icon closes it (float_window_action_show_main_ui), upon which the key
 * icons reload the saved config. Create and use it on the main thread.
 */
public class ConfigEditController {

    private final Context context;
    /**
     * Editors report back through this handler on the main looper, so onEditorMessage runs on the
     * same thread as the touch callbacks and needs no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::onEditorMessage);
    /**
     * Used only to deep-copy entries with a JSON round trip.
     */
    private final Gson gson = new Gson();
    private String packageName;
    private FloatWindowSizeBean windowSize;
    private BluetoothConnectStateEvent connectState;
    private int mode;
    /**
     * The whole loaded list for all modes; save writes it back as a whole.
     */
    private CFGEntityList configList;
    /**
     * Entry 0 of the mode's list inside configList, so changing this object changes configList.
     */
    private CFGEntity entity;
    private FloatSettingPanel panel;
    private FloatingSettingView keyEditor;
    private JoystickFloatSettingWindow joystickEditor;
    /**
     * The current session's button, the entry it stands for (null for a new entry), and the
     * button's centre as screen fractions taken when the editor opened.
     */
    private KeyButtonView editedButton;
    private Object editedEntry;
    private float editedX, editedY;

    public ConfigEditController(Context context) {
        this.context = context;
    }

    /**
     * Opens the panel over the game with the config in use for the current device mode (a new,
     * empty one when the game has none).
     */
    public void show(String packageName, FloatWindowSizeBean windowSize, BluetoothConnectStateEvent connectState) {
        // Closing first means a second show never leaves an earlier panel or editor on screen.
        dismiss();
        this.packageName = packageName;
        this.windowSize = windowSize;
        this.connectState = connectState;
        // The mode is read once per show; a mode change while the panel is open is only seen by
        // the next show.
        mode = DeviceSettings.getInstance().getDeviceMode();
        configList = FileDownloader.loadConfigList(packageName);
        List<CFGEntity> configs = FileDownloader.filterByMode(configList, mode);
        // For modes 0 to 2 this is configList's own list, so the empty config becomes part of the
        // data that save writes.
        if (configs.isEmpty()) {
            configs.add(new CFGEntity());
        }
        entity = configs.get(0);
        // Shared static state the float views read; store keeps it in step after each edit.
        FloatSettingState.macroCount = entity.marcoList.size();
        // The guide shows while the preference still holds 0, its default.
        FloatSettingState.showGuide = context.getSharedPreferences("sp_main", Context.MODE_PRIVATE)
                .getInt("is_finish_settingconfig_guide", 0) == 0;
        // Every key view's release reaches onKeyReleased through this listener.
        panel = new FloatSettingPanel(context, mode, packageName, connectState.name,
                new DragTouchListener(this::onKeyReleased));
        panel.show();
    }

    public void dismiss() {
        // Editors go first, and both the editors and the panel are nulled, so a second dismiss
        // does nothing.
        closeEditors();
        if (panel != null) {
            panel.remove();
            panel = null;
        }
    }

    private void closeEditors() {
        if (keyEditor != null) {
            keyEditor.destroyView();
            keyEditor = null;
        }
        if (joystickEditor != null) {
            joystickEditor.removeWindow();
            joystickEditor = null;
        }
    }

    private void onKeyReleased(View v, boolean dragged, float startX, float startY) {
        KeyButtonView button = (KeyButtonView) v;
        // The entry is looked up at the start position because the config still holds the position
        // from before the drag.
        Object entry = findEntry(button, centreX(startX, v), centreY(startY, v));
        // Only placed keys and joysticks move; a dragged macro, a tray button or a drag that
        // matched nothing opens the editor instead.
        if (dragged && (entry instanceof CFGPropertyKey || entry instanceof CFGPropertyJS)) {
            // The view's new top-left corner is converted to its centre before being stored.
            moveEntry(entry, centreX(v.getX(), v), centreY(v.getY(), v));
        } else {
            openEditor(button, entry);
        }
    }

    /**
     * The panel's screen is landscape: its width is the long side, as FloatSettingPanel takes it.
     */
    private float centreX(float x, View v) {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // Example: a 100 px wide view at x 950 on a 2000 by 1000 screen gives (950 + 50) / 2000 =
        // 0.5, whichever way the display metrics are oriented.
        return (x + v.getWidth() / 2f) / Math.max(screen.widthPixels, screen.heightPixels);
    }

    private float centreY(float y, View v) {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // Divides by the short side, so y stays a fraction of the landscape height.
        return (y + v.getHeight() / 2f) / Math.min(screen.widthPixels, screen.heightPixels);
    }

    /**
     * A tray button (tag 1..3) stands for its key's macro, if any; a placed one (tag 0) for the
     * nearest key or joystick of its code, or else the macro on that key. Null: a new entry.
     */
    private Object findEntry(KeyButtonView button, float x, float y) {
        Object found = null;
        // The tag is unboxed, so every key view must carry an Integer tag.
        if ((Integer) button.getTag() == 0) {
            // Keys and joysticks compete for one best distance; the test is strictly less-than, so
            // on a tie the candidate checked first wins.
            double best = Double.MAX_VALUE;
            for (CFGPropertyKey key : entity.keyList) {
                // Example: for a release at (0.35, 0.5), a key at (0.3, 0.5) at distance 0.05
                // beats one at (0.6, 0.5) at distance 0.25.
                if (key.key_id == button.keyId && Math.hypot(key.x - x, key.y - y) < best) {
                    best = Math.hypot(key.x - x, key.y - y);
                    found = key;
                }
            }
            for (CFGPropertyJS js : entity.jsList) {
                if (js.key_id == button.keyId && Math.hypot(js.x - x, js.y - y) < best) {
                    best = Math.hypot(js.x - x, js.y - y);
                    found = js;
                }
            }
        }
        // Takes only the first macro with the button's code, and only when no key or joystick
        // matched; for a tray button this is the only search.
        for (CFGPropertyMacro macro : entity.marcoList) {
            if (found == null && macro.key_id == button.keyId) {
                found = macro;
            }
        }
        return found;
    }

    private void moveEntry(Object entry, float x, float y) {
        if (entry instanceof CFGPropertyKey) {
            ((CFGPropertyKey) entry).x = x;
            ((CFGPropertyKey) entry).y = y;
        } else {
            ((CFGPropertyJS) entry).x = x;
            ((CFGPropertyJS) entry).y = y;
        }
        // Each completed drag saves and sends the whole config at once.
        save();
    }

    private void openEditor(KeyButtonView button, Object entry) {
        // Only one editor exists at a time; an editor still open for another button is discarded
        // without a result.
        closeEditors();
        editedButton = button;
        editedEntry = entry;
        // The button's centre at this moment; store uses it as the position of a new key or
        // joystick.
        editedX = centreX(button.getX(), button);
        editedY = centreY(button.getY(), button);
        boolean tMode = connectState.isTMode();
        // Only these two codes get the joystick editor.
        if (button.keyId == 240 || button.keyId == 241) {
            // The JSON round trip gives the editor a copy, so the config changes only when a
            // result comes back through store.
            CFGPropertyJS js = entry != null ? gson.fromJson(gson.toJson(entry), CFGPropertyJS.class) : new CFGPropertyJS();
            js.key_id = button.keyId;
            joystickEditor = new JoystickFloatSettingWindow(context, handler, js, false, tMode, connectState.name, mode);
        } else {
            // For other codes the copy keeps the class of the entry found, key or macro; with
            // nothing found, the editor starts from a new key carrying the button's code.
            Object copy = entry != null ? gson.fromJson(gson.toJson(entry), entry.getClass()) : new CFGPropertyKey();
            if (entry == null) {
                ((CFGPropertyKey) copy).key_id = button.keyId;
            }
            // The fourth argument tells the editor whether the entry is new.
            keyEditor = new FloatingSettingView(context, handler, copy, entry == null, tMode, mode,
                    connectState.firmwareVersion, connectState.name, windowSize, connectState);
        }
    }

    /**
     * 101: a key (CFGPropertyKey) or macro (CFGPropertyMacro) saved, 102: a joystick saved, 110:
     * the macro editor opened over the game, 111: an editor was cancelled or the macro editor
     * closed (a 101 may follow).
     */
    private boolean onEditorMessage(Message msg) {
        switch (msg.what) {
            case 101:
            case 102:
                // store sets editedEntry to the result, so for a macro result returnUnsavedButton
                // sees a macro and sends a tray button back.
                store(msg.obj);
                if (msg.obj instanceof CFGPropertyMacro) {
                    returnUnsavedButton();
                } else if ((Integer) editedButton.getTag() != 0) {
                    // A key or joystick saved from a tray button turns it into a placed button
                    // (tag 0) where it was dropped, and clears its reset flag.
                    editedButton.setTag(0);
                    editedButton.setReset(false);
                }
                // Every saved result writes the file and then sends the config; save skips the
                // send when the write fails.
                save();
                closeEditors();
                break;
            case 110:
                // The panel hides while the macro editor covers the game; 111 shows it again.
                panel.hide();
                break;
            case 111:
                // Closing drops the copy the editor held, so a cancel leaves entity unchanged.
                closeEditors();
                panel.show();
                // Posted rather than called directly, so a 101 already queued can record a key
                // first and keep the button placed.
                handler.post(this::returnUnsavedButton);
                break;
        }
        // Every message counts as handled; unknown codes are ignored.
        return true;
    }

    /**
     * A tray button goes back to the tray unless a key or joystick was saved for it (posted on
     * 111, so that a 101 following at once comes first).
     */
    private void returnUnsavedButton() {
        if (!(editedEntry instanceof CFGPropertyKey || editedEntry instanceof CFGPropertyJS)
                && (Integer) editedButton.getTag() != 0) {
            // getX0 and getY0 give the button's tray position; a placed button (tag 0) is never
            // moved here.
            editedButton.setX(editedButton.getX0());
            editedButton.setY(editedButton.getY0());
        }
    }

    /**
     * The new entry takes the edited one's place (a key may become a macro and back), with the key
     * code and, for keys and joysticks, the position of the one it replaces.
     */
    private void store(Object result) {
        // editedEntry is either null or an object held in one of the lists, so index is -1 only
        // for a new entry, and a new entry is always appended.
        int index = removeEdited();
        // The key name is derived from the button's code and the session's mode.
        String keyName = KeyConfigMapper.convertKey(editedButton.keyId, mode);
        if (result instanceof CFGPropertyKey) {
            CFGPropertyKey key = (CFGPropertyKey) result;
            key.key_id = editedButton.keyId;
            key.key = keyName;
            // A key keeps the position of the key it replaces; a key replacing a macro, or a new
            // key, takes the button centre recorded by openEditor.
            key.x = editedEntry instanceof CFGPropertyKey ? ((CFGPropertyKey) editedEntry).x : editedX;
            key.y = editedEntry instanceof CFGPropertyKey ? ((CFGPropertyKey) editedEntry).y : editedY;
            entity.keyList.add(editedEntry instanceof CFGPropertyKey ? index : entity.keyList.size(), key);
        } else if (result instanceof CFGPropertyMacro) {
            CFGPropertyMacro macro = (CFGPropertyMacro) result;
            macro.key_id = editedButton.keyId;
            // Macros carry no position; a macro that replaces a key or joystick is appended to
            // marcoList.
            entity.marcoList.add(editedEntry instanceof CFGPropertyMacro ? index : entity.marcoList.size(), macro);
        } else {
            CFGPropertyJS js = (CFGPropertyJS) result;
            js.key = keyName;
            // A joystick that replaces an entry keeps the position from the edited copy; a new one
            // takes the button centre.
            js.x = editedEntry != null ? js.x : editedX;
            js.y = editedEntry != null ? js.y : editedY;
            entity.jsList.add(editedEntry != null ? index : entity.jsList.size(), js);
        }
        // The result becomes the edited entry, so a second result in the same session, such as a
        // 101 after 111, replaces it instead of adding a duplicate.
        editedEntry = result;
        // Keeps the shared macro count in step with the list.
        FloatSettingState.macroCount = entity.marcoList.size();
    }

    private int removeEdited() {
        // Searches keys, then joysticks, then macros, and removes only the first match.
        for (List<?> list : new List<?>[]{entity.keyList, entity.jsList, entity.marcoList}) {
            int index = list.indexOf(editedEntry);
            if (index >= 0) {
                list.remove(index);
                return index;
            }
        }
        return -1;
    }

    private void save() {
        try {
            // Writes every mode's configs, not just the active one.
            FileDownloader.saveConfigList(packageName, configList);
        } catch (IOException e) {
            AppLog.error(e, "save config of " + packageName);
            // When the write fails, nothing is sent, so the gamepad never receives a config that
            // the file lacks.
            return;
        }
        // The provider is looked up by route on every save.
        DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        // Only the active config is sent, with the same string used as action and key.
        provider.sendAction(context, "remote_action_config", "remote_action_config", entity);
    }
}
