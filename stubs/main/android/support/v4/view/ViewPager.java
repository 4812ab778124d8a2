// Stand-in for the support library's ViewPager: a FrameLayout that shows the current page of its
// adapter, keeps the pages within the offscreen limit alive and tells its listeners of page
// changes (setCurrentItem; no swipe gestures).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPager extends FrameLayout {

    public static final int SCROLL_STATE_IDLE = 0;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final Map<Integer, Object> items = new HashMap<>();
    private PagerAdapter adapter;
    private int currentItem;
    private int offscreenPageLimit = 1;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.setPager(null);
            this.adapter.startUpdate(this);
            for (Map.Entry<Integer, Object> item : items.entrySet()) {
                this.adapter.destroyItem(this, item.getKey(), item.getValue());
            }
            this.adapter.finishUpdate(this);
            items.clear();
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.setPager(this);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored here and the page switches at once, while the support library's
     * ViewPager can animate the scroll when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageScrolled(item, 0f, 0);
                listener.onPageSelected(item);
                listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
            }
        }
    }

    void dataSetChanged() {
        populate();
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        adapter.startUpdate(this);
        for (Integer position : new ArrayList<>(items.keySet())) {
            if (position >= count || Math.abs(position - currentItem) > offscreenPageLimit) {
                adapter.destroyItem(this, position, items.remove(position));
            }
        }
        for (int i = Math.max(0, currentItem - offscreenPageLimit); i < count && i <= currentItem + offscreenPageLimit; i++) {
            if (!items.containsKey(i)) {
                items.put(i, adapter.instantiateItem(this, i));
            }
        }
        if (count > 0) {
            adapter.setPrimaryItem(this, currentItem, items.get(currentItem));
        }
        adapter.finishUpdate(this);
        for (int i = 0; i < getChildCount(); i++) {
            showIfCurrent(getChildAt(i));
        }
    }

    /**
     * Shows only the current page's view and sets every other child GONE, while the support
     * library's ViewPager keeps neighbouring pages laid out side by side and scrolls between them.
     */
    private void showIfCurrent(View child) {
        Object current = items.get(currentItem);
        child.setVisibility(adapter != null && current != null && adapter.isViewFromObject(child, current) ? VISIBLE : GONE);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        showIfCurrent(child);
    }
}
