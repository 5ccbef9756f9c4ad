package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links: the store app's own link when an app takes it, else the browser link.
 */
final class MarketLinkOpener {

    private MarketLinkOpener() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package that a Play-style sublink names ("details?id=" and the package), or "". */
    private static String extractPackage(String sublink) {
        Uri uri = Uri.parse("http://play.google.com/store/apps/" + sublink);
        String id = uri.getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The Amazon app id of the sublink's package, or "" when it names none. */
    static String extractId(String sublink) {
        String packageName = extractPackage(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** The Galaxy Store link of the sublink's package, or null when it names none. */
    static String extractSamsungId(Context context, String sublink) {
        String packageName = extractPackage(sublink);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : null;
    }

    static void openLink(Context context, String intentLink, String browserLink) {
        if (!startView(context, intentLink) && !startView(context, browserLink)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
