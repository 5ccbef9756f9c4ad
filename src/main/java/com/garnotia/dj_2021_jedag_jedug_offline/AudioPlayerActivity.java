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
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_READING = 3;

    String failureMessage;
    String trackTitle = "", trackArtist = "", trackAlbum = "", trackYear = "", trackGenre = "", trackPath = "";
    boolean infoLoaded;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private View trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
                // No saved playlist: make the app's own and expand it with the bundled tracks.
                PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                startService(PlaylistManager.createExpandIntent(AudioPlayerActivity.this, getString(R.string.playlist_file),
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_types, true));
            } else if (PlaylistManager.getCurrentPlaylist() != null) {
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

        IntentFilter filter = new IntentFilter(PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    void play(AudioItem item) {
        failureMessage = null;
        new PlayableResolver(this).resolve(item, new PlayableResultListener(this, item));
        if (failureMessage != null) {
            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Hands the resolved track to AudioService to play. */
    void applyPlayable(AudioItem item, PlayableItem playable) {
        startService(new Intent(AudioService.ACTION_PLAY, playable.uri, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_PATH, item.path));
    }

    /** Shows the progress dialog, then reads the track's tags off the main thread. */
    void showTrackInfo(final AudioItem item) {
        showDialog(DIALOG_READING);
        new PlayableResolver(this).resolve(item, new PlayableResolver.ResultListener() {
            @Override
            public void onResolved(final PlayableItem playable) {
                if (URLUtil.isNetworkUrl(playable.uri.toString())) {
                    // The tags of a remote track aren't read: only its title and path are shown.
                    handler.post(new ApplyTrackInfoRunnable(AudioPlayerActivity.this, item));
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readTrackInfo(item, playable.uri);
                    }
                }, "TrackInfoReader").start();
            }

            @Override
            public void onError(String message, int errorCode) {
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
            final TrackInfo info = title == null && artist == null && album == null && year == null
                    ? null : new TrackInfo(title, artist, album, year);
            final TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(info);
                }
            });
        } catch (RuntimeException e) {
            handler.post(new TrackInfoErrorRunnable(this));
        } finally {
            try {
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
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            refreshTrackViews();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_READING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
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
            new Googleplay_1607298837_e9e0aab384().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
