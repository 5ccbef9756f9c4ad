/*
 * Holds a track's title, artist, album and year as final strings set once by the constructor; the
 * year is kept as text, not as a number.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

/**
 * The tags read off a track.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
