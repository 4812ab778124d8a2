/*
 * Builds an alert with the notice text, a don't-show-again check box and one confirm button.
 * Confirming records the opt-out in the sp_main preferences when the box is ticked, then runs the
 * confirm callback.
 */
package com.tormeren.main.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;

import com.blankj.utilcode.util.SPUtils;
import com.tormeren.main.R;

/**
 * Notice shown before this game is opened; "don't show again" turns it off for good.
 */
public class CijiNoticeDialog extends AlertDialog {

    private Runnable onConfirmListener;

    public CijiNoticeDialog(Context context) {
        super(context);
        CheckBox noMoreShow = new CheckBox(context);
        noMoreShow.setText(R.string.no_more_show);
        setMessage(context.getString(R.string.ciji_notice));
        setView(noMoreShow);
        setButton(BUTTON_POSITIVE, context.getString(R.string.i_know), (dialog, which) -> {
            // The flag is only written when ticked, so confirming with the box unticked leaves any
            // earlier true value untouched.
            if (noMoreShow.isChecked()) {
                SPUtils.getInstance("sp_main").put("sp_no_more_ciji_notice", true);
            }
            if (onConfirmListener != null) {
                onConfirmListener.run();
            }
        });
    }

    public void setOnConfirmListener(Runnable onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }
}
