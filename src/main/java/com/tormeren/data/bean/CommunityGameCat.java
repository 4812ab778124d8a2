/*
 * Holds a game's community category. It is Serializable so GameDetailActivity can receive it as
 * the "game_cat" extra.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

/**
 * A game's community category.
 */
public class CommunityGameCat implements Serializable {

    public int id;
    public String type;
    public String title;
    public String sub_title;
    public String icon_image;
    public String bg_image;
}
