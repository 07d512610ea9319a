/*
 * Placeholder ad view helper: isAvailable, canAttach and tryShow all return false whatever they
 * are given, and getPriority returns 0.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdHolder extends AdViewHelperBase {

	@Override
	protected final boolean isAvailable() {
		return false;
	}

	@Override
	protected final boolean canAttach(Activity activity, View view) {
		return false;
	}

	@Override
	public final boolean tryShow(Activity activity, ViewGroup root, AdsManager.DisplayLocations displayLocations) {
		return false;
	}

	@Override
	protected final int getPriority() {
		return 0;
	}

}
