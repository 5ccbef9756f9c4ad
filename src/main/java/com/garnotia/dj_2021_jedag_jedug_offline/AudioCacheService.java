/*
 * Keeps one active audio cache map, starts the downloader, saver, loader and updater helper
 * services with intents, and reports their results to the rest of the app as local broadcasts. The
 * four inner receivers take the helpers' replies. They update item status in the active map, clear
 * the name of the save or load in flight, and lower a foreground counter. When that counter
 * reaches zero, a pending save starts and the download notification is removed. Maps are also kept
 * in a static registry keyed by cache file name, and the saver is always given a name whose map is
 * already registered. A load requested while a save is running waits in queuedFileName until the
 * saver answers. Unsaved changes are detected by comparing lastRequestTime with lastSavedTime.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of cache maps by cache file name, created on first registerCacheMap call. It is
     * static, so entries outlive a single service instance. A ConcurrentHashMap rejects null keys
     * and values, which is why registerCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Time of the last save confirmed by AudioCacheSaver; isSaveNeeded compares it with
     * lastRequestTime.
     */
    private long lastSavedTime;
    /**
     * Updated on every item status change and after a finished load or merge, so a save counts as
     * needed once this is newer than lastSavedTime.
     */
    private long lastRequestTime;

    /**
     * Name of the cache file the active map belongs to; "" until setCacheFileByName or a load sets
     * it. startDownload tags each download with it.
     */
    private String currentFileName = "";
    /**
     * Name of a load to run once the current save reports back; cleared when that load starts.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight. Saver replies are only acted on when their file name matches it,
     * and startCacheSaver skips a second save of the same name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. It is used to match loader replies and to drop a repeated
     * loadCache request for the same name.
     */
    private String loadingFileName;
    /**
     * Number of downloads started through startDownload that have not yet finished, failed or been
     * cancelled. It never goes below zero.
     */
    private int foregroundCount;

    /**
     * URIs of downloads this service is waiting on. It is set back to null whenever it empties, so
     * every reader must allow null; isQueued already does.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * When non-null, gets each status change after the local broadcast has been sent.
     */
    private AudioCacheApi.CacheStatusListener externalListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles AudioCacheSaver replies. Saved, cancelled and error replies all clear savingFileName
     * and start the load that waited on the save, but only saved updates lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheSaver.BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for a name other than savingFileName are ignored, such as those for a
                // save begun before onCreate reset the field.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Recording the save time makes isSaveNeeded false until the next status
                    // change bumps lastRequestTime.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // savingFileName is cleared before the queued load starts, so the service is
                    // no longer treated as saving while that load runs.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSavedTime unchanged, so the changes still count as
            // unsaved and the next saveCacheIfChanged writes them again.
            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if (AudioCacheSaver.BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Sent as the generic error, with an empty EXTRA_FILE.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Ordinary loads only take effect when the file is still the
     * active one. Replies flagged EXTRA_MERGE_AND_DELETE come from preloadFile and fold another
     * cache file into the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A reply without a file name cannot be matched to any load and is dropped.
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // Example: the active file is "a" and preloadFile("b") loaded "b". The map
                // registered as "b" absorbs the active map's items and is registered under "a" as
                // the active map. The file of "b" is then deleted, "b" is marked not found so
                // preloadFile never asks for it again, and its registry entry is removed.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Merge the loaded cache into the active one, then delete its file.
                    boolean success = false;
                    // Merging the active file into itself is skipped, so the active cache file is
                    // never deleted here.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // The loader is expected to have registered the loaded map under its file
                        // name. If no map is found, the reply is dropped and nothing is broadcast.
                        AudioCacheMap map = getCacheMap(fileName);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            // The merge is skipped when both names point to the same instance or
                            // when there is no active map to merge from.
                            if (map != cacheMap && cacheMap != null) {
                                map.merge(cacheMap);
                            }
                            cacheMap = map;
                            // Registered under the active name, not the loaded one, so later
                            // lookups of currentFileName find the merged map.
                            registerCacheMap(currentFileName, cacheMap);

                            File cacheFile = getFileStreamPath(fileName);
                            final String cacheFileFullPath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The outcome of the delete is ignored. The file is marked not
                                // found below in either case.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onDeleteFinished(boolean itemDeleted) {
                                    }
                                });
                                deleteTask.execute(cacheFileFullPath);
                            }

                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        // Bumping the request time marks the merged map as changed, so the next
                        // saveCacheIfChanged writes it under the active name.
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                }

                // switchCache runs before loadingFileName is cleared. If no map is registered for
                // the name, its own loadCache call sees the same name still loading and returns,
                // so this does not loop. Replies for files that are no longer active are ignored.
                if (fileName.equals(currentFileName)) {
                    switchCache(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastRequestTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight can be cancelled; stale replies are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            // For a preload, the name is stored in preferences so preloadFile never requests it
            // again, and no error is broadcast. For an ordinary load, the generic error is sent.
            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Preload failures are silent and leave nothing recorded.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. A reply is acted on when its download was
     * tagged with the active cache file name, or when the active map tracks its URI. Completed
     * downloads for other cache files are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isActiveCache = false;
            String cacheFileName;

            // startDownload puts currentFileName in this extra, so a match means the download
            // belongs to the active map.
            cacheFileName = intent.getStringExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME);
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                isActiveCache = true;
            }

            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The status change reaches statusListener, and the URI is added to
                    // pendingDownloads; adding a URI that is already there has no effect in a set.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the item through setFlag; deleteItem clears the same flag after
                        // removing the file.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                // A cancelled autoplay intent only skips autoplay; the rest of the
                                // download handling still runs.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed from pendingDownloads, because isQueued
                        // checks that set; in the other order it would be false for any download
                        // not tagged with the active file.
                        boolean itemQueued = isActiveCache || isQueued(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // foregroundCount counts the downloads that startDownload started. When the
                        // last one ends, pending changes are saved and the foreground notification
                        // is removed. The counter is clamped at zero.
                        if (itemQueued) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for a cache file other than the active one are recorded by AudioCacheUpdater.
                    if (!isActiveCache) {
                        // This branch runs even when the active map also tracks the URI, so the
                        // item can be recorded both here and in the other cache file.
                        final String key = intent.getStringExtra(EXTRA_FROM_URI);
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including the autoplay flag and
                                // intent, before the file name, key and path are set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(AudioCacheUpdater.EXTRA_PATH, path);
                            // Started as a foreground service; its SAVED, CANCELLED and ERROR
                            // replies reach AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    final long progress = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                    final long max = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                    // Only the last path segment is shown. For example "/x/y/song.mp3" becomes
                    // "song.mp3", and a path with neither '/' nor '\\' is shown whole.
                    final String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileNameDisplay = "";
                    if (fileName != null) {
                        int lastIndex = fileName.lastIndexOf('/');
                        if (lastIndex < 0) {
                            lastIndex = fileName.lastIndexOf('\\');
                        }
                        fileNameDisplay = lastIndex >= 0 ? fileName.substring(lastIndex + 1) : fileName;
                    }
                    // Reuses the shared builder, so the title, icon and ongoing flag set in
                    // getNotificationBuilder stay, and the same notification id used by
                    // startForeground is updated in place.
                    Notification notification = getNotificationBuilder().setContentText(fileNameDisplay).setProgress((int) max, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    // Unlike a completed download, a cancellation is not relayed as a broadcast of
                    // its own; only the status change goes out through statusListener.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    boolean itemQueued = isActiveCache || isQueued(fromUri);
                    if (itemQueued) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message is sent under EXTRA_FILE. Without one, the generic error
                    // with an empty EXTRA_FILE is sent.
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILE, message);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    boolean finished = isActiveCache || isQueued(fromUri);
                    if (finished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which identify the item by EXTRA_KEY rather than
     * EXTRA_FROM_URI. Each reply only ends a tracked download when the key is still in
     * pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                final String toPath = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // When isQueued is true, pendingDownloads is non-null, so the set can be used
                // without another null check.
                boolean itemQueued = isQueued(fromUri);
                if (itemQueued) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Keys that are not pending are still reported as downloaded, without changing
                    // the foreground counter.
                    broadcastDownloaded(fromUri, toPath);
                }
                return;
            }

            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isQueued(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isQueued(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each call adds one to the counter and posts the same notification id; the receivers take one
     * off per finished, failed or cancelled download.
     */
    private void addFileDownloaderForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores an empty name. A null map removes the entry for the name, and any other map replaces
     * it.
     */
    public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(cacheFileName, cacheMap);
            } else {
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Returns null when the name is empty, nothing has been registered yet, or the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        AudioCacheMap map = null;
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(cacheFileName);
        }
        return map;
    }

    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences, the key preloadFile reads. apply writes in the background and does not report
     * failure.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * A save of the same name already in flight is not started twice. The map is registered under
     * the name before the saver starts, because the saver gets only the name. savingFileName is
     * set so the saver receiver will accept the reply.
     */
    private void startCacheSaver(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0 || cacheMap == null) {
            return;
        }

        if (cacheFileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(cacheFileName, cacheMap);
        intent.putExtra(EXTRA_FILENAME, cacheFileName);
        savingFileName = cacheFileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Called by AudioCacheMap with the result of deleting an item's file; a failure becomes an
     * error broadcast with the formatted message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onItemDeleted(String fromUri, String toPath, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built. statusListener is declared further down and is attached in onCreate instead.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * If the registry has a map for the name, it gets this service's listeners, optionally absorbs
     * the active map's items, and becomes active. Otherwise a new empty map becomes active and a
     * load of the file starts. In both cases currentFileName becomes the new name.
     */
    private void switchCache(String fileName, boolean doMerge) {
        AudioCacheMap existing = getCacheMap(fileName);
        if (existing == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;

            // When doMerge is false, items in the previous active map are not carried over;
            // setCacheFileByName saves them under the old name first.
            if (doMerge && cacheMap != null && existing != cacheMap) {
                existing.merge(cacheMap);
            }

            cacheMap = existing;
        }
        currentFileName = fileName;
    }

    private void saveCacheIfChanged() {
        // Nothing is written when no status change or load happened since the last confirmed save.
        if (isSaveNeeded()) {
            startCacheSaver(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private boolean isSaveNeeded() {
        // Strictly greater, so equal times count as saved; for example lastRequestTime 1000 and
        // lastSavedTime 1000 gives false.
        return lastRequestTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and shared by startDownload and the progress handler. Each later call changes
        // the same builder, so earlier content text stays until it is set again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String cacheFileName) {
        // Always writes the active map, whatever name is given.
        startCacheSaver(cacheFileName, cacheMap);
    }

    private void addPendingDownload(String fromUri) {
        // Created lazily because the receivers set the field back to null when it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final void loadCache(String fileName) {
        // A request to load the file that is already loading is dropped. loadingFileName is
        // recorded before the loader starts, so its reply can be matched.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Like the setters below, this does nothing when there is no active map, as after onDestroy.
     */
    public final void setItemProgress(String path, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(path, progress);
        }
    }

    public final void setItemProgressAndStatus(String path, int progress, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(path, progress, status);
        }
    }

    public final void setItemStatus(String path, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(path, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setItemFlag(String path, boolean isDirty) {
        if (cacheMap != null) {
            cacheMap.setFlag(path, isDirty);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. Returns false when there is no map, the URI is empty, or the device is
     * offline. A cached item whose file is missing falls through and is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean isOverwriteRequested, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the other guards; isQueued itself allows a null URI.
        if (isQueued(fromUri)) {
            return true;
        }

        if (cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!isOverwriteRequested && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            File file = new File(toPath);

            if (file.exists()) {
                // Already downloaded: the item is marked READY and ALREADY_IN_CACHE is broadcast,
                // so no download or foreground notification is started.
                cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        if (!NetworkUtils.isConnected()) {
            return false;
        }

        // Setting the status reaches statusListener, which bumps lastRequestTime, so the map
        // counts as changed from here on.
        cacheMap.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
        File dir = new File(cacheMap.getCacheDirectory());
        // The result of mkdirs is ignored; a directory that already exists is fine.
        dir.mkdirs();
        String path = cacheMap.getTempPath(fromUri);
        cacheMap.setTempPath(fromUri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // FileDownloaderReceiver compares this name with currentFileName to tell active-cache
        // downloads from others.
        intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // A response of this type is listed as not acceptable to the downloader.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        NotificationCompat.Builder builder = getNotificationBuilder();
        // The counter goes up before the downloader starts, and the URI is added to
        // pendingDownloads, so a later result for this URI can lower the counter again.
        addFileDownloaderForeground(builder.setContentText("").build());
        startService(intent);
        addPendingDownload(fromUri);
        return true;
    }

    public final String getCacheDirectory() {
        // Returns "" when there is no active map.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getCacheDirectory();
        }
        return path;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every status change in the active map marks it as changed, broadcasts the state name with
     * the item path, and then informs the external listener if there is one.
     */
    private AudioCacheApi.CacheStatusListener statusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheItemState status) {
            lastRequestTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, path);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(path, status);
            }
        }
    };

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE tells receivers this is the generic error without an item.
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * cacheFileName must be non-null. Nothing is requested when the name is marked not found or is
     * already the active file. This request does not set loadingFileName; the loader's reply
     * carries EXTRA_MERGE_AND_DELETE and is handled by the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void preloadFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + cacheFileName, false);
            }
            if (notFound || cacheFileName.equals(currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, cacheFileName);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * cacheFileName must be non-null. On the first choice of a file, items gathered before any
     * file was chosen are merged into it. On later switches, the old map is registered and saved
     * under its own name, then the new one becomes active without a merge. With no active map, it
     * switches without saving.
     */
    public final void setCacheFileByName(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (cacheMap != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(cacheFileName, true);
                    return;
                } else {
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                }
            }

            switchCache(cacheFileName, false);
        }
    }

    /**
     * Used to create the channel in onCreate and for the download notification.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions read by onStartCommand; START and SET_ITEM only start the service and do nothing
     * more.
     */
    public static final String ACTION_START = "com.example.dj_2021_jedag_jedug_offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.example.dj_2021_jedag_jedug_offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.dj_2021_jedag_jedug_offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.dj_2021_jedag_jedug_offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.example.dj_2021_jedag_jedug_offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.example.dj_2021_jedag_jedug_offline.AudioCache.action.DELETE";

    /**
     * Actions this service sends through the local broadcast manager, all with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_LOADED = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.example.dj_2021_jedag_jedug_offline.AudioCache.broadcast.DELETED";

    /**
     * Extra keys used both in this service's broadcasts and in the intents it sends to its helper
     * services.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.example.dj_2021_jedag_jedug_offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.example.dj_2021_jedag_jedug_offline.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.dj_2021_jedag_jedug_offline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_KEY = "com.example.dj_2021_jedag_jedug_offline.extra.KEY";
    public static final String EXTRA_FROM_URI = "com.example.dj_2021_jedag_jedug_offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.dj_2021_jedag_jedug_offline.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.example.dj_2021_jedag_jedug_offline.extra.STATUS";
    public static final String EXTRA_FILE = "com.example.dj_2021_jedag_jedug_offline.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.example.dj_2021_jedag_jedug_offline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.example.dj_2021_jedag_jedug_offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.dj_2021_jedag_jedug_offline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.example.dj_2021_jedag_jedug_offline.extra.MERGE_AND_DELETE";

    final boolean isQueued(String fromUri) {
        // True only while a download started or reported here has not yet finished, failed or been
        // cancelled.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * This and the lookups below read the active map and return false, "" or CacheItem.empty()
     * when there is none.
     */
    public final boolean isItemCached(String path) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(path);
        }
        return result;
    }

    public final boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled, tagged with the active file name.
     * The counter and pendingDownloads change later, when the downloader's cancelled reply
     * arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheItemState status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
            Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    /**
     * Requires a network connection, an active map and a cached item. It returns true as soon as
     * an existing file is handed to the delete task, before the file is gone; the result arrives
     * later as a DELETED or error broadcast. When the file is already missing, the item is reset
     * to READY without a broadcast.
     */
    public final boolean deleteItem(final String path) {
        if (cacheMap == null) {
            return false;
        }
        if (path == null || path.length() <= 0) {
            return false;
        }

        if (!NetworkUtils.isConnected()) {
            return false;
        }

        if (cacheMap.isCached(path)) {
            final String filePath = cacheMap.getFilePath(path);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);

                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onDeleteFinished(boolean itemDeleted) {
                            if (itemDeleted) {
                                // Clears the same flag a completed download set, and marks the
                                // item READY again.
                                cacheMap.setFlag(path, false);
                                cacheMap.setStatus(path, CacheItem.CacheItemState.READY);
                                broadcastDeleted(path, filePath);
                            } else {
                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    cacheMap.setFlag(path, false);
                    cacheMap.setStatus(path, CacheItem.CacheItemState.READY);
                }
            }

            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String path) {
        if (cacheMap != null) {
            return cacheMap.getItem(path);
        }
        return CacheItem.empty();
    }

    public final boolean isItemTracked(String path) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(path);
        }
        return result;
    }

    public final String getItemPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    public final String getItemKey(String path) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getKey(path);
        }
        return result;
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, without badge, lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaced when null or when it is the shared EMPTY map, so the service always has its own
        // map to write into.
        if (cacheMap == null || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), deleteListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);

            intentFilter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            intentFilter.addAction(FileDownloader.BROADCAST_PROGRESS);
            intentFilter.addAction(FileDownloader.BROADCAST_CANCELLED);
            intentFilter.addAction(FileDownloader.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);

            intentFilter.addAction("com.example.dj_2021_jedag_jedug_offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(AudioCacheSaver.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_2021_jedag_jedug_offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_2021_jedag_jedug_offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the active file; if both are empty, startCacheSaver
            // drops the save.
            if ((cacheFileName == null || cacheFileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED true, the save runs only when isSaveNeeded reports
            // unsaved changes; otherwise it always runs.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isSaveNeeded()) {
                saveCache(cacheFileName);
            }
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; an empty result is dropped by loadCache.
            if ((cacheFileName == null || cacheFileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }
            loadCache(cacheFileName);
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Intent version of startDownload; its return value is ignored here.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // Intent version of deleteItem; its return value is ignored here.
            deleteItem(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
