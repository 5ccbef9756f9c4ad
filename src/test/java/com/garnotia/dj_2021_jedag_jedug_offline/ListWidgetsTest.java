/*
 * Checks three pieces of UI setup: the span count ColumnGridLayoutManager picks in a wide
 * landscape window, the decode format Glide is configured with, and CustomCheckboxPreference
 * letting its title wrap over more than one line.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGridRaisesTheSpanCountToKeepItemsNearAThirdOfTheUprightWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, list.getWidth());
        // Three columns upright would make items about 1080 / 3 = 360 px wide; 1920 / 360 is about
        // 5.3, which gives 5 columns.
        assertEquals(5, layoutManager.getSpanCount());

        // Taking the list out of the window and putting it back must keep 5 columns, neither
        // resetting to 3 nor raising the count again.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void glideAppliesTheConfiguredDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private Glide field read by reflection, so this test depends on that
        // field keeping its name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The overlay supplies the attributes that preference binding reads.
        activity.setTheme(android.support.v7.preference.R.style.PreferenceThemeOverlay);
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts limited to one line, so a max line count above 1 after binding shows
        // that the preference changed it.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A very long preference title that needs more than one line to be read");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(preference.getTitle(), title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
