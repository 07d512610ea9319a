/*
 * Picks the store from the compile-time STORE constant and builds links for it; openLink tries the
 * store app's link first, then the web link, and shows a toast when neither opens.
 * getAlternateStoreUri joins STORE with an app id taken from a sublink, falling back to this app's
 * own package.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store this build is for, and opening a link in that store's app or on the web.
 */
public final class MarketUtils {

    /** The store this build is for: "google", "amazon" or the scheme of another store's app. */
    static final String STORE = "google";

    private MarketUtils() {
    }

    public static boolean isAmazonBuild() {
        return "amazon".equals(STORE);
    }

    public static boolean isAlternateStoreBuild() {
        // Any STORE value other than the two named ones counts as another store, whose name is
        // then used as the link scheme.
        return !isAmazonBuild() && !"google".equals(STORE);
    }

    /** The app id of a "details?id=..." sublink, "" when it names none. */
    public static String extractPackageName(String sublink) {
        // The prefix gives the sublink a scheme and host so Uri can read its query; for example
        // the sublink details?id=a.b yields a.b, and a sublink without id yields "".
        Uri uri = Uri.parse("http://localhost/" + sublink);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The other store's link to the sublink's app, or null on a build that is not for one. */
    public static String getAlternateStoreUri(Context context, String sublink) {
        if (!isAlternateStoreBuild()) {
            return null;
        }
        String packageName = extractPackageName(sublink);
        return STORE + "://details?id=" + (packageName.length() > 0 ? packageName : context.getPackageName());
    }

    /** Views uri, or webUri where no app takes uri. */
    public static void openLink(Context context, String uri, String webUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, webUri));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
