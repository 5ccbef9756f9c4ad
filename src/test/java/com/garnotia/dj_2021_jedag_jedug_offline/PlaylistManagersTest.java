/*
 * Parameterized tests: index 0 to 2 picks one of three playlist manager IntentServices, and the
 * helpers dispatch each static call by that index, so every test body runs unchanged against all
 * three. Actions and broadcasts are named under the manager's action prefix, and extras under a
 * key namespace built in extra(). run() passes one intent through a new service instance and
 * returns the broadcast names with the prefix stripped. State shared across runs: each manager's
 * static playlist, AudioService.playlist, the status from readStatus, and files in the app's
 * private storage.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the three playlist managers, run through intents as Android runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final int manager;

    public PlaylistManagersTest(int manager) {
        this.manager = manager;
    }

    @Parameters(name = "manager {0}")
    public static Collection<Object[]> managers() {
        // Three parameter sets, so each test runs once per manager, labelled manager 0, 1 or 2.
        return Arrays.asList(new Object[][]{{0}, {1}, {2}});
    }

    private Class<? extends IntentService> service() {
        return manager == 0 ? PlaylistManager.class : manager == 1
                ? Audioplayer_1607297654_d3173a1278_PlaylistManager.class
                : Audioplayer_1607298328_bf458eb68c_PlaylistManager.class;
    }

    private String prefix() {
        return manager == 0 ? PlaylistManager.getActionPrefix() : manager == 1
                ? Audioplayer_1607297654_d3173a1278_PlaylistManager.getActionPrefix()
                : Audioplayer_1607298328_bf458eb68c_PlaylistManager.getActionPrefix();
    }

    /**
     * Keys are built here rather than read from the classes: manager 2 uses the com.garnotia
     * namespace and the others com.example, so extra("FILENAME") for manager 1 is
     * com.example.dj_2021_jedag_jedug_offline.PlaylistManager.extra.FILENAME.
     */
    private String extra(String name) {
        return (manager == 2 ? "com.garnotia" : "com.example")
                + ".dj_2021_jedag_jedug_offline.PlaylistManager.extra." + name;
    }

    private Intent loadIntent(String file) {
        return manager == 0 ? PlaylistManager.createLoadIntent(app, file) : manager == 1
                ? Audioplayer_1607297654_d3173a1278_PlaylistManager.createLoadIntent(app, file)
                : Audioplayer_1607298328_bf458eb68c_PlaylistManager.createLoadIntent(app, file);
    }

    private void setCurrent(Playlist playlist) {
        // All three are set so that no manager keeps a playlist from an earlier test; manager 2
        // calls it the loaded playlist.
        PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1607297654_d3173a1278_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1607298328_bf458eb68c_PlaylistManager.setLoadedPlaylist(playlist);
    }

    private Playlist current() {
        return manager == 0 ? PlaylistManager.getCurrentPlaylist() : manager == 1
                ? Audioplayer_1607297654_d3173a1278_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1607298328_bf458eb68c_PlaylistManager.getLoadedPlaylist();
    }

    private PlaylistStatus status() {
        return manager == 0 ? PlaylistManager.readStatus(app) : manager == 1
                ? Audioplayer_1607297654_d3173a1278_PlaylistManager.readStatus(app)
                : Audioplayer_1607298328_bf458eb68c_PlaylistManager.readStatus(app);
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Registered under this manager's prefix, so only its broadcasts are recorded.
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the intent through a new service instance and returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        // handleIntent runs onHandleIntent on the test thread. The broadcasts are posted to the
        // main looper by LocalBroadcastManager, so they arrive only after idle().
        Robolectric.buildIntentService(service(), intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // For example, prefix + broadcast.PLAYLIST_SAVED becomes broadcast.PLAYLIST_SAVED.
            names.add(broadcast.getAction().substring(prefix().length()));
        }
        return names;
    }

    private Intent expandIntent(String file) {
        // Expanding names the app's arrays of files, titles, descriptions and types, and asks for
        // a save afterwards.
        return new Intent(prefix() + "action.EXPAND", null, app, service())
                .putExtra(extra("FILENAME"), file)
                .putExtra(extra("FILES_RES_ID"), R.array.playlist_files)
                .putExtra(extra("TITLES_RES_ID"), R.array.playlist_titles)
                .putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
                .putExtra(extra("TRACK_TYPES_RES_ID"), R.array.playlist_types)
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
    }

    @Test
    public void expandsFromTheAppsArraysSavesAndLoadsTheSameTracksBack() {
        Playlist base = new Playlist("dj", "DJ 2021");
        base.author = "Garnotia";
        base.genre = "DJ";
        setCurrent(base);
        // Expanding the current playlist reports EXPANDED and then SAVED. The result has three
        // tracks, keeps the base's author, and is the same object AudioService plays from.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), run(expandIntent("playlist.json")));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Garnotia", expanded.author);
        assertSame(expanded, AudioService.playlist);

        // With no current playlist, the load reads playlist.json back. Name and genre come from
        // the base, and track 3's path and title come from the arrays.
        setCurrent(null);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), run(loadIntent("playlist.json")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertSame(loaded, AudioService.playlist);
        assertEquals("DJ 2021", loaded.name);
        assertEquals("DJ", loaded.genre);
        assertEquals("dj_track_3", loaded.tracks.get(2).path);
        assertEquals("DJ Jedag Jedug 3", loaded.tracks.get(2).title);
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        setCurrent(new Playlist("dj", "DJ 2021"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED"),
                run(new Intent(prefix() + "action.SAVE", null, app, service()).putExtra(extra("FILENAME"), "old.json")));
        // 5 ms of sleep makes the saved file older than the 1 ms maximum age, so the load reports
        // NOT_LOADED with status STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), run(loadIntent("old.json").putExtra(extra("MAX_AGE_MILLISECS"), 1L)));
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.get(0).getStringExtra(extra("STATUS")));

        // A file that does not exist gives NOT_FOUND.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), run(loadIntent("none.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        try (OutputStream out = app.openFileOutput("empty.json", Context.MODE_PRIVATE)) {
            // Holds only a timestamp, so loading it fails with ERROR_LOADING.
            out.write("{\"timestamp\": 1}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), run(loadIntent("empty.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void aCancelEndsTheLoadAndExpandThatFollow() {
        setCurrent(new Playlist("dj", "DJ 2021"));
        // The service is created but not started. CANCEL arrives through onStartCommand, and the
        // load and expand are then run directly on the same instance, so the cancel must end both.
        IntentService service = Robolectric.buildIntentService(service()).create().get();
        service.onStartCommand(new Intent(prefix() + "action.CANCEL", null, app, service()), 0, 1);
        broadcasts.clear();
        callHandleIntent(service, loadIntent("playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        callHandleIntent(service, expandIntent("playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 because the load's broadcast comes first; the expand's is an ERROR carrying
        // CANCELLED_EXPANDING and the playlist id dj.
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(1).getStringExtra(extra("STATUS")));
        assertEquals("dj", broadcasts.get(1).getStringExtra(extra("PLAYLIST_ID")));
    }

    /**
     * onHandleIntent is protected in android.app.IntentService, so it is called through each
     * concrete class, whose override in this package the test can reach.
     */
    private static void callHandleIntent(IntentService service, Intent intent) {
        if (service instanceof PlaylistManager) ((PlaylistManager) service).onHandleIntent(intent);
        else if (service instanceof Audioplayer_1607297654_d3173a1278_PlaylistManager)
            ((Audioplayer_1607297654_d3173a1278_PlaylistManager) service).onHandleIntent(intent);
        else ((Audioplayer_1607298328_bf458eb68c_PlaylistManager) service).onHandleIntent(intent);
    }

    @Test
    public void expandingWithNoCurrentPlaylistIsAnError() {
        // With no current playlist, expanding sends only ERROR, sets ERROR_EXPANDING and leaves
        // the playlist null.
        setCurrent(null);
        assertEquals(Arrays.asList("broadcast.ERROR"), run(expandIntent("playlist.json")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(current());
    }
}
