package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.widget.Toast;

public class Market209052 {

  public void runIntent(Context activity) {

    String sublink = activity.getApplicationContext().getResources().getString(R.string.Market209052_sublink);

    if (MarketUtils.isAmazonBuild()) {

      String packageName = MarketUtils.extractPackageName(sublink);

      // If no package name is found, a toast is shown instead of opening the store.
      if (packageName.length() > 0) {
        MarketUtils.openLink(activity, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
      } else {
        Toast.makeText(activity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }

    } else {

      if (MarketUtils.isAlternateStoreBuild()) {

        String marketUri = MarketUtils.getAlternateStoreUri(activity, sublink);

        // A null or empty alternate URI opens nothing and shows no message.
        if (marketUri != null && !marketUri.equals("")) {
          MarketUtils.openLink(activity, marketUri, marketUri);
        }
      } else {

        // The web fallback URL depends on the kind of sublink.

        String webLink;
        if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
          webLink = "http://play.google.com/store/apps/" + sublink;
        } else if (sublink.startsWith("dev?")) {
          webLink = "https://play.google.com/store/apps/" + sublink;
        } else {
          webLink = "http://play.google.com/store/" + sublink;
        }

        MarketUtils.openLink(activity, "market://" + sublink, webLink);
      }
    }
  }
}
