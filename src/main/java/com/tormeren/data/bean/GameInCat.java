/*
 * Holds one page of a category's games with paging counters.
 */
package com.tormeren.data.bean;

import java.util.List;

/**
 * One page of the games in a category.
 */
public class GameInCat {

    public List<GameBean> list;
    public int total;
    public int cur_page;
    public int total_page;
}
