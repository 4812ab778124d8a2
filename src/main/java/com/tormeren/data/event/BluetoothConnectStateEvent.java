/*
 * Carries a Bluetooth device's connection state as a serializable event with public, mutable
 * fields. One constructor sets only the connected flag and the other sets all eight state fields.
 * The int connectMode is tested against two constants by isTMode and isDriverMode, and reset puts
 * the identity fields back to a disconnected, driver-mode state. equals and hashCode cover the
 * same eight fields.
 */
package com.tormeren.data.event;

import com.google.common.base.Objects;

import java.io.Serializable;

public class BluetoothConnectStateEvent extends BaseDeviceEvent implements Serializable {

    /**
     * Field initializers still apply, so name, macAddress and firmwareVersion stay null,
     * connectMode stays CONNECT_DRIVER_MODE, systemConnection stays true and both other flags stay
     * false; isDriverMode() is therefore true for an event built this way.
     */
    public BluetoothConnectStateEvent(boolean connected) {
        this.connected = connected;
    }

    /**
     * 构造方法
     *
     * @param systemConnection  是否在系统蓝牙选项中连接
     */
    public BluetoothConnectStateEvent(boolean connected,
                                      String name,
                                      String mac_address,
                                      String  firmwareVer,
                                      boolean autoDFU,
                                      int connectMode,
                                      boolean systemConnection,
                                      boolean tModeForMi8Developer) {
        this.connected = connected;
        this.name = name;
        this.macAddress = mac_address;
        this.firmwareVersion = firmwareVer;
        this.supportTOrAutoDfu = autoDFU;
        this.connectMode = connectMode;
        this.systemConnection = systemConnection;
        this.tModeForMi8Developer = tModeForMi8Developer;
    }

    //是否已经连接
    public boolean connected;

    //设备名
    public  String name;

    //设备地址
    public String macAddress;

    /**
     * These are the two values connectMode is compared against; any other int makes both isTMode()
     * and isDriverMode() return false.
     */
    public static final int CONNECT_T_MODE = 1;
    public static final int CONNECT_DRIVER_MODE = 2;

    //连接模式
    public int connectMode = CONNECT_DRIVER_MODE;

    // 固件版本
    public String firmwareVersion;

    // 设备是否支持T模式和Auto DFU
    public boolean supportTOrAutoDfu = false;

    //是否在系统蓝牙选项进行连接
    public boolean systemConnection = true;

    // Mi8 Developer Version 的 T 模式标志位
    public boolean tModeForMi8Developer = false;

    /**
     * Sets name and macAddress to empty strings, not null, so a reset event never equals one from
     * the single-argument constructor; firmwareVersion and the other three flags keep their
     * values.
     */
    public void reset() {
        connected = false;
        name = "";
        macAddress = "";
        connectMode = CONNECT_DRIVER_MODE;
    }

    public boolean isTMode() {
        return connectMode == CONNECT_T_MODE;
    }

    public boolean isDriverMode() {
        return connectMode == CONNECT_DRIVER_MODE;
    }

    @Override
    public String toString() {
        return "BluetoothConnectStateEvent{" +
                "connected=" + connected +
                ", name='" + name + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", connectMode=" + connectMode +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", supportTOrAutoDfu=" + supportTOrAutoDfu +
                ", systemConnection=" + systemConnection +
                ", tModeForMi8Developer=" + tModeForMi8Developer +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact runtime class, so a subclass instance never equals this class even
        // with identical fields; the Guava Objects.equal calls below treat two null strings as
        // equal.
        if (o == null || getClass() != o.getClass()) return false;
        BluetoothConnectStateEvent that = (BluetoothConnectStateEvent) o;
        return (
                connected == that.connected &&
                        connectMode == that.connectMode &&
                        supportTOrAutoDfu == that.supportTOrAutoDfu &&
                        systemConnection == that.systemConnection &&
                        tModeForMi8Developer == that.tModeForMi8Developer &&
                        Objects.equal(name, that.name) &&
                        Objects.equal(macAddress, that.macAddress) &&
                        Objects.equal(firmwareVersion, that.firmwareVersion)
        );
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares; a field added to one must be added to the
        // other, or equal events could hash differently.
        return Objects.hashCode(connected, name, macAddress, connectMode, firmwareVersion, supportTOrAutoDfu, systemConnection, tModeForMi8Developer);
    }
}
