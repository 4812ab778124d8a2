/*
 * Pairs a local scheme with a title and gamepad version.
 */
package com.tormeren.data.bean;

/**
 * A local scheme prepared for upload.
 */
public class ConfigUploadBean {

    public String title;
    public int version;
    public CFGEntity config;
}
