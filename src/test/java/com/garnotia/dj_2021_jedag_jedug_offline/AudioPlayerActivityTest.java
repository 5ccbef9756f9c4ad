/*
 * Robolectric tests that drive AudioPlayerActivity through its track list: listing and saving the
 * playlist, playing a tapped track through AudioService, showing track tags on a long press,
 * refusing a track that cannot be resolved, and the rate menu item. Each test gets its screen from
 * start(), which keeps every controller in the static started list so that tearDown can destroy
 * all screens a test opened, including the second one the first test creates. Media players and
 * metadata readers are stubbed per track through Robolectric shadows, keyed by the resource URI
 * that track() builds.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioPlayerActivity activity;
    private RecyclerView list;

    /** The started screens, destroyed after each test so that none hears the next test's broadcasts. */
    private static final List<ActivityController<AudioPlayerActivity>> started = new ArrayList<>();

    /**
     * Builds an activity and runs it through setup, records its controller, and calls
     * StartedServices.run on the app before returning the activity of the controller just added.
     */
    static AudioPlayerActivity start(Application app) {
        started.add(Robolectric.buildActivity(AudioPlayerActivity.class).setup());
        StartedServices.run(app);
        return started.get(started.size() - 1).get();
    }

    @After
    public void tearDown() {
        started.forEach(ActivityController::destroy);
        // Clearing the static list keeps controllers that are already destroyed out of the next
        // test's tearDown.
        started.clear();
    }

    @Before
    public void setUp() {
        activity = start(app);
        list = activity.findViewById(R.id.track_list);
    }

    private DataSource track(int number) {
        int id = app.getResources().getIdentifier("dj_track_" + number, "raw", app.getPackageName());
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
    }

    private RecyclerView.ViewHolder row(int position) {
        // Returns null for a position that has not been laid out, so the tests rely on all three
        // rows being bound after setup.
        return list.findViewHolderForAdapterPosition(position);
    }

    private String dialogText(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the track info dialog to follow the progress dialog. */
    private void awaitInfoDialog() throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 seconds, while the newest dialog is still the
        // ProgressDialog. Each round idles the main looper so that results posted from background
        // work get run. The loop does not fail when time runs out; the cast and the assertions
        // that follow do.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theScreenListsTheAppsTracksAndLoadsThemSavedNextTime() {
        // Three rows; position 1 is the second track, so its title ends in 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("DJ Jedag Jedug 2", ((TextView) row(1).itemView).getText());
        assertTrue(app.getFileStreamPath("playlist.json").exists());

        // With the in-memory playlist cleared, the second screen has to read it again, and the
        // FRESH status shows it came from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        RecyclerView again = start(app).findViewById(R.id.track_list);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals(3, again.getAdapter().getItemCount());
    }

    @Test
    public void aTapPlaysTheTrackThroughAudioServiceWhichGoesOnWithTheNext() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in the order the players are created, so index 0 is the first
        // track's player and index 1 the next one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int i = 1; i <= 3; i++) {
            // Each track gets a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(track(i), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        row(0).itemView.performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        // The click only records the service intent, so the test builds AudioService with that
        // intent and sends the start command itself.
        Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        assertEquals(track(1), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Advancing the looper 1100 ms runs past the 1000 ms duration, so the first track
        // completes and the service starts track 2 on a new player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(track(2), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void aLongPressShowsTheTagsBlanksWhenThereAreNoneAndAMessageWhenReadingFails() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(track(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jedag");
        ShadowMediaMetadataRetriever.addMetadata(track(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Garnotia");
        // Reading track 3 throws, which is the path that must end in the toast.
        ShadowMediaMetadataRetriever.addException(track(3), new IllegalArgumentException("unreadable"));

        row(0).itemView.performLongClick();
        // The progress dialog shows at once, before the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        awaitInfoDialog();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("DJ Jedag Jedug 1", dialogText(info, R.id.track_title));
        assertEquals("DJ Garnotia", dialogText(info, R.id.track_artist));
        assertEquals("Jedag", dialogText(info, R.id.track_album));
        assertTrue(activity.infoLoaded);

        // The assertions below still read the first info dialog object, so the activity must
        // update that dialog rather than open a new one.
        row(1).itemView.performLongClick();
        awaitInfoDialog();
        assertEquals("DJ Jedag Jedug 2", dialogText(info, R.id.track_title));
        // Track 2 has no artist tag registered, so the field shows an empty string.
        assertEquals("", dialogText(info, R.id.track_artist));

        row(2).itemView.performLongClick();
        // Same 5 second wait as awaitInfoDialog, this time for a toast.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCantBeResolvedShowsItsMessage() {
        // No raw resource named no_such_track exists, so play must show the message and start no
        // service.
        activity.play(new AudioItem("Lost", "no_such_track", null, "raw"));
        assertEquals("Unable to play Lost", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMenuOpensTheStoreLink() {
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals("market://details?id=com.garnotia.dj_2021_jedag_jedug_offline",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
