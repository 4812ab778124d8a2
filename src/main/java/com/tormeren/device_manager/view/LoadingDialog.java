/*
 * A plain Dialog subclass that adds no behaviour of its own.
 */
package com.tormeren.device_manager.view;

import android.app.Dialog;
import android.content.Context;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
