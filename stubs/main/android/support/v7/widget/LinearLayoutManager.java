// Stand-in for the support library's LinearLayoutManager: tells the RecyclerView stand-in to stack
// its items vertically or horizontally.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /**
     * Ignores reverseLayout, which the support library uses to lay items out from the end.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }
}
