// Stand-in for the support library's DividerItemDecoration: draws the theme's list divider at each
// item of a RecyclerView stand-in, along the orientation it is given: VERTICAL under each item,
// HORIZONTAL at each item's right edge.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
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

    /**
     * Draws on top of the items and reserves no room for the divider, while the support library's
     * version draws beneath them in onDraw and offsets each item by the divider's size.
     */
    @Override
    void drawOver(Canvas canvas, LinearLayout list) {
        if (divider == null) {
            return;
        }
        // A divider drawable with no size of its own across the line is drawn 1 px thick.
        int height = Math.max(1, divider.getIntrinsicHeight());
        int width = Math.max(1, divider.getIntrinsicWidth());
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (orientation == VERTICAL) {
                divider.setBounds(item.getLeft(), item.getBottom() - height, item.getRight(), item.getBottom());
            } else {
                divider.setBounds(item.getRight() - width, item.getTop(), item.getRight(), item.getBottom());
            }
            divider.draw(canvas);
        }
    }
}
