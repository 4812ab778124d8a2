// Stand-in for Glide: Glide.with(host).load(source).into(imageView) decodes the image at a URL or
// file path off the main thread and shows it in the view (unless the view was given another load
// meanwhile).
package com.bumptech.glide;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {

    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "glide-source");
        thread.setDaemon(true);
        return thread;
    });

    private Glide() {
    }

    /**
     * Loads here ignore the host's lifecycle, unlike Glide, which clears them when the host is
     * destroyed.
     */
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager(fragment.getActivity());
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }
}
