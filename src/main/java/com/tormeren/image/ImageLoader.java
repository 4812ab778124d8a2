/*
 * One shared instance with no state. Glide ties each URL request to the lifecycle of the fragment
 * or view passed, so the load ends with it. The resource overload skips Glide and sets the image
 * at once, on the calling thread.
 */
package com.tormeren.image;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads pictures at URLs into image views through Glide, for the fragment or view that shows them.
 */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void load(Fragment fragment, ImageView target, String url) {
        Glide.with(fragment).load(url).into(target);
    }

    public void load(View view, ImageView target, String url) {
        Glide.with(view).load(url).into(target);
    }

    /** A picture of the app's own resources needs no loading. */
    public void load(Context context, ImageView target, int drawableRes) {
        target.setImageResource(drawableRes);
    }
}
