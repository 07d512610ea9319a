/*
 * Extends ImageView with a color-state-list tint applied as a color filter with a PorterDuff mode,
 * SRC_IN by default. The tint is read from the tint attribute at construction or set through
 * setTintList or the static bindTint. It is resolved again against the current drawable state
 * whenever that state changes.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode;

	public TintableImageView(Context context) {
		super(context);
		this.tintMode = PorterDuff.Mode.SRC_IN;
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.tintMode = PorterDuff.Mode.SRC_IN;
		this.initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.tintMode = PorterDuff.Mode.SRC_IN;
		this.initTint(context, attrs, defStyle);
	}

	/**
	 * A color not defined for the current state falls back to 0, which is fully transparent.
	 */
	private void applyTint() {
		if (this.tintList != null) {
			this.setColorFilter(this
					.tintList
					.getColorForState(this.getDrawableState(), 0), this.tintMode);
		}
	}

	/**
	 * If a resource is not found, the exception is swallowed and construction goes on without a
	 * tint.
	 */
	private void initTint(Context context, AttributeSet attrs, int defStyle) {
		try {
			if (context != null) {
				TintTypedArray tinta = TintTypedArray.obtainStyledAttributes(
						context, attrs, R.styleable.TintableImageView,
						defStyle, 0);

				// A resource reference goes through AppCompatResources. Otherwise the
				// attribute is read as an inline color state list.
				int resource = tinta.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (resource != 0) {
					this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context,
							resource);
				} else {
					this.tintList = tinta.getColorStateList(R.styleable.TintableImageView_tint);
				}

				tinta.recycle();
				this.applyTint();
			}
		} catch (Resources.NotFoundException ex) {
			return;
		}
	}

	public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		// A null list removes the filter instead of applying one.
		if (this.tintList != null) {
			super.setColorFilter(this.tintList.getColorForState(
					this.getDrawableState(), 0), tintMode);
			this.invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list has one color that is already applied, so only stateful lists need
		// evaluating again here.
		if ((this.tintList != null) && this.tintList.isStateful()) {
			this.applyTint();
		}
	}

	/**
	 * Reads the observable's current value once and wraps it as a single-color list applied with
	 * SRC_IN.
	 */
	public static void bindTint(TintableImageView view, ObservableInt color) {
		view.setTintList(ColorStateList.valueOf(color.get()),
				PorterDuff.Mode.SRC_IN);
	}
}
