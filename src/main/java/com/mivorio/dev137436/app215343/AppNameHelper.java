/*
 * Resolves a string resource for the app's display name: the manifest label when one is set, else
 * a fallback. getName then turns any resource id into text.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;

/**
 * The app's name as shown to users, for texts such as shares.
 */
public class AppNameHelper {

    /**
     * The label resource of the application, or R.string.app_name when the manifest gives none.
     */
    public static int getDefaultNameRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
