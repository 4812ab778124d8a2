/*
 * Recognises supported gamepads from Bluetooth names and advertisement bytes, and maps model
 * positions to names for display and firmware queries. Every model lookup goes through
 * DEVICE_NAMES, whose index is the device type used by the other methods. Hidden BluetoothDevice
 * calls go through one reflective helper that turns any failure into null. Scan retries are sent
 * as actions to the float-window provider found through ARouter.
 */
package com.tormeren;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.main.R;

import java.util.Locale;
import java.util.Set;

/**
 * Gamepad models and Bluetooth helpers. A model is known by its position: 0 Wasp A, 1 Q1, 2 Wee2,
 * 3 Apex, 4 X8, 5 D1, 6 Wee, 7 X9; its Bluetooth name contains the model name.
 */
public class DeviceHelper {

    /**
     * Order is part of the contract: the index is the device type, and getDeviceType returns the
     * first name contained, so moving entries changes both types and matches.
     */
    private static final String[] DEVICE_NAMES = {"Wasp A", "Q1", "Wee2", "Apex", "X8", "D1", "Wee", "X9"};

    /**
     * Position of the model a Bluetooth name belongs to, -1 if none. Wee2 is tested before Wee.
     */
    public static int getDeviceType(String deviceName) {
        if (deviceName == null) {
            return -1;
        }
        // Locale.US keeps lowercasing independent of the phone's language; "Gamepad-Q1" becomes
        // "gamepad-q1" and matches index 1.
        String name = deviceName.toLowerCase(Locale.US);
        for (int i = 0; i < DEVICE_NAMES.length; i++) {
            if (name.contains(DEVICE_NAMES[i].toLowerCase(Locale.US))) {
                return i;
            }
        }
        return -1;
    }

    public static String getDeviceName(int position) {
        // There is no range check, so -1 or 8 throws ArrayIndexOutOfBoundsException;
        // getGamepadName returns "" instead.
        return DEVICE_NAMES[position];
    }

    public static String getGamepadName(int deviceType) {
        return deviceType >= 0 && deviceType < DEVICE_NAMES.length ? DEVICE_NAMES[deviceType] : "";
    }

    public static String getDeviceDisplayName(int deviceType, String deviceName, Byte absDeviceType) {
        // A null or empty Bluetooth name falls back to the model name, and a type out of range
        // then gives "".
        return deviceName == null || deviceName.isEmpty() ? getGamepadName(deviceType) : deviceName;
    }

    /**
     * Name the firmware list is asked for: the model name, with the absolute type from the device
     * packets when known. A Wasp A without a name is in DFU mode and gets "".
     */
    public static String getFirmwareRequestName(int deviceType, String deviceName, Byte absDeviceType) {
        if (deviceType == 0 && (deviceName == null || deviceName.isEmpty())) {
            return "";
        }
        // Spaces are removed and the name is lowercased: type 0 with absDeviceType 5 gives
        // "waspa_5", and without it "waspa".
        String name = getGamepadName(deviceType).replace(" ", "").toLowerCase(Locale.US);
        return absDeviceType == null ? name : name + "_" + absDeviceType;
    }

    /**
     * Firmware version text ("5.8.0.0") as a number (5800); 0 when there is none.
     */
    public static int parseVersion(String firmwareVersion) {
        // Every non-digit is dropped before parsing, so "V1.2" gives 12; more digits than an int
        // holds throw NumberFormatException.
        String digits = firmwareVersion == null ? "" : firmwareVersion.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static boolean isSupportedName(String name) {
        return getDeviceType(name) != -1;
    }

    public static boolean isSupportedDevice(BluetoothDevice device) {
        return device != null && isSupportedName(device.getName());
    }

    /**
     * A gamepad in pairing mode (fast flashing) sets bit 0 of the last byte of its manufacturer
     * data (AD type 0xFF) in the advertisement.
     */
    public static boolean isSupportedRecord(byte[] scanRecord) {
        // The record is a chain of structures, each a length byte followed by that many bytes
        // starting with the type; a zero length ends the chain.
        int i = 0;
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            // A structure that reaches past the array ends the search with false.
            if (i + length >= scanRecord.length) {
                return false;
            }
            if ((scanRecord[i + 1] & 0xff) == 0xff && length > 1) {
                // The length covers the type byte, so i + length is the structure's last byte. For
                // 02 01 06 04 FF 12 34 05, the first structure is skipped and i becomes 3. Byte 7
                // (0x05) has bit 0 set, so the result is true.
                return (scanRecord[i + length] & 0x01) != 0;
            }
            i += length + 1;
        }
        return false;
    }

    public static boolean isDeviceBonded(Context context, String deviceName, String address) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                if (device.getAddress().equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the bond so the gamepad can be paired again.
     */
    public static void prepareDevice(BluetoothDevice device) {
        // removeBond is called by reflection; a failure is printed and otherwise ignored.
        callHidden(device, "removeBond");
    }

    /**
     * Removes the bonds of every paired device whose name contains nameKey.
     */
    public static void removeBond(Context context, String nameKey) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBondedDevices() == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            // Case-insensitive substring match; nameKey must not be null.
            if (name != null && name.toLowerCase(Locale.US).contains(nameKey.toLowerCase(Locale.US))) {
                prepareDevice(device);
            }
        }
    }

    /**
     * Connects a bonded gamepad as an input device through the HID host profile.
     */
    public static void connectBondedDevice(BluetoothProfile hidProfile, BluetoothDevice device) {
        if (hidProfile != null) {
            try {
                // The profile's connect method is looked up at run time; if lookup or invocation
                // fails, the stack trace is printed and nothing else happens.
                hidProfile.getClass().getMethod("connect", BluetoothDevice.class).invoke(hidProfile, device);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean connectDevice(BluetoothDevice device) {
        // True only when the reflective call returns Integer 0; a failed call yields null and so
        // false.
        return Integer.valueOf(0).equals(callHidden(device, "connect"));
    }

    public static boolean isConnected(BluetoothDevice device) {
        return Boolean.TRUE.equals(callHidden(device, "isConnected"));
    }

    private static Object callHidden(BluetoothDevice device, String method) {
        try {
            return device.getClass().getMethod(method).invoke(device);
        } catch (ReflectiveOperationException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void openBluetooth(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public static void requestEnableBluetooth(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    /**
     * Hint shown when a gamepad does not connect on a MediaTek phone; -1 while no gamepad is
     * known.
     */
    public static int getMtkNoticeRes(String deviceName, int showTime) {
        // The result is a string resource ID to show, not text.
        return getDeviceType(deviceName) == -1 ? -1 : R.string.mtk_connect_notice;
    }

    /**
     * A retry scans for the gamepad again until endMtkRetry.
     */
    public static void beginMtkRetry(Context context) {
        provider().sendActionWithExtra(context, "device_scan_request", "connection_type", true);
    }

    public static void endMtkRetry(Context context) {
        provider().sendAction(context, "device_scan_stop");
    }

    /**
     * The provider is looked up again on every call rather than kept.
     */
    private static DeviceBaseProvider provider() {
        return (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
    }
}
