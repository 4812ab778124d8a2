/*
 * Derives a single shown flag from two sources, the user-visible hint and resume or pause, and
 * reports only its changes. The first time the flag turns true after the view is made, lazyLoad
 * runs before onFragmentShown. Destroying the view resets that, so a rebuilt view loads again.
 */
package com.tormeren.base.common;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormeren.main.R;

/**
 * Base of the list pages. Tells a page when it is shown or hidden (in a ViewPager only the
 * selected page counts as shown) and lets it load lazily the first time it is shown.
 */
public abstract class BaseListFragment extends BaseFragment {

    protected View loadingView;
    protected View emptyView;
    protected View errorView;

    private boolean shown;
    private boolean loaded;

    /**
     * Makes the loading, empty and error placeholders for the list's adapter.
     */
    protected void initRecyclerView(RecyclerView recyclerView) {
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        LayoutInflater inflater = LayoutInflater.from(recyclerView.getContext());
        // Inflated with the list's parent for its layout params but not attached here.
        loadingView = inflater.inflate(R.layout.main_layout_view_placeholder_loading, parent, false);
        emptyView = inflater.inflate(R.layout.main_layout_view_placehoder_empty, parent, false);
        errorView = inflater.inflate(R.layout.main_layout_view_placehoder_error, parent, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint set before the page is resumed is only stored; onResume applies it.
        if (isResumed()) {
            setShown(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setShown(getUserVisibleHint());
    }

    @Override
    public void onPause() {
        super.onPause();
        setShown(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loaded = false;
    }

    private void setShown(boolean shown) {
        // Repeated values are ignored, so shown and hidden calls always alternate.
        if (shown == this.shown) {
            return;
        }
        this.shown = shown;
        if (shown) {
            if (!loaded) {
                // Set before lazyLoad runs, so a nested change of visibility during the load
                // cannot start it twice.
                loaded = true;
                lazyLoad();
            }
            onFragmentShown();
        } else {
            onFragmentHidden();
        }
    }

    /** Called the first time the page is shown, after its views are set up. */
    protected void lazyLoad() {
        // Calls the no-argument showLoading of this class, not the dialog version in BaseFragment.
        showLoading();
    }

    /** Shows the page's loading state and starts its first load. */
    protected void showLoading() {
    }

    public void onFragmentShown() {
    }

    protected void onFragmentHidden() {
    }
}
