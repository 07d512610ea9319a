/*
 * Checks when InterstitialHelperBase runs the action passed to show, for each AdDisplayTiming. It
 * uses a fake subclass that logs "display" when asked to display an ad and "action" when the
 * action runs. onClosed and onFailed are called directly, as if the ad reported them. The log's
 * order shows whether the action ran before or after the display, and its length shows that the
 * action ran once.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** Logs "display" when asked to display an ad; the action passed to show logs "action". */
    static final class FakeInterstitial extends InterstitialHelperBase {
        final List<String> log = new ArrayList<String>();
        final AdDisplayTiming timing;
        /**
         * Drives both isLoaded and displayAd's result; false stands for no ad being available.
         */
        boolean displays = true;

        FakeInterstitial(AdDisplayTiming timing) {
            this.timing = timing;
        }

        @Override
        protected AdDisplayTiming getDisplayTiming() {
            return timing;
        }

        @Override
        protected boolean isLoaded() {
            return displays;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean displayAd(Activity activity) {
            log.add("display");
            return displays;
        }

        @Override
        protected boolean canShow(Activity activity) {
            // Always true, so only the timing and displays decide what show does.
            return true;
        }

        boolean show() {
            // The activity is null; the fake never uses it.
            return show(null, new Runnable() {
                @Override
                public void run() {
                    log.add("action");
                }
            });
        }
    }

    @Test
    public void actionRunsOnceAtTheTimingChosen() {
        FakeInterstitial before = new FakeInterstitial(AdDisplayTiming.RUN_BEFORE_SHOWING);
        assertTrue(before.show());
        before.onClosed();
        // The action runs before the display, and the later close adds nothing.
        assertEquals("[action, display]", before.log.toString());

        FakeInterstitial after = new FakeInterstitial(AdDisplayTiming.RUN_AFTER_SHOWING);
        assertTrue(after.show());
        after.onClosed();
        // Neither the close nor the failure after it runs the action again.
        after.onFailed();
        assertEquals("[display, action]", after.log.toString());

        // RUN_ON_CLOSED waits for the close: a failure leaves the action pending.
        FakeInterstitial onClosed = new FakeInterstitial(AdDisplayTiming.RUN_ON_CLOSED);
        assertTrue(onClosed.show());
        onClosed.onFailed();
        assertEquals("[display]", onClosed.log.toString());
        onClosed.onClosed();
        // A second close does not repeat the action.
        onClosed.onClosed();
        assertEquals("[display, action]", onClosed.log.toString());

        // RUN_ON_CLOSED_OR_FAILED runs on the close, and on a failure.
        FakeInterstitial closedOrFailed = new FakeInterstitial(AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED);
        closedOrFailed.show();
        closedOrFailed.onClosed();
        assertEquals("[display, action]", closedOrFailed.log.toString());
        closedOrFailed.log.clear();
        // The same helper is shown again after clearing its log; here the failure runs the action
        // and the later close does not.
        closedOrFailed.show();
        closedOrFailed.onFailed();
        closedOrFailed.onClosed();
        assertEquals("[display, action]", closedOrFailed.log.toString());

        // No ad displayed: no callback will come, so the action runs at once, once.
        onClosed.log.clear();
        onClosed.displays = false;
        // show returns false when displayAd fails; displayAd is still called, as the log's first
        // entry shows.
        assertFalse(onClosed.show());
        onClosed.onClosed();
        assertEquals("[display, action]", onClosed.log.toString());
    }
}
