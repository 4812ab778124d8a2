/*
 * Feeds community beans to a multi-type list in which each bean's article type picks a row
 * provider: type 1 maps to view type 1 and every other type maps to 5. The constructor calls
 * finishInitialize after super(data), and that is the path that runs registerItemProvider.
 */
package com.tormeren.community.ui.main;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.MultipleItemRvAdapter;
import com.tormeren.data.bean.BaseCommunityBean;

import java.util.List;

public class CommunityAdapter extends MultipleItemRvAdapter<BaseCommunityBean, BaseViewHolder> {

    @Override protected int getViewType(BaseCommunityBean item) {
        return getArticleViewType(item);
    }

    public CommunityAdapter(List<BaseCommunityBean> data) {
        super(data);
        finishInitialize();
    }

    /**
     * Type 1 keeps its own value, and any other type, such as 3 or 4, becomes 5, the view type
     * ArticleImageProvider declares.
     */
    protected int getArticleViewType(BaseCommunityBean item) {
        final int articleType = item.getArticleType();
        if (articleType == 1) {
            return articleType;
        }
        return 5;
    }

    @Override public void registerItemProvider() {
        mProviderDelegate.registerProvider(new ArticleTextProvider());
        mProviderDelegate.registerProvider(new ArticleImageProvider());
    }


}
