/*
 * Opens a store page whose link comes from a string resource. It picks the Amazon store, an
 * alternate store or Google Play according to the build, and logs each opened link as a Market
 * analytics event.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {
    public void runIntent(Context context) {
        String id = context.getApplicationContext().getResources().getString(R.string.Googleplay_1596785525_91d7da94be_sublink);
        if (MarketHelper.isAmazonBuild()) {
            String marketId = MarketHelper.extractPackageName(id);
            // With no package name extracted, a short toast is shown instead of opening anything.
            if (marketId.length() > 0) {
                String amazonURI = "amzn://apps/" + marketId;
                MarketHelper.openUri(context, amazonURI, "http://www.amazon.com/gp/mas/dl/" + marketId);
                Analytics.logEvent("Market", amazonURI, null);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketHelper.isAlternateStoreBuild()) {
            String storeUri = MarketHelper.getAlternateStoreUri(context, id);
            // A null or empty alternate-store URI opens nothing and shows no message.
            if (storeUri != null && !storeUri.equals("")) {
                MarketHelper.openUri(context, storeUri, storeUri);
                Analytics.logEvent("Market", storeUri, null);
            }
        } else {
            String marketURI = "market://" + id;
            MarketHelper.openUri(context, marketURI, (id.startsWith("details?") || id.startsWith("developer?")) ? "http://play.google.com/store/apps/" + id : id.startsWith("dev?") ? "https://play.google.com/store/apps/" + id : "http://play.google.com/store/" + id);
            Analytics.logEvent("Market", marketURI, null);
        }
    }
}
