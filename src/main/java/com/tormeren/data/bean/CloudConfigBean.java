package com.tormeren.data.bean;

/**
 * A key-mapping scheme stored in the cloud; version is the gamepad version it was made for.
 */
public class CloudConfigBean {

    public int id;
    public String title;
    public int version;
}
