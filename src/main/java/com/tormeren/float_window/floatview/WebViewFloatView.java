/*
 * initialize runs from the constructor after url and half are assigned, because it loads the url.
 * applyLayoutParams then narrows the window to the right half of the screen when half is set.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormeren.float_window.R;

/**
 * Web page over the game, full screen or on the right half of it, closed by its close icon.
 */
public class WebViewFloatView extends BaseFloatView {

    private final String url;
    private final boolean half;

    public WebViewFloatView(Context context, String url, boolean half) {
        super(context);
        this.url = url;
        this.half = half;
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        layoutMode = 1;
        inflateView(R.layout.float_layout_web_view);
        WebView webView = floatView.findViewById(R.id.wv_content);
        // JavaScript is on for the page's scripts. A plain WebViewClient keeps followed links
        // inside this WebView instead of passing them to a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        floatView.findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
    }

    @Override
    protected void applyLayoutParams(int layoutMode) {
        super.applyLayoutParams(layoutMode);
        if (half) {
            // Half the screen width in pixels, e.g. 2400 gives 1200, anchored top right. The
            // height stays as the base class set it.
            layoutParams.width = context.getResources().getDisplayMetrics().widthPixels / 2;
            layoutParams.gravity = Gravity.END | Gravity.TOP;
        }
    }

    private void onCloseClick(View view) {
        // Closing uses the base class's remove, the same as any other float view.
        remove();
    }
}
