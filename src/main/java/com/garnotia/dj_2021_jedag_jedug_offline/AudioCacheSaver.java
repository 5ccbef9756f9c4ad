/*
 * Runs on IntentService's worker thread and saves one cache file per intent. It looks up the map
 * AudioCacheService has registered under the file name and writes its JSON to the private file of
 * that name. It then sends a local broadcast of the result. startInForeground and write are also
 * used by AudioCacheUpdater, and onCreate puts the service in the foreground before any intent is
 * handled.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that private file, and broadcasts SAVED
 * or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The actions are matched in full by receivers, and both carry EXTRA_FILENAME so a receiver
     * can tell which file the result is for.
     */
    static final String BROADCAST_SAVED = "com.example.dj_2021_jedag_jedug_offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.example.dj_2021_jedag_jedug_offline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must call startForeground (Android 8+). */
    static void startInForeground(Service service) {
        // AudioCacheSaver and AudioCacheUpdater post under the same notification id, so when both
        // run one notification is reused rather than two shown.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.app_name)).build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's earlier contents rather than appending to them.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // toJson builds the whole string under the map's lock, so the bytes written are one
            // consistent snapshot even while downloads keep updating the map.
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before the first onHandleIntent; the foreground
        // state ends when IntentService stops itself after the last queued intent.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // When no map is registered under the name, nothing is written and ERROR is broadcast,
        // leaving any existing file as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The result constant is the full action, chosen above; it stays ERROR unless the write
        // completed.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
