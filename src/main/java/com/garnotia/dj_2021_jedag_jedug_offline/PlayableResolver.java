package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

/**
 * Resolves a playlist's track to what the player plays: a bundled track (a name in res/raw) to its
 * resource URI, a URL to itself.
 */
final class PlayableResolver {
    interface ResultListener {
        void onResolved(PlayableItem item);

        void onError(String message, int errorCode);
    }

    private final Context context;

    PlayableResolver(Context context) {
        this.context = context;
    }

    void resolve(AudioItem item, ResultListener listener) {
        String path = item.path;
        if (path != null && URLUtil.isNetworkUrl(path)) {
            listener.onResolved(new PlayableItem(Uri.parse(path)));
            return;
        }
        int id = path == null || path.isEmpty() ? 0
                : context.getResources().getIdentifier(path, "raw", context.getPackageName());
        if (id == 0) {
            listener.onError(context.getString(R.string.unable_to_play_track, item.title), -1);
        } else {
            listener.onResolved(new PlayableItem(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + id)));
        }
    }
}
