/*
 * Drives the float-window service end to end over Robolectric's shadow Bluetooth. A Gamepad
 * advertises or is bonded, the service is created, and actions go in through the provider found at
 * "/float/provider". Every EventBus event is captured, and last() picks the newest of a given
 * type, so assertions read the latest published state. PcDriver records what reaches the driver
 * side, both named actions and socket frames. The tests call runFor between steps so that scans,
 * mode switches, retries and reconnects have happened before they check.
 */
package com.android.motionelf;

import static gamepadstub.Gamepad.runFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;
import com.tormeren.data.event.DeviceTypeFrom20ByteEvent;
import com.tormeren.float_window.FloatWindowService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import driverstub.PcDriver;
import gamepadstub.Gamepad;

/**
 * The float-window service the Application starts, with the gamepad stand-in on the shadow radio,
 * driven through "/float/provider" as the screens drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * Copy-on-write because events may be posted from other threads while a test iterates the
     * list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Application app;
    private ServiceController<FloatWindowService> service;
    private DeviceBaseProvider provider;
    private PcDriver driver;

    /**
     * Subscribing to Object makes EventBus deliver every event posted on the default bus to this
     * test.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears sticky events first, so registering does not replay a state published by an
        // earlier test.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        // Started per test, so received and socketFrames hold only what this test caused.
        driver = PcDriver.start(app);
    }

    @After
    public void tearDown() {
        // Unregistering keeps later tests from adding events to this instance's list.
        EventBus.getDefault().unregister(this);
        if (service != null) {
            service.destroy();
        }
    }

    private Gamepad connect() {
        // Advertises with an RSSI of -50, a name the service recognises and the firmware version
        // the tests assert on.
        Gamepad pad = new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").advertise(true, -50);
        // Builds the service from the intent the Application queued, not a fresh one, so it runs
        // as it would after launch.
        service = Robolectric.buildService(FloatWindowService.class, shadowOf(app).getNextStartedService()).create();
        // The scan must be requested before the pairing, so the service is scanning when the pad
        // connects.
        provider.sendActionWithExtra(app, "device_scan_request", "connection_type", true);
        pad.pairAndConnect();
        return pad;
    }

    /**
     * Scans the whole list and keeps the last match, so the newest event of that type wins;
     * returns null if none was posted.
     */
    private <T> T last(Class<T> type) {
        T found = null;
        for (Object event : events) {
            if (type.isInstance(event)) {
                found = type.cast(event);
            }
        }
        return found;
    }

    @Test
    public void scanBondsConnectsAndPublishesTheState() throws Exception {
        Gamepad pad = connect();

        BluetoothConnectStateEvent state = last(BluetoothConnectStateEvent.class);
        assertTrue(state.connected);
        assertEquals("Wasp A", state.name);
        assertEquals("AA:BB:CC:DD:EE:01", state.macAddress);
        assertEquals("5.8.0.0", state.firmwareVersion);
        // A fresh link reports driver mode, and the same event object is forwarded to the driver
        // under the key checked next.
        assertEquals(BluetoothConnectStateEvent.CONNECT_DRIVER_MODE, state.connectMode);
        assertEquals(state, driver.received.get("remote_action_device_state_by_bluetooth"));
        // The first command written to the pad after connecting is this 4-byte sequence.
        assertArrayEquals(new byte[]{(byte) 0xba, (byte) 0xc0, 0, 0}, pad.awaitWritten(1).get(0));
    }

    private static long writes(Gamepad pad, byte[] command) {
        // Counts writes whose bytes equal command exactly, so a command sent twice counts 2.
        return pad.written.stream().filter(value -> Arrays.equals(value, command)).count();
    }

    @Test
    public void eachModeCommandIsWrittenOnceAndTheRestartedGamepadIsFoundAgain() {
        Gamepad pad = connect();

        provider.sendAction(app, "remote_action_switch_mode_t");
        runFor(1500);
        // Mode 1 is T mode on the pad; the published state must agree with it.
        assertEquals(1, pad.mode);
        assertTrue(last(BluetoothConnectStateEvent.class).isTMode());
        runFor(1500);
        // The pad restarts after a mode switch, so the link drops.
        assertFalse(last(BluetoothConnectStateEvent.class).connected);
        // The reconnect scan is given a 15-second limit but must find the pad again within 3
        // seconds.
        provider.sendActionWithExtra(app, "device_scan_request_reconnect", "reconnect_scan_time_limit", 15000);
        runFor(3000);
        assertTrue(last(BluetoothConnectStateEvent.class).connected);

        provider.sendAction(app, "remote_action_switch_mode");
        runFor(1500);
        assertEquals(0, pad.mode);
        assertTrue(last(BluetoothConnectStateEvent.class).isDriverMode());
        // Each mode command must be written exactly once, even though the switch involved a
        // restart and a reconnect.
        assertEquals(1, writes(pad, DriverCommands.getUartGameModeCommand()));
        assertEquals(1, writes(pad, DriverCommands.getQuitUartModeCommand(true)));
    }

    @Test
    public void keyReportReachesSubscribersAndTheDriverSocket() {
        Gamepad pad = connect();

        // Sets bit 0x01 in the first key byte, which KeyCodeProtocol must read as A pressed.
        byte[] report = pad.sendKeys(0x01, 0, 0, 0);
        runFor(100);

        BluetoothDeviceOperateEvent event = last(BluetoothDeviceOperateEvent.class);
        assertArrayEquals(report, event.value);
        assertTrue(com.tormeren.KeyCodeProtocol.isAPressed(event.value));
        assertEquals(Byte.valueOf(pad.absoluteType), last(DeviceTypeFrom20ByteEvent.class).mDeviceType);
        byte[] frame = driver.socketFrames.get(driver.socketFrames.size() - 1);
        // The driver socket frame opens with a fixed prefix and ends in the report's first key
        // byte, 0x01.
        assertArrayEquals(new byte[]{0x41, 0x04, (byte) 0xfe, 0x77, (byte) 0x80, 0, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x01},
                Arrays.copyOf(frame, 10));
    }

    @Test
    public void keyReportInTModeGoesToTheSocketWrapped() {
        Gamepad pad = connect();
        provider.sendAction(app, "remote_action_switch_mode_t");
        runFor(1500);

        byte[] report = pad.sendKeys(0x02, 0, 0, 0);
        runFor(100);

        byte[] frame = driver.socketFrames.get(driver.socketFrames.size() - 1);
        // In T mode the socket frame is 33 bytes: a 0x41 0xc0 prefix, the 20-byte report unchanged
        // at 2..22, and a tail.
        assertEquals(33, frame.length);
        assertArrayEquals(new byte[]{0x41, (byte) 0xc0}, Arrays.copyOf(frame, 2));
        assertArrayEquals(report, Arrays.copyOfRange(frame, 2, 22));
    }

    @Test
    public void configActionMakesTheGamepadReceiveTheFramedConfig() throws Exception {
        Gamepad pad = connect();
        // Counts the writes already made by the handshake, so only the config frames are sliced
        // out below.
        int before = pad.awaitWritten(1).size();
        FloatWindowSizeBean size = new FloatWindowSizeBean();
        size.floatWindowWidth = 800;
        size.floatWindowHeight = 400;
        CFGEntity entity = new CFGEntity();
        entity.title = "PUBG";
        CFGPropertyKey key = new CFGPropertyKey();
        key.type = 1;
        entity.keyList.add(key);

        // The size is sent before the config, so the builder has the window size when the config
        // arrives.
        provider.sendAction(app, "remote_action_mappingicon_size", "remote_action_mappingicon_size", size);
        provider.sendAction(app, "remote_action_config", "remote_action_config", entity);
        runFor(100);

        // Ten frames: the 0xa0 start, eight data frames and the 0xa2 end.
        List<byte[]> frames = pad.awaitWritten(before + 10).subList(before, before + 10);
        assertEquals(0xa0, frames.get(0)[1] & 0xff);
        assertEquals(0xa2, frames.get(9)[1] & 0xff);
        assertArrayEquals(new byte[]{(byte) 0xfd, (byte) 0xa1, 0, 0, (byte) 0xfd, (byte) 0xcc, 0x56, 0x78, 'P', 'U', 'B', 'G'},
                Arrays.copyOf(frames.get(1), 12));
        // The last data frame is tagged 0,7, the eighth of group 0.
        assertArrayEquals(new byte[]{(byte) 0xfd, (byte) 0xa1, 0, 7}, Arrays.copyOf(frames.get(8), 4));
    }

    @Test
    public void scanFindingNothingSupportedPublishesNothingConnected() {
        Gamepad headset = new Gamepad("Headset", "AA:BB:CC:DD:EE:02", "1.0").advertise(true, -40);
        service = Robolectric.buildService(FloatWindowService.class).create();
        provider.sendActionWithExtra(app, "device_scan_request", "connection_type", true);
        headset.pairAndConnect();

        BluetoothConnectStateEvent state = last(BluetoothConnectStateEvent.class);
        // Either no state was published or the published state is disconnected, and nothing was
        // ever written to the headset.
        assertTrue(state == null || !state.connected);
        assertTrue(headset.written.isEmpty());
    }

    @Test
    public void gamepadPairedInTheSystemConnectsOnItsOwn() {
        // Bonded as an input device with no advertising, so the service must find it without a
        // scan request.
        new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").pairedAsInputDevice();
        service = Robolectric.buildService(FloatWindowService.class).create();
        runFor(2500);

        assertTrue(last(BluetoothConnectStateEvent.class).connected);
    }

    @Test
    public void aScanRequestWhileConnectedLeavesTheLinkTakingCommands() throws Exception {
        Gamepad pad = connect();
        // A non-connecting scan request while linked must not leave the link unable to take the
        // next command.
        provider.sendActionWithExtra(app, "device_scan_request", "connection_type", false);
        runFor(100);
        provider.doAction(app, "device_uart_test");
        runFor(100);

        assertTrue(pad.uartTest);
    }

    @Test
    public void aTimedOutConnectAttemptIsClosedBeforeTheRetry() {
        Gamepad pad = new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").pairedAsInputDevice();
        List<BluetoothGatt> attempts = new CopyOnWriteArrayList<>();
        // The interceptor records each GATT attempt, so the attempts never complete and time out.
        shadowOf(pad.device).setGattConnectionInterceptor(attempts::add);
        service = Robolectric.buildService(FloatWindowService.class).create();
        runFor(8500);

        // After 8.5 seconds there must be exactly two attempts, the first closed before the second
        // began.
        assertEquals(2, attempts.size());
        assertTrue(shadowOf(attempts.get(0)).isClosed());
        assertFalse(shadowOf(attempts.get(1)).isClosed());
    }

    @Test
    public void noPollConnectsAfterTheServiceIsDestroyed() {
        new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").pairedAsInputDevice();
        // Destroyed right after create, so any poll scheduled during create must not connect
        // later.
        Robolectric.buildService(FloatWindowService.class).create().destroy();
        runFor(3000);

        assertNull(last(BluetoothConnectStateEvent.class));
    }

    @Test
    public void uartTestModeBringsShortReportsAndBytesAreWritten() throws Exception {
        Gamepad pad = connect();

        provider.doAction(app, "device_uart_test");
        provider.doAction(app, "remote_action_by_bluetooth_send_byte_array_with_callback", "byte_array", new byte[]{0x2f, 1});
        runFor(100);

        assertTrue(pad.uartTest);
        // Once UART test mode is on, the pad's key reports shrink to 14 bytes, and subscribers see
        // the same length.
        assertEquals(14, pad.sendKeys(0, 0x01, 0, 0).length);
        assertEquals(14, last(BluetoothDeviceOperateEvent.class).value.length);
        // The sent byte array is the third write, after the two writes made before it.
        assertArrayEquals(new byte[]{0x2f, 1}, pad.awaitWritten(3).get(2));
    }

    @Test
    public void disconnectingPublishesAPlainDisconnectedState() {
        Gamepad pad = connect();
        // Enters the Mi 8 developer variant of T mode, whose flag must be cleared once the pad
        // drops.
        provider.sendAction(app, "remote_action_switch_mode_mi_8_developer");
        runFor(1500);
        assertTrue(last(BluetoothConnectStateEvent.class).tModeForMi8Developer);

        pad.disconnect();
        runFor(1500);

        BluetoothConnectStateEvent state = last(BluetoothConnectStateEvent.class);
        assertFalse(state.connected);
        assertFalse(state.tModeForMi8Developer);
        // On disconnect the driver is told to change the device mode to 0.
        assertEquals(0, driver.received.get("remote_action_change_device_mode"));
    }

    @Test
    public void anEmptyPacketListDoesNotHoldUpTheWriteQueue() throws Exception {
        Gamepad pad = new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").pairedAsInputDevice();
        // Uses the client directly, without the service; the wait below lets it link to the bonded
        // pad.
        BluetoothDeviceClient client = new BluetoothDeviceClient(app);
        runFor(1500);

        // An empty list followed by one packet: the packet must still be written as the second
        // write.
        client.enqueuePackets(Collections.emptyList());
        client.enqueuePacket(new byte[]{0x13, 0x11, 0, 0});

        assertArrayEquals(new byte[]{0x13, 0x11, 0, 0}, pad.awaitWritten(2).get(1));
        // Releases the client so it does not keep working after this test ends.
        client.release();
    }
}
