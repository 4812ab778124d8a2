/*
 * Shows each LED effect type as a text row, with its colour taken from the item's selected flag.
 */
package com.tormeren.apex_space.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.apex_space.bean.LedTypeBean;
import com.tormeren.device_manager.R;

/**
 * The LED effect types; the selected one is in the primary colour.
 */
public class SpaceSettingLedTypeAdapter extends BaseQuickAdapter<LedTypeBean.Item, BaseViewHolder> {

    public SpaceSettingLedTypeAdapter() {
        super(R.layout.space_item_setting_led_type);
    }

    @Override
    protected void convert(BaseViewHolder helper, LedTypeBean.Item item) {
        // The colour depends only on each item's flag, so moving the selection means updating the
        // flags and refreshing the adapter. Context.getColor needs API 23.
        helper.setText(R.id.tv_name, item.getName())
                .setTextColor(R.id.tv_name, mContext.getColor(item.isSelected() ? R.color.colorPrimary : R.color.colorTextPrimary));
    }
}
