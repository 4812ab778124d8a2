/*
 * Manages one Bluetooth LE link to a supported controller, from finding the device through to
 * exchanging data with it. A device is found in two ways: a 2-second poll on the main thread
 * checks the HID host profile for already-connected devices, and an LE scan picks the strongest
 * supported advertiser. Once found, the device is bonded or connected over GATT. After connecting,
 * a fixed chain runs: service discovery, notification enable, firmware read, then a heartbeat.
 * Incoming UART notifications are parsed into mode, touch and mouse state and published through
 * HermesEventBus and an ARouter float provider. Outgoing bytes go either straight to GATT on a
 * worker Handler thread or through a batch queue drained by a writer thread with 40 ms spacing.
 * The main, worker, writer and Bluetooth binder threads share connection and mode fields, and
 * release() ends all of it.
 */
package com.android.motionelf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.DeviceHelper;
import com.tormeren.DeviceInfoStore;
import com.tormeren.EventBroadcaster;
import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothBondConnectEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;
import com.tormeren.data.event.BluetoothScanResultEvent;
import com.tormeren.data.event.FlyMouseEvent;
import com.tormeren.data.event.RemoveBoundFailedEvent;
import com.tormeren.float_window.R;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.keymap.VersionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * <p>
 * Bluetooth Device Client
 * </p>
 *
 */
@SuppressWarnings("ALL")
public class BluetoothDeviceClient {

    /**
     * Client Config UUID (CCCD)
     */
    private final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * READ FIRMWARE VERSION UUID
     */
    private final static UUID FIRMWARE_VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * DEVICE INFO SERVICE UUID
     */
    private final static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * UART SERVICE UUID
     */
    private final static UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * UART WRITE UUID
     */
    private final static UUID UART_WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * UART NOTIFY UUID
     */
    private final static UUID UART_NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * GATT
     */
    private BluetoothGatt gatt;

    /**
     * HID Profile
     */
    private BluetoothProfile hidProfile;

    /**
     * Work Handler
     */
    private Handler workHandler;


    /**
     * Context
     */
    private Context context;

    /**
     * Recycled
     */
    private boolean released;
    /**
     * Stays null when the system has no Bluetooth service; checkConnectedProfile, startScan and
     * closeProfile return early in that case.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept as one Runnable instance so mainHandler.removeCallbacks(scanTask) can find and drop an
     * earlier pending post; a fresh lambda per post would never match.
     */
    private Runnable scanTask = () -> scanIfScreenOn();
    private BluetoothManager bluetoothManager;
    /**
     * Only the batch callback is overridden because startScan sets a 1000 ms report delay, under
     * which the scanner delivers results in batches.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            filterScanResults(results);
        }
    };

    /**
     * Bluetooth Device Connection State
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Set from the GATT device on connect and cleared to an empty string on disconnect;
     * DeviceHelper.getDeviceType(deviceName) selects which command variant is written.
     */
    private String deviceName;
    /**
     * Set both when bonding starts and on GATT connect; the bond receiver and the disconnect
     * callback compare incoming addresses against it.
     */
    private String deviceAddress;
    private String firmwareVersion;
    /**
     * Last event broadcast, kept so broadcastConnectState can skip re-sending an equal state.
     */
    private BluetoothConnectStateEvent lastConnectState;

    /**
     * Updated from byte 18 of each device-state packet and cleared on disconnect.
     */
    private boolean touchEnabled;
    /**
     * Holds CONNECT_DRIVER_MODE or CONNECT_T_MODE, taken from byte 11 of device-state packets and
     * reset to driver mode on disconnect.
     */
    private int workMode;

    /**
     * Write Queue
     */
    private final ConcurrentLinkedQueue<List<byte[]>> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * Written only by the writer thread; volatile so other threads read the latest packet
     * reference.
     */
    private volatile byte[] currentPacket;
    /**
     * Set to true after each packet of a batch is written; the writer loop reads it to decide
     * whether the batch at the head can be removed.
     */
    private volatile boolean writeInProgress;
    /**
     * Created and registered in the constructor, unregistered in release.
     */
    private BroadcastReceiver bondReceiver;

    /**
     * FloatWindow Size
     */
    private FloatWindowSizeBean floatWindowSize;

    private int maxRetries = 3;

    /**
     * write
     */
    private Thread writeThread;

    /**
     * bonding
     */
    private boolean bondingEnabled = true;

    /**
     * Screen State
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gates both the 2-second profile poll and the bond receiver; while false, broadcasts are
     * ignored and the poll does not reschedule itself.
     */
    private boolean screenActive = true;

    /**
     * While true, 20-byte packets from type-0 devices bypass DeviceStateRouter in
     * handleReceivedData.
     */
    private boolean tModeActive = false;

    /**
     * True only after a state packet with byte 11 equal to 0x03; any other handled value, or a
     * disconnect, clears it.
     */
    private boolean mi8DevMode = false;

    /**
     * Setup order: the adapter is looked up, the bond receiver registered, the worker looper and
     * writer thread started, and finally the first profile poll is posted on the main thread after
     * 1 s.
     */
    public BluetoothDeviceClient(Context context) {
        // context
        this.context = context;
        // init bluetooth
        this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // get bluetooth adapter
        if (null != this.bluetoothManager) {
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        }

        // work mode: 2 = driver mode
        this.workMode = BluetoothConnectStateEvent.CONNECT_DRIVER_MODE;

        // 注册配对广播
        registerBondReceiver();

        // worker thread
        HandlerThread workThread = new HandlerThread("BluetoothClientThread");
        // The worker Handler uses modeResendCallback, so messages 8197 to 8199 are handled there;
        // Runnables posted to it run in posting order on this thread.
        workThread.start();
        final Looper looper = workThread.getLooper();
        this.workHandler = new Handler(looper, modeResendCallback);
        this.startWriteThread();
        // This first call starts the self-rescheduling poll in scanIfScreenOn.
        mainHandler.postDelayed(() -> scanIfScreenOn(), 1000);

    }

    // 8197: Uart test mode, 8198: quit Uart mode, 8199: Uart game mode
    private Handler.Callback modeResendCallback = message -> {
        // Returning false lets Handler.handleMessage also see the message after the resend has
        // been issued.
        switch (message.what) {
            case 8197:
                sendUartTestMode();
                break;
            case 8198:
                sendQuitUartMode();
                break;
            case 8199:
                sendUartGameMode();
                break;
        }
        return false;
    };

    /**
     * The writer holds the writeQueue monitor while it sends a whole batch, so enqueue calls block
     * until the batch finishes or the writer waits. It uses peek rather than poll, so a batch
     * stays at the head while its packets go out 40 ms apart; for example, a 3-packet batch
     * occupies about 120 ms. An InterruptedException from sleep or wait ends the thread. Any other
     * exception is only printed, and the same head batch is tried again on the next pass.
     */
    private void startWriteThread() {
        writeThread = new Thread() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    synchronized (writeQueue) {
                        try {
                            List<byte[]> packets = writeQueue.peek();
                            if (packets != null) {
                                for (int i = 0; i < packets.size(); i++) {
                                    currentPacket = null;
                                    currentPacket = packets.get(i);
                                    writeInProgress = false;
                                    // Writes go straight to GATT without waiting for
                                    // onCharacteristicWrite; the 40 ms sleep alone spaces
                                    // consecutive packets.
                                    writeToGatt(currentPacket);
                                    writeInProgress = true;
                                    Thread.sleep(40);
                                }
                                // After a non-empty batch, writeInProgress is true from the last
                                // iteration, so the batch is removed. An empty list is removed
                                // through the isEmpty check, so it cannot stall the queue.
                                if (writeInProgress || packets.isEmpty()) {
                                    writeInProgress = false;
                                    currentPacket = null;
                                    writeQueue.poll();
                                }
                            } else {
                                AppLog.i("Bluetooth 写入线程停止....");
                                // wait releases the monitor so enqueuePackets and enqueuePacket
                                // can add work and call notify.
                                writeQueue.wait();
                            }
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        writeThread.start();
    }

    /**
     * Each call checks for a connected HID device, then reschedules itself 2 s later while the
     * screen is on, forming a polling loop that ends once screenActive is false. removeCallbacks
     * keeps at most one scanTask pending. After release the loop does not run.
     */
    private void scanIfScreenOn() {
        // Without this check, a scanTask already queued before release could still query the
        // profile.
        if (released) {
            return;
        }
        checkConnectedProfile();
        if (screenActive) {
            AppLog.i("屏幕已打开，激活扫描");
            mainHandler.removeCallbacks(scanTask);
            mainHandler.postDelayed(scanTask, 2000);
        } else {
            AppLog.i("屏幕已关闭，取消扫描");
        }
    }

    /**
     * Sends a broadcast carrying the GATT device, then shows a notification built for connect flag
     * 1 (connected) or 0 (disconnected).
     */
    private void notifyConnectionState(BluetoothGatt gatt, String action, int connect) {
        EventBroadcaster.send(context, action, "bluetooth_device", gatt.getDevice());
        postNotification(NotificationFactory.buildNotification(context, connect));
    }


    /**
     * Display is delegated to NotificationFactory.show with this client's context.
     */
    private void postNotification(Notification notification) {
        NotificationFactory.show(context, notification);
    }

    private void handleReceivedData(byte[] value, UUID uuid) {
        // In T mode, 20-byte packets from type-0 devices that pass isKeyPacket are wrapped and
        // forwarded through the float provider instead of the device state router; the rest of
        // those packets are not forwarded. Every packet is then parsed and broadcast whichever
        // branch ran.
        if (value.length == 20 && this.tModeActive && DeviceHelper.getDeviceType(deviceName) == 0) {
            // 有效按键指令过滤
            byte[] result;
            if (KeyCodeProtocol.isKeyPacket(value)) {
                // 1、添加头
                result = wrapWithHeader(value);

                // The provider is looked up by route path on every forwarded packet, and the
                // result is cast to DeviceBaseProvider.
                DeviceBaseProvider deviceBaseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
                deviceBaseProvider.sendAction(context, "remote_action_by_socket_send_byte_array", "byte_array", result);
            }
        } else {
            // 处理接收到的数据
            DeviceStateRouter.dispatchDeviceData(context, value, bondingEnabled, deviceName);
        }

        // 广播蓝牙数据
        parseDeviceState(value);
        HermesEventBus.getDefault().post(new BluetoothDeviceOperateEvent(value, uuid));
    }

    /**
     * Builds a fixed 33-byte frame: bytes 0 and 1 are 65 and (byte) 192, and the source is copied
     * from index 2. For a 20-byte key packet, bytes 2 to 21 carry the data and bytes 22 to 32 stay
     * zero. A source longer than 31 bytes throws ArrayIndexOutOfBoundsException.
     */
    public byte[] wrapWithHeader(byte[] source) {
        byte[] result = new byte[33];
        result[0] = 65;

        result[1] = (byte) 192;
        for (int i = 0; i < source.length; i++) {
            result[i + 2] = source[i];
        }
        return result;
    }

    /**
     * 解析设备状态,触摸是否打开,工作模式等
     *
     * @param value
     */
    private void parseDeviceState(byte[] value) {
        // Only 20-byte packets are parsed; null or other lengths leave every state field
        // untouched.
        if (value != null && value.length == 20) {
            // Mouse
            if (!KeyCodeProtocol.isMousePacket(value)) {

                if (KeyCodeProtocol.isDeviceStatePacket(value)) {

                    // tMode starts from the current value, so a byte-11 value other than 0x00,
                    // 0x01 or 0x03 keeps the previous mode, while touch is still refreshed below.
                    boolean tMode = tModeActive;

                    // T模式是否打开
                    if ((value[11] & 0xff) == 0x01) {
                        workMode = BluetoothConnectStateEvent.CONNECT_T_MODE;
                        mi8DevMode = false;
                        AppLog.d("当前处于T模式");
                        tMode = true;
                    } else if ((value[11] & 0xff) == 0x00){
                        workMode = BluetoothConnectStateEvent.CONNECT_DRIVER_MODE;
                        mi8DevMode = false;
                        AppLog.d("当前处于驱动模式");
                        tMode = false;
                    } else if ((value[11] & 0xff) == 0x03) {
                        AppLog.d("\u5f53\u524d\u5904\u4e8eT\u6a21\u5f0fMi8\u5f00\u53d1\u7248\u6a21\u5f0f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                        workMode = BluetoothConnectStateEvent.CONNECT_T_MODE;
                        mi8DevMode = true;
                        tMode = true;
                    }

                    // touch
                    touchEnabled = (value[18] & 0xff) == 0xfd;
                    this.tModeActive = tMode;
                    // Re-sends the touch command when it applies and queues a state broadcast for
                    // 1 s later.
                    scheduleStateUpdate();

                    // 如果不支持T模式,报警
                    if (this.tModeActive && !this.bondingEnabled) {
                        // 断开手柄
                        disconnectGatt();
                        // show tips
                        mainHandler.post(() -> showNotSupportedToast());
                    }

                }
            } else {
                // mouse
                if (this.floatWindowSize != null && DriverCommands.isMousePositionPacket(value)) {
                    int x = DriverCommands.getMouseX(value, this.floatWindowSize.floatWindowStartPosition[0]);
                    int y = DriverCommands.getMouseY(value, this.floatWindowSize.floatWindowStartPosition[1]);
                    byte mouseButtonState = value[17];
                    FlyMouseEvent event = new FlyMouseEvent(x, y, mouseButtonState, true);
                    HermesEventBus.getDefault().post(event);
                }
            }
        }
    }

    private void showNotSupportedToast() {
        ToastUtils.show(context.getString(R.string.t_mode_app_connect_not_support_please_use_system_connect), Toast.LENGTH_LONG);
    }

    /**
     * Runs from the 2-second poll and from the ACL receiver. It does nothing without an adapter or
     * while a connection is in progress or established, so a device reached through the HID
     * profile is not connected twice.
     */
    private void checkConnectedProfile() {
        if (null == this.bluetoothAdapter) {
            AppLog.d("mBluetoothAdapter == null\uff0c\u5f02\u5e38\uff01\uff01\uff01\uff01\uff01\uff01");
            return;
        }

        if (this.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
            AppLog.i("当前已有设备连接，取消!!!!" + this.connectionState);
            return;
        }

        AppLog.i("屏幕开启，扫描中...");

        // The first call binds the HID host proxy asynchronously, and connecting happens in
        // onServiceConnected. Later calls reuse the cached proxy right away until closeProfile
        // clears it.
        if (this.hidProfile == null) {
            try {
                // 4: HID host (input device) profile
                this.bluetoothAdapter.getProfileProxy(this.context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        AppLog.d("Profile:" + profile);
                        hidProfile = proxy;
                        if (null != hidProfile) {
                            connectFromProfile(hidProfile);
                        }
                    }
                }, 4);
            } catch (Exception e) {
                // A failure to bind the proxy is logged and reported to the crash reporter; the
                // next poll tries again because hidProfile is still null.
                AppLog.error(e, "mBluetoothAdapter.getProfileProxy \u83b7\u53d6\u5f02\u5e38\uff01\uff01\uff01\uff01\uff01\uff01");
                CrashReport.postCatchedException(e, Thread.currentThread());
            }
        } else {
            connectFromProfile(this.hidProfile);
        }
    }

    /**
     * Only the first supported device among those the HID profile reports as connected is
     * connected; the loop breaks after queuing it.
     */
    private void connectFromProfile(BluetoothProfile profile) {
        if (null != profile) {
            List<BluetoothDevice> connectedDevices = profile.getConnectedDevices();
            for (BluetoothDevice connectedDevice : connectedDevices) {
                if (DeviceHelper.isSupportedDevice(connectedDevice)) {
                    AppLog.d("检测到已配对设备，准备连接...");
                    connectDeviceLater(connectedDevice);
                    break;
                }
            }
        }
    }

    /**
     * Profile id 4 matches the one requested in checkConnectedProfile; clearing hidProfile makes
     * the next check bind a fresh proxy.
     */
    private void closeProfile() {
        if (hidProfile != null && null != this.bluetoothAdapter) {
            this.bluetoothAdapter.closeProfileProxy(4, this.hidProfile);
            this.hidProfile = null;
        }
    }

    /**
     * set bonding
     *
     * @param enabled
     */
    public void setBondingEnabled(boolean enabled) {
        // The scan is started on the worker thread. It runs until selectBestDevice finds a
        // suitable device or stopScan is called, since no timed stop is posted here.
        this.bondingEnabled = enabled;
        this.workHandler.post(() -> startScan());

    }

    /**
     * 启动扫描
     *
     * @param ms
     */
    public void startTimedScan(int ms) {
        // ms is the scan duration, not a delay: the scan starts at once on the worker thread and
        // stopScan runs on the main thread after ms milliseconds. Bonding is re-enabled first so
        // a found device may be paired.
        this.bondingEnabled = true;
        this.workHandler.post(() -> runTimedScan(ms));
    }

    /**
     * Runs on the worker thread; the matching stop is posted to the main thread by
     * scanForDuration.
     */
    private void runTimedScan(int ms) {
        scanForDuration(ms);
    }

    /**
     * 发送消息
     *
     * @param what
     * @param obj
     */
    public void postMessage(int what, BluetoothDevice obj) {
        // modeResendCallback reads only what; the device in obj is not used there.
        Message msg = this.workHandler.obtainMessage();
        // Messages 8197 to 8199 trigger the UART mode senders through modeResendCallback; other
        // values are dispatched but nothing in the callback acts on them.
        msg.what = what;
        msg.obj = obj;
        this.workHandler.sendMessage(msg);
    }

    /**
     * 打开设备通知
     */
    private void enableNotifications() {
        // Enabling has two parts: setCharacteristicNotification only turns on local delivery, and
        // the CCCD write tells the device to send. Completion of that descriptor write arrives in
        // onDescriptorWrite, which starts the firmware read. Chaining the steps this way keeps a
        // single GATT operation outstanding at a time.
        if (null == this.gatt) {
            return;
        }

        BluetoothGattService RxService = this.gatt.getService(UART_SERVICE_UUID);
        if (null == RxService) {
            AppLog.d("\u83b7\u53d6RX_SERVICE_UUID BluetoothGattService\u5931\u8d25\uff01\uff01\uff01");
            return;
        }

        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UART_NOTIFY_UUID);
        if (null == RxChar) {
            AppLog.d("\u83b7\u53d6READ_CHAR_UUID BluetoothGattCharacteristic\u5931\u8d25\uff01\uff01\uff01");
            return;
        }

        // 开启接收通知
        boolean enableNotify = this.gatt.setCharacteristicNotification(RxChar, true);
        AppLog.d("设置蓝牙设备通知 --- setCharacteristicNotification：" + enableNotify);


        BluetoothGattDescriptor descriptor = RxChar.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
        // 开启接收通知
        boolean descriptorEnableNotify = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        AppLog.d("设置蓝牙设备通知 --- BluetoothGattDescriptor：" + descriptorEnableNotify);

        boolean writeDescriptor = this.gatt.writeDescriptor(descriptor);
        AppLog.d("设置蓝牙设备通知 --- writeDescriptor：" + writeDescriptor);

    }

    /**
     * Example: ms = 10000 starts the scan now and posts stopScan to run 10 s later on the main
     * thread. If selectBestDevice finds a device sooner, it stops the scan itself.
     */
    private void scanForDuration(int ms) {
        startScan();
        mainHandler.postDelayed(this::stopScan, ms);
    }

    private void startScan() {
        // Resetting to DISCONNECTED lets checkConnectedProfile and the polling loop run again even
        // if an earlier attempt left the state at CONNECTING. A connected device stays connected.
        if (this.connectionState != BluetoothProfile.STATE_CONNECTED) {
            this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
        // Stopping first leaves only one scan active with scanCallback, whatever state the
        // previous caller left.
        stopScan();
        AppLog.d("Start Scan Bluetooth Device!!!");
        // The adapter must be fully ON; while it is turning on or off, the scan request is
        // skipped.
        if (this.bluetoothAdapter == null || this.bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            AppLog.d("蓝牙处于关闭状态，无法扫描...");
            return;
        }


        // Low-power mode with a 1000 ms report delay delivers results as batches about once a
        // second. Hardware batching is turned off so that the scanner library does the batching
        // itself.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        //这个参数用来过滤设备的mac，name或者服务等条件,是根据mac,name或者服务等条件预先准备的集合,可以过滤出响应的设备
        List<ScanFilter> scanFilters = new ArrayList<>();
        BluetoothLeScannerCompat.getScanner().startScan(scanFilters, scanSettings, this.scanCallback);
    }

    /**
     * 过滤设备
     *
     * @param scanResults
     */
    private void filterScanResults(List<ScanResult> scanResults) {
        if (null != scanResults && scanResults.size() > 0) {
            // The batch is copied before iterating, and only devices whose advertised name passes
            // DeviceHelper.isSupportedName go on to selection.
            ArrayList<ScanResult> scanResultList = Lists.newArrayList(scanResults);
            List<ScanResult> destScanResList = new ArrayList<>();
            for (ScanResult scanResult : scanResultList) {
                AppLog.i("Remote Scan device:" + scanResult.getDevice().getName());
                if (DeviceHelper.isSupportedName(scanResult.getDevice().getName())) {
                    destScanResList.add(scanResult);
                }
            }

            if (destScanResList.size() > 0) {
                AppLog.d("扫描结果：" + destScanResList.toString());
                this.selectBestDevice(destScanResList);
            }
        }
    }

    public void stopScan() {
        BluetoothLeScannerCompat.getScanner().stopScan(this.scanCallback);
    }

    /**
     * select best device
     *
     * @param scanResults
     */
    private void selectBestDevice(List<ScanResult> scanResults) {
        // Picks the strongest result at or above -70 dBm, and because of >= a tie goes to the
        // later entry. Example: RSSIs -80, -65 and -60 give -80 skipped, -65 taken, then -60
        // replacing it. If all are below -70, none is chosen. The event with the whole filtered
        // list is posted in every case.
        AppLog.d("选择设备中...");
        if (scanResults.size() > 0) {
            int maxSignalStrength = -70;
            ScanResult bestDevice = null;
            for (ScanResult scanResult : scanResults) {
                if (scanResult.getRssi() >= maxSignalStrength) {
                    maxSignalStrength = scanResult.getRssi();
                    bestDevice = scanResult;
                }
            }

            BluetoothScanResultEvent bluetoothScanResultEvent = new BluetoothScanResultEvent();
            bluetoothScanResultEvent.mScanResultList = scanResults;
            if (null == bestDevice) {
                AppLog.d("没有发现符合信号强度条件的设备");
            } else {
                // A candidate whose scan record DeviceHelper rejects is not connected; the event
                // is flagged as a slow-blink device instead, and the scan keeps running.
                if (DeviceHelper.isSupportedRecord(bestDevice.getScanRecord().getBytes())) {
                    AppLog.d("发现符合条件的设备:" + bestDevice.toString());
                    stopScan();
                    handleScanResult(bestDevice, false);
                } else {
                    AppLog.d("发现慢闪设备...");
                    bluetoothScanResultEvent.mScanDeviceShineSlow = true;
                }
            }

            HermesEventBus.getDefault().post(bluetoothScanResultEvent);
        }
    }

    /**
     * retry is false on the first pass and true on the single retry from connectScanResult. A
     * device still bonded on the retry is reported as RemoveBoundFailedEvent instead of connected,
     * so the recursion is at most two levels deep.
     */
    private void handleScanResult(ScanResult bestDevice, boolean retry) {
        if (bestDevice.getDevice() != null) {
            BluetoothDevice device = bestDevice.getDevice();
            boolean deviceBonded = DeviceHelper.isDeviceBonded(context, device.getName(), device.getAddress());
            if (deviceBonded && retry) {
                AppLog.d("\u89e3\u9664\u7ed1\u5b9a\u5931\u8d25\uff01\uff01\uff01\uff01");
                RemoveBoundFailedEvent removeBoundFailedEvent = new RemoveBoundFailedEvent(bestDevice.getDevice());
                HermesEventBus.getDefault().post(removeBoundFailedEvent);
                return;
            }

            // A bonded device is first passed to DeviceHelper.prepareDevice and checked again 1 s
            // later on the worker thread. If it is no longer bonded on that retry, it is connected
            // through connectDeviceLater.
            if (deviceBonded) {
                DeviceHelper.prepareDevice(device);
                workHandler.postDelayed(() -> connectScanResult(bestDevice), 1000);
            } else {
                // 连接设备
                connectDeviceLater(bestDevice.getDevice());
            }
        }
    }


    private void connectScanResult(ScanResult bestDevice) {
        handleScanResult(bestDevice, true);
    }

    /**
     * 连接设备
     *
     * @param device
     */
    private void connectDeviceLater(BluetoothDevice device) {
        // The connect is moved to the worker thread, so callers on the main, binder or scanner
        // thread never block on GATT setup.
        if (this.workHandler != null) {
            this.workHandler.post(() -> connectDevice(device));
        }
    }

    private void connectDevice(BluetoothDevice device) {
        connectByBondState(device);
    }

    /**
     * Chooses by bond state: a bonded device gets a direct GATT connect, an unbonded one starts
     * bonding (or a direct GATT connect when bonding is disabled), and a device that is still
     * bonding is left alone.
     */
    private void connectByBondState(BluetoothDevice device) {
        AppLog.d("Connecting...");

        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            AppLog.d("当前设备已绑定，直接连接...");
            // The device is looked up again through the adapter by address before the GATT client
            // is opened.
            BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(device.getAddress());
            if (null != remoteDevice) {
                // A retry after a timed-out attempt closes that attempt's GATT first.
                closeGatt();
                this.gatt = remoteDevice.connectGatt(this.context, false, gattCallback);
                if (null != this.gatt) {
                    this.connectionState = BluetoothProfile.STATE_CONNECTING;
                    // If onConnectionStateChange has not reported CONNECTED within 5 s,
                    // checkConnectTimeout resets the state so a later poll can try again.
                    workHandler.postDelayed(this::checkConnectTimeout, 5000);
                } else {
                    AppLog.d("mBluetoothGatt \u83b7\u53d6\u4e3anull\uff01\uff01\uff01\u91cd\u8bd5\uff01\uff01\uff01\uff01\uff01\uff01");
                }
            } else {
                AppLog.d("remote device  = null ....");
            }
        } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            AppLog.d("当前设备未绑定，直接连接...");
            if (DeviceHelper.isSupportedName(device.getName())) {
                // create bond
                if (this.bondingEnabled) {
                    // Recording the address lets the bond receiver match the later BOND_BONDED
                    // broadcast and connect through the HID profile.
                    this.deviceAddress = device.getAddress();
                    // 0: connecting, 1: started, 2: failed
                    HermesEventBus.getDefault().post(new BluetoothBondConnectEvent(0, this.deviceAddress));
                    // createBond only starts bonding, so true means it started; the result arrives
                    // later as ACTION_BOND_STATE_CHANGED.
                    boolean result = device.createBond();
                    AppLog.d("device.createBond():" + result);
                    if (!result) {
                        // On failure the state is reset to DISCONNECTED so the poll or a later
                        // scan can retry.
                        this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        HermesEventBus.getDefault().post(new BluetoothBondConnectEvent(2, this.deviceAddress));
                    } else {
                        HermesEventBus.getDefault().post(new BluetoothBondConnectEvent(1, this.deviceAddress));
                    }
                } else {
                    // connect gatt
                    if (null != gatt) {
                        AppLog.d("mBluetoothGatt:connect");
                        gatt.connect();
                    }
                    closeGatt();
                    // This path sets neither CONNECTING nor a timeout check, so connectionState
                    // changes only when onConnectionStateChange reports.
                    this.gatt = device.connectGatt(this.context, false, this.gattCallback);
                }
            }
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            AppLog.d("正在bonding，放弃本次操作");
        }
    }

    /**
     * 检测连接状态
     */
    private void checkConnectTimeout() {
        // Only the state flag is reset; the open GATT client stays in place until the next bonded
        // connect attempt closes it before opening a new one.
        if (this.connectionState != BluetoothProfile.STATE_CONNECTED) {
            AppLog.d("mBluetoothGatt \u4e0d\u4e3anull\uff01\u4f46\u662f\u6ca1\u6709\u6536\u5230\u5df2\u8fde\u63a5\u56de\u8c03\uff01\uff01\uff01\uff01\u91cd\u8bd5\uff01\uff01\uff01\uff01\uff01\uff01");
            this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * disconnect keeps the client object, so callbacks can still arrive; closeGatt is what
     * releases it and clears the reference.
     */
    private void disconnectGatt() {
        if (null != this.gatt) {
            this.gatt.disconnect();
        }
    }

    private void closeGatt() {
        if (null != this.gatt) {
            this.gatt.close();
            this.gatt = null;
        }
    }

    /**
     * 获取固件版本
     */
    private void readFirmwareVersion() {
        // The read result arrives asynchronously in onCharacteristicRead, which stores the version
        // and sends the heartbeat.
        if (null != this.gatt && this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGattService deviceInfoService = this.gatt.getService(DEVICE_INFO_SERVICE_UUID);
            BluetoothGattCharacteristic firmwareVersionCharacteristic = deviceInfoService.getCharacteristic(FIRMWARE_VERSION_UUID);
            this.gatt.readCharacteristic(firmwareVersionCharacteristic);
        } else {
            AppLog.d("设备连接异常，无法读取FirmwareVersion");
        }
    }

    /**
     * 发送一条指令...
     */
    public void sendAppConnectCommand() {
        // Does nothing unless connected; the write is queued on the worker thread without pacing.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLog.d("sendAppConnectGameCommand");
            this.sendBytesAsync(DriverCommands.getAppConnectCommand());
        }
    }

    /**
     * 发送接收Uart指令...
     */
    private void sendUartTestMode() {
        // Each UART mode sender cancels the other two pending resends, so only one mode is retried
        // at a time. Sequence: write now, then resend every 1 s via message 8197 until
        // onCharacteristicWrite sees the same bytes and removes that message. A disconnect stops
        // the chain, because the next resend finds the state is not CONNECTED.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLog.i("sendUartTestModeCommand");
            workHandler.removeMessages(8198);
            workHandler.removeMessages(8199);
            // write
            this.writeToGatt(DriverCommands.getUartTestModeCommand());
            // resend until the write is confirmed
            this.workHandler.sendEmptyMessageDelayed(8197, 1000);
        }
    }

    /**
     * 发送接收Uart指令...
     */
    public void sendUartGameMode() {
        // Same resend scheme using message 8199. The first write runs on the caller's thread;
        // resends run on the worker thread.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLog.i("sendUartGameModeCommand");
            workHandler.removeMessages(8198);
            workHandler.removeMessages(8197);
            // write
            this.writeToGatt(DriverCommands.getUartGameModeCommand());
            // resend until the write is confirmed
            this.workHandler.sendEmptyMessageDelayed(8199, 1000);
        }

    }


    /**
     * 发送接收Uart指令...
     */
    public void sendQuitUartMode() {
        // Same resend scheme using message 8198. The command bytes depend on bondingEnabled, and
        // the write confirmation builds its comparison with the same flag.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLog.i("sendQuitUartModeCommand");
            workHandler.removeMessages(8197);
            workHandler.removeMessages(8199);
            // write
            this.writeToGatt(DriverCommands.getQuitUartModeCommand(this.bondingEnabled));
            // resend until the write is confirmed
            this.workHandler.sendEmptyMessageDelayed(8198, 1000);
        }
    }


    /**
     * T模式 Uart模式 测试
     */
    public void sendTModeTouchTest() {
        // Type-0 devices get the touch command and other types the T-mode UART test command; the
        // write itself runs on the worker thread.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {

            AppLog.d("进入T模式Uart测试模式");
            byte[] tModeUartTestCommand = null;
            if (DeviceHelper.getDeviceType(deviceName) == 0) {
                // touch
                tModeUartTestCommand = DriverCommands.getTModeTouchCommand();
                AppLog.d("vendortestdata getTModeUartTouchCommand:" + VersionUtils.toHexString(tModeUartTestCommand));
            } else {
                // Uart
                tModeUartTestCommand = DriverCommands.getTModeUartTestModeCommand();
                AppLog.d("vendortestdata getTModeUartTestModeCommand:" + VersionUtils.toHexString(tModeUartTestCommand));
            }
            byte[] finalTModeUartTestCommand = tModeUartTestCommand;
            this.workHandler.post(() -> this.writeTestCommand(finalTModeUartTestCommand));
        }
    }

    private void writeTestCommand(byte[] bytes) {
        // write
        this.writeToGatt(bytes);
    }


    /**
     * T模式,Uart模式 指令
     */
    public void sendTModeUartMode() {
        // The write is posted to the worker thread and is sent only while connected; no resend is
        // scheduled for it.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLog.i("进入T模式Uart模式");
            byte[] tModeUartCommand = DriverCommands.getTModeUartModeCommand();
            AppLog.d("vendortestdata sendTModeUartMode just Gatt:" + VersionUtils.toHexString(tModeUartCommand));
            this.workHandler.post(() -> this.writeUartMode(tModeUartCommand));
        }
    }

    private void writeUartMode(byte[] tmpTModeUartCommand) {
        // write
        this.writeToGatt(tmpTModeUartCommand);
    }


    /**
     * T模式下退出Uart模式 指令
     */
    public void sendQuitTModeUartMode() {
        // Chooses the same way as sendTModeTouchTest: the touch command for type 0, otherwise the
        // T-mode UART quit command.
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLog.i("退出T模式Uart模式");
            AppLog.d("vendortestdata getTModeUartTouchCommand:" + deviceName + " :" + DeviceHelper.getDeviceType(deviceName));
            byte[] tModeQuitCommand = null;
            // Uart
            if (DeviceHelper.getDeviceType(deviceName) == 0) {
                // touch
                tModeQuitCommand = DriverCommands.getTModeTouchCommand();
                AppLog.d("vendortestdata getTModeUartTouchCommand:" + VersionUtils.toHexString(tModeQuitCommand));
            } else {
                // Uart
                tModeQuitCommand = DriverCommands.getTModeQuitUartModeCommand();
                AppLog.d("vendortestdata getTModeQuitUartModeCommand:" + VersionUtils.toHexString(tModeQuitCommand));
            }
            byte[] finalTModeQuitCommand = tModeQuitCommand;
            this.workHandler.post(() -> this.writeQuitCommand(finalTModeQuitCommand));
        }
    }

    private void writeQuitCommand(byte[] bytes) {
        // write
        this.writeToGatt(bytes);
    }

    /**
     * schedule update state
     */
    public void scheduleStateUpdate() {
        // Called on connect, on disconnect, after the firmware read and after each state packet.
        // The touch command is re-sent only for a type-0 device in T mode with touch on. The
        // broadcast runs 1 s later on the main thread, so several calls within a second each post
        // one, but equal states are dropped in broadcastConnectState.
        if (this.touchEnabled && this.workMode == BluetoothConnectStateEvent.CONNECT_T_MODE && DeviceHelper.getDeviceType(deviceName) == 0) {
            this.writeToGatt(DriverCommands.getTModeTouchCommand());
        }

        mainHandler.postDelayed(() -> broadcastConnectState(), 1000);
    }

    private void broadcastConnectState() {
        // The event is built from the fields at broadcast time, 1 s after scheduling, so it
        // reflects any changes made in between.
        BluetoothConnectStateEvent state = new BluetoothConnectStateEvent(this.connectionState == BluetoothProfile.STATE_CONNECTED,
                this.deviceName,
                this.deviceAddress,
                this.firmwareVersion,
                this.touchEnabled,
                this.workMode, this.bondingEnabled, mi8DevMode);
        // Equality is decided by BluetoothConnectStateEvent.equals; an equal state is not
        // re-posted to either the event bus or the provider.
        if (!Objects.equals(this.lastConnectState, state)) {
            AppLog.d(state.toString());

            this.lastConnectState = state;
            AppLog.d(this.lastConnectState.toString());

            // 发送EventBus
            HermesEventBus.getDefault().postSticky(state);

            AppLog.d("vendortestdata onReceiveDeviceData sendConnectStateEvent mTMode:" + DeviceSettings.getInstance().isTMode()+" mDeviceName:"+DeviceSettings.getInstance().getDeviceName());
            DeviceBaseProvider deviceBaseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
            deviceBaseProvider.sendAction(context, "remote_action_device_state_by_bluetooth", "device_state", state);
        }
    }

    /**
     * Always sends to the float provider whether or not the state changed, but does not post on
     * HermesEventBus. Updating lastConnectState means a following identical broadcastConnectState
     * is skipped.
     */
    public void forceBroadcastConnectState() {
        BluetoothConnectStateEvent state = new BluetoothConnectStateEvent(this.connectionState == BluetoothProfile.STATE_CONNECTED,
                this.deviceName,
                this.deviceAddress,
                this.firmwareVersion,
                this.touchEnabled,
                this.workMode, this.bondingEnabled, mi8DevMode);

        AppLog.d(state.toString());

        this.lastConnectState = state;

        DeviceBaseProvider deviceBaseProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        deviceBaseProvider.sendAction(context, "remote_action_device_state_by_bluetooth", "device_state", state);
    }

    /**
     * 写数据
     *
     * @param command
     */
    private void writeToGatt(byte[] command) {
        // The write is dropped without notice when there is no GATT client, no UART service or no
        // write characteristic. The boolean from writeCharacteristic is not checked; completion is
        // seen only in onCharacteristicWrite.
        if (null != this.gatt) {
            BluetoothGattService rxService = this.gatt.getService(UART_SERVICE_UUID);
            if (null != rxService) {
                Log.e("BLE", "WriteData:" + VersionUtils.toHexString(command));
                BluetoothGattCharacteristic writeCharacteristic = rxService.getCharacteristic(UART_WRITE_UUID);
                if (null != writeCharacteristic) {
                    writeCharacteristic.setValue(command);
                    this.gatt.writeCharacteristic(writeCharacteristic);
                }
            }
        }
    }


    /**
     * 异步发送指令
     *
     * @param data
     */
    public void sendBytesAsync(byte[] data) {
        // Writes posted here run one after another on the worker looper, with no spacing between
        // them, unlike the queued path.
        this.workHandler.post(() -> this.writeBytes(data));
    }

    private void writeBytes(byte[] data) {
        this.writeToGatt(data);
    }


    /**
     * 将一组命令进入队列
     *
     * @param commandList
     */
    public void enqueuePackets(List<byte[]> commandList) {
        // notify is needed only when the queue was empty, because the writer waits only after
        // finding it empty. Example: with one batch already queued, the writer is busy sending (it
        // holds the monitor) and will peek the new batch itself.
        synchronized (writeQueue) {
            int q = writeQueue.size();
            writeQueue.add(commandList);

            if (q == 0) {
                writeQueue.notify();
            }
        }
    }

    /**
     * 将一条命令进入队列
     *
     * @param command
     */
    public void enqueuePacket(byte[] command) {
        // Wraps one command in a one-element batch so the writer treats it like any other batch,
        // including the 40 ms gap after it.
        synchronized (writeQueue) {
            List<byte[]> commandList = new ArrayList<byte[]>();
            commandList.add(command);

            int q = writeQueue.size();
            writeQueue.add(commandList);
            writeQueue.notify();

            if (q == 0) {
                writeQueue.notify();
            }
        }
    }


    /**
     * BluetoothGattCallback
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * Connection State Changed
         * @param gatt
         * @param status
         * @param newState
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // GATT callbacks run on a Bluetooth binder thread, not on the worker or main thread.
            super.onConnectionStateChange(gatt, status, newState);
            AppLog.d("onConnectionStateChange: " + status + " " + newState);

            // 连接成功
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                AppLog.d("onConnectionStateChange: STATE_CONNECTED");
                // The callback's GATT instance replaces the field, so later writes use the client
                // that actually connected.
                BluetoothDeviceClient.this.gatt = gatt;
                // 连接状态
                BluetoothDeviceClient.this.connectionState = BluetoothProfile.STATE_CONNECTED;

                // 发送广播到其他app
                notifyConnectionState(gatt, "float_window_action_device_connected", 1);

                BluetoothDevice device = BluetoothDeviceClient.this.gatt.getDevice();
                if (null != device) {
                    BluetoothDeviceClient.this.deviceName = device.getName();
                    BluetoothDeviceClient.this.deviceAddress = device.getAddress();
                }

                AppLog.d("DeviceName:" + BluetoothDeviceClient.this.deviceName + " DeviceMacAddress:" + BluetoothDeviceClient.this.deviceAddress);

                // schedule update
                BluetoothDeviceClient.this.scheduleStateUpdate();

                // 获取发现服务
                BluetoothDeviceClient.this.gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                BluetoothDevice gattDevice = gatt.getDevice();
                if(gattDevice == null) {
                    AppLog.d("device == null,\u5f53\u524d\u65e0\u5173\u8bbe\u5907\uff0c\u65ad\u5f00\uff0c\u65e0\u6548\u8fd4\u56de\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    return;
                }

                String gattDeviceAddress = gattDevice.getAddress();
                // A disconnect from any address other than the tracked one is ignored, so a stale
                // client closing does not wipe the current device's state.
                if (!TextUtils.equals(gattDeviceAddress, BluetoothDeviceClient.this.deviceAddress)) {
                    AppLog.d("\u5f53\u524d\u65e0\u5173\u8bbe\u5907\uff0c\u65ad\u5f00\uff0c\u65e0\u6548\u8fd4\u56de\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    return;
                }

                // 未连接成功
                AppLog.d("onConnectStateChange: STATE_DISCONNECTED");
                BluetoothDeviceClient.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;

                // 发送广播到其他app
                notifyConnectionState(gatt, "float_window_action_device_disconnected", 0);

                // 清除数据
                BluetoothDeviceClient.this.deviceName = "";
                BluetoothDeviceClient.this.deviceAddress = "";
                BluetoothDeviceClient.this.firmwareVersion = "";

                // Modes fall back to their defaults so the next device starts in driver mode with
                // touch off.
                BluetoothDeviceClient.this.workMode = BluetoothConnectStateEvent.CONNECT_DRIVER_MODE;
                BluetoothDeviceClient.this.tModeActive = false;
                BluetoothDeviceClient.this.touchEnabled = false;
                BluetoothDeviceClient.this.mi8DevMode = false;

                DeviceStateRouter.resetDeviceState(BluetoothDeviceClient.this.context);

                // 广播状态
                BluetoothDeviceClient.this.scheduleStateUpdate();

                // release gatt
                BluetoothDeviceClient.this.disconnectGatt();
                // Closing releases the client and clears the field, so a later connect opens a new
                // one.
                BluetoothDeviceClient.this.closeGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // With a failed discovery, notifications are never enabled and the rest of the setup
            // chain does not run.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                AppLog.d("onServicesDiscovered:" + status);
                BluetoothDeviceClient.this.enableNotifications();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            AppLog.d("onCharacteristicRead:" + Arrays.toString(characteristic.getValue()));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 获取固件版本
                if (characteristic.getUuid().equals(FIRMWARE_VERSION_UUID)) {

                    try {
                        // The characteristic value is decoded as UTF-8 into the version string.
                        BluetoothDeviceClient.this.firmwareVersion = new String(characteristic.getValue(), "UTF-8");

                        AppLog.d("Firmware Version:" + BluetoothDeviceClient.this.firmwareVersion);

                        // The name, version and address are persisted together; the name and
                        // address come from the connect callback.
                        DeviceInfoStore.getInstance().saveDeviceInfo(BluetoothDeviceClient.this.deviceName, BluetoothDeviceClient.this.firmwareVersion, BluetoothDeviceClient.this.deviceAddress);

                        // 广播消息
                        BluetoothDeviceClient.this.scheduleStateUpdate();

                        // send heart beat
                        BluetoothDeviceClient.this.sendHeartBeatAsync();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            UUID uuid = characteristic.getUuid();
            // A confirmed write whose bytes equal one of the three UART mode commands cancels that
            // command's pending resend; other writes are ignored here.
            if (BluetoothDeviceClient.UART_WRITE_UUID.equals(uuid)) {

                byte[] value = characteristic.getValue();

                // test
                if (Arrays.equals(value, DriverCommands.getUartTestModeCommand())) {
                    AppLog.i("Uart\u6d4b\u8bd5\u6a21\u5f0f\u5f00\u542f\u6307\u4ee4\u53d1\u9001\u6210\u529f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    workHandler.removeMessages(8197);
                }

                // game
                if (Arrays.equals(value, DriverCommands.getUartGameModeCommand())) {
                    AppLog.i("Uart\u6e38\u620f\u6a21\u5f0f\u5f00\u542f\u6307\u4ee4\u53d1\u9001\u6210\u529f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    workHandler.removeMessages(8199);
                }

                // quit
                if (Arrays.equals(value, DriverCommands.getQuitUartModeCommand(BluetoothDeviceClient.this.bondingEnabled))) {
                    AppLog.i("Uart\u6a21\u5f0f\u5173\u95ed\u6307\u4ee4\u53d1\u9001\u6210\u529f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    workHandler.removeMessages(8198);
                }

            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            UUID uuid = descriptor.getUuid();
            // Only the CCCD write from enableNotifications continues the chain, by reading the
            // firmware version.
            if (BluetoothDeviceClient.CLIENT_CONFIG_DESCRIPTOR_UUID.equals(uuid)) {
                AppLog.d("CCCD onDescriptorWrite");
                BluetoothDeviceClient.this.readFirmwareVersion();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (null != characteristic) {
                byte[] data = characteristic.getValue();
                UUID uuid = characteristic.getUuid();
                // Only notifications from the UART notify characteristic are passed to
                // handleReceivedData.
                if (BluetoothDeviceClient.UART_NOTIFY_UUID.equals(uuid)) {
                    BluetoothDeviceClient.this.handleReceivedData(data, uuid);
                }
            }
        }
    };

    /**
     * 注册蓝牙广播 Register Bluetooth Broadcast
     */
    private void registerBondReceiver() {
        // Broadcasts are ignored while the screen is off, as are intents without a device. The
        // filter lists nine actions, but only ACL_CONNECTED and BOND_STATE_CHANGED are acted on.
        this.bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // 屏幕关闭时不处理
                if (!screenActive) {
                    return;
                }

                String action = Strings.nullToEmpty(intent.getAction());
                final BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null == bondDevice) {
                    return;
                }

                switch (action) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        // Any ACL connect stops a running scan, even for a device that is not
                        // supported.
                        stopScan();
                        if (DeviceHelper.isSupportedDevice(bondDevice) && bondingEnabled && connectionState != BluetoothProfile.STATE_CONNECTED) {
                            AppLog.d("ACTION_ACL_CONNECTED：" + bondDevice.getName());
                            // After 2 s the HID profile is checked again on the worker thread,
                            // which connects the device if it appears among the profile's
                            // connected devices.
                            workHandler.postDelayed(() -> checkProfile(), 2000);
                        }
                        break;

                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        switch (bondDevice.getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                AppLog.d("BOND_BONDING");
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                AppLog.d("BOND_BONDED");
                                // connect hid profile device
                                if (TextUtils.equals(bondDevice.getAddress(), deviceAddress)) {
                                    stopScan();
                                    workHandler.postDelayed(() -> connectProfileDevice(bondDevice), 500);
                                }

                                break;
                            case BluetoothDevice.BOND_NONE:
                                // BOND_NONE falls through to default, so neither branch does
                                // anything.
                                AppLog.d("BOND_NONE");
                            default:
                                break;
                        }
                        break;
                }
            }

            private void checkProfile() {
                checkConnectedProfile();
            }

            private void connectProfileDevice(BluetoothDevice bondDevice) {
                // Connecting goes through DeviceHelper with the cached HID proxy.
                DeviceHelper.connectBondedDevice(hidProfile, bondDevice);
            }
        };

        // The filter lists nine actions; all of them are delivered to onReceive, which drops the
        // ones it does not handle.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        this.context.registerReceiver(this.bondReceiver, filter);
    }


    /**
     * 解注册 Unregister Bluetooth Broadcast
     */
    private void unregisterBondReceiver() {
        // Unregistering twice throws IllegalArgumentException.
        this.context.unregisterReceiver(this.bondReceiver);
    }

    /**
     * 回收蓝牙数据
     */
    public void release() {
        this.released = true;
        // Pending worker and main-thread tasks (the profile poll) are removed and the worker and
        // writer threads stopped first, so no queued scan or connect runs after the GATT is
        // closed. unregisterReceiver throws IllegalArgumentException on a second call, so release
        // must be called only once.
        workHandler.removeCallbacksAndMessages(null);
        workHandler.getLooper().quitSafely();
        mainHandler.removeCallbacksAndMessages(null);
        // Interrupting wakes the writer from wait or sleep, and it then returns.
        writeThread.interrupt();
        stopScan();
        closeProfile();
        closeGatt();
        unregisterBondReceiver();
        disconnectGatt();
    }

    /**
     * 预设指令Ａ: 0x13,0x11
     */
    public void sendPresetCommandA() {
        // Each preset command is a 4-byte frame with only the first two bytes set and the rest
        // zero, written on the worker thread.
        this.workHandler.post(() -> writePresetCommandA());
    }

    private void writePresetCommandA() {
        // Bytes sent: 0x13 0x11 0x00 0x00.
        byte[] commandA = new byte[4];
        commandA[0] = (byte) 0x13;
        commandA[1] = (byte) 0x11;
        writeToGatt(commandA);
    }

    /**
     * 预设指令B: 0x13,0x13
     */
    public void sendPresetCommandB() {
        this.workHandler.post(() -> writePresetCommandB());
    }

    private void writePresetCommandB() {
        // Bytes sent: 0x13 0x13 0x00 0x00.
        byte[] commandB = new byte[4];
        commandB[0] = (byte) 0x13;
        commandB[1] = (byte) 0x13;
        writeToGatt(commandB);
    }

    /**
     * 预设指令: C: 0x13,0x10
     */
    public void sendPresetCommandC() {
        this.workHandler.post(() -> writePresetCommandC());
    }

    private void writePresetCommandC() {
        // Bytes sent: 0x13 0x10 0x00 0x00.
        byte[] commandC = new byte[4];
        commandC[0] = (byte) 0x13;
        commandC[1] = (byte) 0x10;
        writeToGatt(commandC);
    }

    /**
     * heart beat
     */
    public void sendHeartBeatAsync() {
        // Also called automatically from onCharacteristicRead after the firmware version is read.
        this.workHandler.post(() -> sendHeartBeat());
    }

    private void sendHeartBeat() {
        AppLog.d("requestHeartBeat----请求心跳");
        // Bytes sent: 0xba 0xc0 0x00 0x00.
        byte[] commandHBM = new byte[4];
        commandHBM[0] = (byte) 0xba;
        commandHBM[1] = (byte) 0xc0;
        writeToGatt(commandHBM);
    }

    /**
     * 预设指令: D: 0x13,0x05
     */
    public void sendPresetCommandD() {
        this.workHandler.post(() -> writePresetCommandD());
    }

    private void writePresetCommandD() {
        // Bytes sent: 0x13 0x05 0x00 0x00.
        byte[] commandD = new byte[4];
        commandD[0] = (byte) 0x13;
        commandD[1] = (byte) 0x05;
        writeToGatt(commandD);
    }

    /**
     * 设置指令 M
     */
    public void sendConfigCommandM() {
        // The command bytes come from DriverCommands, and the write runs on the worker thread.
        this.workHandler.post(() -> writeConfigCommandM());
    }

    private void writeConfigCommandM() {
        writeToGatt(DriverCommands.getConfigCommandM());
    }

    /**
     * 设置指令 H
     */
    public void sendConfigCommandH() {
        // Same as sendConfigCommandM with the H command bytes.
        this.workHandler.post(() -> writeConfigCommandH());
    }

    private void writeConfigCommandH() {
        writeToGatt(DriverCommands.getConfigCommandH());
    }

    /**
     * set window size
     *
     * @param floatWindowSize
     */
    public void setWindowSize(FloatWindowSizeBean floatWindowSize) {
        // Until this is set, parseDeviceState produces no mouse events, because it needs the
        // window start position.
        this.floatWindowSize = floatWindowSize;
    }

    /**
     * Turning the screen on restarts the poll at once. Turning it off stops any scan, and the poll
     * ends at its next run because scanIfScreenOn then does not reschedule.
     */
    public void setScreenActive(boolean screenActive) {
        this.screenActive = screenActive;
        AppLog.d("ScreenActive:" + this.screenActive);
        if (this.screenActive) {
            scanIfScreenOn();
        } else {
            stopScan();
        }
    }
}
