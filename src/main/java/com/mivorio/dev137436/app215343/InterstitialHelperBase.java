/*
 * Base for interstitial ad helpers. Subclasses load and display the ad, and show() uses the
 * subclass's AdDisplayTiming to decide when the caller's pending action runs: before display,
 * after display, on close, or on close or failure. Static fields shared by all helpers let one
 * receiver store the audio item current at a Paused broadcast.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  static boolean interstitialActive;
  private Runnable pendingAction;
  boolean shouldShow = true;
  static Context appContext;
  static AudioItem currentAudioItem;
  static boolean capturePausedItem;

  protected abstract AdDisplayTiming getDisplayTiming();

  protected abstract boolean isLoaded();

  protected abstract void load();

  protected abstract boolean displayAd(Activity activity);

  protected void onDisplayed() {
  }

  /**
   * Only the two ON_CLOSED timings run the action here, but the tracker updates on every close.
   */
  protected final void onClosed() {

    if (getDisplayTiming() == AdDisplayTiming.RUN_ON_CLOSED || getDisplayTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
      runPendingAction();
    }

    InterstitialTracker.update();
  }

  /**
   * Only RUN_ON_CLOSED_OR_FAILED runs the action on failure; under RUN_ON_CLOSED it stays stored.
   */
  protected final void onFailed() {

    if (getDisplayTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
      runPendingAction();
    }

    InterstitialTracker.update();
  }

  protected abstract boolean canShow(Activity activity);

  /**
   * Clearing the field after running means the action fires at most once, so later calls from
   * show() or the callbacks do nothing.
   */
  private void runPendingAction() {

    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  public final boolean show(final Activity activity, final Runnable pendingAction) {

    this.pendingAction = pendingAction;

    if (getDisplayTiming() == AdDisplayTiming.RUN_BEFORE_SHOWING) {
      runPendingAction();
      InterstitialTracker.update();
    }

    boolean displayedAd = displayAd(activity);

    // A failed display runs the action at once whatever the timing; for example, RUN_ON_CLOSED
    // with displayAd returning false runs it here rather than in onClosed.
    if (!displayedAd || getDisplayTiming() == AdDisplayTiming.RUN_AFTER_SHOWING) {
      runPendingAction();
      InterstitialTracker.update();
    }

    return displayedAd;
  }

  static void registerAudioReceiver(Context context) {

    // The null check keeps a single receiver registered however often this is called.
    if (audioStateReceiver == null) {

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215343.broadcast.STATE_CHANGED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioStateReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioStateReceiver, intentFilter);
    }
  }

  static void unregisterAudioReceiver(Context context) {

    if (audioStateReceiver != null) {
      try {
        context.unregisterReceiver(audioStateReceiver);
      } catch (IllegalArgumentException e) {
        // Clearing the field afterwards lets a later register call create a fresh receiver.
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      audioStateReceiver = null;
    }
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent == null || !"com.mivorio.dev137436.app215343.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        return;
      }

      String state = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.STATE");

      switch (AudioService.PlaybackState.valueOf(state)) {
        case Paused:
          // The flag is one-shot: only the first Paused broadcast after it is set stores the item.
          if (capturePausedItem) {
            currentAudioItem = intent.getParcelableExtra("com.mivorio.dev137436.app215343.extra.CURRENT_ITEM");
            capturePausedItem = false;
          }

          break;
        default:
          break;
      }
    }
  }

  private static AudioServiceReceiver audioStateReceiver;
}
