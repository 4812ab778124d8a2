// Stand-in for the support library's RecyclerView: creates and binds one view per adapter item
// inside a scroll view (stacked by a LinearLayoutManager, in rows by a GridLayoutManager) and
// rebinds or rebuilds them when the adapter reports a change.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;
        boolean attached;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getLayoutPosition() {
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Called when the holder's view, after being bound, comes into sight. */
        public void onViewAttachedToWindow(VH holder) {
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : views) {
                view.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView view : views) {
                view.rebind(position);
            }
        }

        /**
         * Rebuilds every item, while the support library inserts only the new range and animates
         * it.
         */
        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }

    public abstract static class LayoutManager {
        abstract int getOrientation();

        int getSpanCount() {
            return 1;
        }
    }

    /**
     * Only drawOver exists here, while the support library's ItemDecoration also offers onDraw
     * beneath the items and getItemOffsets for spacing.
     */
    public abstract static class ItemDecoration {
        /** Draws over the list once its items are drawn. */
        void drawOver(Canvas canvas, LinearLayout list) {
        }
    }

    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private final Rect visibleRect = new Rect();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private FrameLayout scroller;
    private LinearLayout list;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls onViewAttachedToWindow when a view first becomes visible on screen and resets that
        // once it leaves sight, while the support library calls it when the view is attached to
        // the window.
        getViewTreeObserver().addOnGlobalLayoutListener(this::dispatchAttached);
        getViewTreeObserver().addOnScrollChangedListener(this::dispatchAttached);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        removeAllViews();
        boolean horizontal = layout.getOrientation() == HORIZONTAL;
        scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        if (horizontal) {
            ((HorizontalScrollView) scroller).setFillViewport(true);
        } else {
            ((ScrollView) scroller).setFillViewport(true);
        }
        scroller.setNestedScrollingEnabled(isNestedScrollingEnabled());
        list = new LinearLayout(getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                for (ItemDecoration decoration : decorations) {
                    decoration.drawOver(canvas, this);
                }
            }
        };
        list.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroller.addView(list, new LayoutParams(horizontal ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                horizontal ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        holders.clear();
        rebuild();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
        }
        this.adapter = adapter;
        holders.clear();
        if (adapter != null) {
            adapter.views.add(this);
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Empty here, while the support library records the flag to avoid laying out the whole view
     * again when the adapter changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
        if (scroller != null) {
            scroller.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return scroller != null && scroller.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return scroller != null && scroller.canScrollHorizontally(direction);
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        if (list != null) {
            list.invalidate();
        }
    }

    /** Creates (or takes back) a holder per position, binds it and lays the views out again. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        // Every item gets a bound view at once, while the support library creates and binds only
        // those near the visible area and recycles the rest.
        if (list == null) {
            return;
        }
        int count = adapter == null ? 0 : adapter.getItemCount();
        SparseArray<List<ViewHolder>> spare = new SparseArray<>();
        for (ViewHolder holder : holders) {
            if (spare.get(holder.viewType) == null) {
                spare.put(holder.viewType, new ArrayList<>());
            }
            spare.get(holder.viewType).add(holder);
        }
        holders.clear();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            List<ViewHolder> same = spare.get(type);
            ViewHolder holder = same != null && !same.isEmpty() ? same.remove(0) : adapter.onCreateViewHolder(list, type);
            holder.viewType = type;
            holder.position = i;
            holder.attached = false;
            holders.add(holder);
            adapter.onBindViewHolder(holder, i);
        }
        layoutItems();
    }

    @SuppressWarnings("unchecked")
    void rebind(int position) {
        if (position < 0 || position >= holders.size() || adapter == null || position >= adapter.getItemCount()
                || adapter.getItemViewType(position) != holders.get(position).viewType) {
            rebuild();
            return;
        }
        holders.get(position).attached = false;
        adapter.onBindViewHolder(holders.get(position), position);
        requestLayout();
    }

    private void layoutItems() {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof Row) {
                ((Row) list.getChildAt(i)).removeAllViews();
            }
        }
        list.removeAllViews();
        int span = layoutManager.getSpanCount();
        Row row = null;
        for (int i = 0; i < holders.size(); i++) {
            View item = holders.get(i).itemView;
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            if (span == 1) {
                list.addView(item);
                continue;
            }
            if (i % span == 0) {
                row = new Row(getContext(), span);
                list.addView(row);
            }
            row.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void dispatchAttached() {
        for (ViewHolder holder : new ArrayList<>(holders)) {
            boolean inSight = holder.itemView.isShown() && holder.itemView.getGlobalVisibleRect(visibleRect);
            if (inSight && !holder.attached && adapter != null) {
                holder.attached = true;
                adapter.onViewAttachedToWindow(holder);
            } else if (!inSight) {
                holder.attached = false;
            }
        }
    }

    /** One row of a grid, its items sharing the width equally. */
    private static class Row extends LinearLayout {
        Row(Context context, int span) {
            super(context);
            setWeightSum(span);
        }
    }
}
