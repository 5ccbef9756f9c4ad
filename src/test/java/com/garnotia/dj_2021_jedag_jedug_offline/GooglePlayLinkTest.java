/*
 * Checks which store link GooglePlayLink.runIntent opens for different device makers, reading the
 * data string of the next activity started on the app's shadow. It also checks that
 * MarketLinkOpener's id extraction gives no id for store sublinks that carry no package.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String openedLink() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null when nothing was started, as in the Samsung case with checks on.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void opensThePlayStorePageOfThisApp() {
        new GooglePlayLink().runIntent(app);
        assertEquals("market://details?id=com.garnotia.dj_2021_jedag_jedug_offline", openedLink());
    }

    @Test
    public void amazonDevicesFallBackToTheBrowserWhenNoStoreAppTakesTheLink() {
        ShadowBuild.setManufacturer("Amazon");
        // With activity checks on, an intent that nothing resolves does not start. Only the
        // browser link is registered, so the link that opens must be that one.
        shadowOf(app).checkActivities(true);
        String browserLink = "http://www.amazon.com/gp/mas/dl/android?p=com.garnotia.dj_2021_jedag_jedug_offline";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(browserLink)), new ResolveInfo());
        new GooglePlayLink().runIntent(app);
        assertEquals(browserLink, openedLink());
    }

    @Test
    public void samsungDevicesOpenTheGalaxyStoreAndAToastTellsWhenNothingOpens() {
        ShadowBuild.setManufacturer("samsung");
        shadowOf(app).checkActivities(true);
        // Checks are on and nothing is registered, so no link opens and a toast reports it; with
        // checks off, the samsungapps link starts.
        new GooglePlayLink().runIntent(app);
        assertNull(openedLink());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        shadowOf(app).checkActivities(false);
        new GooglePlayLink().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.garnotia.dj_2021_jedag_jedug_offline", openedLink());
    }

    @Test
    public void sublinksWithoutAPackageGiveNoStoreId() {
        // developer?id has no package value, so extractId gives an empty string, while
        // extractSamsungId gives null for store/search.
        assertEquals("", MarketLinkOpener.extractId("developer?id"));
        assertNull(MarketLinkOpener.extractSamsungId(app, "store/search"));
    }
}
