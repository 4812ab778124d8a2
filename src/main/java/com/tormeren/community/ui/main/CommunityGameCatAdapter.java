/*
 * Lists game categories in a single row layout, where each cell shows the category title and loads
 * its icon image.
 */
package com.tormeren.community.ui.main;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.image.ImageLoader;
import com.tormeren.community.R;
import com.tormeren.data.bean.CommunityGameCat;

public class CommunityGameCatAdapter extends BaseQuickAdapter<CommunityGameCat, BaseViewHolder> {

    public CommunityGameCatAdapter() {
        super(R.layout.community_game_cat_detail);
    }

    @Override protected void convert(BaseViewHolder helper, CommunityGameCat item) {
        bindCat(helper, item);
    }

    /**
     * Every bind sets both the name and the icon, so a recycled cell never keeps the previous
     * category's values.
     */
    protected void bindCat(BaseViewHolder helper, CommunityGameCat item) {
        helper.setText(R.id.tv_name, item.title);
        final ImageView ivGameCat = helper.getView(R.id.iv_game_cat);
        ImageLoader.getInstance().load(ivGameCat, ivGameCat, item.icon_image);
    }
}
