/*
 * Holds the id returned for a shared config.
 */
package com.tormeren.data.bean;

public class ConfigShareResult {

    public String id;
}
