/*
 * Checks the exact frames ConfigPacketBuilder.buildConfigPackets produces for a config entity.
 * build() fixes the window size and connect state, so only the entity and the connect mode vary
 * between tests. payload() checks the start marker, the numbered data frames and the end marker,
 * then joins the data into one array. Each test compares whole regions of that array against
 * hand-built bytes: the header, the stick records, the key tables, the macro tables and the 0xff
 * padding.
 */
package com.android.motionelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGPropertyJS;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.bean.CFGPropertyMacro;
import com.tormeren.data.bean.CFGSubPropertyMacro;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The config packets byte by byte, on an 800 x 400 screen (points at the centre are 0x80, the
 * scale is 2) with the key window covering it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-mdpi")
public class ConfigPacketBuilderTest {

    /**
     * The fill byte for unused table slots and for the padding that rounds the payload up to whole
     * 16-byte frames.
     */
    private static final int FF = 0xff;

    /**
     * Takes ints so values above 0x7f can be written without casts; each is cut to its low 8 bits,
     * so 0xfd is stored as (byte) -3.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] filled(int count, int value) {
        byte[] out = new byte[count];
        Arrays.fill(out, (byte) value);
        return out;
    }

    /**
     * The 800 x 400 size matches the screen qualifier, so a point at 0.5, 0.5 comes out as 0x80.
     * Only connectMode changes the connect state between tests.
     */
    private static List<byte[]> build(CFGEntity config, int connectMode) {
        FloatWindowSizeBean size = new FloatWindowSizeBean();
        size.floatWindowWidth = 800;
        size.floatWindowHeight = 400;
        BluetoothConnectStateEvent state = new BluetoothConnectStateEvent(true, "Wasp A", "AA:BB:CC:DD:EE:01",
                "5.8.0.0", false, connectMode, true, false);
        return ConfigPacketBuilder.buildConfigPackets(RuntimeEnvironment.getApplication(), config, 0, size, state, 0);
    }

    /** The data bytes of the frames between the start and end markers. */
    private static byte[] payload(List<byte[]> frames) {
        // Frame 0 and the last frame are the start and end markers, so only the frames between
        // them carry data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < frames.size() - 1; i++) {
            // Data frame i is tagged with (i-1)/8 and (i-1)%8, so the first eight frames are 0,0
            // to 0,7 and the ninth is 1,0.
            assertArrayEquals(bytes(0xfd, 0xa1, (i - 1) / 8, (i - 1) % 8), Arrays.copyOf(frames.get(i), 4));
            // Each frame contributes 16 data bytes starting after its 4-byte tag, so every data
            // frame must be at least 20 bytes long.
            out.write(frames.get(i), 4, 16);
        }
        return out.toByteArray();
    }

    /**
     * Keys start at the centre of the window, which encodes as 0x80, 0x80 on this screen.
     */
    private static CFGPropertyKey key(int keyId, int type, int subType) {
        CFGPropertyKey key = new CFGPropertyKey();
        key.key_id = keyId;
        key.type = type;
        key.sub_type = subType;
        key.x = 0.5f;
        key.y = 0.5f;
        return key;
    }

    /**
     * The 14-character title is longer than the header has room for, and the entity has two sticks
     * and three keys: one at the 0,0 corner with click_times 5, one of sub type 2, and a type-5
     * key with radius 40 and js_link 4.
     */
    private static CFGEntity scheme() {
        CFGEntity config = new CFGEntity();
        config.title = "ABCDEFGHIJKLMN";
        CFGPropertyJS left = new CFGPropertyJS();
        left.key_id = 240;
        left.type = 1;
        left.x = 0.5f;
        left.y = 0.5f;
        left.radius = 40;
        left.start_delay = -1;
        left.edge_dropframe = 3;
        left.js_mode = 1;
        left.keyRadiusChange = "LB";
        CFGPropertyJS right = new CFGPropertyJS();
        right.key_id = 241;
        right.type = 4;
        right.x = 0.5f;
        right.y = 0.5f;
        right.senty_x = 30;
        right.senty_y = 50;
        config.jsList.addAll(Arrays.asList(left, right));
        CFGPropertyKey rapid = key(0, 1, 1);
        rapid.x = 0;
        rapid.y = 0;
        rapid.click_times = 5;
        CFGPropertyKey push = key(12, 5, 0);
        push.radius = 40;
        push.js_link = 4;
        config.keyList.addAll(Arrays.asList(rapid, key(2, 1, 2), push));
        return config;
    }

    @Test
    public void headerJoysticksKeyTableRadiusAndRunKeys() {
        // Connect mode 2, not T mode, so no macro section is expected.
        List<byte[]> frames = build(scheme(), 2);

        byte[] data = payload(frames);
        // 128 bytes make 8 data frames; with the start and end markers that gives the 10 frames
        // checked next.
        assertEquals(128, data.length);
        assertEquals(10, frames.size());
        assertArrayEquals(bytes(0xfd, 0xa0), Arrays.copyOf(frames.get(0), 2));
        assertArrayEquals(bytes(0xfd, 0xa2), Arrays.copyOf(frames.get(9), 2));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Only 11 title characters fit, A to K, followed by a 0 terminator to fill the 16-byte
        // header.
        expected.write(bytes(0xfd, 0xcc, 0x56, 0x78, 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 0), 0, 16);
        // The first 9-byte stick record: the 40 radius comes out as 20, halved by the scale of 2,
        // and the centre comes out as 0x80, 0x80.
        expected.write(bytes(10, 0x80, 0x80, 20, 40, 0, 3, 1, 0), 0, 9);
        // The right stick's senty_x 30 and senty_y 50 come out as 30 and 100.
        expected.write(bytes(11, 0x80, 0x80, 30, 100, 0, 0, 0, 0), 0, 9);
        expected.write(bytes(1, 30, 0, 0, 6, 6, 0, 0, 13, 20, 0x80, 0x80, 20, 40, 4, 0), 0, 16);
        // 64 bytes of key table with no entries stay 0xff.
        expected.write(filled(64, FF), 0, 64);
        expected.write(bytes(4, 6, 0, 0, 3, 1, 0x80, 0x80), 0, 8);
        // Six bytes of 0xff pad the 122 bytes of content up to 128.
        expected.write(filled(6, FF), 0, 6);
        assertArrayEquals(expected.toByteArray(), data);
    }

    /**
     * A three-step macro and a macro whose macro_keys is null; the builder must accept the null
     * list.
     */
    @Test
    public void macrosInTModeFollowAtTheirOffsets() {
        CFGEntity config = new CFGEntity();
        config.title = "M";
        CFGPropertyMacro loop = new CFGPropertyMacro();
        loop.key_id = 4;
        loop.type = 2;
        for (int i = 0; i < 3; i++) {
            CFGSubPropertyMacro step = new CFGSubPropertyMacro();
            step.type = 1;
            step.x = 0.5f;
            step.y = 0.5f;
            step.radius = 20;
            step.duration = 10;
            step.wait_time = 5;
            loop.macro_keys.add(step);
        }
        CFGPropertyMacro empty = new CFGPropertyMacro();
        empty.key_id = 5;
        empty.macro_keys = null;
        config.marcoList.addAll(Arrays.asList(loop, empty));

        // In T mode the macro sections follow, so the payload grows from 8 to 19 frames.
        byte[] data = payload(build(config, BluetoothConnectStateEvent.CONNECT_T_MODE));

        // 304 bytes is 19 data frames of 16.
        assertEquals(304, data.length);
        // With no sticks or keys set, the 98 bytes after the 16-byte header are all 0xff.
        assertArrayEquals(filled(18 + 80, FF), Arrays.copyOfRange(data, 16, 114));
        // Two 4-byte entries, one per macro in list order, with the null-list macro second.
        assertArrayEquals(bytes(5, 3, 0, FF, 6, 1, 3, FF), Arrays.copyOfRange(data, 114, 122));
        assertArrayEquals(filled(274 - 122, FF), Arrays.copyOfRange(data, 122, 274));
        // The loop's steps start at offset 274, 8 bytes each. The radius of 20 comes out as 10,
        // and the last byte runs 1, 2, then 0 on the final step.
        assertArrayEquals(bytes(30, 0x80, 0x80, 10, 20, 10, 5, 1,
                30, 0x80, 0x80, 10, 20, 10, 5, 2,
                30, 0x80, 0x80, 10, 20, 10, 5, 0), Arrays.copyOfRange(data, 274, 298));
        // 274 + 24 = 298, so six 0xff bytes pad the payload to 304.
        assertArrayEquals(filled(6, FF), Arrays.copyOfRange(data, 298, 304));
    }
}
