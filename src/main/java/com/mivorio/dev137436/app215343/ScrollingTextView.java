/*
 * Keeps a TextView acting as focused at all times, so marquee scrolling keeps running without real
 * focus.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	

	public ScrollingTextView(Context context) {
        super(context);
    }
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


	/**
	 * Always reporting focus lets the marquee run even while another view holds focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
	
	 @Override 
	 protected void onFocusChanged(boolean focused,int direction,Rect previous) {
	     // Losing focus is not passed on, so the text view never handles becoming unfocused.
	     if (focused) { 
	         super.onFocusChanged(focused, direction, previous);
	     }
	 }
	
	 @Override
	 public void onWindowFocusChanged(boolean focused) {
	     if (focused) { 
	         super.onWindowFocusChanged(focused);
	     }
	 }

}
