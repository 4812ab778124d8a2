/*
 * Shows a grid of images, binding each list item directly as a drawable into one layout per cell.
 */
package com.tormeren.apex_space.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.device_manager.R;

/**
 * The colour grid: one drawable per preset colour, the last one opens the custom colour.
 */
public class SpaceSettingLedColorAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public SpaceSettingLedColorAdapter() {
        super(R.layout.space_item_setting_led_color);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        // The item is a drawable resource ID, not a colour value.
        helper.setImageResource(R.id.iv_color, item);
    }
}
