/*
 * Opens the store page named by a string resource, choosing the first matching store check: the
 * Amazon build, then an alternate store build, then Google Play as the default.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.widget.Toast;

public class Market42044 {
	public void runIntent(Context ctx) {
		String sublink = ctx.getApplicationContext().getResources().getString(R.string.Market42044_sublink);
		
		if (MarketUtils.isAmazonBuild()) {		
			String marketId = MarketUtils.extractPackageName(sublink);
			
			// An empty extracted package name means no Amazon link can be built, so the user gets
			// a short toast instead.
			if (marketId.length() > 0) {
				MarketUtils.openLink(ctx, "amzn://apps/" + marketId, "http://www.amazon.com/gp/mas/dl/" + marketId);
			}
			else {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		if (MarketUtils.isAlternateStoreBuild()) {		
			String storeUri = MarketUtils.getAlternateStoreUri(ctx, sublink);
			// A null or empty URI opens nothing and shows no message.
			if (storeUri != null && !storeUri.equals(""))
				MarketUtils.openLink(ctx, storeUri, storeUri);
			return;
		}

	
		MarketUtils.openLink(ctx, "market://" + sublink, sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink
				: sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
	}
}
