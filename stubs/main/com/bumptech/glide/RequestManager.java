// Stand-in for Glide's RequestManager: starts a load of one image source.
package com.bumptech.glide;

import android.content.Context;

public class RequestManager {

    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String source) {
        return new RequestBuilder(context, source);
    }
}
