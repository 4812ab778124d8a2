/*
 * Gives each page one place for lifecycle housekeeping: host references set in onAttach and
 * cleared in onDetach, a vertical root that a title bar can be put on top of, and resources
 * released in onDestroy. Event bus registration happens in onStart and is undone in onDestroyView
 * and again in releaseResources. The lazily made handler, the loading dialog and the disposable
 * container belong to the page and are emptied together by releaseResources.
 */
package com.tormeren.base.common;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.CompositeDisposable;
import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Base of the app's pages: inflates getLayoutId() below an optional title bar, keeps the host,
 * a main-thread handler, a loading dialog and the subscriptions bound to its lifecycle, and puts
 * subclasses with @Subscribe methods on the event bus while their views exist.
 */
public abstract class BaseFragment extends Fragment {

    /** Runs tasks on the main thread after a delay. */
    public interface TaskScheduler {
        void schedule(Runnable task, long delayMillis);
    }

    /**
     * context and activity are set only between onAttach and onDetach; methods that use them must
     * be called in that window.
     */
    protected Context context;
    protected Activity activity;
    protected Toolbar toolbar;
    protected TextView titleView;

    private TitleBar titleBar;
    private Handler handler;
    private ProgressDialog loadingDialog;
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout goes inside a vertical LinearLayout so initTitleBar can insert its bar at
        // index 0, above the page content; initTitleBar expects this root as its view.
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        inflater.inflate(getLayoutId(), root, true);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing in onDestroyView means a stopped page whose view still
        // exists keeps receiving events.
        registerEventBus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterEventBus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        activity = null;
    }

    public <T extends View> T findView(int id) {
        // getView() is only set between onCreateView and onDestroyView, so calls outside that span
        // fail.
        return getView().findViewById(id);
    }

    /**
     * Puts a title bar above the page's layout and makes it the host's action bar.
     */
    protected void initTitleBar(View view) {
        // The bar is made and inserted once; later calls only repeat the toolbar setup.
        if (titleBar == null) {
            titleBar = new TitleBar(view.getContext());
            ((ViewGroup) view).addView(titleBar, 0);
            toolbar = titleBar;
            titleView = titleBar.titleView;
        }
        setupToolbar(toolbar);
    }

    /**
     * Makes the toolbar the host's action bar with a back arrow, which reaches
     * onOptionsItemSelected as android.R.id.home.
     */
    protected void setupToolbar(Toolbar toolbar) {
        activity.setActionBar(toolbar);
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    protected void afterInitViews() {
    }

    protected void initData() {
    }

    public Context getHostContext() {
        return context;
    }

    public Activity getHostActivity() {
        return activity;
    }

    public Context requireActivityContext() {
        if (activity == null) {
            throw new IllegalStateException(this + " is not attached to an activity");
        }
        return activity;
    }

    public Context getAppContext() {
        return context.getApplicationContext();
    }

    public Fragment getFragment() {
        return this;
    }

    public Handler getHandler() {
        if (handler == null) {
            // Made on first use and bound to the main looper, whatever thread asks for it.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public TaskScheduler scheduler() {
        // Tasks go through the page's handler, so releaseResources removes those that have not run
        // yet.
        return (task, delayMillis) -> getHandler().postDelayed(task, delayMillis);
    }

    public void showLoading(String msg, boolean cancelable) {
        if (loadingDialog == null) {
            // One dialog per page, made with the host activity on first use; later calls reuse it
            // and only change its message and cancelable flag.
            loadingDialog = new ProgressDialog(activity);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Subscriptions composed with this are disposed, without further callbacks, when the page is
     * destroyed.
     */
    public <T> ObservableTransformer<T, T> bindLifecycle() {
        // Each subscription's disposable is added to the page's container as it subscribes;
        // releaseResources clears the container, which disposes them all.
        return upstream -> upstream.doOnSubscribe(disposables::add);
    }

    public void registerEventBus() {
        // Only subclasses that declare @Subscribe methods are registered; the isRegistered check
        // keeps repeated onStart calls from registering twice.
        if (!HermesEventBus.getDefault().isRegistered(this) && hasSubscribers()) {
            HermesEventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        if (HermesEventBus.getDefault().isRegistered(this)) {
            HermesEventBus.getDefault().unregister(this);
        }
    }

    private boolean hasSubscribers() {
        // Walks from the concrete class up to, but not including, BaseFragment; e.g. for a page
        // extending BaseListFragment, the page class and BaseListFragment are both scanned.
        // getDeclaredMethods also sees private methods.
        for (Class<?> c = getClass(); c != BaseFragment.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by the host on the back key; true when the page has handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Leaves this page: pops it when the host has a back stack, else closes the host.
     */
    public void goBack() {
        // With back-stack entries the top one is popped; with none, or with no fragment manager,
        // the whole host is finished.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finishPage();
        }
    }

    public void finishPage() {
        activity.finish();
    }

    public void releaseResources() {
        // clear disposes the subscriptions but leaves the container usable for later ones; then
        // pending handler tasks are dropped, the dialog is hidden and the bus is left.
        disposables.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideLoading();
        unregisterEventBus();
    }

    /** The page's title bar: a toolbar with a centred title and a back arrow. */
    public static class TitleBar extends Toolbar {

        /**
         * Also handed to the page as titleView by initTitleBar.
         */
        final TextView titleView;

        TitleBar(Context context) {
            super(context);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        /**
         * Requires the bar to have been made with an activity context, whose action bar home arrow
         * this shows or hides.
         */
        public void setBackVisible(boolean visible) {
            ((Activity) getContext()).getActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }
}
