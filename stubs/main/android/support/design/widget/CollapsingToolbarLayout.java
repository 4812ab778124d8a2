// Stand-in for the design library's CollapsingToolbarLayout: a FrameLayout that never collapses,
// so its title is drawn in the expanded title colour over its children.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CollapsingToolbarLayout extends FrameLayout {

    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence title;

    public CollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        titlePaint.setColor(Color.WHITE);
        // Fixed 20 sp size; the library takes it from the expanded title text appearance.
        titlePaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
        setWillNotDraw(false);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        invalidate();
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setCollapsedTitleTextColor(int color) {
        // the bar never collapses here, so the collapsed title is never drawn
    }

    public void setExpandedTitleColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!TextUtils.isEmpty(title)) {
            canvas.drawText(title.toString(), getPaddingLeft() + titlePaint.getTextSize(),
                    getHeight() - titlePaint.getTextSize(), titlePaint);
        }
    }
}
