/*
 * Exposes GameBean's packageName for typed queries.
 */
package com.tormeren.data.bean;

import io.objectbox.Property;

/**
 * Query properties of GameBean (ObjectBox generates this class; written by hand here).
 */
public final class GameBean_ {

    /**
     * DBManager.getInstalledGameBean uses this for its equality query.
     */
    public static final Property<GameBean> packageName = new Property<>(GameBean.class, "packageName");
}
