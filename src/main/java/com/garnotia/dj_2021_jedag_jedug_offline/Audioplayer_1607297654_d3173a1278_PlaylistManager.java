/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a file through Playlist.PlaylistFile,
 * checks its age, passes it to AudioService and stores it as the static current playlist; save
 * writes that current playlist; expand builds a new playlist from four string-array resources and
 * can save it afterwards. Every status change is stored in SharedPreferences so other components
 * can poll it through readStatus and the is* helpers. A cancel intent is acted on in
 * onStartCommand on the main thread, which flags the volatile fields that the worker checks.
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

public class Audioplayer_1607297654_d3173a1278_PlaylistManager extends IntentService {
    /**
     * Besides prefixing actions and broadcasts, this string is the name of the SharedPreferences
     * file that holds the status; extras use the separate EXTRA_PREFIX.
     */
    private static final String packagePrefix = "com.example.dj_2021_jedag_jedug_offline.Audioplayer_1607297654_d3173a1278.PlaylistManager";
    private static final String ACTION_LOAD = packagePrefix + ".action.LOAD";
    private static final String ACTION_SAVE = packagePrefix + ".action.SAVE";
    private static final String ACTION_EXPAND = packagePrefix + ".action.EXPAND";
    private static final String ACTION_CANCEL = packagePrefix + ".action.CANCEL";

    private static final String EXTRA_PREFIX = "com.example.dj_2021_jedag_jedug_offline.PlaylistManager.extra";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_EVENT_PREFIX = packagePrefix + ".broadcast";
    public static final String BROADCAST_ERROR = BROADCAST_EVENT_PREFIX + ".ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EVENT_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EVENT_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EVENT_PREFIX + ".PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EVENT_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String STATUS_PREF = "STATUS";
    /**
     * 86400000 ms is 24 hours, used only when a load intent has no max-age extra; createLoadIntent
     * always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name so receivers can tell why a request failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607297654_d3173a1278_PlaylistManager() {
        super("Audioplayer_1607297654_d3173a1278_PlaylistManager");
    }

    /** Creates an intent that can be used to load a specified playlist file; this intent can be passed to startService
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component makes the intent start this service; max age 0 means loadPlaylist
        // accepts a file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1607297654_d3173a1278_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the same preferences file that saveStatusPref writes, so it works from any context
     * without a running service; with no stored key it gives UNKNOWN, and a stored string that is
     * not a constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
        SharedPreferences prefs = ctx.getSharedPreferences(packagePrefix, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return packagePrefix + ".";
    }

    /**
     * Static, so it outlives a single service instance within the process; successful load and
     * expand set it, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist list) {
        Audioplayer_1607297654_d3173a1278_PlaylistManager.currentPlaylist = list;
    }

    /**
     * A null list or a null or empty filename gives ERROR_SAVING and an error broadcast (the
     * filename extra is left out when null); otherwise the status moves SAVING, then SAVED with a
     * saved broadcast, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist list, String filename) {
        if ((list == null)  || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onStartCommand can cancel it; onDestroy leaves it
            // alone while status is SAVING.
            fileLoader = new Playlist.PlaylistFile(list);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new status is in storage before the worker goes on and
     * before a later readStatus call.
     */
    private void saveStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(packagePrefix, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_PREF, newStatus);
    }

    /**
     * Returns null when the read is cancelled, failed, stale, not found or throws. All but a
     * cancel change the status here. For example, with a max age of 86400000, a file stamped
     * 90000000 ms before startTime is STALE. A timestamp later than startTime gives a negative age
     * and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileLoader = new Playlist.PlaylistFile();
        Playlist list = null;
        if (fileLoader != null) {
            try {
                // Taken before open, so the age is measured from when the load started, not from
                // when reading finished.
                long startTime = System.currentTimeMillis();
                fileLoader.open(this, filename);
                // A cancelled read leaves the status untouched and returns null; onHandleIntent
                // then sees isCancelled and reports CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasError()) {
                    // Loading was canceled, return null list (instead of an incomplete one)
                    if (fileLoader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long fileAgeMillis = startTime - fileLoader.timestamp;
                    // A maxAgeMillis of 0 or below skips the age test entirely and goes straight
                    // to load.
                    if ((maxAgeMillis > 0L) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = fileLoader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the list before onHandleIntent sets the current
                        // playlist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(list);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is cancelled unless a save is under way, which is left to
        // finish; a running or pending expander is also cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (fileLoader != null)
                && (fileLoader.isReading() || fileLoader.isWriting())) {
            fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra falls back to the 24-hour default; the value 0 from
                // createLoadIntent disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist list = loadPlaylist(filename, maxAge);
                    // Cancellation wins even if a list came back, since the cancelled flag may be
                    // set after the read finished; the expander checked is whichever one the last
                    // expand in this instance created.
                    if (cancelled
                            || ((fileLoader != null) && fileLoader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (list == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the new list.
                        setCurrentPlaylist(list);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then overwrites it with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist list = getCurrentPlaylist();
                String listId = null;
                // These defaults stay in place when there is no current playlist, and that case
                // ends in ERROR_EXPANDING before they are used.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (list != null) {
                    listId = list.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag true savePlaylist
                    // gets null and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;

                if (list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // A cancel received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(list.id, list.name);
                            if (expander != null) {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise, including for the default
                                // 0, and nothing here catches it.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source list's metadata, id and
                                // name; only the track arrays come from resources.
                                expander.author = list.author;
                                expander.artwork = list.artwork;
                                expander.genre = list.genre;
                                expander.description = list.description;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reaches the expander during expand overrides any result it
                    // produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listId);
                    }
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running request; passing it to super still queues it, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; once stopped, onDestroy runs its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so callers need only a context and no
     * bound service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus st = readStatus(ctx);
        return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus st = readStatus(ctx);
        return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
    }
}
