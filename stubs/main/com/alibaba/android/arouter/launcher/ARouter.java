// Stand-in for ARouter: a table from route path to class that the app fills at start (register).
// Navigating to an Activity's path starts it with the postcard's extras; navigating to an
// IProvider's path returns its one instance, created and init'ed on first use.
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.HashMap;
import java.util.Map;

public final class ARouter {

    private static final String TAG = "ARouter";
    private static final ARouter INSTANCE = new ARouter();
    private static final Map<String, Class<?>> ROUTES = new HashMap<>();
    private static Application application;

    private final Map<Class<?>, IProvider> providers = new HashMap<>();

    private ARouter() {
    }

    /** Starts routing for an app; providers are created anew for it. */
    public static synchronized void init(Application app) {
        application = app;
        INSTANCE.providers.clear();
    }

    /** Puts the class that serves a route path into the table. */
    public static synchronized void register(String path, Class<?> destination) {
        ROUTES.put(path, destination);
    }

    /**
     * Returns the instance even before init has run, unlike ARouter, which throws until init is
     * called.
     */
    public static ARouter getInstance() {
        return INSTANCE;
    }

    /**
     * An empty path is not rejected here, unlike ARouter, which throws for it.
     */
    public Postcard build(String path) {
        return new Postcard(path);
    }

    public synchronized Object navigation(Context context, Postcard postcard) {
        Class<?> destination = ROUTES.get(postcard.getPath());
        if (destination == null) {
            Log.w(TAG, "There is no route matched the path [" + postcard.getPath() + "]");
            return null;
        }
        Context current = context == null ? application : context;
        if (IProvider.class.isAssignableFrom(destination)) {
            IProvider provider = providers.get(destination);
            if (provider == null) {
                try {
                    provider = (IProvider) destination.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Init provider failed: " + destination, e);
                }
                providers.put(destination, provider);
                provider.init(current);
            }
            return provider;
        }
        Intent intent = new Intent(current, destination);
        intent.putExtras(postcard.getExtras());
        if (!(current instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        current.startActivity(intent);
        return null;
    }
}
