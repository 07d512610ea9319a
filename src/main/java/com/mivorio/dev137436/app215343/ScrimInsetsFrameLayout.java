/*
 * Paints one drawable, from the insetForeground attribute, over the strips of the view that the
 * system window insets cover, on top of its children. fitSystemWindows stores the insets and turns
 * drawing on, and draw paints the four strips from them; nothing is painted until both the insets
 * and the drawable exist.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Null until fitSystemWindows runs; kept as a copy, so later changes to the framework's Rect
     * do not affect it.
     */
    private Rect insets;
    /**
     * Reused for each of the four strips so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();

            // Marks the view as having nothing of its own to draw until insets arrive;
            // fitSystemWindows clears the flag when a drawable was found.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Undoes scrolling so the strips stay at the edges of the visible area; save and
            // restoreToCount keep this translation from reaching later drawing.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Side strips span only between the top and bottom strips, so corners are painted
            // once. At 1080x1920 with top 63, bottom 126 and left 0: top (0,0,1080,63), bottom
            // (0,1794,1080,1920), left (0,63,0,1794), which is empty.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height
                    - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children are not padded for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With the view as callback, the drawable's invalidations redraw it; detaching removes
            // that reference again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}
