package com.tormeren.data;

import android.os.Environment;

public class DataConstant {
    /**
     * Folder of the games' key-map configs (see FileDownloader), in the app's own external files
     * folder, which needs no storage permission.
     */
    public static final String CONFIG_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/Android/data/com.tormeren.main/files/config/";
}
