package com.tormeren.data.bean;

/**
 * A local scheme, by name.
 */
public class EntitySimpleConfig {

    private String name;

    public EntitySimpleConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
