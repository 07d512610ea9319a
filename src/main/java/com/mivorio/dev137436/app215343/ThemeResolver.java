/*
 * Picks the theme resource for a context. An activity gets its declared theme through
 * ActivityInfo.getThemeResource, which itself falls back to the application's theme. Any other
 * context, or an activity the package manager can't find, gets the application theme.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme a screen runs with.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /** The theme resource of the activity, or of the application when it names none. */
    public static int resolve(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: the application's theme applies
            }
        }
        return context.getApplicationInfo().theme;
    }
}
