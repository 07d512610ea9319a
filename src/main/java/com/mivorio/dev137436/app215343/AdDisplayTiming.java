/*
 * A plain enum of four constants with no fields or methods of its own, so all timing behaviour
 * lives in the code that reads the chosen value.
 */
package com.mivorio.dev137436.app215343;

/**
 * When InterstitialHelperBase runs the action passed to show: before the ad is displayed, right
 * after it is displayed, when it is closed, or when it is closed or fails.
 */
public enum AdDisplayTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
