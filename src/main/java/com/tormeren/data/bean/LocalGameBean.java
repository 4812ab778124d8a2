/*
 * Holds a phone game, or the "add" entry, with its selection flag.
 */
package com.tormeren.data.bean;

/**
 * A game on this phone; type 1 is a game, any other type the "add" entry.
 */
public class LocalGameBean {

    public String packageName;
    public int type;
    public boolean selected;
}
