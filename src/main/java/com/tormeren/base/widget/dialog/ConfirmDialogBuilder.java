/*
 * Fills in one ConfirmDialog field by field through chained setters, then returns or shows that
 * same instance.
 */
package com.tormeren.base.widget.dialog;

import android.app.FragmentManager;

import com.tormeren.base.widget.ConfirmDialog;

public class ConfirmDialogBuilder {

    /**
     * Created with the builder and never replaced, so build and show return the same dialog, and
     * setters called afterwards still change it.
     */
    private final ConfirmDialog dialog = new ConfirmDialog();

    public ConfirmDialogBuilder setTitle(String title) {
        dialog.title = title;
        return this;
    }

    public ConfirmDialogBuilder setContent(String content) {
        dialog.content = content;
        return this;
    }

    public ConfirmDialogBuilder setNegativeText(String text) {
        dialog.negativeText = text;
        return this;
    }

    public ConfirmDialogBuilder setPositiveText(String text) {
        dialog.positiveText = text;
        return this;
    }

    public ConfirmDialogBuilder setNegativeListener(ConfirmDialog.OnClickListener listener) {
        dialog.negativeListener = listener;
        return this;
    }

    public ConfirmDialogBuilder setPositiveListener(ConfirmDialog.OnClickListener listener) {
        dialog.positiveListener = listener;
        return this;
    }

    /** Turns the dialog into a one-button dialog with this button text. */
    public ConfirmDialogBuilder setSingleText(String text) {
        // Once set, the negative text and listener are ignored and singleListener replaces
        // positiveListener for the remaining button.
        dialog.singleText = text;
        return this;
    }

    public ConfirmDialogBuilder setOnSingleClickListener(ConfirmDialog.OnClickListener listener) {
        dialog.singleListener = listener;
        return this;
    }

    public ConfirmDialogBuilder setImage(int drawableRes) {
        dialog.image = drawableRes;
        return this;
    }

    public ConfirmDialogBuilder setShowImage(boolean showImage) {
        dialog.showImage = showImage;
        return this;
    }

    public ConfirmDialogBuilder setCancelable(boolean cancelable) {
        // Passed straight to the DialogFragment, so it decides whether back and outside taps
        // cancel the dialog.
        dialog.setCancelable(cancelable);
        return this;
    }

    public ConfirmDialog build() {
        return dialog;
    }

    public ConfirmDialog show(FragmentManager manager, String tag) {
        // Shows through the given manager under the tag, which can later be used to find the
        // dialog.
        dialog.show(manager, tag);
        return dialog;
    }
}
