// Stand-in for the support library's DividerItemDecoration: draws the theme's list divider between
// the items of a RecyclerView stand-in whose items run in the same orientation.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    void applyTo(LinearLayout list, int listOrientation) {
        if (divider != null && orientation == listOrientation) {
            list.setDividerDrawable(divider);
            list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
    }
}
