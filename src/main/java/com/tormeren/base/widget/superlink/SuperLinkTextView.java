/*
 * Rewrites every text it receives: each URLSpan is swapped for a private clickable span over the
 * same range, which draws with the view's current link colour and reports its target to the
 * listener. Plain strings pass through untouched.
 */
package com.tormeren.base.widget.superlink;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A text whose links (<a href="..."> in a string resource) are drawn in the link colour and
 * reported to the listener with their target instead of being opened.
 */
public class SuperLinkTextView extends TextView {

    public interface OnSuperLinkClickListener {
        void onClick(View view, String link);
    }

    private int superLinkColor;
    private OnSuperLinkClickListener superLinkClickListener;

    public SuperLinkTextView(Context context) {
        super(context);
        superLinkColor = getLinkTextColors().getDefaultColor();
        // Without a movement method, clickable spans receive no taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setSuperLinkColor(int color) {
        superLinkColor = color;
        // Spans read the colour when drawn, so a redraw is enough to recolour them.
        invalidate();
    }

    public void setSuperLinkClickListener(OnSuperLinkClickListener listener) {
        superLinkClickListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text instanceof Spanned) {
            // Copied into a SpannableString so spans can be changed even when the given text is
            // immutable.
            SpannableString spannable = new SpannableString(text);
            for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                // Removing the URLSpan first means only the new span handles the tap; e.g. Read <a
                // href="terms">terms</a> gets one span over the word terms, with link terms.
                spannable.setSpan(new SuperLinkSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text = spannable;
        }
        super.setText(text, type);
    }

    /**
     * Not static, so it reads the view's listener and colour at click and draw time.
     */
    private class SuperLinkSpan extends ClickableSpan {

        private final String link;

        SuperLinkSpan(String link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            // With no listener set, a tap on a link does nothing.
            if (superLinkClickListener != null) {
                superLinkClickListener.onClick(widget, link);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(superLinkColor);
            ds.setUnderlineText(true);
        }
    }
}
