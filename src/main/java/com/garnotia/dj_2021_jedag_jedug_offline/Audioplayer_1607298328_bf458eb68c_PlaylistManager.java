/*
 * An IntentService that loads a saved playlist from a file, builds an expanded playlist from
 * string-array resources, and saves playlists back to a file, handling each queued request on its
 * worker thread one at a time. Every step records a PlaylistStatus in a volatile field and in
 * shared preferences, so other components can poll it through readStatus and the isX helpers.
 * Results go out as local broadcasts whose actions start with getActionPrefix(). The current
 * playlist lives in a static field: a successful LOAD or EXPAND replaces it, and SAVE and EXPAND
 * read it. CANCEL is acted on at once in onStartCommand, which flags the running loader or
 * expander, and onHandleIntent checks those flags after the work returns.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607298328_bf458eb68c_PlaylistManager extends IntentService {
    /**
     * Private shared-preferences file holding the status, so the last status stays readable after
     * this service instance is gone.
     */
    private static final String PREFS_NAME =
            "com.garnotia.dj_2021_jedag_jedug_offline.Audioplayer_1607298328_bf458eb68c.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Intent actions dispatched in onHandleIntent; each begins with getActionPrefix().
     */
    private static final String LOAD =
            "com.garnotia.dj_2021_jedag_jedug_offline.Audioplayer_1607298328_bf458eb68c.PlaylistManager.action.LOAD";
    private static final String EXPAND =
            "com.garnotia.dj_2021_jedag_jedug_offline.Audioplayer_1607298328_bf458eb68c.PlaylistManager.action.EXPAND";
    private static final String SAVE =
            "com.garnotia.dj_2021_jedag_jedug_offline.Audioplayer_1607298328_bf458eb68c.PlaylistManager.action.SAVE";
    private static final String CANCEL =
            "com.garnotia.dj_2021_jedag_jedug_offline.Audioplayer_1607298328_bf458eb68c.PlaylistManager.action.CANCEL";

    /**
     * Suffixes joined to getActionPrefix() to form the actions of the local broadcasts this
     * service sends.
     */
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts; STATUS carries a
     * PlaylistStatus name.
     */
    private static final String FILENAME =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING =
            "com.garnotia.dj_2021_jedag_jedug_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a saved playlist: one day
    private static final long MAX_AGE_IN_MILLISECS = 86400000L;

    /**
     * Receivers must match broadcast actions built from this prefix, for example prefix +
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.garnotia.dj_2021_jedag_jedug_offline.Audioplayer_1607298328_bf458eb68c.PlaylistManager.";
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which only applies when the age is
     * greater than zero, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(LOAD, null, context,
                Audioplayer_1607298328_bf458eb68c_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives the service instance and other classes can read it through
     * getLoadedPlaylist while no service is running.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread, and both sides read or change these fields.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * The last value passed to updateStatus; broadcastError and the not-loaded broadcast copy it
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1607298328_bf458eb68c_PlaylistManager() {
        super("Audioplayer_1607298328_bf458eb68c_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
     * written by any instance, parsed with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    
    
    /**
     * Reads the persisted value rather than a service field, so any component with a
     * ContextWrapper can call it without holding the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Calling cancel's logic, even if cancelled sent already:
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as CANCEL arrives, even while a LOAD or EXPAND
            // is still running on the worker thread, so the flags set here are visible to the
            // checks made after the work returns.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // When the extra is absent the default of one day applies; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        MAX_AGE_IN_MILLISECS);
                // A null filename produces an error broadcast without a FILENAME extra, and an
                // empty one produces the extra as an empty string.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, so a load cancelled
                    // midway reports CANCELLED_LOADING even if a playlist was read, and
                    // loadedPlaylist keeps its old value.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist here means loadPlaylist left the status at STALE,
                        // NOT_FOUND or ERROR_LOADING. That status goes out with the broadcast so
                        // receivers can tell these cases apart.
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() +
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS, status.name());
                            broadcast.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() +
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so a receiver
                            // calling getLoadedPlaylist sees the new playlist; the broadcast
                            // itself carries only its id.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(FILENAME, filename);
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    // A missing resource-id extra reads as 0.
                    final int fileNamesId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Only an empty string blocks saving here; a null filename still lets the flag
                    // through, and savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(filename)) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        final Resources res = getResources();
                        // If no Resources are available, expandedPlaylist stays null and the
                        // result is ERROR_EXPANDING unless the service was cancelled.
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(fileNamesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(typesId);

                                // These fields are copied from the loaded playlist so the expanded
                                // playlist keeps them; expand then takes the four resource arrays
                                // and build() yields the new playlist.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;

                                expandedPlaylist = expander.
                                        expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built result, so a cancelled expansion
                    // never replaces loadedPlaylist; the !cancelled test stops ERROR_EXPANDING
                    // from following the CANCELLED_EXPANDING broadcast already sent above.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first and loadedPlaylist is replaced before the
                        // broadcast, so receivers see the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() +
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs at once on the same worker thread, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (SAVE.equals(action)) {
                // With no loaded playlist, or with a null or empty filename, savePlaylist ends in
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(FILENAME));
            }
            else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The new PlaylistFile is stored in loader so a CANCEL or onDestroy can reach it during the
     * write. Success returns early after the SAVED broadcast; null or empty input, or an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before persisting, and every caller sends its broadcast afterwards, so
     * broadcastError picks up the new status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored value is already in place
     * when the following broadcast reaches a receiver that calls readStatus.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * STATUS comes from the current field, so callers must call updateStatus first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null unless the file opens without error, is not cancelled and is fresh enough. For
     * example, with maxAgeMillisecs 86400000 and a file saved 90000000 ms ago, the age exceeds the
     * limit, the status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age and is also STALE. The time is taken before open, so time spent opening does
     * not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open leaves the loader cancelled without an error, no status is written here,
                // and onHandleIntent reports CANCELLED_LOADING through loader.isCancelled().
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.timestamp;
                    // A saved playlist older than the allowed age is not used
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.load(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
                    
        return playlist;
    }

    /**
     * Lets other classes replace the shared playlist that SAVE and EXPAND work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1607298328_bf458eb68c_PlaylistManager.loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return Audioplayer_1607298328_bf458eb68c_PlaylistManager.loadedPlaylist;
    }

}
