/*
 * Binds each firmware release to the row layout, showing its version and, when the constructor
 * flag asks for it, its update link.
 */
package com.tormeren.device_manager.ui.firmware_update.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.data.bean.FirmwareInfoBean;
import com.tormeren.device_manager.R;

/**
 * Firmware releases. Tapping a version (or, in the history, its update link) is an item child
 * click; the update link shows only in the history, the match screen has its own button.
 */
public class FirmwareInfoAdapter extends BaseQuickAdapter<FirmwareInfoBean, BaseViewHolder> {

    /**
     * Fixed at construction; when true, tv_update stays visible in every row.
     */
    private final boolean history;

    public FirmwareInfoAdapter(boolean history) {
        super(R.layout.device_item_firmware_info);
        this.history = history;
    }

    @Override
    protected void convert(BaseViewHolder helper, FirmwareInfoBean item) {
        helper.setText(R.id.tv_version, item.version)
                .setGone(R.id.tv_update, history)
                .addOnClickListener(R.id.tv_version, R.id.tv_update);
    }
}
