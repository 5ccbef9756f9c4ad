/*
 * Lists the current playlist's tracks and acts on taps. On start it registers for
 * PlaylistManager's local broadcasts and asks for the saved playlist. When none was saved it
 * builds and expands the app's own playlist, and it refills the list on each loaded or expanded
 * broadcast. A tap resolves the track through PlayableResolver and starts AudioService with the
 * result. A long press shows a progress dialog, resolves the track, reads a local file's tags on a
 * worker thread and posts the outcome back through a main-thread handler; the track fields and
 * trackInfoView are what those callbacks, refreshTrackViews and onCreateDialog share.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's start: lists the tracks of its playlist, plays a tapped track and
 * shows a long-pressed track's tags in a dialog.
 */
public class AudioPlayerActivity extends Activity {
    /** The track info dialog, and the progress dialog shown while the info is read. */
    static final int DIALOG_TRACK_INFO = 2, DIALOG_READING = 3;

    /**
     * Set by an error callback while resolve runs; play clears it first, so a stale message from
     * an earlier tap is never shown.
     */
    String failureMessage;
    /**
     * The values the track info dialog shows; clearTrackFields resets every one of them to ""
     * before each fill.
     */
    String trackTitle = "", trackArtist = "", trackAlbum = "", trackYear = "", trackGenre = "", trackPath = "";
    /**
     * True once the fields for the current track are filled and shown, false again after
     * clearTrackFields.
     */
    boolean infoLoaded;

    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Bound to the main looper, so runnables posted from the TrackInfoReader thread touch views on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Null until the track info dialog is first created; refreshTrackViews and resetTrackState do
     * nothing while it is null.
     */
    private View trackInfoView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts reach it only while the
     * activity exists.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the else branch; NOT_LOADED leads to an expand, whose
            // EXPANDED broadcast then fills the list.
            if (PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
                // No saved playlist: make the app's own and expand it with the bundled tracks.
                PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                startService(PlaylistManager.createExpandIntent(AudioPlayerActivity.this, getString(R.string.playlist_file),
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_types, true));
            } else if (PlaylistManager.getCurrentPlaylist() != null) {
                // The list is replaced rather than appended to, so a repeated broadcast never
                // duplicates tracks; with no current playlist the broadcast is ignored.
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        RecyclerView list = (RecyclerView) findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.track_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The item is captured when the row is bound, and rebinding a recycled row
                // replaces both listeners with ones for its new track.
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(R.id.track_name)).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        play(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showTrackInfo(item);
                        // Returning true consumes the long press, so the click listener doesn't
                        // also start playback.
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        list.setAdapter(adapter);

        // The receiver is registered before the load service starts, so the result broadcast
        // cannot arrive before anyone is listening.
        IntentFilter filter = new IntentFilter(PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
        // An intent matches only if every one of its categories is in the filter, so this lets
        // broadcasts that add CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Only a message stored before resolve returns gets a toast; an error reported later is not
     * shown by this method.
     */
    void play(AudioItem item) {
        failureMessage = null;
        new PlayableResolver(this).resolve(item, new PlayableResultListener(this, item));
        if (failureMessage != null) {
            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Hands the resolved track to AudioService to play. */
    void applyPlayable(AudioItem item, PlayableItem playable) {
        // The resolved URI travels as the intent's data and the playlist path as EXTRA_TRACK_PATH,
        // so AudioService gets both.
        startService(new Intent(AudioService.ACTION_PLAY, playable.uri, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_PATH, item.path));
    }

    /** Shows the progress dialog, then reads the track's tags off the main thread. */
    void showTrackInfo(final AudioItem item) {
        // The progress dialog stays up until one of the posted runnables removes it.
        showDialog(DIALOG_READING);
        new PlayableResolver(this).resolve(item, new PlayableResolver.ResultListener() {
            @Override
            public void onResolved(final PlayableItem playable) {
                // http and https URIs skip tag reading.
                if (URLUtil.isNetworkUrl(playable.uri.toString())) {
                    // The tags of a remote track aren't read: only its title and path are shown.
                    handler.post(new ApplyTrackInfoRunnable(AudioPlayerActivity.this, item));
                    return;
                }
                // Reading tags can take a while, so it runs on its own thread and only the results
                // are posted back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readTrackInfo(item, playable.uri);
                    }
                }, "TrackInfoReader").start();
            }

            @Override
            public void onError(String message, int errorCode) {
                // Posted through the main-thread handler, so the dialog removal and toast run on
                // the UI thread whichever thread reports the error.
                handler.post(new TrackInfoErrorRunnable(AudioPlayerActivity.this));
            }
        });
    }

    private void readTrackInfo(AudioItem item, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // info is null only when all four tags are missing; a file with just a title still
            // gets a TrackInfo with the other three null.
            final TrackInfo info = title == null && artist == null && album == null && year == null
                    ? null : new TrackInfo(title, artist, album, year);
            final TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
            // The listener is built here on the worker thread but only called from the posted
            // runnable, on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(info);
                }
            });
        } catch (RuntimeException e) {
            // setDataSource and extractMetadata report failures as runtime exceptions, which end
            // in the error runnable instead of killing the reader thread.
            handler.post(new TrackInfoErrorRunnable(this));
        } finally {
            try {
                // release runs on success and failure alike, and its own exception is only logged,
                // so it never replaces a result already posted.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void clearTrackFields() {
        trackTitle = trackArtist = trackAlbum = trackYear = trackGenre = trackPath = "";
        infoLoaded = false;
    }

    /** Scrolls the track info dialog back to its top, for the next track's info. */
    void resetTrackState() {
        if (trackInfoView != null) {
            // Scrolling to (0, 0) shows the top of the reused view when a new track is opened.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** Puts the track fields in the track info dialog's views. */
    void refreshTrackViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(trackTitle);
        ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(trackArtist);
        ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(trackAlbum);
        ((TextView) trackInfoView.findViewById(R.id.track_year)).setText(trackYear);
        ((TextView) trackInfoView.findViewById(R.id.track_genre)).setText(trackGenre);
        ((TextView) trackInfoView.findViewById(R.id.track_path)).setText(trackPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // onCreateDialog runs once per id until removeDialog, so later showDialog calls reuse
            // this view, and refreshTrackViews keeps it current.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            refreshTrackViews();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_READING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            // The reading time is unknown, so no progress value is ever set.
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Ids other than the two above fall through to the platform default.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_rate) {
            new GooglePlayLink().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Receives the resolved item for an audio item and passes it on to the activity.
     * Error messages with codes -3 and -1 are stored in the activity.
     */
    static final class ResolvedPlayableListener implements PlayableResolver.ResultListener
    {
        final AudioPlayerActivity player;
        final AudioItem audioItem;

        ResolvedPlayableListener( AudioPlayerActivity player,
            final AudioItem audioItem )
        {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResolved(PlayableItem item)
        {
            player.applyPlayable( audioItem, item );
        }

        @Override
        public final void onError(String errMsg, int errCode)
        {
            // Only these two codes are stored for play to show; any other code leaves
            // failureMessage null and no toast appears.
            if ( ( errCode == -3 ) || ( errCode == -1 ) )
            {
                player.failureMessage = errMsg;
            }
        }
    }

    /** Called with the obtained track info (may be null); fills the activity's fields and shows the track info dialog.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener
    {
        final AudioPlayerActivity player;
        final AudioItem audioItem;

        TrackInfoDialogListener( AudioPlayerActivity player,
            final AudioItem audioItem )
        {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The reading dialog is removed first, so it is gone before the track info dialog is
            // shown below.
            player.removeDialog( DIALOG_READING );
            // Clearing also resets trackYear, which this listener never sets, so the year always
            // shows empty here.
            player.clearTrackFields();

            // fill fields with information from the track info object

            player.trackTitle = audioItem.title;

            // With null info every tag field is set to ""; otherwise the values come straight from
            // TrackInfo, so a missing tag stays null.
            if ( trackInfo != null )
            {
                player.trackTitle = trackInfo.title;
                player.trackArtist = trackInfo.artist;
                player.trackAlbum = trackInfo.album;
            }
            else
            {
                player.trackTitle = "";
                player.trackArtist = "";
                player.trackAlbum = "";
            }

            player.trackGenre = "";
            // The path shown is the playlist item's path, not the resolved URI.
            player.trackPath = audioItem.path;

            // infoLoaded is set between these two calls, and the track info dialog is shown
            // only after every field is filled.
            player.refreshTrackViews();
            player.infoLoaded = true;
            player.resetTrackState();

            // On the first call this creates the dialog through onCreateDialog, which inflates
            // trackInfoView and fills it from the fields just set.
            player.showDialog( DIALOG_TRACK_INFO );
        }
    }

    /** Shows the track info dialog for an audio item with empty track details.
     */
    static final class BlankTrackInfoRunnable implements Runnable
    {
        final AudioPlayerActivity player;
        final AudioItem audioItem;

        BlankTrackInfoRunnable( AudioPlayerActivity player,
            final AudioItem audioItem )
        {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            // Same steps as the track-info callback, but resetTrackState runs before the fields are filled
            // rather than after.
            player.removeDialog( DIALOG_READING );
            player.clearTrackFields();
            // The scroll reset runs while trackInfoView still holds the previous track's text; the
            // fields are filled afterwards.
            player.resetTrackState();

            // Every tag field ends up "", so only the path identifies the track in the dialog.
            player.trackTitle = audioItem.title;

            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";

            player.trackGenre = "";
            player.trackPath = audioItem.path;

            // The views are refreshed only if the dialog was created before; otherwise
            // onCreateDialog fills them when showDialog runs.
            player.refreshTrackViews();
            player.infoLoaded = true;

            player.showDialog( DIALOG_TRACK_INFO );
        }
    }

    /** Reports that the track info could not be obtained.
     */
    static final class TrackInfoFailedRunnable implements Runnable
    {
        final AudioPlayerActivity player;

        TrackInfoFailedRunnable( AudioPlayerActivity player )
        {
            this.player = player;
        }

        @Override
        public final void run()
        {
            // The reading dialog is removed before the toast, as in the other track-info callbacks.
            player.removeDialog( DIALOG_READING );
            // The activity itself is the toast's context, so this runnable must run on the main
            // thread, as the handler ensures.
            Toast.makeText( player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG ).show();
        }
    }
}
