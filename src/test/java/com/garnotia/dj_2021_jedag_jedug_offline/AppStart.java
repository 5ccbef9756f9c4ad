package com.garnotia.dj_2021_jedag_jedug_offline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: builds AudioPlayerActivity as Android would, lets the
 * playlist load and prints what the screen lists. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        AudioPlayerActivity activity = AudioPlayerActivityTest.start(RuntimeEnvironment.getApplication());
        RecyclerView list = activity.findViewById(R.id.track_list);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
