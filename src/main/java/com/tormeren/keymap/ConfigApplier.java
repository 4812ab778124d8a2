/*
 * applyConfig loads the game's saved list, edits the part for the current device mode, and saves
 * the whole list. Only after a successful save does it send the config to the device and report to
 * the handler. The edits are made to configs but list is what gets saved, so they reach the file
 * only through filterByMode's result being held inside list.
 */
package com.tormeren.keymap;

import android.content.Context;
import android.os.Handler;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.tormeren.base.common.AppLog;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.download.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * Puts a config in use for a game: it becomes entry 0 of the game's list for the current device
 * mode (see FileDownloader) and goes to the device through the "remote_action_config" action.
 */
public class ConfigApplier {

    /**
     * Runs on a worker thread, then sends message 0 to handler, or 1 when the config could not be
     * saved.
     *
     * @param saveCopy also keep the config among the game's saved configs, replacing one with the
     *                 same title
     */
    public static void applyConfig(Context context, CFGEntity entity, Handler handler, boolean saveCopy, String packageName) {
        // The work runs on an RxJava io thread, and the result reaches the caller only through
        // handler messages.
        Schedulers.io().scheduleDirect(() -> {
            try {
                CFGEntityList list = FileDownloader.loadConfigList(packageName);
                List<CFGEntity> configs = FileDownloader.filterByMode(list, DeviceSettings.getInstance().getDeviceMode());
                // With no configs for this mode, the entity becomes the only entry. Otherwise it
                // replaces entry 0, the config in use.
                if (configs.isEmpty()) {
                    configs.add(entity);
                } else {
                    configs.set(0, entity);
                }
                if (saveCopy) {
                    // The search starts at 1 so entry 0, just set, never matches. For [A, B titled
                    // "x", C] and a title of "x", entry 1 is replaced, and with no match the
                    // entity is appended. After the empty case it ends up at both 0 and 1.
                    int index = 1;
                    while (index < configs.size() && !configs.get(index).title.equals(entity.title)) {
                        index++;
                    }
                    if (index < configs.size()) {
                        configs.set(index, entity);
                    } else {
                        configs.add(entity);
                    }
                }
                FileDownloader.saveConfigList(packageName, list);
            } catch (Exception e) {
                AppLog.error(e, "applyConfig " + packageName);
                handler.sendEmptyMessage(1);
                return;
            }
            // The provider is looked up by its route on every call. The config travels as the
            // Serializable extra of the broadcast.
            DeviceBaseProvider provider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
            provider.sendAction(context, "remote_action_config", "remote_action_config", entity);
            // Sent once the broadcast is out, not after the device is written. FloatWindowService
            // may still drop the config.
            handler.sendEmptyMessage(0);
        });
    }

    /**
     * Reads one config of the game saved alone in a file, as Gson JSON of a CFGEntity.
     */
    public static CFGEntity parseConfigFile(File file, String packageName) {
        // Read as UTF-8, and the stream is closed on every path. packageName is used only in the
        // error message.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, CFGEntity.class);
        } catch (IOException e) {
            // I/O errors are wrapped as unchecked, so callers need no throws clause. Malformed
            // JSON comes out of Gson as its own exception and is not caught here.
            throw new UncheckedIOException("Cannot read a config of " + packageName, e);
        }
    }
}
