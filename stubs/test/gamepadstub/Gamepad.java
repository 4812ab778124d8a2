// Stand-in for the gamepad (a device), played on Robolectric's shadow Bluetooth classes: it can be
// found by a scan (pairing mode or not), bonds when the user confirms, is an input device of the
// HID host profile (4), and serves GATT: UART service 6e400001 (the app writes 6e400002, the
// gamepad notifies on 6e400003 with its 2902 descriptor) and the firmware revision 2A26 in 180A.
// It answers the mode commands and the heart-beat request (BA C0) with state packets, sends key
// reports and keeps what it is sent.
// As a radio does, it acknowledges a write, and answers it, after the write call has returned (on
// the main thread). A mode change restarts it: it leaves the GATT link and the HID host, the
// phone's list of paired devices no longer holds it, and it advertises in pairing mode until the
// app connects it again.
// The LED model answers the LED state requests (0x2F) and acknowledges LED commands (0x20 apply,
// 0x21 preview).
package gamepadstub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Gamepad {

    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Everything the app wrote to 6e400002, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    /** Mode reported in state packets: 0 driver, 1 T mode, 3 T mode for Mi8 developer. */
    public volatile int mode;
    public volatile boolean touch;
    public volatile boolean uartTest;
    public byte absoluteType = 1;
    /**
     * LED effects, one per effect type (0 warn, 1 own colours or random, 2 kill, 3 run): mode,
     * time, brightness, first RGB, second RGB.
     */
    public final int[][] leds = {
            {0, 0x46, 100, 0xFF, 0, 0, 0, 0, 0},
            {1, 0x46, 100, 0xFF, 0, 0, 0, 0, 0xFF},
            {3, 0x46, 100, 0xFF, 0, 0, 0, 0, 0},
            {4, 0x46, 100, 0xFF, 0, 0, 0, 0, 0}};
    /** The effect type showing. */
    public volatile int ledType = 1;
    /** The last previewed LED command. */
    public volatile byte[] ledPreview;
    /** How many of the next LED commands are refused (0xAA 0xEE). */
    public volatile int ledNaks;

    private final Application app = RuntimeEnvironment.getApplication();
    private final String firmware;
    private final HidHost hidHost = new HidHost();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic notify;

    public Gamepad(String name, String address, String firmware) {
        this.firmware = firmware;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setProfileProxy(4, hidHost);
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Lets the next scan find the gamepad; in pairing mode its manufacturer data ends in 1.
     */
    public Gamepad advertise(boolean pairingMode, int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        record.write(new byte[]{4, (byte) 0xff, 0x34, 0x12, (byte) (pairingMode ? 1 : 0)}, 0, 5);
        record.write(0);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    /**
     * Already paired and connected as an input device, as after pairing in the system settings.
     */
    public Gamepad pairedAsInputDevice() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        hidHost.connected.add(device);
        return this;
    }

    /**
     * The user confirms pairing: the bond is made and announced.
     */
    public void confirmPairing() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    private void onNewGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UART_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(UART_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FIRMWARE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        revision.setValue(firmware);
        info.addCharacteristic(revision);
        shadow.addDiscoverableService(uart);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(notify);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        // The link comes up a moment later, on the main thread, as a real radio reports it.
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /**
     * Drops the GATT link and leaves the HID host.
     */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        hidHost.connected.remove(device);
    }

    /**
     * Restarts in a new mode, 2 s after taking it: see the top of this file.
     */
    private void restart() {
        disconnect();
        shadowOf(adapter()).setBondedDevices(new HashSet<>());
        advertise(true, -50);
    }

    /**
     * Sends a notification on 6e400003.
     */
    public void notifyApp(byte[] value) {
        notify.setValue(value);
        client.onCharacteristicChanged(gatt, notify);
    }

    public void sendState() {
        byte[] state = new byte[20];
        state[10] = 2;
        state[11] = (byte) mode;
        state[13] = absoluteType;
        state[18] = (byte) (touch ? 0xfd : 0);
        notifyApp(state);
    }

    /**
     * A key report with the given button bytes (4, 5, 8 and 9) and the sticks at rest; 14 bytes in
     * UART test mode. Bit 0x80 of byte 9 tells the PC driver mode.
     */
    public byte[] sendKeys(int b4, int b5, int b8, int b9) {
        byte[] report = new byte[20];
        Arrays.fill(report, 0, 4, (byte) 0x80);
        report[4] = (byte) b4;
        report[5] = (byte) b5;
        report[8] = (byte) b8;
        report[9] = (byte) (b9 | (mode == 0 ? 0x80 : 0));
        report[10] = 1;
        report[13] = absoluteType;
        byte[] sent = uartTest ? Arrays.copyOf(report, 14) : report;
        notifyApp(sent);
        return sent;
    }

    private void onWrite(byte[] value) {
        if (value.length == 20 && (value[0] == 0x2F || value[0] == 0x20 || value[0] == 0x21)) {
            onLedWrite(value);
            return;
        }
        if (value.length == 4 && value[0] == (byte) 0xBA && value[1] == (byte) 0xC0) {
            sendState();
            return;
        }
        if (value.length != 4 || value[0] != 0x14) {
            return;
        }
        int command = (value[1] << 8) | value[2];
        if (command == 0x0201) {
            uartTest = true;
        } else if (command == 0x0202 || command == 0x0303 || command == 0x0200) {
            int before = mode;
            mode = command == 0x0202 ? 1 : command == 0x0303 ? 3 : 0;
            uartTest = false;
            sendState();
            if (mode != before) {
                main.postDelayed(this::restart, 2000);
            }
        } else if (command == 0x0301) {
            touch = true;
        }
    }

    private void onLedWrite(byte[] value) {
        if (value[0] == 0x2F) {
            int[] led = leds[(value[1] & 0xff) == 0xff ? ledType : value[1]];
            byte[] state = new byte[20];
            state[0] = (byte) 0xBB;
            state[1] = 0x2F;
            state[4] = (byte) led[0];
            state[5] = (byte) led[1];
            state[6] = (byte) led[2];
            for (int i = 0; i < 6; i++) {
                state[8 + i] = (byte) led[3 + i];
            }
            state[18] = value[18];
            notifyApp(state);
            return;
        }
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += value[i] & 0xff;
        }
        boolean refused = ledNaks > 0 || (sum & 0xff) != (value[19] & 0xff);
        if (ledNaks > 0) {
            ledNaks--;
        }
        if (refused) {
            notifyApp(new byte[]{(byte) 0xAA, (byte) 0xEE, value[18], 0});
            return;
        }
        if (value[0] == 0x21) {
            ledPreview = value;
        } else {
            int mode = value[1];
            ledType = mode == 0 ? 0 : mode <= 2 ? 1 : mode - 1;
            leds[ledType] = new int[]{mode, value[2] & 0xff, value[3] & 0xff, value[5] & 0xff, value[6] & 0xff,
                    value[7] & 0xff, value[8] & 0xff, value[9] & 0xff, value[10] & 0xff};
        }
        notifyApp(new byte[]{(byte) 0xAA, (byte) 0xCC, value[18], 0});
    }

    /**
     * Lets time pass for the app and the radio: the main looper's clock moves on in 100 ms steps
     * and every other looper runs what is due.
     */
    public static void runFor(long millis) {
        for (int i = 0; i <= millis / 100; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : 100));
        }
    }

    /**
     * After the app asked for a scan (it finds the advertised gamepad after its 1 s batch and asks
     * to bond), the user confirms pairing; the gamepad then connects as an input device and the
     * app's GATT link comes up.
     */
    public void pairAndConnect() {
        runFor(1500);
        confirmPairing();
        runFor(4000);
    }

    /**
     * Waits (real time, the app writes from its own threads) until count writes arrived.
     */
    public List<byte[]> awaitWritten(int count) throws InterruptedException {
        for (int i = 0; i < 200 && written.size() < count; i++) {
            Thread.sleep(25);
        }
        return new ArrayList<>(written);
    }

    private class Radio extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            client.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            client.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            client.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            written.add(value);
            main.post(() -> {
                client.onCharacteristicWrite(gatt, characteristic, status);
                onWrite(value);
            });
        }
    }

    /**
     * The HID host profile: connecting an input device brings up its ACL link.
     */
    public class HidHost implements BluetoothProfile {

        final List<BluetoothDevice> connected = new CopyOnWriteArrayList<>();

        public boolean connect(BluetoothDevice device) {
            connected.add(device);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            return true;
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return new ArrayList<>(connected);
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return getConnectedDevices();
        }

        public BluetoothAdapter getAdapter() {
            return adapter();
        }

        public void onServiceConnected(android.os.IBinder service) {
        }

        public void onServiceDisconnected() {
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }
    }
}
