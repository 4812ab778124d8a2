/*
 * Supplies a ViewPager with a fixed list of prebuilt views, mapping each page position onto that
 * list and passing taps on a page to an optional click listener. instantiateItem attaches the
 * chosen view to the container and returns that same view as the page key, which is why
 * isViewFromObject can compare by identity.
 */
package com.tormeren.device_manager.ui.device_connect.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ConnectionPagerAdapter extends PagerAdapter {

    private List<View> views;
    private Context context;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    public ConnectionPagerAdapter(Context context, List<View> views) {
        super();
        this.context = context;
        this.views = views;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position is reduced modulo the list size, so with 3 views position 4 shows view 1;
        // an empty list makes this throw ArithmeticException.
        int positionInList = position % views.size();
        View view = views.get(positionInList);
        com.zhy.autolayout.utils.AutoUtils.auto(view);
        // The listener receives the pager position, not the reduced list index.
        view.setOnClickListener(v -> notifyItemClick(position, v));
        container.addView(view);
        return view;
    }

    private void notifyItemClick(int position, View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
