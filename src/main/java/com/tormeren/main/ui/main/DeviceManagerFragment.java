/*
 * Shows a connected input device's state, its mapping driver and keyboard-mouse link, and a list
 * of locally configured games, and it reacts to device events on the main thread. Sticky events
 * fill the connection fields, and each update reschedules refreshDeviceState 500 ms later, so a
 * burst of events is drawn once. The presenter is subscribed when the page is shown and
 * unsubscribed and detached when it is hidden. It hands back Observables for games, storage and
 * full-screen checks, which this view subscribes to under bindLifecycle. When VersionUtils.isMtk()
 * holds, a connected device in mode 1 or with no firmware version blocks some actions and gets a
 * notice dialog whose show count survives saved state.
 */
package com.tormeren.main.ui.main;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tormeren.DeviceHelper;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.BaseListFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.FloatWindowParamManager;
import com.tormeren.base.util.FullScreenManager;
import com.tormeren.base.util.RxUtils;
import com.tormeren.base.widget.ConfirmDialog;
import com.tormeren.base.widget.dialog.ConfirmDialogBuilder;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.download.FileDownloader;
import com.tormeren.keymap.KeymapHelper;
import com.tormeren.keymap.VersionUtils;
import com.tormeren.main.MainApi;
import com.tormeren.main.R;
import com.tormeren.main.ui.game_local.GameLocalDialog;
import com.tormeren.main.ui.game_local.adapter.LocalGameAdapter;
import com.tormeren.main.ui.main.mvp.DeviceManagerContract;
import com.tormeren.main.ui.main.mvp.DeviceManagerPresenter;
import com.tormeren.main.view.CijiNoticeDialog;
import com.tormeren.main.view.DeviceManagerView;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;
import com.tormeren.net.BaseResponseObserver;
import com.tormeren.net.FileDownloadObserver;
import com.tormeren.data.DBManager;
import com.tormeren.data.bean.CommunityGameCat;
import com.tormeren.data.bean.GameBean;
import com.tormeren.data.bean.GameBean_;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.DeviceModeEvent;
import com.tormeren.data.event.DriverConnectEvent;
import com.tormeren.data.event.DriverConnectRequestEvent;
import com.tormeren.data.event.DriverNeedUpdate;
import com.tormeren.data.event.ExitAppEvent;
import com.tormeren.data.event.SocketConnectingEvent;
import com.google.common.base.Strings;

import io.objectbox.Box;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class DeviceManagerFragment extends BaseListFragment implements DeviceManagerContract.View {
    private DeviceManagerPresenter presenter;

    private LocalGameAdapter localGameAdapter;
    private RecyclerView gameRecyclerView;

    private DeviceManagerView deviceManagerView;
    private DeviceManagerView mappingStateView;
    private DeviceManagerView keyboardMouseStateView;

    private boolean connected;
    private String deviceName;
    /**
     * -1 means no known device; showDeviceUnconnected sets it back to -1, and each connection
     * state event derives it from the device name. Other code tests the values 0, 1 and 2.
     */
    private int deviceType = -1;
    /**
     * The code tests only 1 and 2. When mode 2 is drawn with a firmware version,
     * refreshDeviceState resets mtkShowTime.
     */
    private int connectMode = 2;
    /**
     * Set from DeviceModeEvent. A value of 1 selects the keyboard-mouse icon and hides the
     * keyboard-mouse row.
     */
    private int connectType = 0;
    private boolean connectedByDriver;
    private String firmwareVersion;
    private GameLocalDialog gameLocalDialog;
    /**
     * Set only when the user taps the mapping row. The DriverConnectRequestEvent handler consumes
     * it, so only a user-started request can lead to the mode switch page.
     */
    private boolean waitingDriverConnect;

    public DeviceManagerFragment() {
    }

    public static DeviceManagerFragment newInstance() {
        return new DeviceManagerFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_layout_fragment_device_manager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keys must match those written in onSaveInstanceState. deviceType is not among them
        // and stays -1 until the next connection state event.
        if (savedInstanceState != null) {
            connected = savedInstanceState.getBoolean("connected");
            deviceName = savedInstanceState.getString("device_name");
            connectMode = savedInstanceState.getInt("connect_mode");
            connectType = savedInstanceState.getInt("connect_type");
            connectedByDriver = savedInstanceState.getBoolean("connected_by_driver");
            firmwareVersion = savedInstanceState.getString("firmware_version");
            mtkShowTime = savedInstanceState.getInt("mtk_show_time", 0);
        }

        presenter = new DeviceManagerPresenter(this);
        deviceManagerView = findView(R.id.dmv_device_connect_state);
        mappingStateView = findView(R.id.dmv_mapping_state);
        keyboardMouseStateView = findView(R.id.dmv_keyboard_mouse_state);
        // These two rows stay hidden until a connected state with a firmware version shows them.
        mappingStateView.setVisibility(View.GONE);
        keyboardMouseStateView.setVisibility(View.GONE);
        gameRecyclerView = findView(R.id.rv_game);
        // The list starts empty and is filled by onLocalGamesLoaded.
        localGameAdapter = new LocalGameAdapter(null);
        // Scrolling is left to the enclosing container, so the list does not scroll on its own.
        gameRecyclerView.setNestedScrollingEnabled(false);
        gameRecyclerView.setLayoutManager(new LinearLayoutManager(getHostContext()));
        gameRecyclerView.setAdapter(localGameAdapter);

        localGameAdapter.setOnItemChildClickListener((adapter, childView, position) -> onItemChildClick(adapter, childView, position));
        localGameAdapter.setOnItemLongClickListener((adapter, childView, position) -> onItemLongClick(adapter, childView, position));

        // Also draws the unconnected state, so it must run before refreshDeviceState, which may
        // redraw it from restored fields.
        setupOperateListeners();

        refreshDeviceState();

        initData();
    }

    /**
     * Three child ids are handled. tv_more opens the community page for the entry, tv_open
     * launches or adds a game, and ll_add opens the add dialog when KeymapHelper.canAddGame allows
     * it.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        LocalGameBean item = localGameAdapter.getItem(position);
        if (view.getId() == R.id.tv_more) {
            openCommunityDetail(item);
        } else if (view.getId() == R.id.tv_open) {
            if (item == null) return;
            // Type 1 entries are launched. One hard-coded package goes through launchGame and its
            // notice dialog. Any other package opens only when ensureDeviceActive returns false,
            // meaning no notice was scheduled. Entries of other types open the add dialog.
            if (item.type == 1) {
                if (TextUtils.equals("com.tencent.tmgp.pubgmhd", item.packageName)) {
                    launchGame(item);
                } else if (!ensureDeviceActive()) {
                    KeymapHelper.openGame(activity, item.packageName);
                }
            } else {
                if (KeymapHelper.canAddGame(activity)) {
                    showLocalGameDialog();
                }
            }
        } else if (view.getId() == R.id.ll_add) {
            if (KeymapHelper.canAddGame(activity)) {
                showLocalGameDialog();
            }
        }
    }

    /**
     * Always returns true, so the long press is consumed and does not also count as a click.
     */
    private boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        confirmDeleteGame(localGameAdapter.getItem(position));
        return true;
    }

    /**
     * Fetches the category for the package off the main thread and delivers it on the main thread,
     * bound to the lifecycle. On success it routes to the community detail page with the data as a
     * serializable extra. onLoading shows and hides the loading indicator, and a failure is shown
     * as a toast.
     */
    private void openCommunityDetail(LocalGameBean bean) {
        ApiClient.getInstance().getRetrofit().create(MainApi.class).getCommunityGameCat(bean.packageName)
                .compose(RxUtils.applyIo2MainSchedulers())
                .compose(bindLifecycle())
                .subscribe(new BaseResponseObserver<BaseResponse<CommunityGameCat>>() {
                    @Override
                    public void onSuccess(BaseResponse<CommunityGameCat> response) {
                        ARouter.getInstance().build("/community/game_detail")
                                .withSerializable("game_cat", response.data)
                                .navigation();
                    }

                    @Override
                    public void onFailure(String errorMsg, int code) {
                        super.onFailure(errorMsg, code);
                        ToastUtils.show(errorMsg);
                    }

                    @Override
                    public void onLoading(boolean loading) {
                        super.onLoading(loading);
                        if (loading) {
                            showLoading(getString(R.string.loading), true);
                        } else {
                            hideLoading();
                        }
                    }
                });
    }

    /**
     * Run through bluetoothStateRequest 1 s after resume or show, only while not connected. Any
     * device state event removes it before it runs.
     */
    private void requestBluetoothState() {
        ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                .sendAction(getHostContext(), "remote_action_request_bluetooth_state");
    }

    /**
     * The notice shows only if the preference flag is unset and no notice has been created yet.
     * The field is never cleared here, so after the first notice each later launch opens the game
     * directly. Confirming the notice launches the game.
     */
    private void launchGame(LocalGameBean item) {
        if (!SPUtils.getInstance("sp_main").getBoolean("sp_no_more_ciji_notice", false) && cijiNoticeDialog == null) {
            cijiNoticeDialog = new CijiNoticeDialog(getHostContext());
            cijiNoticeDialog.setOnConfirmListener(() -> launchGameDirectly(item));
            cijiNoticeDialog.show();
        } else {
            KeymapHelper.openGame(activity, item.packageName);
        }
    }

    private void launchGameDirectly(LocalGameBean item) {
        KeymapHelper.openGame(activity, item.packageName);
    }

    /**
     * The dialog is kept in a field so onLocalGamesLoaded can dismiss it once a new list arrives.
     * Nothing happens when no fragment manager is attached.
     */
    private void showLocalGameDialog() {
        if (getFragmentManager() != null) {
            gameLocalDialog = new GameLocalDialog();
            gameLocalDialog.show(getFragmentManager(), GameLocalDialog.class.getSimpleName());
        }
    }

    /**
     * Resuming shows the page (onFragmentShown), which subscribes the presenter again.
     * The device check waits 100 ms. While nothing is connected, the Bluetooth state is requested
     * after 1 s unless a state event cancels it first.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the side effect matters here, because the return value is ignored.
        getHandler().postDelayed(this::ensureDeviceActive, 100);
        if (!connected) {
            // The same runnable may also be posted by onFragmentShown. Handler.removeCallbacks
            // drops every pending post of it, so a single event cancels both.
            getHandler().postDelayed(bluetoothStateRequest, 1000);
        }
        ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                .sendAction(activity, "remote_action_make_screen_active");
    }

    @Override
    public void onFragmentShown() {
        super.onFragmentShown();
        presenter.subscribe();
        if (!connected) {
            getHandler().postDelayed(bluetoothStateRequest, 1000);
        }
    }

    /**
     * Returns true only after scheduling the notice dialog, and callers treat true as "blocked".
     * For example, connected in mode 2 with a firmware version gives false and the action
     * proceeds. Mode 1, or an empty firmware version, gives true.
     */
    private boolean ensureDeviceActive() {
        if (connected && VersionUtils.isMtk()) {
            if (connectMode == 1 || Strings.isNullOrEmpty(firmwareVersion)) {
                showMtkDialogDelayed();
                return true;
            }
        }
        return false;
    }

    /**
     * Unsubscribes and detaches the presenter; onFragmentShown subscribes again.
     */
    @Override
    protected void onFragmentHidden() {
        // The presenter is null until onViewCreated has run.
        if (presenter != null) {
            presenter.unsubscribe();
            presenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onViewCreated. Both sides must stay in step.
        super.onSaveInstanceState(outState);
        outState.putBoolean("connected", connected);
        outState.putString("device_name", deviceName);
        outState.putInt("connect_mode", connectMode);
        outState.putInt("connect_type", connectType);
        outState.putBoolean("connected_by_driver", connectedByDriver);
        outState.putString("firmware_version", firmwareVersion);
        outState.putInt("mtk_show_time", mtkShowTime);
    }

    /**
     * Draws the first states of all three rows, then wires their listeners. Only the device row,
     * the mapping row's operate button and the keyboard-mouse row's operate button act.
     */
    private void setupOperateListeners() {
        showDeviceUnconnected();
        initMappingState();
        initKeyboardMouseState();
        deviceManagerView.setOperateListener(new DeviceManagerView.OperateListener() {
            @Override
            public void onKeyTestClick() {
                if (!ensureDeviceActive()) {
                    // Passes the current device type so the test page gets it. The page does not
                    // open while the notice is blocking.
                    ARouter.getInstance().build("/device/key_mapping_test_new").withInt("device_type", deviceType).navigation();
                }
            }

            @Override
            public void onOperateClick() {
                ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                        .sendAction(activity, "remote_action_make_screen_active");
                // Asks the provider to make the screen active first, then opens the connect page.
                ARouter.getInstance().build("/device/device_connect_new").navigation();
            }

            @Override
            public void onModeClick() {
                ARouter.getInstance().build("/device/switch_mapping_mode").navigation();
            }
        });
        mappingStateView.setOperateListener(new DeviceManagerView.OperateListener() {
            @Override
            public void onKeyTestClick() {

            }

            @Override
            public void onOperateClick() {
                // The loading flag blocks repeat requests while one is pending. After 5 s the
                // spinner clears unless the driver has connected in the meantime.
                if (!mappingStateView.isLoading()) {
                    waitingDriverConnect = true;
                    ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                            .sendAction(getHostContext(), "remote_action_driver_connect_request");
                    mappingStateView.setLoading(true);
                    mappingStateView.postDelayed(this::resetLoading, 5000);
                }
            }

            // Leaves the spinner alone once the driver is connected, because refreshDeviceState
            // then hides and resets the row.
            private void resetLoading() {
                if (!connectedByDriver && mappingStateView != null) {
                    mappingStateView.setLoading(false);
                }
            }

            @Override
            public void onModeClick() {

            }
        });
        keyboardMouseStateView.setOperateListener(new DeviceManagerView.OperateListener() {
            @Override
            public void onKeyTestClick() {

            }

            @Override
            public void onOperateClick() {
                // Does nothing until a device is known, because showDeviceUnconnected keeps the
                // type at -1.
                if (deviceType != -1) {
                    ARouter.getInstance().build("/device/keyboard_mouse_connect").withInt("type", deviceType).navigation();
                }
            }

            @Override
            public void onModeClick() {

            }
        });
    }

    @Override
    public void onLocalGamesLoaded(Observable<ArrayList<LocalGameBean>> observable) {
        // Applies the list on the main thread and first closes any open add dialog. requestLayout
        // makes the parent remeasure the list for its new item count.
        observable.compose(RxUtils.applyIo2MainSchedulers()).compose(bindLifecycle()).subscribe(new FileDownloadObserver<ArrayList<LocalGameBean>>() {
            @Override
            public void onNext(ArrayList<LocalGameBean> localGameBeans) {
                if (gameLocalDialog != null) {
                    gameLocalDialog.dismiss();
                    gameLocalDialog = null;
                }
                localGameAdapter.setNewData(localGameBeans);
                gameRecyclerView.requestLayout();
            }
        });
    }

    @Override
    public void onStorageChecked(Observable<Boolean> observable) {
        // Both a false value and an error show the permission dialog.
        observable.compose(bindLifecycle()).subscribe(new FileDownloadObserver<Boolean>() {
            @Override
            public void onNext(Boolean writable) {
                super.onNext(writable);
                if (!writable) {
                    showReadWritePermissionDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                showReadWritePermissionDialog();
            }
        });
    }

    @Override
    public void onFullScreenChecked(Observable<Boolean> observable) {
        // Only true shows the dialog. False and errors fall to FileDownloadObserver's own
        // handling.
        observable.compose(bindLifecycle()).subscribe(new FileDownloadObserver<Boolean>() {
            @Override
            public void onNext(Boolean value) {
                if (value) {
                    showFullScreenDialog();
                }
            }
        });
    }

    private void showReadWritePermissionDialog() {
        // Not cancelable, so the only way out is the button that opens the app settings.
        new ConfirmDialogBuilder()
                .setTitle(getString(R.string.read_write_permission_failed))
                .setContent(getString(R.string.read_write_permission_failed_notice))
                .setSingleText(getString(R.string.go_to_setting_right_now))
                .setCancelable(false)
                .setOnSingleClickListener(this::goToAppSettings)
                .show(getFragmentManager(), "read_write_failed");
    }

    private void goToAppSettings(DialogFragment dialog) {
        dialog.dismiss();
        FloatWindowParamManager.getAppDetailSettingIntent(activity);
    }

    private void showFullScreenDialog() {
        new ConfirmDialogBuilder()
                .setTitle(getString(R.string.open_feizhi_full_screen))
                .setContent(getString(R.string.open_feizhi_fullscreen_notice))
                .setImage(R.drawable.data_ic_vivo_full_screen_notice)
                .setSingleText(getString(R.string.go_to_setting_right_now))
                .setCancelable(false)
                .setShowImage(true)
                .setOnSingleClickListener(this::goToFullScreenSetting)
                .show(getFragmentManager(), "full_screen_dialog");
    }

    private void goToFullScreenSetting(DialogFragment dialog) {
        dialog.dismiss();
        FullScreenManager.jumpToFullScreenSetting(activity);
    }

    private void confirmDeleteGame(LocalGameBean item) {
        // Cancelable. Confirming deletes the game, and the negative button only dismisses.
        new ConfirmDialogBuilder()
                .setTitle(getString(R.string.delete_config))
                .setContent(getString(R.string.delete_local_game_config))
                .setNegativeText(getString(R.string.cancel))
                .setPositiveText(getString(R.string.confirm))
                .setCancelable(true)
                .setPositiveListener(dialog -> onDeleteConfirmed(item, dialog))
                .setNegativeListener(DialogFragment::dismiss)
                .show(getFragmentManager(), "delete");
    }

    private void onDeleteConfirmed(LocalGameBean item, DialogFragment dialog) {
        dialog.dismiss();
        deleteLocalGame(item);
    }

    /**
     * The loading indicator shows at once, before any work. The removal runs off the main thread,
     * and onNext and onError both hide the indicator.
     */
    private void deleteLocalGame(LocalGameBean item) {
        showLoading(getString(R.string.deleting), true);
        Observable.<Object>create(emitter -> removeGameConfig(item, emitter))
                .compose(bindLifecycle())
                .compose(RxUtils.applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                        super.onNext(o);
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideLoading();
                    }
                });
    }

    /**
     * Game files are deleted first. A throw here reaches onError through Observable.create. One
     * placeholder item is then emitted so that onNext hides the loading indicator.
     */
    private static void removeGameConfig(LocalGameBean item, ObservableEmitter<Object> emitter) {
        String packageName = item.packageName;
        FileDownloader.deleteGameFiles(packageName);
        // The stored game entry goes only when no channel of this package is left
        if (DBManager.getInstance().getGameChannelBeansWithPrefix(packageName).size() == 0) {
            final Box<GameBean> box = DBManager.getInstance().getBoxStore().boxFor(GameBean.class);
            // findFirst removes at most one matching entry per call.
            GameBean gameBean = box.query().equal(GameBean_.packageName, packageName).build().findFirst();
            if (gameBean != null) {
                box.remove(gameBean);
            }
        }
        emitter.onNext(new Object());
        emitter.onComplete();
    }


    /**
     * Skipped when detached. Otherwise showMtkFailedDialog runs 100 ms later on scheduler().
     */
    private void showMtkDialogDelayed() {
        if (getFragmentManager() == null) {
            return;
        }
        scheduler().schedule(this::showMtkFailedDialog, 100);
    }

    /**
     * Kept so that only one notice shows at a time and so refreshDeviceState can dismiss it on
     * disconnect.
     */
    private ConfirmDialog mtkDialog;
    /**
     * Counts how many times the notice was confirmed. It is saved across recreation and reset to 0
     * when mode 2 is drawn with a firmware version.
     */
    private int mtkShowTime = 0;

    private void showMtkFailedDialog() {
        // The call is delayed, so the fragment may have left the screen in the meantime.
        if (!isAdded() || !isVisible()) return;

        if (mtkDialog != null && mtkDialog.isAdded()) {
            AppLog.d("联发科弹窗已提示，不再弹出提示！！！！！！！");
            return;
        }

        int mtkResId = DeviceHelper.getMtkNoticeRes(Strings.nullToEmpty(deviceName), mtkShowTime);
        AppLog.d("MTKNoticeShowTime:" + mtkShowTime);
        int titleRes = mtkShowTime > 0 ? R.string.please_check_again : R.string.mtk_failed_dialog;
        int buttonRes = mtkShowTime > 0 ? R.string.i_already_check : R.string.i_know;
        if (mtkResId != -1) {
            mtkDialog = new ConfirmDialogBuilder()
                    .setTitle(getString(titleRes))
                    .setContent(getString(mtkResId))
                    .setSingleText(getString(buttonRes))
                    .setOnSingleClickListener(this::onMtkRetry)
                    .setCancelable(false)
                    .build();
            mtkDialog.show(getFragmentManager(), "mtk_failed_dialog");
        }
    }

    private void onMtkRetry(DialogFragment dialog) {
        dialog.dismiss();
        // The count rises before the retry, so the next notice uses the follow-up texts.
        mtkShowTime++;
        retryMtkCheck();
    }

    private void retryMtkCheck() {
        // Starts the retry, and onMtkCheckFinished ends it 2 s later. Both get the application
        // context.
        DeviceHelper.beginMtkRetry(activity.getApplicationContext());
        getHandler().postDelayed(this::onMtkCheckFinished, 2000L);
    }

    private void onMtkCheckFinished() {
        DeviceHelper.endMtkRetry(activity.getApplicationContext());
    }

    /**
     * Sticky, so the last posted event of each type is delivered when the subscriber registers.
     * Each state branch cancels the pending Bluetooth request and restarts the 500 ms refresh:
     * three events within 500 ms give one redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent event) {
        if (event instanceof BluetoothConnectStateEvent) {
            getHandler().removeCallbacks(bluetoothStateRequest);
            AppLog.i("ConnectState:" + event.toString());
            BluetoothConnectStateEvent connectStateEvent = (BluetoothConnectStateEvent) event;
            connected = connectStateEvent.connected;
            deviceName = connectStateEvent.name;
            connectMode = connectStateEvent.connectMode;
            firmwareVersion = connectStateEvent.firmwareVersion;
            deviceType = DeviceHelper.getDeviceType(deviceName);
            getHandler().removeCallbacks(refreshRunnable);
            getHandler().postDelayed(refreshRunnable, 500);
            // Runs after the fields are updated, so the notice decision sees the new state.
            ensureDeviceActive();
        } else if (event instanceof DriverConnectEvent) {
            getHandler().removeCallbacks(bluetoothStateRequest);
            // Driver events are ignored in mode 1 unless the device type is 0. refreshDeviceState
            // hides the mapping row in that same case.
            if (connectMode == 1 && deviceType != 0) {
                return;
            }
            AppLog.i(event.toString());
            connectedByDriver = ((DriverConnectEvent) event).connectByDriver;
            getHandler().removeCallbacks(refreshRunnable);
            getHandler().postDelayed(refreshRunnable, 500);
        } else if (event instanceof DeviceModeEvent) {
            getHandler().removeCallbacks(bluetoothStateRequest);
            AppLog.i(event.toString());
            connectType = ((DeviceModeEvent) event).deviceMode;
            getHandler().removeCallbacks(refreshRunnable);
            getHandler().postDelayed(refreshRunnable, 500);
        } else if (event instanceof SocketConnectingEvent) {
            if (mappingStateView != null) {
                // The sticky copy is removed so it is not delivered again. The spinner then clears
                // after 5 s unless the driver has connected.
                HermesEventBus.getDefault().removeStickyEvent(SocketConnectingEvent.class);
                mappingStateView.post(this::showMappingLoading);
                mappingStateView.postDelayed(this::hideLoadingIfNotDriver, 5000);
            }
        } else if (event instanceof DriverNeedUpdate) {
            // Every delivery shows a new update dialog.
            showDriverUpdateDialog();
        }
    }

    private void showMappingLoading() {
        mappingStateView.setLoading(true);
    }

    private void hideLoadingIfNotDriver() {
        if (!connectedByDriver && mappingStateView != null) {
            mappingStateView.setLoading(false);
        }
    }

    private CijiNoticeDialog cijiNoticeDialog;

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(DriverConnectRequestEvent event) {
        // The sticky copy is removed first. The event only acts while the mapping row is loading.
        // It routes to the mode switch page only for an inactive reply to a user-started request.
        HermesEventBus.getDefault().removeStickyEvent(DriverConnectRequestEvent.class);
        if (mappingStateView.isLoading()) {
            mappingStateView.setLoading(false);
            if (!event.active && waitingDriverConnect) {
                waitingDriverConnect = false;
                ARouter.getInstance().build("/device/switch_device_mode").withString("device_name", deviceName).navigation();
            }
        }
    }

    private void showDriverUpdateDialog() {
        // Not cancelable. "Later" only dismisses.
        new ConfirmDialogBuilder()
                .setTitle(getString(R.string.driver_update))
                .setContent(getString(R.string.driver_update_desc))
                .setNegativeText(getString(R.string.driver_update_later))
                .setPositiveText(getString(R.string.driver_update_now))
                .setCancelable(false)
                .setPositiveListener(this::onDriverUpdateConfirmed)
                .setNegativeListener(DialogFragment::dismiss)
                .show(getFragmentManager(), "driver_update");
    }

    private void onDriverUpdateConfirmed(DialogFragment dialog) {
        dialog.dismiss();
        // Clears the preference flag with the commit flag set, then asks the provider to kill the
        // driver. A loading indicator that cannot be cancelled shows, and ExitAppEvent is posted 1
        // s later.
        SPUtils.getInstance("sp_main").put("sp_main_tcpip_have_able_to_active", false, true);
        ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                .sendAction(activity, "remote_action_kill_driver");
        showLoading(getString(R.string.prepare_exit_mapping_and_service), false);
        getHandler().postDelayed(DeviceManagerFragment::exitApp, 1000);
    }

    private static void exitApp() {
        HermesEventBus.getDefault().post(new ExitAppEvent());
    }

    /**
     * A single instance, so removeCallbacks can cancel a pending refresh.
     */
    private Runnable refreshRunnable = () -> refreshDeviceState();

    /**
     * There are three cases. Connected without a firmware version draws "unknown mode" with no
     * mode switch and hides the extra rows. Connected with a firmware version draws the mode and
     * rows. Disconnected draws the unconnected state and dismisses the notice. Both connected
     * cases then ask the provider for a firmware update check.
     */
    private void refreshDeviceState() {
        if (connected) {
            if (Strings.isNullOrEmpty(firmwareVersion)) {
                // The keyboard-mouse icon is used when the device type or the connect type is 1.
                int deviceIconRes = (deviceType == 1 || connectType == 1)
                        ? R.drawable.main_ic_keyboard_mouse_active : R.drawable.main_ic_device_active;
                deviceManagerView.setData(deviceIconRes, deviceName, getString(R.string.unknow_mode),
                        getString(R.string.key_test), R.drawable.main_down_status_solid, R.color.white,
                        true, true, false);
                mappingStateView.setVisibility(View.GONE);
                keyboardMouseStateView.setVisibility(View.GONE);
            } else {
                String connectModeString = "";
                // For example, mode 2 with the driver connected gives active_already_driver_mode.
                // Mode 1 with device type 0 and the driver connected gives t_mapping_driver_mode.
                // Any mode other than 1 or 2 leaves an empty label.
                if (connectMode == 2) {
                    mtkShowTime = 0;
                    connectModeString = getString(connectedByDriver ? R.string.active_already_driver_mode : R.string.traditional_mapping_mode);
                } else if (connectMode == 1) {
                    connectModeString = getString(R.string.t_mapping_mode);
                    if (deviceType == 0) {
                        connectModeString = getString(connectedByDriver ? R.string.t_mapping_driver_mode : R.string.t_mapping_mode);
                    } else {
                        connectModeString = getString(R.string.t_mapping_mode);
                    }
                }

                int deviceIconRes = (deviceType == 1 || connectType == 1)
                        ? R.drawable.main_ic_keyboard_mouse_active : R.drawable.main_ic_device_active;
                // Mode switching is offered only when VersionUtils.isMtk() is false.
                boolean modeSwitchable = !VersionUtils.isMtk();
                deviceManagerView.setData(deviceIconRes, deviceName, connectModeString,
                        getString(R.string.key_test), R.drawable.main_down_status_solid, R.color.white,
                        true, true, modeSwitchable);
                // Connect type 1 hides the keyboard-mouse row. Type 0 shows it for device types 1
                // and 2. Any other combination keeps its last visibility.
                if (connectType == 1) {
                    keyboardMouseStateView.setVisibility(View.GONE);
                } else if (connectType == 0
                        && (deviceType == 1 || deviceType == 2)) {
                    keyboardMouseStateView.setVisibility(View.VISIBLE);
                }
                // The spinner is reset as the row is hidden, so it does not remain if the row
                // shows again later.
                if (connectedByDriver || (connectMode == 1 && deviceType != 0)) {
                    mappingStateView.setLoading(false);
                    mappingStateView.setVisibility(View.GONE);
                } else {
                    mappingStateView.setVisibility(View.VISIBLE);
                }
            }
            ((DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation())
                    .sendAction(activity, "remote_action_check_firmware_update");
        } else {
            showDeviceUnconnected();
            if (mtkDialog != null) mtkDialog.dismiss();
        }
    }

    private void showDeviceUnconnected() {
        // Resetting to -1 disables the keyboard-mouse operate action until the next state event.
        deviceType = -1;
        deviceManagerView.setData(R.drawable.main_ic_device_inactive,
                getString(R.string.device_unconnected), getString(R.string.only_tormeren_device_supported),
                getString(R.string.connect_device), R.drawable.main_down_status_stroke, R.color.colorPrimary,
                false, true, false);
        mappingStateView.setVisibility(View.GONE);
        keyboardMouseStateView.setVisibility(View.GONE);
    }

    private void initKeyboardMouseState() {
        keyboardMouseStateView.setData(R.drawable.main_ic_keyboard_mouse_inactive,
                getString(R.string.keyboard_mouse_unconnected), getString(R.string.be_computer_after_connected),
                getString(R.string.connected_keyboard_mouse), R.drawable.main_down_status_stroke, R.color.colorPrimary,
                false, true, false);
    }

    private void initMappingState() {
        if (mappingStateView != null) {
            mappingStateView.setData(R.drawable.main_ic_mapping_inactive, getString(R.string.mapping_inactive),
                    getString(R.string.only_mapping_active_can_use_device), getString(R.string.active_mapping),
                    R.drawable.main_down_status_stroke, R.color.colorPrimary, false, true, false);
        }
    }

    /**
     * A single instance, so removeCallbacks in onEvent can cancel every pending post.
     */
    private Runnable bluetoothStateRequest = () -> requestBluetoothState();
}
