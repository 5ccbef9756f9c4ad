package com.garnotia.dj_2021_jedag_jedug_offline;

import android.net.Uri;

/**
 * What the player plays: the URI of a track's audio.
 */
final class PlayableItem {
    final Uri uri;

    PlayableItem(Uri uri) {
        this.uri = uri;
    }
}
