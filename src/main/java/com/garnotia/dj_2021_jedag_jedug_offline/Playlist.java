package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, descriptive fields and tracks.
 */
final class Playlist {
    final String id;
    final String name;
    String description;
    String artwork;
    String author;
    String genre;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist, with the time it was saved, to a private app file, and reads it back.
     * Setting {@link #state} to CANCELLED from another thread stops a read or a write that runs.
     */
    static final class PlaylistFile {
        enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        /** A file to read with open and load. */
        PlaylistFile() {
        }

        /** A file to write the playlist to with save. */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the named file and the time it was saved.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read
         */
        void open(Context context, String fileName) throws IOException {
            setState(LoaderState.READING);
            try (FileInputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist read by open, or null when the read was cancelled or failed.
         * @throws IOException when the file holds no playlist
         */
        Playlist load(Context context) throws IOException {
            if (json == null || isCancelled() || hasError()) {
                return null;
            }
            try {
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist and the current time to the named private file. */
        void save(Context context, String fileName) throws IOException {
            setState(LoaderState.WRITING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled()) {
                        throw new IOException("Saving " + fileName + " was cancelled");
                    }
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("author", playlist.author)
                        .put("genre", playlist.genre).put("tracks", tracks);
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.FAILED;
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }

    /**
     * Builds a new playlist with a given playlist's id, name and descriptive fields, and one track
     * for each entry of four parallel arrays.
     */
    static final class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        String description;
        String artwork;
        String author;
        String genre;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean matching;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track for each entry of the arrays, which must be of one length. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            matching = files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length;
            for (int i = 0; matching && i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            state = State.DONE;
            return this;
        }

        /** The new playlist, or null when it was cancelled or the arrays didn't match. */
        Playlist build() {
            if (cancelled || !matching) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isDone() {
            return state == State.DONE;
        }
    }
}
