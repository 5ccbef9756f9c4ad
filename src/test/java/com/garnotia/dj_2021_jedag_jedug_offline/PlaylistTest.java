/*
 * Checks Playlist's file storage and its array-based builder under Robolectric, which supplies an
 * Application whose private files the tests write and read. PlaylistFile works in steps: save
 * writes a playlist under a file name, open reads that file and sets timestamp, and load then
 * returns the Playlist. Setting state to CANCELLED between these steps makes load return null and
 * save throw. PlaylistExpander is checked for its pending and done states, the rule that its four
 * arrays share one length, and that cancel makes build return null.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives a first track with a null third argument, read back as a null description, and a
     * second track whose path is a URL. No author is set, so the round trip expects it to come
     * back null.
     */
    private static Playlist twoTracks() {
        Playlist playlist = new Playlist("dj", "DJ");
        playlist.description = "Party";
        playlist.tracks.add(new AudioItem("One", "dj_track_1", null, "raw"));
        playlist.tracks.add(new AudioItem("Two", "http://127.0.0.1/two.mp3", "remote", "url"));
        return playlist;
    }

    @Test
    public void fileRoundTripKeepsFieldsTracksAndTheSaveTime() throws Exception {
        // Taken before save, so a timestamp between this and the time of the check shows that the
        // save time was stored.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(twoTracks()).save(app, "list.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "list.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist read = file.load(app);
        assertEquals("Party", read.description);
        assertNull(read.author);
        assertEquals(2, read.tracks.size());
        assertNull(read.tracks.get(0).description);
        assertEquals("http://127.0.0.1/two.mp3", read.tracks.get(1).path);
        // After a full load the file must be neither reading nor marked with an error.
        assertFalse(file.isReading() || file.hasError());
    }

    @Test
    public void missingAndUnreadableFilesFail() throws Exception {
        try {
            new Playlist.PlaylistFile().open(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Writes non-JSON so the file exists: open then fails with an IOException from parsing
        // rather than a missing file, and the error flag is set.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.open(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(file.hasError());
        }
    }

    @Test
    public void cancelledReadsAndWritesGiveNothing() throws Exception {
        new Playlist.PlaylistFile(twoTracks()).save(app, "list.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "list.json");
        // Cancelling after open but before load makes load give null instead of a playlist.
        file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        assertNull(file.load(app));

        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(twoTracks());
        writer.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        try {
            writer.save(app, "other.json");
            fail();
        } catch (IOException expected) {
            // A cancelled save must throw and leave no file behind.
            assertFalse(app.getFileStreamPath("other.json").exists());
        }
    }

    @Test
    public void expanderNeedsArraysOfOneLengthAndNoCancel() {
        String[] two = {"a", "b"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("dj", "DJ");
        assertTrue(expander.isPending());
        // Arrays of lengths 2, 2, 2 and 1 make build return null, yet the expander still ends up
        // done.
        assertNull(expander.expand(two, two, two, new String[]{"raw"}).build());
        assertTrue(expander.isDone());

        expander = new Playlist.PlaylistExpander("dj", "DJ");
        expander.genre = "DJ";
        Playlist built = expander.expand(two, two, two, two).build();
        assertEquals("DJ", built.genre);
        assertEquals(2, built.tracks.size());
        // Cancelling after a good build makes a later build return null.
        expander.cancel();
        assertNull(expander.build());
    }
}
