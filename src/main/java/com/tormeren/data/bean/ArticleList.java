/*
 * Models one page of community articles and each article's fields, including an optional shared
 * key-mapping scheme. Only the article beans and their nested beans are Serializable, so single
 * articles can travel in Intents. The page wrapper cannot.
 */
package com.tormeren.data.bean;

import com.tormeren.device_manager.DeviceResources;

import java.io.Serializable;
import java.util.List;

/**
 * One page of community articles.
 */
public class ArticleList {

    /**
     * This may be null when the response has no list. CommunityPresenter.refresh checks for that.
     */
    private List<ArticleBean> list;

    public List<ArticleBean> getList() {
        return list;
    }

    /**
     * Inherits articleType from BaseCommunityBean, and through it Serializable. The feed uses
     * articleType to pick the row layout.
     */
    public static class ArticleBean extends BaseCommunityBean {

        private int id;
        private int type;
        private String title;
        private String description;
        private String author;
        private String avatar;
        private boolean official;
        private boolean top;
        private String updatetime_text;
        private String video_img;
        /**
         * The article's images. This may be null when the response carries none.
         */
        private List<ImageBean> image;
        private boolean configType;
        /**
         * Null for an article that shares no config. ConfigViewActivity then shows only the title
         * and author.
         */
        private CfgInfoBean cfg_info;
        private int views;
        private int likes;
        private int comments;

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getAuthor() {
            return author;
        }

        public String getAvatar() {
            return avatar;
        }

        public boolean isOfficial() {
            return official;
        }

        public boolean isTop() {
            return top;
        }

        public String getUpdatetime_text() {
            return updatetime_text;
        }

        public String getVideo_img() {
            return video_img;
        }

        public List<ImageBean> getImage() {
            return image;
        }

        public boolean isConfigType() {
            return configType;
        }

        public CfgInfoBean getCfg_info() {
            return cfg_info;
        }

        public int getViews() {
            return views;
        }

        public int getLikes() {
            return likes;
        }

        public int getComments() {
            return comments;
        }

        /**
         * Serializable so that an ArticleBean holding images can be put in an Intent extra.
         */
        public static class ImageBean implements Serializable {

            private String url;

            public String getUrl() {
                return url;
            }
        }

        /**
         * The key-mapping scheme an article shares.
         */
        public static class CfgInfoBean implements Serializable {

            private int version;
            private int gamepad;
            private String model_name;
            private String game_name;
            private int downnum;

            /**
             * The cloud numbers gamepad versions from 1 in the order of the local device
             * positions; 0 and unknown versions count as the first device.
             */
            public static int convertNetDeviceTypeToLocal(int version) {
                // Valid versions run from 1 to the number of device icons and map one below:
                // version 1 gives position 0 and version 3 gives position 2. Version 0, negative
                // versions and versions past the icon count all give 0.
                return version > 0 && version <= DeviceResources.deviceIcons.length ? version - 1 : 0;
            }

            /**
             * Expects a local position such as the one convertNetDeviceTypeToLocal returns, not
             * the cloud version, and passes it to DeviceResources.getDeviceImage.
             */
            public static int getConfigDeviceMark(int localType) {
                return DeviceResources.getDeviceImage(localType);
            }

            public int getVersion() {
                return version;
            }

            public int getGamepad() {
                return gamepad;
            }

            public String getModel_name() {
                return model_name;
            }

            public String getGame_name() {
                return game_name;
            }

            public int getDownnum() {
                return downnum;
            }
        }
    }
}
