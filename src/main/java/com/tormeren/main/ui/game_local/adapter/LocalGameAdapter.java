/*
 * Each list item is either a local game or the add-game row, chosen by its type. Both layouts sit
 * in one item view, and one of them is shown by toggling visibility.
 */
package com.tormeren.main.ui.game_local.adapter;

import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.blankj.utilcode.util.AppUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.main.R;

import java.util.List;

/**
 * The local games with their open and more buttons; an item of any other type than 1 is the row
 * that adds a game.
 */
public class LocalGameAdapter extends BaseQuickAdapter<LocalGameBean, BaseViewHolder> {

    public LocalGameAdapter(List<LocalGameBean> data) {
        super(R.layout.main_item_local_game, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LocalGameBean item) {
        boolean game = item.type == 1;
        // setGone shows the view when its flag is true and hides it otherwise. Clicks on the three
        // child views reach the adapter's item-child click listener.
        helper.setGone(R.id.ll_game, game)
                .setGone(R.id.ll_add, !game)
                .addOnClickListener(R.id.tv_more, R.id.tv_open, R.id.ll_add);
        if (game) {
            String name = AppUtils.getAppName(item.packageName);
            helper.setText(R.id.tv_game_name, name.isEmpty() ? item.packageName : name);
            ImageView iconView = helper.getView(R.id.iv_game_icon);
            try {
                // The icon is cleared when the package is gone, because row views are reused and
                // would otherwise keep another game's icon.
                iconView.setImageDrawable(mContext.getPackageManager().getApplicationIcon(item.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                iconView.setImageDrawable(null);
            }
        }
    }
}
