// Stand-in for SmartRefreshLayout: a FrameLayout around one content view. Pulling down while the
// content is at its top, or autoRefresh(), starts a refresh: a progress header shows and the
// listener is called; finishRefresh() hides the header again.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar header;
    private final float triggerDistance;
    private final int touchSlop;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new ProgressBar(context);
        header.setVisibility(GONE);
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addHeader();
    }

    private void addHeader() {
        if (header.getParent() == null) {
            addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        return autoRefresh(0);
    }

    @Override
    public boolean autoRefresh(int delayed) {
        if (refreshing) {
            return false;
        }
        handler.postDelayed(this::startRefresh, delayed);
        return true;
    }

    private void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        addHeader();
        // The header simply appears over the content, unlike the library, which slides the header
        // and content down into place.
        header.setVisibility(VISIBLE);
        header.bringToFront();
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        header.setVisibility(GONE);
        return this;
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return !refreshing && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && ev.getY() - downY > touchSlop && contentAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The content and header stay still during the pull, unlike the library, where they follow
        // the finger.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - downY >= triggerDistance && !refreshing) {
            startRefresh();
        }
        return true;
    }
}
