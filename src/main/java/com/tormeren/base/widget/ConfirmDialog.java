/*
 * Builds a platform AlertDialog from public fields that must be set before the dialog is created,
 * then replaces the buttons' click handling once it is shown. That replacement is what keeps a tap
 * from closing the dialog by itself, so the listeners own the dismissal.
 */
package com.tormeren.base.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.ImageView;

/**
 * A question with a cancel and a confirm button, or with a single button when singleText is set,
 * and an optional picture. A button calls its listener, which decides whether to dismiss; a button
 * without a listener just dismisses. Made by ConfirmDialogBuilder.
 */
public class ConfirmDialog extends DialogFragment {

    public interface OnClickListener {
        void onClick(DialogFragment dialog);
    }

    public String title;
    public String content;
    public String negativeText;
    public String positiveText;
    public String singleText;
    public OnClickListener negativeListener;
    public OnClickListener positiveListener;
    public OnClickListener singleListener;
    /**
     * A drawable resource id, read only when showImage is true.
     */
    public int image;
    public boolean showImage;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(content);
        if (showImage) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(image);
            builder.setView(imageView);
        }
        if (singleText != null) {
            // Buttons are added with no listener here; their real handlers are attached in the
            // show listener, once the button views exist.
            builder.setPositiveButton(singleText, null);
        } else {
            builder.setNegativeButton(negativeText, null).setPositiveButton(positiveText, null);
        }
        AlertDialog dialog = builder.create();
        // Setting the view listeners directly bypasses AlertDialog's own handling, which would
        // otherwise dismiss on every tap.
        dialog.setOnShowListener(d -> {
            bind(dialog.getButton(DialogInterface.BUTTON_POSITIVE), singleText != null ? singleListener : positiveListener);
            bind(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeListener);
        });
        return dialog;
    }

    private void bind(Button button, OnClickListener listener) {
        button.setOnClickListener(v -> {
            // The listener gets this fragment and must call dismiss itself if the dialog should
            // close.
            if (listener != null) {
                listener.onClick(this);
            } else {
                dismiss();
            }
        });
    }
}
