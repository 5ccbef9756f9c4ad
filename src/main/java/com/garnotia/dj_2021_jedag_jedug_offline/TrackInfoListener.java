package com.garnotia.dj_2021_jedag_jedug_offline;

/**
 * Receives the tags read off a track, or null when it has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
