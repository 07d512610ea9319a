/*
 * Runnable that starts an animation on a view at a later time. It holds the view weakly so a
 * queued task does not keep it alive, and it skips the animation if the view was collected, the
 * animation is null, or the view is GONE.
 */
package com.mivorio.dev137436.app215343;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		View view = viewRef.get();
		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
	}

}
