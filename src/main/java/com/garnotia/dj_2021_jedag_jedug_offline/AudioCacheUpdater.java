/*
 * Marks one key as downloaded in a cache file that may not be the active one. It uses the
 * registered map for that file if there is one, else reads the file, else starts an empty map. It
 * writes the map back and sends a local broadcast. Intents are handled one at a time on
 * IntentService's worker thread, and onCreate enters the foreground first as AudioCacheSaver does.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the active one: marks the key downloaded in
 * that file's map, saves it, and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The only action handled; EXTRA_AUDIO_CACHE_FILENAME names the file and EXTRA_PATH is only
     * passed back in the SAVED broadcast.
     */
    static final String ACTION_SET_DOWNLOADED = "com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.dj_2021_jedag_jedug_offline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_PATH = "com.example.dj_2021_jedag_jedug_offline.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same foreground notification as AudioCacheSaver.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action, or none, is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        // The broadcast starts as ERROR and switches to SAVED only after the write succeeds, so
        // any exception caught below leaves it reporting ERROR.
        Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        try {
            // A registered map is changed in place, so the active service sees the change at once;
            // otherwise the file is read, and a missing file starts a new empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // The flag is set before the status. With a map read from the file there are no
            // listeners, but evictions still delete files.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            // The file is written here even when the map is registered, so the download is
            // recorded without waiting for a separate save.
            AudioCacheSaver.write(this, fileName, map);
            broadcast.setAction(BROADCAST_PREFIX + "SAVED");
            broadcast.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
            // The autoplay values are passed through untouched, false and null when absent, and
            // only in the SAVED broadcast.
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            // The cast picks putExtra's Parcelable overload for the generic result of
            // getParcelableExtra.
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes in both the SAVED and the ERROR broadcast.
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
