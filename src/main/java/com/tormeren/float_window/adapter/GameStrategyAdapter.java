/*
 * Binds game strategy categories to list rows with BaseQuickAdapter. convert only forwards to
 * bindItem, which writes the category title and colours the row from its selected flag:
 * lib_color_4 text on white when selected, lib_color_3 text on lib_color_2 otherwise.
 */
package com.tormeren.float_window.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.data.bean.GameStrategyBean;
import com.tormeren.float_window.R;

public class GameStrategyAdapter extends BaseQuickAdapter<GameStrategyBean.CategoryBean, BaseViewHolder> {

    public GameStrategyAdapter() {
        super(R.layout.float_layout_item_game_strategy);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, GameStrategyBean.CategoryBean item) {
        bindItem(baseViewHolder, item);
    }

    /**
     * Subclasses can override this to change row binding, because convert does nothing else.
     */
    protected void bindItem(BaseViewHolder vh, GameStrategyBean.CategoryBean detail) {
        TextView category = vh.getView(R.id.tv_name);
        category.setText(detail.title);
        if (detail.selected) {
            category.setTextColor(mContext.getResources().getColor(R.color.lib_color_4));
            category.setBackgroundResource(R.color.white);
        } else {
            category.setTextColor(mContext.getResources().getColor(R.color.lib_color_3));
            category.setBackgroundResource(R.color.lib_color_2);
        }
    }
}
