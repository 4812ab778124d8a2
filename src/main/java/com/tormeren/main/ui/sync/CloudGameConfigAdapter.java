/*
 * Binds the chosen game's cloud configs into rows of the sync layout, labelling the shared action
 * button as download. Each row's visible controls depend on the item's own edit flag and on the
 * adapter's fixed share mode. Tick and share handling goes to LocalGameConfigAdapter.bindActions,
 * which is why this listener type extends the local one.
 */
package com.tormeren.main.ui.sync;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.data.bean.CloudConfigBean;
import com.tormeren.main.R;

/**
 * The cloud configs of the chosen game. A row in edit mode shows a check box; otherwise it offers
 * download and delete, or in share mode only the share button.
 */
public class CloudGameConfigAdapter extends BaseQuickAdapter<CloudConfigBean, BaseViewHolder> {

    public interface OnItemActionListener extends LocalGameConfigAdapter.OnItemActionListener {
    }

    private final boolean shareMode;
    private OnItemActionListener onItemActionListener;

    public CloudGameConfigAdapter(boolean shareMode) {
        super(R.layout.main_item_sync_config);
        this.shareMode = shareMode;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        onItemActionListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, CloudConfigBean item) {
        // Rename never shows on cloud rows. For an item not in edit mode with share mode off,
        // download and delete show and share stays gone.
        helper.setText(R.id.tv_name, item.title)
                .setText(R.id.iv_upload_download, R.string.download)
                .setGone(R.id.cb_check, item.editMode)
                .setGone(R.id.iv_rename, false)
                .setGone(R.id.iv_upload_download, !item.editMode && !shareMode)
                .setGone(R.id.iv_delete, !item.editMode && !shareMode)
                .setGone(R.id.tv_share, !item.editMode && shareMode)
                .addOnClickListener(R.id.iv_upload_download, R.id.iv_delete);
        // The tick is written back into the bean, so a recycled row shows that item's own state
        // when it is bound again.
        LocalGameConfigAdapter.bindActions(helper, item.checked, checked -> item.checked = checked, onItemActionListener);
    }
}
