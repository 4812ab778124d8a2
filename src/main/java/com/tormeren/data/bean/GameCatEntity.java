/*
 * Holds a game category's id.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

/**
 * A category of games.
 */
public class GameCatEntity implements Serializable {

    public int id;
}
