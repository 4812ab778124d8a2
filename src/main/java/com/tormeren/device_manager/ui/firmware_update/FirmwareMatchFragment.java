/*
 * Shows the connected device's picture, name and current firmware version, then asks the server
 * for that device's firmware list and shows only its first entry as the latest build.
 * onViewCreated reads the arguments, builds the request name and may hand off to the DFU scan
 * route before it binds views and starts loadFirmwareInfo. The loaded list is kept in
 * firmwareInfoList, which the update button (download then open the update screen) and the history
 * link both read. absDeviceType comes from a sticky device event, and leaving the page by back or
 * home needs two presses within two seconds.
 */
package com.tormeren.device_manager.ui.firmware_update;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tormeren.DeviceHelper;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.RxUtils;
import com.tormeren.download.FileDownloader;
import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.data.event.ActivityQuitEvent;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.DeviceTypeFrom20ByteEvent;
import com.tormeren.device_manager.DeviceResources;
import com.tormeren.device_manager.FirmwareApi;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.ui.firmware_update.adapter.FirmwareInfoAdapter;
import com.tormeren.device_manager.view.LoadingDialog;
import com.tormeren.keymap.VersionUtils;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;
import com.tormeren.net.BaseResponseObserver;
import com.tormeren.net.FileDownloadObserver;
import com.google.common.base.Strings;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 固件和设备匹配
 */

public class FirmwareMatchFragment extends BaseFragment {

    //ネデバイスタイプ
    private int deviceType;

    //デバイスタリソース
    private ImageView deviceSampleView;

    //デバイス名
    private TextView deviceNameView;

    //デバイス固件バージョン
    private TextView firmwareVersionView;

    private RecyclerView contentList;

    private FirmwareInfoAdapter firmwareInfoAdapter;

    //履歴バージョン
    private TextView historyVersionView;

    private Button updateButton;

    private View upgradeLayout;

    //ロードング層UI
    private View loadingView, emptyView, errorView;

    //デバイス名
    private String deviceName;
    //デバイスアドレス
    private String deviceAddress;
    /**
     * Never read here except to be forwarded unchanged to the DFU scan, update and history
     * screens.
     */
    private boolean deviceSupportT;
    //デバイス固件バージョン
    private String firmwareVersion;
    //固件ロードリークエストファイル名
    private String firmwareRequestName;

    /*
     * 绝对设备类型，通过 DeviceTypeFrom20ByteEvent 获取
     */
    public Byte absDeviceType;

    /**
     * Full server list in server order; index 0 is treated as the latest build everywhere in this
     * class, and the list is replaced on each successful load.
     */
    private ArrayList<FirmwareInfoBean> firmwareInfoList = new ArrayList<>();

    private LoadingDialog loadingDialog;//ロード対話パッド
    /**
     * Zero means back or home has not been pressed yet; otherwise it holds the time of the last
     * press that only showed the exit toast.
     */
    private long lastBackPressTime = 0;

    public FirmwareMatchFragment() {
    }

    /**
     * The bundle keys written here must match the keys read back in onViewCreated, or the fields
     * keep their defaults.
     */
    public static FirmwareMatchFragment newInstance(String deviceName, String deviceAddr, int type, String firmwareVersion, boolean deviceSupportT) {
        FirmwareMatchFragment firmwareMatchFragment = new FirmwareMatchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device_name", deviceName);
        bundle.putString("device_address", deviceAddr);
        bundle.putInt("type", type);
        bundle.putString("firmware_version", firmwareVersion);
        bundle.putBoolean("device_support_t", deviceSupportT);
        firmwareMatchFragment.setArguments(bundle);
        return firmwareMatchFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_fragment_firmware_match;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration comes before the arguments are read, so if a sticky
        // DeviceTypeFrom20ByteEvent is delivered during registration, absDeviceType is already set
        // when the request name is built below.
        registerEventBus();

        initTitleBar(view);

        titleView.setText(R.string.start_upgrade);
        Bundle arguments = getArguments();
        if (arguments != null) {
            deviceName = arguments.getString("device_name");
            deviceAddress = arguments.getString("device_address");
            deviceType = arguments.getInt("type");
            firmwareVersion = arguments.getString("firmware_version");
            deviceSupportT = arguments.getBoolean("device_support_t", false);
            // absDeviceType is null unless the sticky device event has arrived, and the request
            // name is computed only once here, so a later event does not change which list is
            // fetched.
            firmwareRequestName =
                    DeviceHelper.getFirmwareRequestName(deviceType, deviceName, absDeviceType);
            Log.e("flydigitestdata " , "mFirmwareRequestName:" + firmwareRequestName + " mType:" + deviceType + " mDeviceName:" +deviceName + " mAbsDeviceType:" + absDeviceType);

            // Type 0 with an empty request name is sent to the DFU scan route, with the type
            // recomputed from the device name; the host activity is finished but the rest of this
            // method still runs.
            if (deviceType == 0 && firmwareRequestName.equals("")) {
                //DFU モード
                ARouter.getInstance().build("/device/firmware_update_dfu_scan")
                        .withInt("type", DeviceHelper.getDeviceType(deviceName))
                        .withString("firmware_version", firmwareVersion)
                        .withBoolean("device_support_t", deviceSupportT)
                        .navigation();
                activity.finish();
            }
        } else {
            // Without arguments there is no device to match, so the host activity is closed.
            activity.finish();
        }

        //デバイスサンプルビュー
        deviceSampleView = findView(R.id.iv_device_sample);
        //デバイス名
        deviceNameView = findView(R.id.tv_device_name);
        //デバイス固件バージョン名
        firmwareVersionView = findView(R.id.tv_firmware_version);
        //コンテンツリスト
        contentList = findView(R.id.rv_content);
        updateButton = findView(R.id.btn_star_update);
        historyVersionView = findView(R.id.tv_history_version);
        upgradeLayout = findView(R.id.ll_upgrade);
        firmwareInfoAdapter = new FirmwareInfoAdapter(false);
        // The placeholders are inflated against the list's parent for layout params but not
        // attached; the adapter shows whichever one is set as its empty view while it has no data.
        loadingView = getLayoutInflater().inflate(R.layout.main_layout_view_placeholder_loading, (ViewGroup) contentList.getParent(), false);
        emptyView = getLayoutInflater().inflate(R.layout.main_layout_view_placehoder_empty, (ViewGroup) contentList.getParent(), false);
        errorView = getLayoutInflater().inflate(R.layout.main_layout_view_placehoder_error, (ViewGroup) contentList.getParent(), false);
        errorView.setOnClickListener(this::onErrorClick);
        emptyView.setOnClickListener(this::onEmptyClick);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        contentList.setLayoutManager(linearLayoutManager);
        contentList.setHasFixedSize(true);
        contentList.setAdapter(firmwareInfoAdapter);

        // Taps on the row body do nothing; only child-view clicks, handled by onFirmwareItemClick,
        // open the update screen.
        firmwareInfoAdapter.setOnItemClickListener(FirmwareMatchFragment::ignoreItemClick);
        firmwareInfoAdapter.setOnItemChildClickListener(this::onFirmwareItemClick);

        bindDeviceInfo();

        bindClickListeners();

        loadFirmwareInfo();
    }

    private void onErrorClick(View v) {
        loadFirmwareInfo();
    }

    private void onEmptyClick(View v) {
        loadFirmwareInfo();
    }

    private void onFirmwareItemClick(BaseQuickAdapter adapter, View v, int position) {
        // The adapter holds only the latest entry, so position is 0 here; the bean goes to the
        // update screen without a downloaded file.
        FirmwareInfoBean firmwareInfoBean = (FirmwareInfoBean) adapter.getData().get(position);
        //メインファームウェア更新ページへ
        FirmwareUpdateActivity.start(activity, firmwareInfoBean, deviceName, deviceAddress, firmwareVersion, deviceSupportT);
        activity.finish();
    }

    private static void ignoreItemClick(BaseQuickAdapter adapter, View view, int position) {
    }

    private void bindClickListeners() {
        //今の更新ボタン
        updateButton.setOnClickListener(this::onUpdateClick);
        // 履歴バージョンクリックイベント
        historyVersionView.setOnClickListener(this::onHistoryClick);
    }

    //更新ボタンをクリックして最新の固件をダウンロードします
    private void onUpdateClick(View view) {
        //連打を防ぐ
        updateButton.setEnabled(false);
        // The button stays disabled until resetUpdateButton runs after the download succeeds or
        // fails.
        updateButton.setText(R.string.update_immediately_ing);
        showLoading(getString(R.string.firmware_downloading), false);
        // The download starts 300 ms later through the fragment's handler.
        getHandler().postDelayed(this::upgradeWithLatest, 300);
        //最新の固件をダウンロードして更新する
    }

    /**
     * 最新の固件をダウンロードして更新する
     */
    private void upgradeWithLatest() {
        // Needs a non-empty list; the button sits inside upgradeLayout, which is made visible only
        // after a non-empty list loads, and get(0) on an empty list would throw
        // IndexOutOfBoundsException.
        downloadFirmware(firmwareInfoList.get(0));
    }

    //点击历史版本文字
    private void onHistoryClick(View view) {
        // Before any successful load the list is empty, so the history link does nothing.
        if (firmwareInfoList.size() > 0) {
            //履歴バージョン切り替えのアクティビティへ
            FirmwareHistoryActivity.start(activity, deviceName, deviceAddress, firmwareInfoList, firmwareVersion, deviceSupportT);
        }
    }

    private void resetUpdateButton() {
        updateButton.setEnabled(true);
        updateButton.setText(R.string.update_immediately);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEventBus();
        // The dialog is dismissed with the view so it does not outlive the window it was shown on.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    //バインドデバイス情報
    private void bindDeviceInfo() {
        deviceSampleView.setImageResource(DeviceResources.getDeviceImage(deviceType));
        deviceNameView.setText(DeviceHelper.getDeviceDisplayName(deviceType, deviceName, absDeviceType));
        // A version "1.2.3" is shown as "V1.2.3"; a null or empty version is shown as "--".
        String version = Strings.isNullOrEmpty(firmwareVersion) ? "--" : "V" + firmwareVersion;
        firmwareVersionView.setText(String.format("%s%s", getString(R.string.current_firmware_version), version));
    }

    //固件ロード情報
    private void loadFirmwareInfo() {
        Log.e("flydigitestdata " , "mFirmwareRequestName:" + firmwareRequestName);
        // The loading placeholder replaces any earlier empty or error view while the request runs,
        // so each retry tap shows progress again.
        firmwareInfoAdapter.setEmptyView(loadingView);
        ApiClient.getInstance()
                .getRetrofit()
                .create(FirmwareApi.class)
                .getFirmwareList(firmwareRequestName)
                .compose(RxUtils.applyIo2MainSchedulers())
                .compose(bindLifecycle())
                .subscribe(new BaseResponseObserver<BaseResponse<List<FirmwareInfoBean>>>() {
                    @Override
                    public void onSuccess(BaseResponse<List<FirmwareInfoBean>> listBaseResponse) {

                        // A null or empty data list shows the empty view and a request failure
                        // shows the error view; both hide the upgrade area, and tapping either
                        // placeholder retries the load.
                        if (listBaseResponse.data != null && listBaseResponse.data.size() > 0) {
                            //显示固件更新信息
                            showFirmwareInfo(listBaseResponse);
                        } else {
                            firmwareInfoAdapter.setEmptyView(emptyView);
                            upgradeLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(String msg, int errCode) {
                        firmwareInfoAdapter.setEmptyView(errorView);
                        upgradeLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * 固件更新情報を表示する
     *
     * @param listBaseResponse 固件リストのレスポンス
     */
    private void showFirmwareInfo(BaseResponse<List<FirmwareInfoBean>> listBaseResponse) {
        firmwareInfoList.clear();
        firmwareInfoList.addAll(listBaseResponse.data);

        // Only the first entry is shown in the list, while the full list stays in firmwareInfoList
        // for the history screen and the download.
        List<FirmwareInfoBean> tempList = new ArrayList<>();
        tempList.add(listBaseResponse.data.get(0));
        firmwareInfoAdapter.setNewData(tempList);

        upgradeLayout.setVisibility(View.VISIBLE);

        //获取最新固件版本文字列
        String[] versions = listBaseResponse.data.get(0).version.split("V");
        String newestVersion = versions[versions.length - 1];

        //現在のバージョンが最新の場合は、更新ボタンをグレーにする
        if (!Strings.isNullOrEmpty(firmwareVersion) && (newestVersion.equals(firmwareVersion) || VersionUtils.isOlderVersion(newestVersion, firmwareVersion))) {
            updateButton.setEnabled(false);
            updateButton.setText(R.string.current_is_new);
            updateButton.setBackgroundResource(R.drawable.bg_button_state_gray);
        }
    }

    /**
     * 固件をダウンロードする
     *
     * @param firmwareInfoBean ダウンロードする固件
     */
    private void downloadFirmware(FirmwareInfoBean firmwareInfoBean) {
        // The blocking download runs in the emitter body, and an IOException it throws is passed
        // to onError by Observable.create.
        Observable.create((ObservableOnSubscribe<Object>) emitter ->
                fetchFirmwareFile(firmwareInfoBean, emitter))
                .compose(bindLifecycle())
                .compose(RxUtils.applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver() {
                    @Override
                    public void onNext(Object o) {
                        onFileDownloaded((File) o);
                    }

                    //從固件ダウンロード
                    public void onFileDownloaded(File file) {
                        super.onNext(file);
                        resetUpdateButton();
                        // The downloaded file is attached to the bean before it is handed to the
                        // update screen, which is how that screen receives it.
                        firmwareInfoBean.file = file;
                        AppLog.log("getFirmware onFinish");
                        //ここに固件アップグレードページ
                        FirmwareUpdateActivity.start(activity, firmwareInfoBean, deviceName, deviceAddress, firmwareVersion, deviceSupportT);
                        activity.finish();
                        // The loading dialog is hidden only after the host activity has been asked
                        // to finish.
                        hideLoading();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // Replaces the text of the loading dialog already opened by onUpdateClick
                        // with the downloading message.
                        showLoading(getString(R.string.downloading_firmware), false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        AppLog.log("getFirmware onError");
                        // On failure the button is enabled again so the user can retry, and the
                        // loading dialog is closed.
                        resetUpdateButton();
                        ToastUtils.show(getString(R.string.tips_frimware_download_err_try));
                        hideLoading();
                    }
                });
    }

    /**
     * Emits exactly one downloaded file and then completes; it never emits an empty result.
     */
    private static void fetchFirmwareFile(FirmwareInfoBean firmwareInfoBean, ObservableEmitter<Object> emitter) throws IOException {
        File file = FileDownloader.download(firmwareInfoBean.url);
        emitter.onNext(file);
        emitter.onComplete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /**
         * ボタンの事件
         */
        if (item.getItemId() == android.R.id.home) {
            // First press records the time and only shows the toast; with a first press at 10000
            // ms, a second at 11500 ms (1500 ≤ 2000) leaves the page, while one at 12500 ms starts
            // a new window. Every path returns true, so the item is always consumed.
            if (lastBackPressTime == 0) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.show(getString(R.string.exit_upgrade_ui));
                return true;
            } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.show(getString(R.string.exit_upgrade_ui));
                return true;
            } else {
                finishPage();
            }
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Same two-press rule as the home button, but a second press within 2000 ms falls through
        // to the base back handling instead of finishPage.
        if (lastBackPressTime == 0) {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtils.show(getString(R.string.exit_upgrade_ui));
            return true;
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtils.show(getString(R.string.exit_upgrade_ui));
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Lets another screen close this page's host activity by posting an ActivityQuitEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityQuitEvent event) {
        //親のアクティビティを閉じる
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Sticky delivery gives the last posted device event on registration; only
     * DeviceTypeFrom20ByteEvent is used, and a value arriving after onViewCreated does not update
     * the request name or the shown device name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent baseDeviceEvent) {
        if (baseDeviceEvent instanceof DeviceTypeFrom20ByteEvent) {
            DeviceTypeFrom20ByteEvent event = (DeviceTypeFrom20ByteEvent) baseDeviceEvent;
            absDeviceType = event.mDeviceType;
            Log.e("flydigitestdata" , "mAbsDeviceType:" + absDeviceType);
        }
    }
}
