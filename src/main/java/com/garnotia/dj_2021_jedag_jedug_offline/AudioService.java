package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. It keeps the playlist that the playlist managers hand it, as the
 * playlist it plays from.
 */
public class AudioService extends Service {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
