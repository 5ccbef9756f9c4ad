/*
 * Declares what a client bound to the cache can ask of it: starting, cancelling and deleting the
 * download of a URI, choosing or preloading the cache file, asking whether a path is cached or
 * tracked, mapping between keys and paths, and setting an item's progress, status and flag.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.PendingIntent;

/**
 * The audio cache's calls for clients bound to AudioCacheService.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap.setStatus calls this listener with the entry's key, after the new status is
     * stored and outside the map's lock.
     */
    interface CacheStatusListener {
        void onStatusChanged(String path, CacheItem.CacheItemState status);
    }

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean isOverwriteRequested, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteItem(String path);

    void setCacheFileByName(String cacheFileName);

    void preloadFile(String cacheFileName);

    boolean isItemCached(String path);

    boolean isItemTracked(String path);

    CacheItem getCacheItem(String path);

    String getItemPath(String key);

    String getItemKey(String path);

    String getCacheDirectory();

    void setItemProgress(String path, int progress);

    void setItemProgressAndStatus(String path, int progress, CacheItem.CacheItemState status);

    void setItemStatus(String path, CacheItem.CacheItemState status);

    void setItemFlag(String path, boolean isDirty);
}
