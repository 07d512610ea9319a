/*
 * Stand-in for the ad network SDK's com.google.android.gms.ads.AdRequest, which is not served here.
 * A request only carries the test device ids its Builder was given; nothing is sent anywhere.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    /**
     * Never read here, whereas the SDK serves test ads to the devices listed.
     */
    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = new ArrayList<String>(testDevices);
    }

    public static final class Builder {

        private final List<String> testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
