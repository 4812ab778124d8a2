/*
 * View for one key button on a key-mapping screen. Public fields hold the button's mapping
 * settings, and private fields hold its position, page and mode flags. The view draws a macro
 * number near its bottom edge. setBackground keeps a mutated copy of the background, which setTag
 * dims by alpha and setMacro and setRemove tint green or red, with green taking precedence. reset
 * puts most mapping fields back to their defaults.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.tormeren.data.bean.CFGSubPropertyJSLinkKey;
import com.tormeren.data.bean.CFGSubPropertyKey;
import com.tormeren.data.bean.CFGSubPropertyMacro;

import java.util.ArrayList;

public class KeyButtonView extends View {
    /**
     * Most of these int settings default to -1, and reset restores that value for all of them
     * except the six key codes.
     */
    public int keyCode = -1;
    public int keyCode2 = -1;
    public int keyCode3 = -1;
    public int keyCode4 = -1;
    public int keyCode5 = -1;
    public int keyCode6 = -1;
    /**
     * Defaults of 40 by 20. No code here applies them to the view's own measured size.
     */
    public int width = 40;
    public int height = 20;
    public int keyId = 0;
    public String label = "";
    public int type = 1;
    public int subType = 0;
    public int show = 1;

    public int sentyX = -1;
    public int sentyY = -1;
    public int speedyGua = -1;
    public int clickTimes = -1;
    public int angle = -1;
    public int range = -1;
    public int duration = -1;
    public int jsLink = -1;
    public int radius = -1;

    public int alpha = 255;
    public String title = "";
    public ArrayList<CFGSubPropertyMacro> macros = new ArrayList<>();
    public int extra1 = 0;
    public int extra2 = 0;
    public int extra3 = -1;
    public int extra4 = -1;
    public int extra5 = -1;
    public int extra6 = -1;
    public String note = "";

    public CFGSubPropertyKey keyProperty = null;
    public ArrayList<CFGSubPropertyJSLinkKey> jsLinkKeys = new ArrayList<>();

    public ArrayList<CFGSubPropertyKey> keys = new ArrayList<>();

    private Context context = null;
    private Paint paint = null;
    /**
     * Stored coordinates only. Nothing in this view moves itself from them.
     */
    private float x0 = 0;
    private float y0 = 0;
    private int page = 0;
    private Drawable backgroundDrawable = null;
    private boolean joystick = false;
    private boolean macro = false;
    private boolean scale = false;
    private boolean remove = false;
    private boolean iconBlack = false;
    private boolean reset = true;

    /**
     * -1 means no number is drawn.
     */
    private int macroId = -1;

    public KeyButtonView(Context context) {
        super(context);
        this.context = context;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public float getX0() {
        return x0;
    }

    public void setX0(float value) {
        x0 = value;
    }

    public float getY0() {
        return y0;
    }

    public void setY0(float value) {
        y0 = value;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int value) {
        page = value;
    }

    public boolean getJoystick() {
        return joystick;
    }

    public boolean getScale() {
        return scale;
    }

    public void setScale(boolean value) {
        scale = value;
    }

    public void setJoystick(boolean value) {
        joystick = value;
    }

    public boolean getMacro() {
        return macro;
    }

    public boolean getIconBlack() {
        return iconBlack;
    }

    public void setIconBlack(boolean value) {
        iconBlack = value;
    }

    public boolean getReset() {
        return reset;
    }

    public void setReset(boolean value) {
        reset = value;
    }

    public int getMacroId() {
        return macroId;
    }

    public void setMacroId(int value) {
        macroId = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (macroId != -1) {
            paint.setColor(0xffffffff);
            // Text size and the bottom offset both scale through AutoUtils from base values of 12
            // and 2, so the number keeps its proportions across screens.
            paint.setTextSize(com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(12));
            paint.setTextAlign(Paint.Align.CENTER);

            // With center alignment, x is the middle of the view. The int division rounds down, so
            // a 41-pixel width gives x = 20.
            canvas.drawText(String.valueOf(macroId), getWidth() / 2, getHeight() - com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(2), paint);
        }

        // View.onDraw itself draws nothing. The background is drawn before onDraw runs, so the
        // number appears on top of it.
        super.onDraw(canvas);
    }

    /**
     * Once a background is set, the tag must be an Integer. Another type throws
     * ClassCastException, and null throws NullPointerException when unboxed. Tags 0 and 200 dim
     * the button to alpha 150, and any other value restores 255.
     */
    @Override
    public void setTag(Object tag) {
        super.setTag(tag);

        if (backgroundDrawable != null) {
            if ((Integer) getTag() == 0) {
                backgroundDrawable.setAlpha(150);
            } else if ((Integer) getTag() == 200) {
                backgroundDrawable.setAlpha(150);
            } else {
                // The green or red tint stays while the macro or remove flag is set.
                if (!macro && !remove) {
                    backgroundDrawable.clearColorFilter();
                }
                backgroundDrawable.setAlpha(255);
            }
        }
    }

    /**
     * SRC_IN fills the drawable's shape with one solid colour. Clearing the macro flag falls back
     * to red if remove is still set, and to no tint otherwise.
     */
    public void setMacro(boolean value) {
        macro = value;

        if (backgroundDrawable != null) {
            if (value) {
                backgroundDrawable.setColorFilter(Color.parseColor("#00ff00"), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                if (remove) {
                    backgroundDrawable.setColorFilter(Color.parseColor("#ff0000"), android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    backgroundDrawable.clearColorFilter();
                }
            }
        }
    }

    /**
     * The same priority as setMacro: while macro is set, the button stays green whatever this flag
     * is.
     */
    public void setRemove(boolean value) {
        remove = value;

        if (backgroundDrawable != null) {
            if (macro) {
                backgroundDrawable.setColorFilter(Color.parseColor("#00ff00"), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                if (value) {
                    backgroundDrawable.setColorFilter(Color.parseColor("#ff0000"), android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    backgroundDrawable.clearColorFilter();
                }
            }
        }
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);

        // mutate gives this view its own drawable state, so alpha and tint changes do not spread
        // to other views that share the same drawable. A newly set background has no tint or alpha
        // until setMacro, setRemove or setTag runs again.
        backgroundDrawable = getBackground().mutate();
    }

    /**
     * Restores mapping fields to their defaults. keyCode to keyCode6, size, keyId, label, extra1,
     * extra2, extra4, note, position, macroId and the flags are kept.
     */
    public void reset() {
        type = 1;
        subType = 0;
        show = 1;
        sentyX = -1;
        sentyY = -1;
        speedyGua = -1;
        clickTimes = -1;
        angle = -1;
        range = -1;
        duration = -1;
        jsLink = -1;
        radius = -1;
        extra5 = -1;
        extra6 = -1;
        extra3 = -1;
        keyProperty = null;
        // These lists are cleared in place, so any other code holding a reference to them sees
        // them empty too.
        jsLinkKeys.clear();
        keys.clear();
        alpha = 255;
        title = "";
        macros.clear();
    }
}
