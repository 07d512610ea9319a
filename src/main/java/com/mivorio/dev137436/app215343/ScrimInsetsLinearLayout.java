/*
 * A LinearLayout that covers the system-window inset areas with the insetForeground drawable after
 * drawing its children. It uses the same steps as the frame variant: insets are saved in
 * fitSystemWindows, and four edge rectangles are painted in draw.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;

  private Rect insets;
  private Rect scrimBounds = new Rect();

  private InsetsCallback insetsCallback;

  public interface InsetsCallback {
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  private void init(Context context, AttributeSet attrs, int defStyle) {
    // Reads the same styleable attributes that the frame variant declares.
    final TypedArray a = context.obtainStyledAttributes(attrs,
      R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a != null) {
      scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      a.recycle();

      // Skips the view's own drawing until insets are known; fitSystemWindows enables it only when
      // a drawable was found.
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
      // Keeps the strips pinned to the visible edges when the content is scrolled; restoreToCount
      // drops the translation afterwards.
      canvas.translate(getScrollX(), getScrollY());

      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right strip from width minus the right inset to the full width. Example: width 1080, right
      // inset 48, top 63, bottom 126, height 1920 gives (1032,63,1080,1794).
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
    // Copies the insets and asks for a redraw on the next animation frame; true marks them
    // consumed.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Lets the drawable invalidate this view while attached; cleared again on detach.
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
