/*
 * Fills feed rows of view type 1 from the community_item_article_text layout.
 */
package com.tormeren.community.ui.main;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.tormeren.community.R;
import com.tormeren.data.bean.ArticleList;
import com.tormeren.data.bean.BaseCommunityBean;

/**
 * Binds view type 1 rows: text articles with author, time, title, text and counts.
 */
class ArticleTextProvider extends BaseItemProvider<BaseCommunityBean, BaseViewHolder> {
    /**
     * This number must match the articleType of the rows this provider should draw.
     */
    @Override public int viewType() {
        return 1;
    }

    @Override public int layout() {
        return R.layout.community_item_article_text;
    }

    @Override public void convert(BaseViewHolder helper, BaseCommunityBean data, int position) {
        // Every item routed here is taken to be an ArticleBean. The cast fails for any other
        // BaseCommunityBean that reports type 1.
        ArticleList.ArticleBean item = (ArticleList.ArticleBean) data;
        helper.setText(R.id.tv_author, item.getAuthor())
                .setText(R.id.tv_publish_time, item.getUpdatetime_text())
                .setText(R.id.tv_title, item.getTitle())
                .setText(R.id.tv_content, item.getDescription())
                .setText(R.id.tv_view_num, String.valueOf(item.getViews()))
                .setText(R.id.tv_prize_num, String.valueOf(item.getLikes()))
                .setText(R.id.tv_comment_num, String.valueOf(item.getComments()));
    }
}
