/*
 * Owns the overlay's lifecycle. The constructor registers for a fixed set of broadcast actions and
 * for HermesEventBus events. onAction dispatches each action to the window it concerns, and
 * release undoes both registrations and removes the windows. The connection event fills shared
 * fields (connectState, deviceName, firmwareVersion, newFirmware) that openGame, the firmware
 * check and the config editor read later. The package set by openGame is what the import, strategy
 * and editor windows act on. Server calls run on the IO scheduler and report back on the main
 * thread; most of their results are ignored.
 */
package com.tormeren.float_window;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.tormeren.base.common.AppLog;
import com.tormeren.DeviceHelper;
import com.tormeren.base.util.RxUtils;
import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.bean.GameStrategyBean;
import com.tormeren.data.event.BadgeEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.RemoveBoundFailedEvent;
import com.tormeren.float_window.floatview.ConfigImportFloatView;
import com.tormeren.float_window.floatview.ConnectStateView;
import com.tormeren.float_window.floatview.GameStrategyFloatView;
import com.tormeren.float_window.floatview.MappingIconFloatView;
import com.tormeren.float_window.floatview.SelectMenuFloatView;
import com.tormeren.float_window.floatview.WebViewFloatView;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.keymap.VersionUtils;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;
import com.tormeren.net.FileDownloadObserver;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import io.reactivex.Observable;
import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * The overlay over a running game, held by the float-window service: the select menu and key icons
 * of the game opened from the app (KeymapHelper.openGame), the windows its menu opens, and the
 * connection banner.
 */
public class FloatWindowController {

    /**
     * An action missing from this list never reaches onAction; show_main_ui and
     * float_window_closed fall to its default branch.
     */
    private static final String[] ACTIONS = {
            "float_window_action_open_game",
            "float_window_action_device_connected",
            "float_window_action_device_disconnected",
            "float_window_action_show_import_config",
            "float_window_action_show_game_strategy",
            "float_window_action_hide_float_mapping_icon",
            "float_window_action_show_web_view",
            "float_window_action_show_adjust_config",
            "float_window_action_show_main_ui",
            "float_window_action_float_window_closed",
            "remote_action_check_firmware_update",
            "remote_action_mappingicon_size",
    };

    private final Context context;
    /**
     * Created once from the shared Retrofit and used for strategy, firmware and reporting calls.
     */
    private final StrategyApi strategyApi = ApiClient.getInstance().getRetrofit().create(StrategyApi.class);
    private SelectMenuFloatView selectMenu;
    private MappingIconFloatView mappingIcon;
    private String gamePackage;
    private String deviceName;
    private String firmwareVersion;
    private boolean newFirmware;
    private ConfigEditController configEditor;
    private FloatWindowSizeBean windowSize;
    /**
     * Starts as disconnected, so the editor has a state to read even before any connection event
     * arrives.
     */
    private BluetoothConnectStateEvent connectState = new BluetoothConnectStateEvent(false);

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            onAction(intent);
        }
    };

    /**
     * Takes the overlay's actions, which "/float/provider" and the device link broadcast.
     */
    public FloatWindowController(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On TIRAMISU and later a receiver must declare whether other apps may send to it; not
            // exported limits it to broadcasts from this app.
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(actionReceiver, filter);
        }
        // As a sticky subscriber, onConnectState receives the last posted connection event on
        // registering.
        HermesEventBus.getDefault().register(this);
    }

    private void onAction(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "float_window_action_open_game":
                openGame(intent.getStringExtra("game_package"));
                break;
            case "float_window_action_device_connected":
            case "float_window_action_device_disconnected":
                // The banner's state comes only from which of the two actions arrived, not from
                // the device.
                BluetoothDevice device = intent.getParcelableExtra("bluetooth_device");
                ConnectStateView view = new ConnectStateView(context);
                view.setConnectState(device == null ? "" : device.getName(),
                        "float_window_action_device_connected".equals(action));
                view.show();
                break;
            case "float_window_action_show_import_config":
                reportBehavior(action);
                // Uses the package of the last opened game; this controller keeps no reference to
                // the view.
                new ConfigImportFloatView(context, gamePackage, DeviceSettings.getInstance().getDeviceMode());
                break;
            case "float_window_action_show_game_strategy":
                reportBehavior(action);
                showGameStrategy(true);
                break;
            case "float_window_action_hide_float_mapping_icon":
                reportBehavior(action);
                // mappingIcon exists only after openGame, so this action must follow one.
                mappingIcon.toggleVisibility();
                break;
            case "float_window_action_show_web_view":
                new WebViewFloatView(context, intent.getStringExtra("float_show_web_view_url"),
                        intent.getBooleanExtra("float_show_web_view_half", false)).show();
                break;
            case "remote_action_check_firmware_update":
                checkFirmwareUpdate();
                break;
            case "float_window_action_show_adjust_config":
                // The key editors take the screen; they send float_window_action_show_main_ui or
                // close through DriverCommands.onFloatWindowClosed when done.
                reportBehavior(action);
                // selectMenu and mappingIcon exist only after openGame, so this action must follow
                // one.
                selectMenu.hide();
                mappingIcon.hide();
                // One editor is reused across openings, and its show closes any previous panel.
                if (configEditor == null) {
                    configEditor = new ConfigEditController(context);
                }
                // connectState is the last connection event, so the editor sees the gamepad's
                // current name, firmware and mode flags.
                configEditor.show(gamePackage, windowSize, connectState);
                break;
            case "remote_action_mappingicon_size":
                // Only stored here; it reaches the editor on the next adjust_config.
                windowSize = (FloatWindowSizeBean) intent.getSerializableExtra("remote_action_mappingicon_size");
                break;
            default:
                // show_main_ui, float_window_closed: back to the menu and the icons of the
                // game's config, which a closed window may have changed.
                if (selectMenu != null) {
                    // Before any game has opened there is nothing to restore, so these actions do
                    // nothing.
                    selectMenu.show();
                    mappingIcon.show();
                    mappingIcon.setConfigName(gamePackage);
                }
                break;
        }
    }

    /**
     * Shows the select menu and the key icons of the game's config, and its strategy unless the
     * user asked not to see it again.
     */
    private void openGame(String packageName) {
        gamePackage = packageName;
        int mode = DeviceSettings.getInstance().getDeviceMode();
        // Both views are created together, and only once; later games reuse them and update the
        // config name and mode.
        if (selectMenu == null) {
            selectMenu = new SelectMenuFloatView(context);
            mappingIcon = new MappingIconFloatView(context, packageName, deviceName, mode);
        } else {
            mappingIcon.setConfigName(packageName);
            mappingIcon.setKeyMode(mode);
        }
        // Firmware details come from the last connection event; onConnectState updates them later
        // if they change.
        mappingIcon.setFirmwareVersion(firmwareVersion);
        mappingIcon.setNewFirmware(newFirmware);
        selectMenu.setGamePackage(packageName);
        selectMenu.setPeripheralMode(mode);
        selectMenu.show();
        mappingIcon.show();
        // The per-game preference only stops the strategy showing on open; the menu's strategy
        // action shows it regardless.
        if (!SPUtils.getInstance("sp_float").getBoolean("sp_float_hide_game_strategy_prefix_" + packageName, false)) {
            showGameStrategy(false);
        }
        // Reports the game opening to the server and ignores the result; deviceName is null while
        // disconnected.
        subscribe(strategyApi.uploadAndroidData("open_game", appVersion(), packageName, deviceName, deviceId(),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
    }

    private void showGameStrategy(boolean fromMenu) {
        // The package is captured now, so a response arriving after another game has opened still
        // shows for the game it was requested for.
        String gameId = gamePackage;
        JsonObject data = new JsonObject();
        data.addProperty("package_name", gameId);
        strategyApi.getGameStrategy(data.toString())
                .compose(RxUtils.applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver<StrategyBaseResponse<GameStrategyBean>>() {
                    @Override
                    public void onNext(StrategyBaseResponse<GameStrategyBean> response) {
                        // The window shows only for state 0 with data; any other response shows
                        // nothing.
                        if (response.state == 0 && response.data != null) {
                            new GameStrategyFloatView(context, gameId, fromMenu, response.data).show();
                        }
                    }
                });
    }

    /**
     * Shows the badge of the main screen while the server has a firmware newer than the
     * connected gamepad's.
     */
    private void checkFirmwareUpdate() {
        // Without a connected gamepad there is nothing to compare, and no badge event is posted.
        if (deviceName == null) {
            return;
        }
        String current = firmwareVersion == null ? "" : firmwareVersion;
        strategyApi.getFirmwares(DeviceHelper.getFirmwareRequestName(DeviceHelper.getDeviceType(deviceName), deviceName, null))
                .compose(RxUtils.applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver<BaseResponse<List<FirmwareInfoBean>>>() {
                    @Override
                    public void onNext(BaseResponse<List<FirmwareInfoBean>> response) {
                        if (response.data != null && !response.data.isEmpty()) {
                            // Only the first release in the response is treated as the newest.
                            String newest = response.data.get(0).version;
                            // Everything up to and including the last 'V' is dropped, so "V1.2.3"
                            // becomes "1.2.3". With no 'V', lastIndexOf returns -1 and the whole
                            // string is kept.
                            newest = newest.substring(newest.lastIndexOf('V') + 1);
                            // Posted sticky, so a main screen that subscribes later still gets the
                            // badge state.
                            HermesEventBus.getDefault().postSticky(new BadgeEvent(VersionUtils.isOlderVersion(current, newest)));
                        }
                    }
                });
    }

    /**
     * Reports a menu action with fixed channel and page values; the result is ignored.
     */
    private void reportBehavior(String action) {
        subscribe(strategyApi.reportBehavior(appVersion(), "official", deviceId(), null, deviceName,
                "float_menu", action));
    }

    private void subscribe(Observable<?> call) {
        // The empty observer only makes the call run; its results are discarded.
        call.compose(RxUtils.applyIo2MainSchedulers()).subscribe(new FileDownloadObserver<Object>() {
        });
    }

    private String appVersion() {
        try {
            // On failure the error is logged and reports go out without a version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            AppLog.error(e, "appVersion");
            return "";
        }
    }

    private String deviceId() {
        // The device id sent with every report.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onConnectState(BluetoothConnectStateEvent event) {
        connectState = event;
        // deviceName is null while disconnected; the firmware check and the reports depend on
        // that.
        deviceName = event.connected ? event.name : null;
        firmwareVersion = event.firmwareVersion;
        newFirmware = event.supportTOrAutoDfu;
        // The icons exist only after openGame; until then the values wait in the fields for
        // openGame to apply.
        if (mappingIcon != null) {
            mappingIcon.setFirmwareVersion(firmwareVersion);
            mappingIcon.setNewFirmware(newFirmware);
            mappingIcon.setDeviceTypeName(deviceName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBoundFailed(RemoveBoundFailedEvent event) {
        ConnectStateView view = new ConnectStateView(context);
        view.showRemoveBoundFailed();
        view.show();
    }

    public void release() {
        // Undoes the constructor's registrations; release must run only once, because a second
        // unregisterReceiver throws.
        context.unregisterReceiver(actionReceiver);
        HermesEventBus.getDefault().unregister(this);
        // selectMenu stands for both views, since openGame always creates them together.
        if (selectMenu != null) {
            selectMenu.remove();
            mappingIcon.remove();
        }
        if (configEditor != null) {
            configEditor.dismiss();
        }
    }
}
