/*
 * Checks the store links and the Glide setup. Market209052 and Market42044 each start a view
 * intent for the app's store details page. When nothing handles market:, the code falls back to
 * the web page. The second test checks that Glide takes its decode format from a module declared
 * in the manifest.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    private static final String DETAILS = "details?id=com.mivorio.dev137436.app215343";

    @Test
    public void runIntentOpensTheStoreAndFallsBackToTheWeb() {
        Application app = RuntimeEnvironment.getApplication();
        // Activity checking is off at this point, so Robolectric records the market: intent even
        // though nothing resolves it.
        new Market209052().runIntent(app);
        assertEquals("market://" + DETAILS, shadowOf(app).getNextStartedActivity().getDataString());

        // Nothing takes market:// now, only the web page.
        shadowOf(app).checkActivities(true);
        // Only this http intent gets a resolver. With checkActivities(true), starting the market:
        // intent throws, so the code has to fall back to this web address.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + DETAILS));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        new Market42044().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Data and action are compared rather than the whole intent, since the started intent may
        // carry other flags.
        assertEquals(web.getData(), started.getData());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }

    @Test
    public void glideTakesItsOptionsFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat isn't public, so reflection reads it. The expected PREFER_ARGB_8888 is
        // the value the manifest module must have applied.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
