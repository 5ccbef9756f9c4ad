/*
 * Keeps one CacheItem per key in insertion order, all under the map's own lock, creating an entry
 * on the first write to a key and answering reads of unknown keys with defaults. setFlag holds the
 * number of cached entries to maxSize by clearing the flag of the oldest other cached entries. It
 * deletes their files once the lock is released and reports each through deleteListener, and
 * setStatus reports through statusListener the same way. Files are named from the SHA-1 of the
 * key, and toJson and fromJson give the form AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: an entry for each tracked URI, with its status and whether its file is
 * cached. Past maxSize cached files it deletes the oldest itself.
 */
public class AudioCacheMap {
    /**
     * Called from setFlag, outside the lock, once per evicted entry, with its key, its file path
     * and whether File.delete succeeded.
     */
    interface CacheDeleteListener {
        void onItemDeleted(String fromUri, String toPath, boolean isDeleted);
    }

    /**
     * With maxSize 0, setFlag(key, true) evicts every other cached entry but never the one just
     * flagged.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so the null check and the call see the
     * same value even if another thread swaps it.
     */
    volatile CacheDeleteListener deleteListener;
    volatile AudioCacheApi.CacheStatusListener statusListener;
    private final int maxSize;
    /**
     * LinkedHashMap keeps insertion order, so toJson writes entries in the order they were first
     * tracked and fromJson restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the map's lock; every caller here does, except fromJson, which works on a
     * map no other thread can see yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * An unknown key reports READY without creating an entry.
     */
    synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemState.READY;
    }

    /**
     * The listener runs after the lock is released, so a listener that calls back into this map
     * cannot block on it.
     */
    void setStatus(String key, CacheItem.CacheItemState status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two steps take the lock separately, so a reader in between can see the new progress with
     * the old status.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheItemState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Marks the key's file as cached or not; past maxSize cached files the oldest is deleted. */
    void setFlag(String key, boolean cached) {
        // Evicted entries are collected under the lock, and their files are deleted and reported
        // only after it is released.
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = item(key);
            item.cached = cached;
            // Flagging an already cached entry again refreshes its time, so it becomes the newest
            // and the last to be evicted.
            item.cachedTime = cached ? System.currentTimeMillis() : 0;
            int count = 0;
            for (CacheItem each : items.values()) {
                if (each.cached) count++;
            }
            // count-- compares before it decrements: with maxSize 2 and 3 cached, 3 > 2 evicts one
            // and count becomes 2, then 2 > 2 stops.
            while (count-- > maxSize) {
                CacheItem oldest = null;
                for (CacheItem each : items.values()) {
                    // The entry just changed is never a candidate, so a new download can't evict
                    // itself; the smallest cachedTime wins.
                    if (each.cached && each != item && (oldest == null || each.cachedTime < oldest.cachedTime)) {
                        oldest = each;
                    }
                }
                // No other cached entry is left to evict, as when maxSize is 0 and only the
                // flagged entry is cached.
                if (oldest == null) {
                    break;
                }
                oldest.cached = false;
                // The entry stays tracked with status READY; only its cached flag and its file go.
                oldest.status = CacheItem.CacheItemState.READY;
                evicted.add(oldest);
            }
        }
        for (CacheItem old : evicted) {
            // The path is rebuilt from the key with getFilePath; a partial file at the entry's
            // temp path is not touched.
            String path = getFilePath(old.key);
            boolean deleted = new File(path).delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onItemDeleted(old.key, path, deleted);
            }
        }
    }

    /**
     * An unknown key gets CacheItem.empty() and no entry is created.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Where the key's file lies in the cache directory: a name made from the URI's digest. */
    String getFilePath(String key) {
        String extension = "";
        int slash = key.lastIndexOf('/');
        int dot = key.lastIndexOf('.');
        // The extension is kept only when the last dot follows the last slash and at most four
        // characters follow it: ".../song.mp3" gives ".mp3" (4 ≤ 5) and "x.flac" gives ".flac" (5
        // ≤ 5). "a.b/track" gives none, because its dot lies before the slash.
        if (dot > slash && key.length() - dot <= 5) {
            extension = key.substring(dot);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            // %040x pads the 160-bit digest to exactly 40 hex digits; BigInteger(1, …) reads it as
            // positive so no minus sign appears.
            return new File(getCacheDirectory(), String.format("%040x", new BigInteger(1, digest)) + extension).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // Without a stored temp path the default is the final file path plus ".part", so the two
        // never collide.
        return item != null && item.tempPath != null ? item.tempPath : getFilePath(key) + ".part";
    }

    synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    /** The URI whose file is at the path, or "" when none is tracked there. */
    synchronized String getKey(String path) {
        // Each key's SHA-1 is recomputed on every call, so the lookup grows linearly with the
        // number of tracked keys.
        for (String key : items.keySet()) {
            if (getFilePath(key).equals(path)) {
                return key;
            }
        }
        return "";
    }

    String getCacheDirectory() {
        // Needs AudioPlayerApplication.onCreate to have run, because that is where the static
        // context is set.
        return new File(AudioPlayerApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /** Takes in the other map's entries for keys that this one lacks or holds uncached. */
    void merge(AudioCacheMap other) {
        // Locks the other map first, then this one. Entries are copied by reference, so afterwards
        // both maps hold the same CacheItem objects.
        synchronized (other) {
            synchronized (this) {
                for (CacheItem item : other.items.values()) {
                    CacheItem own = items.get(item.key);
                    // Own entries win unless only the incoming one is cached: own uncached with
                    // other cached is replaced, while both cached or both uncached keep the own
                    // entry.
                    if (own == null || (!own.cached && item.cached)) {
                        items.put(item.key, item);
                    }
                }
            }
        }
    }

    /** The form the saver and loader write to a file and read back. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            // A null tempPath removes the key from the JSONObject instead of writing a value, and
            // fromJson reads that absence back as null.
            array.put(new JSONObject().put("key", item.key).put("status", item.status.name())
                    .put("cached", item.cached).put("progress", item.progress)
                    .put("tempPath", item.tempPath).put("cachedTime", item.cachedTime));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        // A map read from a file starts with no listeners and with AudioCacheService's current
        // maximum size, not a size stored in the file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A key that occurs twice in the array reuses the same entry, so the later object's
            // fields overwrite the earlier one's.
            CacheItem item = map.item(object.getString("key"));
            // A status name that isn't a CacheItemState constant makes valueOf throw
            // IllegalArgumentException rather than JSONException.
            item.status = CacheItem.CacheItemState.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            item.progress = object.getInt("progress");
            // optString with a null fallback returns null when the key is absent, which is what
            // toJson writes for a null tempPath.
            item.tempPath = object.optString("tempPath", null);
            item.cachedTime = object.getLong("cachedTime");
        }
        return map;
    }
}
