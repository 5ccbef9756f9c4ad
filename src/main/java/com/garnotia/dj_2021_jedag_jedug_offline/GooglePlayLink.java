/*
 * Opens the store page named by the google_play_sublink resource, in Amazon, Samsung or Google
 * Play form as MarketLinkOpener's checks pick; openLink gets a store URI and a browser URL.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayLink {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.google_play_sublink);
        if (MarketLinkOpener.isAmazon()) {
            String id = MarketLinkOpener.extractId(sublink);
            // An empty id means no Amazon link can be built, so a toast is shown instead.
            if (id.length() > 0) {
                MarketLinkOpener.openLink(context, "amzn://apps/"+id, "http://www.amazon.com/gp/mas/dl/"+id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkOpener.isSamsung()) {
            final String samsungUri = MarketLinkOpener.extractSamsungId(context, sublink);
            // A null or empty Samsung URI opens nothing and shows no message.
            if (samsungUri != null && !samsungUri.equals("")) {
                MarketLinkOpener.openLink(context, samsungUri, samsungUri);
            }
        } else {
            String intentLink = "market://"+sublink,
                   browserLink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                browserLink = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                browserLink = "https://play.google.com/store/apps/";
            } else {
                browserLink = "http://play.google.com/store/";
            }
            browserLink += sublink;
            MarketLinkOpener.openLink(context, intentLink, browserLink);
        }
    }
}
