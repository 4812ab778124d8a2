// Stand-in for Glide's RequestBuilder: decodes its source (http(s) URL, file:// URL, content URI
// or file path) on a background thread and sets the bitmap on the target view on the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RequestBuilder {

    private static final int TAG_REQUEST = -0x6c1de;
    private final Context context;
    private final String source;

    RequestBuilder(Context context, String source) {
        this.context = context;
        this.source = source;
    }

    public void into(ImageView view) {
        view.setTag(TAG_REQUEST, this);
        // A null or empty source keeps the view's old image here, unlike Glide, which clears the
        // view.
        if (source == null || source.isEmpty()) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        Glide.EXECUTOR.execute(() -> {
            // Decodes at full size with no caching, unlike Glide, which downsamples to the view
            // and caches.
            Bitmap bitmap = decode();
            main.post(() -> {
                if (bitmap != null && view.getTag(TAG_REQUEST) == this) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    private Bitmap decode() {
        try (InputStream in = open()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.w("Glide", "Load failed for " + source, e);
            return null;
        }
    }

    private InputStream open() throws IOException {
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(source).openStream();
        }
        if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            return context.getContentResolver().openInputStream(uri);
        }
        return new FileInputStream("file".equals(scheme) ? uri.getPath() : source);
    }
}
