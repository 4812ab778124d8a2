/*
 * Base of the feed item types. The feed adapter picks a row provider from articleType, and
 * Serializable lets subclasses go in Intents.
 */
package com.tormeren.data.bean;

import java.io.Serializable;

/**
 * An item of the community feed; articleType 1 text, 3 image, 4 video.
 */
public class BaseCommunityBean implements Serializable {

    /**
     * Protected so that subclasses can set it.
     */
    protected int articleType;

    public int getArticleType() {
        return articleType;
    }
}
