/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in a volatile field and also commits it to private shared preferences, so readStatus
 * and the isLoading, isExpanding and isSaving helpers can query progress from any context. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save then
 * read as their input. A cancel intent is handled in onStartCommand on the calling thread, setting
 * a flag and cancelling the active loader or expander while the worker is still busy.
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

public class PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.example.dj_2021_jedag_jedug_offline.Audioplayer_1607295520_aef0c7790c.PlaylistManager.";
    static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String PREFS_NAME = "com.example.dj_2021_jedag_jedug_offline.Audioplayer_1607295520_aef0c7790c.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.example.dj_2021_jedag_jedug_offline.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Default age limit of one day (24 × 60 × 60 × 1000 ms), used only when a load intent carries
     * no age extra; createLoadIntent always sets 0, which turns the limit off.
     */
    private static final int MAX_AGE_MILLISECS = 86400000;
    /**
     * Shared by all instances of the service: set only after a successful load or expand, and read
     * as the source for expand and save.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives, a later load with a file name or an expand
     * of an existing playlist in this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audioplayer_1607295520_aef0c7790c_PlaylistManager");
    }

    /**
     * Creates an intent that loads the named playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // Zero disables the age check in loadPlaylist; without this extra, onHandleIntent would
        // fall back to the one-day MAX_AGE_MILLISECS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates an intent that expands the current playlist with the tracks of four string arrays,
     * saving the result to the named file afterwards when asked.
     */
    static Intent createExpandIntent(Context context, String file, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // The file name is stored even when saving is off; onHandleIntent then leaves it unused.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the stored status is visible to readStatus
                // before the next step of the request runs.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds broadcasts from this instance; the stored copy serves callers that only
        // have a context.
        putStatus(PREFS_STATUS, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Loads an instance of @see Playlist from the named file.
     * @param file Name of the file.
     * @param maxAgeMillis Maximum age of the stored playlist in
     *             milliseconds; older instances are not loaded.
     *             Values less than or equal to zero mean no limit.
     * @return The loaded playlist, {@code null} if no such file was found, the stored
     *      playlist was older than {@code maxAgeMillis} or it could not be loaded.
     * @see Playlist.PlaylistFile#timestamp
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis)
    {
        Playlist playlist = null;
        // The loader is kept in a field, not a local, so onStartCommand and onDestroy can mark it
        // cancelled while open or load is running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before opening the file, so time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, file);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // Example with the one-day limit 86400000: a playlist stored 90000000 ms ago
                    // is over the limit and gives STALE; a timestamp in the future gives a
                    // negative age, also STALE unless the limit is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    // A cancelled loader leaves the status at LOADING and returns null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from a read failure so the not-loaded broadcast can
                // carry NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so other components can check progress through shared preferences without a reference
     * to the service; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void sendErrorBroadcast(String file, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every failure kind shares this one action, so receivers learn the reason from the status
        // name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String file)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist or a null or empty file name skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now points at the writer, so a cancel intent during the save can
            // reach it; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(file);
                // Returning here skips the shared failure path below, which an IOException reaches
                // after its stack trace is printed.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(file, null);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand request
        // builds a new playlist and may then save it.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; the manager is created here because
        // onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; a read or write under any other status is
        // cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        // An expander that is running or already done is cancelled, which the expand branch
        // detects through isCancelled.
        if (expander != null && (expander.isRunning() || expander.isDone()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles intent actions.
     * @param intent The intent. Extras:
     *   <ul>
     *     <li>{@link PlaylistManager#EXTRA_FILENAME}: Name of the file to load or save.</li>
     *     <li>{@link PlaylistManager#EXTRA_MAX_AGE_MILLISECS}: Maximum age of the stored playlist
     *        in milliseconds; older instances are not loaded.
     *        Values less than or equal to zero mean no limit.
     *        Used for {@link PlaylistManager#ACTION_LOAD} only.</li>
     *     <li>{@link PlaylistManager#EXTRA_FILES_RES_ID}: ID of the file names string array
     *        resource. Used for {@link PlaylistManager#ACTION_EXPAND} only.</li>
     *     <li>{@link PlaylistManager#EXTRA_TITLES_RES_ID}: ID of the title strings resource.
     *        Used for {@link PlaylistManager#ACTION_EXPAND} only.</li>
     *     <li>{@link PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID}: ID of the track description strings resource.
     *        Used for {@link PlaylistManager#ACTION_EXPAND} only.</li>
     *     <li>{@link PlaylistManager#EXTRA_TRACK_TYPES_RES_ID}: ID of the track types resource.
     *        Used for {@link PlaylistManager#ACTION_EXPAND} only.</li>
     *     <li>{@link PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING}: If true, save playlist after
     *        expanding. Used for {@link PlaylistManager#ACTION_EXPAND} only.</li>
     *   </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (file != null && !"".equals(file)) {
                    playlist = loadPlaylist(file, maxAgeMillis);
                    // A cancelled loader is reported as a cancelled load, not as a playlist that
                    // was not loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist already sees it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Even a playlist that was read successfully is dropped here and never
                        // becomes current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(file, null);
                    }
                } else {
                    // A missing or empty file name is an error; the broadcast carries no file name
                    // when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading and isSaving both report true while the
                // playlist is built.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into p, so a later setCurrentPlaylist call does
                // not change the source mid-expansion or the id in its error broadcasts.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String sourceId = p.id;
                    Playlist playlistShallowCopy = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off even when the extra asks for it.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, p.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source id and name and receives its
                            // description, artwork, author and genre, so the rebuilt playlist
                            // keeps the source's metadata while taking its tracks from the four
                            // string arrays.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = p.description;
                                expander.artwork = p.artwork;
                                expander.author = p.author;
                                expander.genre = p.genre;
                                playlistShallowCopy = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourceId);
                    } else if (playlistShallowCopy != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the copy becomes current and is
                        // broadcast; a requested save comes last and sends its own saved or error
                        // broadcast, moving the status on from EXPANDED.
                        AudioService.onPlaylistExpanded(playlistShallowCopy);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlistShallowCopy);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistShallowCopy.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (save) {
                            savePlaylist(playlistShallowCopy, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, sourceId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; a load or earlier
                    // expand must have succeeded first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even when savePlaylist then finds no playlist or file name and
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Handled here on the main thread because onHandleIntent runs queued intents one
                // by one, so a cancel queued behind a running load or expand would only arrive
                // after it ends.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued like any other; onHandleIntent
        // matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
