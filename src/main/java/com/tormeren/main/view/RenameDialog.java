/*
 * Shows a rename dialog with the given title and an edit field prefilled with the current name.
 * Confirm passes the typed text and the dialog to the listener, which decides whether to dismiss.
 */
package com.tormeren.main.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.tormeren.main.R;

/**
 * Asks for a new name, starting from the current one. Confirm hands the text to the listener,
 * which checks it and dismisses the dialog when it takes it; cancel dismisses.
 */
public class RenameDialog extends AppCompatDialog {

    public interface OnConfirmListener {
        void onConfirm(String name, AppCompatDialog dialog);
    }

    /**
     * These are kept in fields because the views only exist once onCreate runs, on the dialog's
     * first show.
     */
    private final String title;
    private final String currentName;
    private OnConfirmListener onConfirmListener;

    public RenameDialog(Context context, String title, String currentName) {
        super(context);
        this.title = title;
        this.currentName = currentName;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        onConfirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_dialog_rename);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        EditText nameText = findViewById(R.id.et_name);
        nameText.setText(currentName);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        // Confirm never dismisses on its own, so a rejected name keeps the dialog open for
        // correction. Without a listener the tap does nothing.
        findViewById(R.id.tv_confirm).setOnClickListener(view -> {
            if (onConfirmListener != null) {
                onConfirmListener.onConfirm(nameText.getText().toString(), this);
            }
        });
    }
}
