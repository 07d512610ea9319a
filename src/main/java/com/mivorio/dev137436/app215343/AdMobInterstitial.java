/*
 * Shows a Google Mobile Ads interstitial and pauses app audio while it is on screen. canShow
 * creates a new ad for the unit id and starts loading it with a test-device request. displayAd
 * shows a loaded ad after asking AudioService to pause any playing audio. The close listener then
 * asks AudioService to resume currentAudioItem if one was set. Audio state is shared with the base
 * class through appContext, interstitialActive, currentAudioItem and capturePausedItem, so
 * resuming audio depends on displayAd having run before onAdClosed.
 */
package com.mivorio.dev137436.app215343;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AdMobInterstitial extends InterstitialHelperBase {
    InterstitialAd interstitialAd;

    private String unitId;

    public AdMobInterstitial(String unitId) {
        this.unitId = unitId;
    }
    
    @Override
    protected final AdDisplayTiming getDisplayTiming() {
        return AdDisplayTiming.RUN_ON_CLOSED;
    }
    
    @Override
    protected final boolean canShow(Activity activity) {
    	boolean result = activity != null;
        if (result) {
            // Each call builds a new InterstitialAd on the application context, replacing whatever
            // ad the field held before.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(unitId);

            result = (interstitialAd != null);
            // Only a fresh, unloaded ad gets a listener and a load request. result stays true
            // either way, so true means loading was started, not that an ad is ready.
            if (result && !interstitialAd.isLoaded())
            {
            AdRequest ar = buildAdRequest();

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Clearing the field makes isLoaded report false until canShow creates another
                    // ad.
                    interstitialAd = null;
                            
                    Context context = appContext;
            		// Audio is handled only when displayAd managed to start the pause request and
            		// recorded appContext.
            		if (context != null && interstitialActive) {
            			unregisterAudioReceiver(context);
            			
            			// A recorded item is handed back to AudioService with PLAY_IF_PAUSED and
            			// then cleared; with no item, capturing is just switched off.
            			if (currentAudioItem != null) {
                            //send intent to run play_if_paused
                            Intent intent = new Intent("com.mivorio.dev137436.app215343.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app215343.extra.AUDIO_ITEM", currentAudioItem);
                            context.startService(intent);
                            currentAudioItem = null;
                        }
                        else {
                            capturePausedItem = false;
                        }
            		}
            		// Cleared on every close, even when no audio was handled, so the listener
            		// stops holding the activity.
            		appContext = null;
                    
                    onClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    interstitialAd = null;
                    onFailed();
                }

                @Override
                public void onAdLoaded() {
                }
                
                @Override
                public void onAdOpened() {
                }
            });
            interstitialAd.loadAd(ar);
            }
        	
        }
        return result;
    }
    
    @Override
    protected final boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }
    
    @Override
    protected final boolean displayAd(Activity activity) {
    	boolean result = false;
        
        // Returns false and changes nothing unless the ad from canShow has finished loading.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
        	appContext = activity;			
    		registerAudioReceiver(activity);
            
            capturePausedItem = true;
    		
            // Pause playing audio while the interstitial is shown
			ComponentName cn = null;
	    	Intent intent = new Intent("com.mivorio.dev137436.app215343.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
	
			cn = activity.startService(intent);
			// A null ComponentName means no service was started. The audio state set above is
			// rolled back, but the ad is still shown.
			interstitialActive = cn != null;
			
			if (!interstitialActive) {
	    		appContext = null;
	    		
	    		capturePausedItem = false;
	    		unregisterAudioReceiver(activity);
			}
			
			interstitialAd.show();
			result = true;
        }
        return result;
    }

    @Override
    protected final void onDisplayed() {
        if (interstitialAd != null) {
            // Dropping the shown ad forces the next canShow to build and load a new one.
            interstitialAd = null;
        }
    }

    @Override
    protected final void load() {
    	if (interstitialAd != null)
    		interstitialAd = null;
    }

    
    /**
     * The request gets the single fixed id, then the nine listed ids, then the ids in gid split on
     * commas with surrounding spaces; for example "A , B" adds A and B.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder = builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");        	
        
        final String[] testDeviceIds = new String[] {
          "C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB"
          ,"EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92"
          ,"40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"                
        };
        builder = addTestDevices(builder, java.util.Arrays.asList(testDeviceIds));
        
        // Comma-separated list of further test device ids
        final String gid = "3D7D2A50091212756D18B090BE683D75";
        
        boolean hasGid = !gid.isEmpty();
        		
        if (hasGid) {
            java.util.List<String> devices = new java.util.ArrayList<String>();
            if (!gid.isEmpty()) {
                devices = java.util.Arrays.asList(gid.split("\\s*,\\s*"));
            }
            addTestDevices(builder, devices);
        }
        return builder.build();   
    }
    
    /**
     * Adds each id in list order. A null builder or an empty list is left unchanged, and the
     * builder is returned so calls can be chained.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, java.util.List<String> devices) {
        if (builder != null && !devices.isEmpty()) {
            for (int i = 0; i < devices.size(); i++) {
                builder.addTestDevice(devices.get(i));
            }
        }
        return builder;
    }

}
