/*
 * Holds a firmware release. It is Serializable so it can be passed along whole.
 */
package com.tormeren.data.bean;

import java.io.File;
import java.io.Serializable;

/**
 * A firmware release ("V1.2.3") and, once downloaded, its file.
 */
public class FirmwareInfoBean implements Serializable {

    public String version;
    public String url;
    /**
     * Stays null until the downloaded file is set.
     */
    public File file;
}
