package com.tormeren.download;

import com.google.gson.Gson;
import com.tormeren.data.DataConstant;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * Key-map configs of the local games, and file downloads.
 * <p>
 * All configs of one game live in one file, {@code DataConstant.CONFIG_PATH + packageName +
 * ".json"}: a CFGEntityList written with Gson. Its three lists hold the configs of device mode 0
 * (gamepadList), 1 (keydMosList) and 2 (v1List). Entry 0 of a list is the config in use for that
 * mode; the entries after it are the game's other saved configs.
 */
public class FileDownloader {

    private static final Gson GSON = new Gson();

    private static File configFile(String packageName) {
        return new File(DataConstant.CONFIG_PATH + packageName + ".json");
    }

    /**
     * The saved configs of a game; an empty list when it has none yet.
     */
    public static CFGEntityList loadConfigList(String packageName) {
        File file = configFile(packageName);
        if (!file.exists()) {
            return new CFGEntityList();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, CFGEntityList.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public static void saveConfigList(String packageName, CFGEntityList list) throws IOException {
        File file = configFile(packageName);
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(list, writer);
        }
    }

    /**
     * The game's configs for a window of width x height.
     */
    public static Observable<CFGEntityList> loadConfigList(String packageName, int width, int height, boolean fromCloud) {
        return Observable.fromCallable(() -> loadConfigList(packageName));
    }

    /**
     * The configs of device mode 0, 1 or 2; an empty list for any other mode.
     */
    public static List<CFGEntity> filterByMode(CFGEntityList list, int mode) {
        switch (mode) {
            case 0:
                return list.gamepadList;
            case 1:
                return list.keydMosList;
            case 2:
                return list.v1List;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * The config in use for the mode. Throws when the mode has none.
     */
    public static CFGEntity selectEntity(CFGEntityList list, int mode) {
        return filterByMode(list, mode).get(0);
    }

    /**
     * Deletes the game's config file.
     */
    public static void deleteGameFiles(String packageName) {
        configFile(packageName).delete();
    }

    /**
     * Downloads the url into the download folder next to the configs, under the url's file name.
     */
    public static File download(String url) throws IOException {
        File dir = new File(new File(DataConstant.CONFIG_PATH).getParentFile(), "download");
        dir.mkdirs();
        String path = new URL(url).getPath();
        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
