/*
 * Base for overlay views that are added straight to the system WindowManager. A subclass calls
 * initialize to get the window manager, inflates its layout with inflateView, and sets gravity and
 * layoutMode. show builds the window parameters from those fields and adds the view once. After
 * that, show, hide and makeInvisible only change visibility while the view stays attached. remove
 * detaches the view and cancels everything posted on the shared main-thread handler.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.tormeren.base.common.AppLog;
import com.tormeren.base.util.FloatWindowParamManager;
import com.tencent.bugly.crashreport.CrashReport;

public abstract class BaseFloatView {

    /**
     * 上下文
     */
    Context context;
    View floatView;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    /**
     * 隐藏时是否设置为INVISIBLE（true），否则设置为GONE（false）
     */
    private boolean invisibleOnHide = false;
    /**
     * Set only after addView succeeds. It keeps show from adding the view twice and keeps remove
     * from detaching a view that was never added.
     */
    private boolean attached;

    /**
     * When true, applyLayoutParams clears FLAG_NOT_FOCUSABLE so the overlay can take input focus.
     */
    private boolean focusable = false;

    /**
     * 浮窗在父容器的位置，默认居中
     */
    int gravity = Gravity.CENTER;

    /**
     * 浮窗布局参数的类型（1~4）
     */
    int layoutMode = 4;

    /**
     * Runnables posted here run on the UI thread, which the view calls need. remove cancels all of
     * them.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public BaseFloatView(Context context) {
        this.context = context;
    }

    public void setInvisibleOnHide(boolean invisibleOnHide) {
        this.invisibleOnHide = invisibleOnHide;
    }

    /**
     * Uses the application context's window manager. This must run before show; otherwise addView
     * throws inside show's try block and the failure is only logged.
     */
    public void initialize() {
        windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Throws if no layout was inflated. A view that is already attached is just made visible
     * again.
     */
    public synchronized void show() {
        if (floatView == null) {
            throw new IllegalStateException("FloatView can not be null");
        }
        if (attached) {
            floatView.setVisibility(View.VISIBLE);
            return;
        }
        // Parameters are rebuilt on every fresh attach, so changes to gravity or layoutMode apply
        // the next time the view is added.
        applyLayoutParams(layoutMode);
        floatView.setVisibility(View.VISIBLE);
        try {
            windowManager.addView(floatView, layoutParams);
            attached = true;
        } catch (Exception e) {
            AppLog.error(e, "添加悬浮窗失败！！！！！！");
            CrashReport.postCatchedException(e, Thread.currentThread());
        }
    }

    /**
     * INVISIBLE keeps the view's space in the window, while hide uses GONE. Neither detaches the
     * view.
     */
    public void makeInvisible() {
        if (floatView != null) {
            floatView.setVisibility(View.INVISIBLE);
        }
    }

    public void hide() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    public void remove() {
        if (floatView != null && windowManager != null) {
            // Only detach if show() added it, even when the first layout pass has not attached it
            // yet. attached is cleared either way, so show() will add it again.
            if (attached) {

                windowManager.removeView(floatView);

            }
            attached = false;
        }
        if (handler != null) {
            // Passing null clears every pending callback and message, such as a subclass's delayed
            // self-removal.
            handler.removeCallbacksAndMessages(null);
        }
    }

    protected View inflateView(int layoutId) {
        floatView = LayoutInflater.from(context).inflate(layoutId, null);
        return floatView;
    }

    /**
     * Modes 1 to 4 map to the argument pairs (true,true), (true,false), (false,true) and
     * (false,false). Any other value keeps the previous layoutParams.
     */
    protected void applyLayoutParams(int layoutMode) {
        switch (layoutMode) {
            case 1:
                layoutParams = FloatWindowParamManager
                        .getFloatLayoutParam(true,
                                true);
                break;
            case 2:
                layoutParams = FloatWindowParamManager
                        .getFloatLayoutParam(true,
                                false);
                break;
            case 3:
                layoutParams = FloatWindowParamManager
                        .getFloatLayoutParam(false,
                                true);
                break;
            case 4:
                layoutParams = FloatWindowParamManager
                        .getFloatLayoutParam(false,
                                false);
                break;
            default:
                break;
        }
        if (focusable) {
            // The AND with the inverted flag clears only that one bit. For example, flags of 0x28
            // with FLAG_NOT_FOCUSABLE (0x8) become 0x20.
            layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        layoutParams.gravity = gravity;
    }


    /**
     * 悬浮窗是否正在显示
     */
    public boolean isShowing() {
        // Checks visibility, not attachment. A view that remove detached while it was VISIBLE
        // still reports true.
        return floatView != null && floatView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding uses INVISIBLE or GONE according to invisibleOnHide. Showing goes through show, which
     * attaches the view again if remove detached it.
     */
    public void toggleVisibility() {
        if (floatView != null) {
            if (isShowing()) {
                if (invisibleOnHide) {
                    makeInvisible();
                } else {
                    hide();
                }
            } else {
                show();
            }
        }
    }
}
