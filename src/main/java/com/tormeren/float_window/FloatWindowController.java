package com.tormeren.float_window;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.util.RxUtils;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.RemoveBoundFailedEvent;
import com.tormeren.float_window.floatview.ConfigImportFloatView;
import com.tormeren.float_window.floatview.ConnectStateView;
import com.tormeren.float_window.floatview.GameStrategyFloatView;
import com.tormeren.float_window.floatview.MappingIconFloatView;
import com.tormeren.float_window.floatview.SelectMenuFloatView;
import com.tormeren.float_window.floatview.WebViewFloatView;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.net.ApiClient;
import com.tormeren.net.FileDownloadObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Observable;

/**
 * The overlay over a running game, held by the float-window service: the select menu and key icons
 * of the opened game, the windows its menu opens, and the connection banner. The service hands it
 * every float_window_action_* it gets (onAction).
 */
public class FloatWindowController {

    /** Sent when a game is opened from the app, with the game's package under EXTRA_GAME_PACKAGE. */
    public static final String ACTION_OPEN_GAME = "float_window_action_open_game";
    public static final String EXTRA_GAME_PACKAGE = "game_package";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StrategyApi strategyApi = ApiClient.getInstance().getRetrofit().create(StrategyApi.class);
    private SelectMenuFloatView selectMenu;
    private MappingIconFloatView mappingIcon;
    private String gamePackage;
    private String deviceName;
    private String firmwareVersion;
    private boolean newFirmware;

    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra("bluetooth_device");
            ConnectStateView view = new ConnectStateView(context);
            view.setConnectState(device == null ? "" : device.getName(),
                    "float_window_action_device_connected".equals(intent.getAction()));
            view.show();
        }
    };

    public FloatWindowController(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter("float_window_action_device_connected");
        filter.addAction("float_window_action_device_disconnected");
        context.registerReceiver(connectReceiver, filter, Context.RECEIVER_EXPORTED);
        EventBus.getDefault().register(this);
    }

    public String getGamePackage() {
        return gamePackage;
    }

    /**
     * Carries out a float-window action; false when it is not one of the overlay's.
     */
    public boolean onAction(String action, Bundle extras) {
        switch (action) {
            case ACTION_OPEN_GAME:
                openGame(extras.getString(EXTRA_GAME_PACKAGE));
                break;
            case "float_window_action_show_import_config":
                reportBehavior(action);
                new ConfigImportFloatView(context, gamePackage, DeviceSettings.getInstance().getDeviceMode());
                break;
            case "float_window_action_show_game_strategy":
                reportBehavior(action);
                showGameStrategy(true);
                break;
            case "float_window_action_hide_float_mapping_icon":
                reportBehavior(action);
                // Posted: the menu flips the hide flag after sending this, and show() reads it.
                handler.post(() -> mappingIcon.toggleVisibility());
                break;
            case "float_window_action_show_web_view":
                new WebViewFloatView(context, extras.getString("float_show_web_view_url"),
                        extras.getBoolean("float_show_web_view_half")).show();
                break;
            case "float_window_action_show_adjust_config":
                reportBehavior(action);
                selectMenu.hide();
                mappingIcon.hide();
                return false;
            case "float_window_action_show_main_ui":
                selectMenu.show();
                mappingIcon.show();
                mappingIcon.setConfigName(gamePackage);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Shows the select menu and the key icons of the game's config, and its strategy unless the
     * user asked not to see it again.
     */
    public void openGame(String packageName) {
        gamePackage = packageName;
        int mode = DeviceSettings.getInstance().getDeviceMode();
        if (selectMenu == null) {
            selectMenu = new SelectMenuFloatView(context);
            mappingIcon = new MappingIconFloatView(context, packageName, deviceName, mode);
        } else {
            mappingIcon.setConfigName(packageName);
            mappingIcon.setKeyMode(mode);
        }
        mappingIcon.setDeviceModel(firmwareVersion);
        mappingIcon.setNewFirmware(newFirmware);
        selectMenu.setGamePackage(packageName);
        selectMenu.setPeripheralMode(mode);
        selectMenu.show();
        mappingIcon.show();
        if (!SPUtils.getInstance("sp_float").getBoolean("sp_float_hide_game_strategy_prefix_" + packageName, false)) {
            showGameStrategy(false);
        }
        subscribe(strategyApi.uploadAndroidData("open_game", appVersion(), packageName, deviceName, deviceId(),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
    }

    private void showGameStrategy(boolean fromMenu) {
        String gameId = gamePackage;
        JsonObject data = new JsonObject();
        data.addProperty("package_name", gameId);
        strategyApi.getGameStrategy(data.toString())
                .compose(RxUtils.applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver<StrategyBaseResponse<com.tormeren.data.bean.GameStrategyBean>>() {
                    @Override
                    public void onNext(StrategyBaseResponse<com.tormeren.data.bean.GameStrategyBean> response) {
                        if (response.state == 0 && response.data != null) {
                            new GameStrategyFloatView(context, gameId, fromMenu, response.data).show();
                        }
                    }
                });
    }

    private void reportBehavior(String action) {
        subscribe(strategyApi.reportBehavior(appVersion(), "official", deviceId(), null, deviceName,
                "float_menu", action));
    }

    private void subscribe(Observable<?> call) {
        call.compose(RxUtils.applyIo2MainSchedulers()).subscribe(new FileDownloadObserver<Object>() {
        });
    }

    private String appVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            AppLog.error(e, "appVersion");
            return "";
        }
    }

    private String deviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onConnectState(BluetoothConnectStateEvent event) {
        deviceName = event.connected ? event.name : null;
        firmwareVersion = event.firmwareVersion;
        newFirmware = event.supportTOrAutoDfu;
        if (mappingIcon != null) {
            mappingIcon.setDeviceModel(firmwareVersion);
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
        context.unregisterReceiver(connectReceiver);
        EventBus.getDefault().unregister(this);
        if (selectMenu != null) {
            selectMenu.remove();
            mappingIcon.remove();
        }
    }
}
