package com.garnotia.dj_2021_jedag_jedug_offline;

/**
 * One cached URI's entry in the audio cache index.
 */
public final class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    CacheItemState status = CacheItemState.READY;
    /** Set when the file is downloaded, cleared when it is deleted. */
    boolean cached;
    int progress;
    String tempPath;
    /** When the file was cached, to find the oldest. */
    long cachedTime;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
