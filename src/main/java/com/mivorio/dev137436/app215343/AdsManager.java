/*
 * Keeps one fixed, ordered list of banner providers and a weak map of which provider filled each
 * activity's slot. setupContentAd walks the list and records the winner. refresh and onStop reach
 * only providers recorded there, so they do nothing for an activity until setupContentAd has
 * placed a banner in it.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Puts the app's banners into the screens' ad layouts, asking the app's banner providers in
 * priority order.
 */
public final class AdsManager {

    /** Where an ad goes. */
    public enum DisplayLocations {
        /** The contentAdLayout slot below a screen's content. */
        CONTENT
    }

    /**
     * Fixed when the class loads: exactly these four providers, reordered once by the static block
     * below.
     */
    private static final List<AdViewHelperBase> helpers = new ArrayList<AdViewHelperBase>(Arrays.asList(
            new NoOpAdDisplay(), new NoOpAdHolder(), new NoOpAdLoader(), new NoOpAdSlot()));

    /** The provider showing a banner in each activity; weak, so a destroyed activity drops out. */
    private static final Map<Activity, AdViewHelperBase> shown = new WeakHashMap<Activity, AdViewHelperBase>();

    static {
        // Highest priority first; the sort is stable, so equal priorities keep the list order.
        Collections.sort(helpers, new Comparator<AdViewHelperBase>() {
            @Override
            public int compare(AdViewHelperBase a, AdViewHelperBase b) {
                // Sorts in descending order: a provider of priority 5 against one of 2 gives 2 - 5
                // = -3, so the 5 sorts first.
                return b.getPriority() - a.getPriority();
            }
        });
    }

    private AdsManager() {
    }

    /**
     * Lets the first provider that is available and can attach show its banner in layout. When
     * none does, the layout is left empty and hidden.
     */
    public static void setupContentAd(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        for (AdViewHelperBase helper : helpers) {
            // The && chain short-circuits, so canAttach and tryShow are never called on an
            // unavailable provider, and a false from tryShow moves on to the next provider.
            if (helper.isAvailable() && helper.canAttach(activity, layout)
                    && helper.tryShow(activity, layout, DisplayLocations.CONTENT)) {
                shown.put(activity, helper);
                layout.setVisibility(View.VISIBLE);
                return;
            }
        }
        // No provider took the slot, so any earlier one is forgotten and refresh and onStop skip
        // this activity; leftover banner views are removed.
        shown.remove(activity);
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /** Loads new banners into those shown. */
    public static void refresh() {
        // Iterates a copy of the values, so the weak map may change during a refresh without
        // breaking the loop; a provider showing in two activities is refreshed twice.
        for (AdViewHelperBase helper : new ArrayList<AdViewHelperBase>(shown.values())) {
            helper.refresh();
        }
    }

    /** The activity is leaving the screen: its provider pauses what it shows there. */
    public static void onStop(Activity activity) {
        AdViewHelperBase helper = shown.get(activity);
        if (helper != null) {
            helper.onStop(activity);
        }
    }
}
