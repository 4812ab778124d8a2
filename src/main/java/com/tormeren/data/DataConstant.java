/*
 * Holds shared constants: the folder of the key-map config files and the prefix of the hide-config
 * flags.
 */
package com.tormeren.data;

import android.os.Environment;

public class DataConstant {
    /**
     * Folder of the games' key-map configs (see FileDownloader), in the app's own external files
     * folder, which needs no storage permission.
     */
    public static final String CONFIG_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/Android/data/com.tormeren.main/files/config/";

    /**
     * Prefix of the "sp_float" flags that hide the key icons of a game or config.
     */
    public static final String HIDE_CONFIG_PREFIX = "hide_config_";
}
