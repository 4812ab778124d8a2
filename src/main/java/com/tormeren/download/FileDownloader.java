/*
 * Reads and writes each game's config list as a JSON file, fetches official configs from the
 * server, lists the games that have a config file, and downloads files through the app's HTTP
 * client. The synchronous loadConfigList and saveConfigList are the base the other methods build
 * on. The Observable overload defers all its work until subscription, so the existence check and
 * any network call happen per subscriber. filterByMode and selectEntity pick one mode's configs
 * out of a loaded list.
 */
package com.tormeren.download;

import com.google.gson.Gson;
import com.tormeren.data.DataConstant;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.net.ApiClient;
import com.tormeren.net.BaseResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Key-map configs of the local games, and file downloads.
 * <p>
 * All configs of one game live in one file, {@code DataConstant.CONFIG_PATH + packageName +
 * ".json"}: a CFGEntityList written with Gson. Its three lists hold the configs of device mode 0
 * (gamepadList), 1 (keydMosList) and 2 (v1List). Entry 0 of a list is the config in use for that
 * mode; the entries after it are the game's other saved configs.
 */
public class FileDownloader {

    /**
     * A single shared Gson instance; Gson is thread-safe, so concurrent loads and saves can share
     * it.
     */
    private static final Gson GSON = new Gson();

    private static File configFile(String packageName) {
        // The path is plain concatenation, so for package a.b the file is CONFIG_PATH +
        // "a.b.json".
        return new File(DataConstant.CONFIG_PATH + packageName + ".json");
    }

    /**
     * The saved configs of a game; an empty list when it has none yet.
     */
    public static CFGEntityList loadConfigList(String packageName) {
        File file = configFile(packageName);
        // A missing file is not an error: the caller gets a fresh list built by CFGEntityList's
        // own constructor.
        if (!file.exists()) {
            return new CFGEntityList();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Gson returns null for a file with no JSON content, so callers get null, not an empty
            // list, in that case.
            return GSON.fromJson(reader, CFGEntityList.class);
        } catch (IOException e) {
            // Read failures surface as an unchecked exception, so callers such as
            // ConfigEditController.show see a runtime exception rather than a declared one.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public static void saveConfigList(String packageName, CFGEntityList list) throws IOException {
        File file = configFile(packageName);
        // Creates the config folder on the first save; if creation fails, the FileOutputStream
        // below throws instead.
        file.getParentFile().mkdirs();
        // Writes the whole list every time, all three modes, so saving one mode's edit also
        // rewrites the other modes from memory.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(list, writer);
        }
    }

    /**
     * The game's configs. fromCloud gives the official configs the server keeps for the game on a
     * window of width x height; otherwise the saved configs, and for a game without any, the
     * official ones, which are saved as its configs.
     */
    public static Observable<CFGEntityList> loadConfigList(String packageName, int width, int height, boolean fromCloud) {
        // defer moves the existence check and the disk read to each subscription instead of the
        // moment the Observable is built.
        return Observable.defer(() -> {
            // fromCloud skips the local file even when one exists; otherwise the server is
            // contacted only when the game has no file yet.
            if (!fromCloud && configFile(packageName).exists()) {
                return Observable.just(loadConfigList(packageName));
            }
            Observable<CFGEntityList> cloud = ApiClient.getInstance().getRetrofit().create(ConfigApi.class)
                    .getConfigs(packageName, width, height)
                    .map(FileDownloader::dataOf);
            // Only the fallback path saves: a forced cloud fetch leaves the game's own configs
            // untouched, while the first fetch for a game becomes its saved configs.
            return fromCloud ? cloud : cloud.doOnNext(list -> saveConfigList(packageName, list));
        });
    }

    interface ConfigApi {
        /**
         * The path is relative to the base url of ApiClient's Retrofit; the three arguments become
         * the package, width and height query parameters.
         */
        @GET("android/v1/configs")
        Observable<BaseResponse<CFGEntityList>> getConfigs(@Query("package") String packageName,
                                                          @Query("width") int width, @Query("height") int height);
    }

    private static CFGEntityList dataOf(BaseResponse<CFGEntityList> response) throws IOException {
        // Any non-zero state or missing data fails the stream with an IOException carrying the
        // server's message, so nothing is saved.
        if (response.state != 0 || response.data == null) {
            throw new IOException("No configs: " + response.msg);
        }
        return response.data;
    }

    /**
     * The configs of device mode 0, 1 or 2; an empty list for any other mode.
     */
    public static List<CFGEntity> filterByMode(CFGEntityList list, int mode) {
        // Returns the list field itself, so adding to it changes the loaded CFGEntityList.
        // ConfigEditController.show relies on this when it inserts an empty config. For an unknown
        // mode the returned list is new and detached.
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
        // An empty mode list makes get(0) throw IndexOutOfBoundsException.
        return filterByMode(list, mode).get(0);
    }

    /**
     * The games added here: one LocalGameBean of type 1 per game with a config file, by package
     * name.
     */
    public static ArrayList<LocalGameBean> loadLocalGames() {
        ArrayList<LocalGameBean> games = new ArrayList<>();
        // Only .json names are kept; list returns null when the folder is missing or cannot be
        // read, which gives an empty result.
        String[] files = new File(DataConstant.CONFIG_PATH).list((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            // File.list promises no order, so the games are sorted by file name, which means by
            // package name.
            Arrays.sort(files);
            for (String file : files) {
                LocalGameBean game = new LocalGameBean();
                // Strips the suffix, so "a.b.json" gives the package "a.b".
                game.packageName = file.substring(0, file.length() - ".json".length());
                game.type = 1;
                games.add(game);
            }
        }
        return games;
    }

    /**
     * Deletes the game's config file.
     */
    public static void deleteGameFiles(String packageName) {
        // The result of delete is ignored, so a missing file goes unreported.
        configFile(packageName).delete();
    }

    /**
     * Downloads the url, through the app's server client, into the download folder next to the
     * configs, under the url's file name.
     */
    public static File download(String url) throws IOException {
        // The download folder is a sibling of the config folder: for a CONFIG_PATH of /x/config/,
        // files land in /x/download.
        File dir = new File(new File(DataConstant.CONFIG_PATH).getParentFile(), "download");
        dir.mkdirs();
        // HttpUrl.get throws IllegalArgumentException for anything that is not an http or https
        // url.
        HttpUrl httpUrl = HttpUrl.get(url);
        // The last path segment names the file, and an existing file with that name is
        // overwritten.
        File file = new File(dir, httpUrl.pathSegments().get(httpUrl.pathSize() - 1));
        Request request = new Request.Builder().url(httpUrl).build();
        // Uses the Retrofit client's own call factory, so the download goes through the same
        // OkHttp client as the API calls. execute blocks the calling thread, so this must not run
        // on the main thread.
        try (Response response = ApiClient.getInstance().getRetrofit().callFactory().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return file;
    }
}
