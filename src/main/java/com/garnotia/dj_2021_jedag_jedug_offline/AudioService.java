/*
 * Plays audio in a started service. An ACTION_PLAY intent's data URI starts playing at once, and
 * its track path extra finds that track's index in the shared static playlist. Playlist managers
 * replace that playlist through the two static setters, and each use reads the volatile field once
 * into a local. When a track ends, onCompletion resolves the next track through PlayableResolver,
 * whose callbacks either play its URI or, on error, skip ahead as if it had completed. Past the
 * last track, or when the started track wasn't found, the player is released and the service
 * stops.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. It plays the track the player hands it, then goes on through the
 * playlist that the playlist managers hand it, one track after another.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, PlayableResolver.ResultListener {
    static final String ACTION_PLAY = "com.garnotia.dj_2021_jedag_jedug_offline.AudioService.action.PLAY";
    /** The path of the playlist's track that the intent's URI plays. */
    static final String EXTRA_TRACK_PATH = "com.garnotia.dj_2021_jedag_jedug_offline.AudioService.extra.TRACK_PATH";

    static volatile Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no position in the playlist, so a completed track stops the service instead of
     * advancing.
     */
    private int trackIndex = -1;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            trackIndex = -1;
            String path = intent.getStringExtra(EXTRA_TRACK_PATH);
            Playlist current = playlist;
            for (int i = 0; current != null && path != null && i < current.tracks.size(); i++) {
                if (path.equals(current.tracks.get(i).path)) {
                    trackIndex = i;
                    break;
                }
            }
            play(intent.getData());
        }
        // START_NOT_STICKY: if the system kills the service, it isn't recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void play(Uri uri) {
        // Drops any earlier player so that only one plays at a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A track that can't be prepared leaves no player behind.
            release();
        }
    }

    /** Goes on with the next track of the playlist, if there is one. */
    @Override
    public void onCompletion(MediaPlayer finished) {
        Playlist current = playlist;
        if (trackIndex >= 0 && current != null && trackIndex + 1 < current.tracks.size()) {
            trackIndex++;
            new PlayableResolver(this).resolve(current.tracks.get(trackIndex), this);
        } else {
            release();
            stopSelf();
        }
    }

    @Override
    public void onResolved(PlayableItem item) {
        play(item.uri);
    }

    @Override
    public void onError(String message, int errorCode) {
        // Treats a track that can't be resolved as finished, so it is skipped. Because resolve
        // calls back synchronously, one call can step past several bad tracks in a row.
        onCompletion(mediaPlayer);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
