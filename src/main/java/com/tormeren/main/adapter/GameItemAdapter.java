/*
 * Binds each GameBean of a category list to a main_item_game row. The title goes in tv_name, and
 * tv_state shows the installed or the download label, chosen by the item's installed flag.
 */
package com.tormeren.main.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.data.bean.GameBean;
import com.tormeren.main.R;

import java.util.List;

/**
 * A game of a category: its name, and whether it is installed.
 */
public class GameItemAdapter extends BaseQuickAdapter<GameBean, BaseViewHolder> {

    public GameItemAdapter(List<GameBean> data) {
        super(R.layout.main_item_game, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GameBean item) {
        helper.setText(R.id.tv_name, item.title)
                .setText(R.id.tv_state, item.installed ? R.string.installed : R.string.download);
    }
}
