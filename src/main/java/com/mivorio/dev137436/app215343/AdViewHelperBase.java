/*
 * Defines the contract for one banner provider. AdsManager filters providers on isAvailable and
 * canAttach, and tryShow does the placing. The provider that AdsManager remembers for each
 * activity later receives the refresh and onStop calls. Subclasses implement the four abstract
 * checks and may leave the two lifecycle hooks empty.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner provider. AdsManager asks the providers by getPriority(), highest first, and lets the
 * first that isAvailable() and canAttach() show its banner with tryShow().
 */
public abstract class AdViewHelperBase {

    /** True when the provider can serve banners in this build. */
    protected abstract boolean isAvailable();

    /** True when the provider can place a banner in the given view of the activity. */
    protected abstract boolean canAttach(Activity activity, View view);

    /** Adds the banner to root; false when none was shown. */
    public abstract boolean tryShow(Activity activity, ViewGroup root, AdsManager.DisplayLocations displayLocations);

    /**
     * Read only when AdsManager's static initializer sorts its providers, so a value that changes
     * later does not reorder them.
     */
    protected abstract int getPriority();

    /** Loads a new banner into the one shown; nothing by default. */
    protected void refresh() {
    }

    /** Releases what the banner holds of the activity, which is leaving the screen; nothing by default. */
    protected void onStop(Activity activity) {
    }
}
