/*
 * Defines a LinearLayout that takes its animation duration from the speed attribute and loads a
 * fade animation from resources when constructed. Its animation listener hides the panel with GONE
 * once an animation ends. SavedState carries a single int through a Parcel.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	/**
	 * Only onAnimationEnd acts, so the animation plays on a view that is still visible and the
	 * panel is hidden afterwards.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// The speed attribute sets the duration and falls back to 300, the same as the
		// field's initial value.
		duration = a.getInt(R.styleable.SlidingPanel_speed, 300);

		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState {
		int value;

		private SavedState(Parcel in) {
			super(in);
			// The int is read after the base state, in the same order writeToParcel writes it.
			this.value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Creator the Parcelable framework uses to rebuild SavedState instances.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
