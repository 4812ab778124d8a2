/*
 * Lists local games by their installed app name. The selected game's name is coloured with the
 * primary colour and the others with the primary text colour.
 */
package com.tormeren.main.ui.sync;

import com.blankj.utilcode.util.AppUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.common.base.Strings;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.main.R;

/**
 * The game picker of the sync screen: one game per row by its app name, the selected one in the
 * primary colour.
 */
public class LocalGameConfigSmallAdapter extends BaseQuickAdapter<LocalGameBean, BaseViewHolder> {

    public LocalGameConfigSmallAdapter() {
        super(R.layout.main_item_sync_game);
    }

    @Override
    protected void convert(BaseViewHolder helper, LocalGameBean item) {
        String name = AppUtils.getAppName(item.packageName);
        // When the app name lookup gives null or an empty string, the package name itself is shown
        // instead, so every row still has a label.
        helper.setText(R.id.tv_name, Strings.isNullOrEmpty(name) ? item.packageName : name)
                .setTextColor(R.id.tv_name, mContext.getColor(item.selected ? R.color.colorPrimary : R.color.colorTextPrimary));
    }
}
