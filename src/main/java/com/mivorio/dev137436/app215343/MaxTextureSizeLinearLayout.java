/*
 * Layout that reports the canvas's maximum bitmap size into the static fields of MaxTextureSize on
 * its first draw, then turns its own drawing off again.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout normally skips onDraw, so drawing is switched on here or the limits are
		// never recorded.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Only a hardware-accelerated canvas on API 14 or later writes the limits; otherwise the
		// fields keep their old values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		
		// Later frames skip onDraw, so the measurement happens at most once per view instance.
		setWillNotDraw(true);
	}
}
