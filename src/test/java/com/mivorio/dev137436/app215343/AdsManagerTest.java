/*
 * Robolectric check that AdsManager.setupContentAd, given a layout holding a child, removes the
 * child and hides the layout.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @Test
    public void noOpHelpersLeaveContentAdLayoutEmptyAndHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        // A child is added first, so the zero-count assertion shows that the call emptied the
        // layout.
        layout.addView(new TextView(activity));
        activity.setContentView(layout);

        AdsManager.setupContentAd(activity, layout);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(0, layout.getChildCount());
    }
}
