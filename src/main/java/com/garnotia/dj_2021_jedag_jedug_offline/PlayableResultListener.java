package com.garnotia.dj_2021_jedag_jedug_offline;

/**
 * Result listener that passes a resolved {@link PlayableItem}
 * for an audio item to the player.
 */
final class PlayableResultListener implements PlayableResolver.ResultListener {
    /**
     * Passes a resolved playable item to the player, and records the failure message for some
     * errors.
     */
    final AudioPlayerActivity player;
    final AudioItem item;

    PlayableResultListener(AudioPlayerActivity player,
                           AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResolved(PlayableItem result) {
        player.applyPlayable(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message; all other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            player.failureMessage = message;
        }
    }
}
