/*
 * Points the paging footer at one layout and its three state views; each returned id must exist
 * inside base_layout_load_more, since the footer finds its state views by these ids.
 */
package com.tormeren.base.widget;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.tormeren.data.R;

/**
 * The list footer of paged lists: loading, failed (tap to retry) or no more.
 */
public class CommonLoadMoreView extends LoadMoreView {

    @Override
    public int getLayoutId() {
        return R.layout.base_layout_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.base_load_more_loading;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.base_load_more_fail;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.base_load_more_end;
    }
}
