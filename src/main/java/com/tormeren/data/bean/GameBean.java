/*
 * Holds a game's cloud fields and its local download state.
 */
package com.tormeren.data.bean;

/**
 * A game, as listed by the cloud and as stored for its download.
 */
public class GameBean {

    public long id;
    public String title;
    public String packageName;
    public boolean installed;
    public String localPath;
    public int progress;
    public boolean wifiRequired;
    public boolean updateAble;
}
