/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the private file named by
 * EXTRA_FILENAME, parses it with AudioCacheMap.fromJson and registers the map with
 * AudioCacheService. It then sends a local broadcast whose action is the prefix plus the outcome.
 * AudioCacheUpdater also calls the static read when the map it needs is not registered.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named cache file into a map, registers it under the name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, each with the file name and the EXTRA_MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // openFileInput throws FileNotFoundException when the file doesn't exist yet, and
        // try-with-resources closes the stream on every path, including failures.
        try (FileInputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // The whole file is held in memory and decoded as UTF-8, the charset
            // AudioCacheSaver.write encodes with.
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        try {
            // The map is registered only when both reading and parsing succeed; on any failure
            // nothing is registered and only the broadcast action tells the outcome.
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge flag is passed back unchanged, false when the request had none, so the
        // receiver gets the flag it asked with whatever the outcome.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
