package com.tormeren.keymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.android.arouter.launcher.ARouter;
import com.sun.net.httpserver.HttpServer;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.R;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.download.FileDownloader;
import com.tormeren.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeymapLayerTest {

    /** Records the actions the key-map layer sends to the float-window service. */
    public static class RecordingProvider implements DeviceBaseProvider {
        static final List<Object[]> sent = new ArrayList<>();

        @Override public void init(Context context) { }
        @Override public void sendAction(Context c, String action, Object... extras) { sent.add(new Object[]{action, extras}); }
        @Override public void sendActionWithExtra(Context c, String action, String key, Object value) { }
        @Override public void sendBroadcast(Context c, String action, String key, int value) { }
        @Override public void sendFloatAction(Context c, String action) { }
        @Override public void sendRemoteBytes(Context c, String action, String key, byte[] value) { }
        @Override public void sendRemoteInt(Context c, String action, String key, int value) { }
        @Override public void doAction(Context c, String action, Object... extras) { }
    }

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ARouter.register("/float/provider", RecordingProvider.class);
        RecordingProvider.sent.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = (exchange.getRequestURI().getPath().endsWith("configs")
                    ? "{\"state\":0,\"data\":{\"gamepadList\":[{\"title\":\"Official\"}]}}" : "firmware")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(ApiClient.SERVER_PROPERTY);
    }

    private static CFGEntity config(String title) {
        CFGEntity entity = new CFGEntity();
        entity.title = title;
        return entity;
    }

    @Test
    public void appliedConfigIsPutInUseSavedAndSent() throws Exception {
        CFGEntityList list = new CFGEntityList();
        list.gamepadList.add(config("Current"));
        list.gamepadList.add(config("Saved"));
        FileDownloader.saveConfigList("com.game.apply", list);
        DeviceSettings.getInstance().setDeviceMode(0);
        int[] result = {-1};
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            result[0] = msg.what;
            return true;
        });

        CFGEntity imported = FileDownloader.loadConfigList("com.game.apply").gamepadList.get(1);
        ConfigApplier.applyConfig(RuntimeEnvironment.getApplication(), imported, handler, false, "com.game.apply");
        for (int i = 0; i < 500 && result[0] == -1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(0, result[0]);
        CFGEntityList saved = FileDownloader.loadConfigList("com.game.apply");
        assertEquals("Saved", FileDownloader.selectEntity(saved, 0).title);
        assertEquals(2, saved.gamepadList.size());
        assertEquals("remote_action_config", RecordingProvider.sent.get(0)[0]);
        assertEquals(imported, ((Object[]) RecordingProvider.sent.get(0)[1])[1]);
    }

    @Test
    public void gameWithoutConfigsGetsTheOfficialOnesOnce() {
        FileDownloader.deleteGameFiles("com.game.fresh");

        CFGEntityList first = FileDownloader.loadConfigList("com.game.fresh", 2340, 1080, false).blockingFirst();
        CFGEntityList second = FileDownloader.loadConfigList("com.game.fresh", 2340, 1080, false).blockingFirst();

        assertEquals("Official", first.gamepadList.get(0).title);
        assertEquals("Official", second.gamepadList.get(0).title);
        assertEquals(1, requests.size());
        assertEquals("/android/v1/configs?package=com.game.fresh&width=2340&height=1080", requests.get(0));
    }

    @Test
    public void downloadKeepsTheFileNameOfTheUrl() throws Exception {
        File file = FileDownloader.download("http://firmware.example/files/x9_5800.bin");

        assertEquals("x9_5800.bin", file.getName());
        assertEquals("firmware", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void everyReportedKeyCodeSurvivesItsSavedName() {
        int[] gamepadCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 18, 19, 20, 37, 38, 39, 40, 41, 42, 240, 241};
        for (int code : gamepadCodes) {
            assertEquals(code, KeyConfigMapper.convertKey(KeyConfigMapper.convertKey(code, 0), 2));
        }
        for (int code = 1; code < 256; code++) {
            assertEquals(code, KeyConfigMapper.convertKey(KeyConfigMapper.convertKey(code, 1), 1));
        }
        assertEquals(-1, KeyConfigMapper.convertKey("", 1));
        assertTrue(KeyConfigMapper.getKeyIconRes(4, "x9", 1) != KeyConfigMapper.getKeyIconRes(5, "x9", 1));
        assertEquals(R.drawable.flymapping_after_def, KeyConfigMapper.getKeyIconRes(89, "x9", 1));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(VersionUtils.isOlderVersion("5.7.9", "5.7.10"));
        assertFalse(VersionUtils.isOlderVersion("5.8", "5.7.10"));
        assertFalse(VersionUtils.isOlderVersion("5.8.0", "5.8"));
    }
}
