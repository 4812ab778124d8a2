/*
 * Keeps config lists in a static map keyed by config name; putting a name again replaces its
 * earlier list. Puts are synchronized on the class.
 */
package com.tormeren.mapping;

import com.tormeren.data.bean.CFGEntityList;

import java.util.HashMap;
import java.util.Map;

/**
 * The config lists last read for the mapping overlay, by config name.
 */
public class ConfigCache {

    private static final Map<String, CFGEntityList> LISTS = new HashMap<>();

    public static synchronized void put(String configName, CFGEntityList list) {
        LISTS.put(configName, list);
    }
}
