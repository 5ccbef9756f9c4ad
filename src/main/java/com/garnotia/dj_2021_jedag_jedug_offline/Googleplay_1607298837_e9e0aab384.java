package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1607298837_e9e0aab384 {
    public void runIntent(Context context) {
        // The Amazon and Samsung branches derive their targets from this same Play-style sublink.
        String decodedLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1607298837_e9e0aab384_sublink);
        if (MarketLinkOpener.isAmazon()) {
            String id = MarketLinkOpener.extractId(decodedLink);
            if (id.length() > 0) {
                MarketLinkOpener.openLink(context, "amzn://apps/"+id, "http://www.amazon.com/gp/mas/dl/"+id);
            } else {
                // Nothing else happens when no id can be extracted.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkOpener.isSamsung()) {
            final String samsungUri = MarketLinkOpener.extractSamsungId(context, decodedLink);
            // An empty or null result is dropped silently, with no toast.
            if (samsungUri != null && !samsungUri.equals("")) {
                MarketLinkOpener.openLink(context, samsungUri, samsungUri);
            }
        } else {
            String intentLink = "market://"+decodedLink,
                   browserLink;
            if (decodedLink.startsWith("details?") || decodedLink.startsWith("developer?")) {
                browserLink = "http://play.google.com/store/apps/";
            } else if (decodedLink.startsWith("dev?")) {
                browserLink = "https://play.google.com/store/apps/";
            } else {
                browserLink = "http://play.google.com/store/";
            }
            browserLink += decodedLink;
            MarketLinkOpener.openLink(context, intentLink, browserLink);
        }
    }
}
