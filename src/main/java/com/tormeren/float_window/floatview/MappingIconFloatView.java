package com.tormeren.float_window.floatview;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.tormeren.DeviceHelper;
import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.RxUtils;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.DataConstant;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.float_window.R;
import com.tormeren.download.FileDownloader;
import com.tormeren.mapping.ConfigCache;
import com.tormeren.keymap.DriverFileUtils;
import com.tormeren.keymap.KeyConfigMapper;
import com.tormeren.net.FileDownloadObserver;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws the key icons of the current config, placed from the measured size of its root. It polls
 * that size and reloads the config when it changes.
 */
public class MappingIconFloatView extends BaseFloatView {
    /**
     * Four loads at most before giving up: 3 -> 2 -> 1 -> 0 each retry after 500 ms, and -1 shows
     * the toast. Every success resets it to 3.
     */
    private int retryCount = 3; // 重试读取配置次数
    private String deviceTypeName;
    private String configName;
    private int keyMode;
    private String firmwareVersion;
    private boolean newFirmware;

    private RelativeLayout rootLayout;

    // 上一次的数据，数据没变化不刷新
    private int lastWidth, lastHeight;
    private int[] lastPosition;

    // 设备类型
    private int deviceType = -1;

    /**
     * 构造方法
     *
     * @param context        上下文
     * @param mConfigName    配置名
     * @param deviceTypeName deviceType的Name
     * @param keyMode        keyMode
     */
    public MappingIconFloatView(Context context, String mConfigName, String deviceTypeName, int keyMode) {
        super(context);
        this.configName = mConfigName;
        this.deviceTypeName = deviceTypeName;
        this.keyMode = keyMode;
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        setInvisibleOnHide(true);
        gravity = Gravity.START | Gravity.TOP;
        layoutMode = 2;
        inflateView(R.layout.float_layout_view_container);
        rootLayout = floatView.findViewById(R.id.rl_root);
        // Starts the one-second measuring loop as soon as the view is built.
        measureAndReport();
    }

    private void measureAndReport() {
        if (rootLayout == null) return;

        int currentHeight = rootLayout.getHeight();
        int currentWidth = rootLayout.getWidth();

        // w is always the longer side. A root of 1080x2340 gives w=2340 and h=1080 in either
        // orientation.
        int w = Math.max(currentHeight, currentWidth);
        int h = Math.min(currentHeight, currentWidth);

        // 获取屏幕坐标
        int[] currentPosition = new int[2];
        rootLayout.getLocationOnScreen(currentPosition);

        // lastPosition starts null and Arrays.equals with null is false, so the first measured
        // size is always reported.
        if (lastWidth != w || lastHeight != h || !Arrays.equals(currentPosition, lastPosition)) {
            // An unmeasured (zero) size is neither reported nor stored, so the next poll tries
            // again.
            if (w > 0 && h > 0) {
                AppLog.i("FloatWindow Width:" + w + " Height:" + h
                        + " x:" + currentPosition[0] + " y:" + currentPosition[1]);
                FloatWindowSizeBean sizeBean = new FloatWindowSizeBean();
                sizeBean.floatWindowWidth = w;
                sizeBean.floatWindowHeight = h;
                sizeBean.floatWindowStartPosition = currentPosition;
                DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                provider.sendAction(context, "remote_action_mappingicon_size",
                        "remote_action_mappingicon_size", sizeBean);
                lastWidth = w;
                lastHeight = h;
                lastPosition = currentPosition;
                // A new size or position moves the keys, so the config is loaded again.
                scheduleRefresh();
            }
        }

        // 每秒继续检测尺寸
        handler.postDelayed(this::measureAndReport, 1000);
    }

    @Override
    public void show() {
        super.show();
        SPUtils spFloat = SPUtils.getInstance("sp_float");
        // Read on every show, keyed by config name under the same prefix that SelectMenuFloatView
        // toggles.
        if (spFloat.getBoolean(DataConstant.HIDE_CONFIG_PREFIX + configName, false)) {
            makeInvisible();
        }
    }

    /**
     * 设置新的页面配置
     *
     * @param newName 新的配置
     */
    public void setConfigName(String newName) {
        // A refresh is scheduled even when the name is unchanged.
        if (!TextUtils.equals(newName, configName)) {
            configName = newName;
        }
        scheduleRefresh();
    }

    /**
     * 设置keyMode
     *
     * @param keyMode keyMode
     */
    public void setKeyMode(int keyMode) {
        if (keyMode != this.keyMode) {
            this.keyMode = keyMode;
        }
        scheduleRefresh();
    }

    /**
     * 设置设备名
     *
     * @param deviceTypeName devicetype name
     */
    public void setDeviceTypeName(String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
        scheduleRefresh();
    }

    /**
     * 设置固件版本
     *
     * @param firmwareVersion 固件版本
     */
    public void setFirmwareVersion(String firmwareVersion) {
        // Does not schedule a refresh. The version is only used at the next render.
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * 是否为新固件
     *
     * @param newFirmware 新固件
     */
    public void setNewFirmware(boolean newFirmware) {
        // Does not schedule a refresh. The flag is only used at the next render.
        this.newFirmware = newFirmware;
    }

    private Runnable refreshTask = this::loadConfig;

    /**
     * Removing the pending task first merges several setter calls made within 20 ms into one load.
     */
    private void scheduleRefresh() {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 20);
    }

    /**
     * 加载配置
     */
    private void loadConfig() {
        // Key positions scale by lastWidth and lastHeight, so with no measured size it waits for
        // the measuring loop, which schedules the load once it finds a size.
        if (lastWidth == 0 || lastHeight == 0 || lastPosition == null) {
            AppLog.d("MappingIcon界面宽高为0!!!!取消！！！！！！");
        } else {
            AppLog.d("ReadConfig---------------------:" + configName);
            FileDownloader.loadConfigList(configName, lastWidth, lastHeight, false)
                    .map(this::extractEntity)
                    .compose(RxUtils.applyIo2MainSchedulers())
                    .subscribe(new FileDownloadObserver<CFGEntity>() {
                        @Override
                        public void onNext(CFGEntity entity) {
                            super.onNext(entity);
                            retryCount = 3;
                            //得到返回的CFGEntity对象，直接操作控件
                            Log.e("CONFIG:", entity.toString());
                            renderKeys(entity);
                        }

                        @Override
                        public void onError(Throwable t) {
                            super.onError(t);
                            retryCount--;
                            AppLog.i(configName + "---没有读取到配置...:重试：" + retryCount);
                            if (retryCount >= 0) {
                                handler.postDelayed(this::retryLoad, 500);
                            } else {
                                ToastUtils.show(context.getString(R.string.no_config_read));
                                DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                                provider.sendAction(context, "remote_action_config");
                            }
                        }

                        private void retryLoad() {
                            loadConfig();
                        }
                    });
        }
    }

    /**
     * 提取配置区的按键数据
     *
     * @param configList 配置信息
     */
    private CFGEntity extractEntity(CFGEntityList configList) {
        // The returned entity comes from the list passed in. The list that is cached is read again
        // from the file by configName.
        CFGEntity retEntity = FileDownloader.selectEntity(configList, keyMode);
        configList = FileDownloader.loadConfigList(configName);
        ConfigCache.put(configName, configList);
        return retEntity;
    }

    /**
     * 渲染按键
     *
     * @param entity CFGEntity
     */
    private void renderKeys(CFGEntity entity) {
        if (rootLayout == null) {
            AppLog.i("mRootLayout == null:");
            return;
        }
        // Cleared before the device check, so an unrecognised device leaves the layer empty and
        // sends no config actions.
        rootLayout.removeAllViews();
        //每次渲染都先获取设备类型
        deviceType = DeviceHelper.getDeviceType(deviceTypeName);
        if (deviceType == -1) {
            AppLog.i("mDeviceType == -1 未识别连接设备！！！");
            ToastUtils.show(context.getString(R.string.connect_device_cant_recognized));
            return;
        }

        //等到配置对象加载成功，才去加载view
        if (entity != null) {
            ArrayList<CFGPropertyKey> keyList = new ArrayList<>(entity.keyList);
            boolean isKeyContainsSelect = false;
            boolean isKeyContainsThumbL = false;
            boolean isKeyContainsF1 = false;
            boolean isKeyContainsF2 = false;
            for (int i = 0; i < keyList.size(); i++) {
                // Keys with show == 0 and key_id 116 are skipped before any flag is set.
                if (keyList.get(i).show != 0) {
                    if (keyList.get(i).key_id == 116) continue;
                    KeyButtonView tv = new KeyButtonView(context);
                    int keyCode = keyList.get(i).key_id;
                    // The contains flags count every shown key, including ones later dropped for a
                    // default icon or by addKeyIfVisible.
                    if (KeyCodeProtocol.isSelectKey(keyCode, keyMode)) {
                        AppLog.i("配置中包含Select键");
                        isKeyContainsSelect = true;
                    }
                    if (KeyCodeProtocol.isThumbLKey(keyCode, keyMode)) {
                        AppLog.i("配置中包含ThumbL键");
                        isKeyContainsThumbL = true;
                    }
                    if (KeyCodeProtocol.isF1Key(keyCode, keyMode)) {
                        AppLog.i("配置中包含F1键");
                        isKeyContainsF1 = true;
                    }
                    if (KeyCodeProtocol.isF2Key(keyCode, keyMode)) {
                        AppLog.i("配置中包含F2键");
                        isKeyContainsF2 = true;
                    }
                    // x and y are fractions of the measured size and give the key's centre. For
                    // example, x=0.25 with lastWidth=2340 centres the key at 585.
                    tv.setX(lastWidth * keyList.get(i).x - SizeUtils.dp2px(23) / 2f);
                    tv.setY(lastHeight * keyList.get(i).y - SizeUtils.dp2px(23) / 2f);
                    //获取按键图标
                    int iconRes = KeyConfigMapper.getKeyIconRes(keyCode, deviceTypeName, keyMode);
                    // Keys that map to the default placeholder icon are not drawn.
                    if (iconRes != com.tormeren.data.R.drawable.flymapping_after_def) {
                        tv.setBackgroundResource(iconRes);
                        tv.setTag(200);

                        int itemWidth = SizeUtils.dp2px(23);
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                        tv.setLayoutParams(rlp);
                        if (DriverFileUtils.isAllKeysAvailable()) {
                            rootLayout.addView(tv);
                        } else {
                            addKeyIfVisible(tv, keyCode);
                        }
                    }
                }
            }
            // Sent after every render that has an entity, even when no key view was added.
            DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
            provider.sendAction(context, "remote_action_config", "remote_action_config", entity);
            provider.sendAction(context, "remote_action_config_contains_select", "remote_action_config_contains_select", isKeyContainsSelect);
            provider.sendAction(context, "remote_action_config_contains_thumb_l", "remote_action_config_contains_thumb_l", isKeyContainsThumbL);
            provider.sendAction(context, "remote_action_config_contains_f1", "remote_action_config_contains_f1", isKeyContainsF1);
            provider.sendAction(context, "remote_action_config_contains_f2", "remote_action_config_contains_f2", isKeyContainsF2);
        }
    }

    /**
     * 按键模式和设备类型过滤后，将按键添加到布局中
     *
     * @param tv      KeyButtonView
     * @param keyCode int
     */
    private void addKeyIfVisible(KeyButtonView tv, int keyCode) {
        // Only keyMode 0 and 2 are filtered by device type. Every other mode adds all keys.
        if (keyMode == 0 || keyMode == 2) {
            // deviceType holds one value and the branches below test different values, so a view
            // is added at most once. Adding the same view twice would throw. Types not tested here
            // add nothing.
            if (deviceType == 3) {
                rootLayout.addView(tv);
            } else if (deviceType == 4 || deviceType == 7 || deviceType == 6) {
                if (KeyCodeProtocol.isStandardKey(keyCode)) {
                    // Type 6 also requires the key to pass isReducedKey.
                    if (deviceType == 6) {
                        if (KeyCodeProtocol.isReducedKey(keyCode)) {
                            rootLayout.addView(tv);
                        }
                    } else {
                        rootLayout.addView(tv);
                    }
                }
            }
            if (deviceType == 2 && KeyCodeProtocol.isDeviceType2Key(keyCode)) {
                rootLayout.addView(tv);
            }
            if (deviceType == 0) {
                // The new-firmware hide list applies only when the flag is set and the firmware
                // version is at least 5790. Otherwise the old-firmware hide list is used.
                if (newFirmware && DeviceHelper.parseVersion(firmwareVersion) >= 5790) {
                    if (!KeyCodeProtocol.isHiddenOnNewFirmware(keyCode)) {
                        rootLayout.addView(tv);
                    }
                } else {
                    if (!KeyCodeProtocol.isHiddenOnOldFirmware(keyCode)) {
                        rootLayout.addView(tv);
                    }
                }
            }
        } else {
            rootLayout.addView(tv);
        }
    }
}
