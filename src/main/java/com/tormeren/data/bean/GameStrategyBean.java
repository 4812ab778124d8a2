/*
 * Holds a game's strategy title, its "more" link and its category buttons.
 */
package com.tormeren.data.bean;

import java.util.List;

/**
 * Strategy pages of a game.
 */
public class GameStrategyBean {

    public String title;
    public LinkBean more;
    public List<CategoryBean> category;

    public static class CategoryBean {

        public String title;
        public String image;
        public ButtonBean btn;
        /**
         * The selection flag of a category row.
         */
        public boolean selected;
    }

    public static class LinkBean {

        public String text;
        public String url;
    }

    public static class ButtonBean {

        public String text;
        public String value;
    }
}
