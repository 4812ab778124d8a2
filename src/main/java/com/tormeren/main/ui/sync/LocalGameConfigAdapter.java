/*
 * Binds a game's local configs into sync rows labelled for upload. Each row shows either a check
 * box, or the rename, upload and delete buttons, or only the share button in share mode. A row
 * counts as editing when either the adapter-wide flag or the item's own flag is set. The static
 * bindActions holds the tick and share wiring that CloudGameConfigAdapter reuses.
 */
package com.tormeren.main.ui.sync;

import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tormeren.data.bean.EntitySimpleConfig;
import com.tormeren.main.R;

import java.util.function.Consumer;

/**
 * The local configs of the chosen game. A row in edit mode shows a check box; otherwise it offers
 * rename, upload and delete, or in share mode only the share button.
 */
public class LocalGameConfigAdapter extends BaseQuickAdapter<EntitySimpleConfig, BaseViewHolder> {

    /**
     * Positions are the row's layout position at the moment of the tap, and the presenter maps
     * them back to its own lists.
     */
    public interface OnItemActionListener {
        void onItemChecked(int position, boolean check);

        void onItemShare(int position);
    }

    private final boolean editMode;
    private final boolean shareMode;
    private OnItemActionListener onItemActionListener;

    /**
     * @param editMode every row in edit mode; otherwise a row is when its config is
     */
    public LocalGameConfigAdapter(boolean editMode, boolean shareMode) {
        super(R.layout.main_item_sync_config);
        this.editMode = editMode;
        this.shareMode = shareMode;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        onItemActionListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, EntitySimpleConfig item) {
        // Example: with the adapter built with editMode false, an item whose editMode is true
        // still shows its check box and hides rename, upload, delete and share.
        boolean edit = editMode || item.editMode;
        helper.setText(R.id.tv_name, item.getName())
                .setText(R.id.iv_upload_download, R.string.upload)
                .setGone(R.id.cb_check, edit)
                .setGone(R.id.iv_rename, !edit && !shareMode)
                .setGone(R.id.iv_upload_download, !edit && !shareMode)
                .setGone(R.id.iv_delete, !edit && !shareMode)
                .setGone(R.id.tv_share, !edit && shareMode)
                .addOnClickListener(R.id.iv_rename, R.id.iv_upload_download, R.id.iv_delete);
        bindActions(helper, item.checked, checked -> item.checked = checked, onItemActionListener);
    }

    /** Ticks and share taps of a row, told to the listener with the row's position. */
    static void bindActions(BaseViewHolder helper, boolean checked, Consumer<Boolean> setter, OnItemActionListener listener) {
        CheckBox checkBox = helper.getView(R.id.cb_check);
        // The old listener must be removed before setChecked. Otherwise rebinding a recycled row
        // would report a tick change through the setter and listener of the previous item.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            setter.accept(isChecked);
            if (listener != null) {
                // getLayoutPosition is read at tap time, not captured at bind time, so the
                // position stays current after rows move.
                listener.onItemChecked(helper.getLayoutPosition(), isChecked);
            }
        });
        helper.setOnClickListener(R.id.tv_share, view -> {
            if (listener != null) {
                listener.onItemShare(helper.getLayoutPosition());
            }
        });
    }
}
