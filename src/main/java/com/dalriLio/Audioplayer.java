/*
 * Each subclass ties this screen to one PlaylistManager service and its static current playlist,
 * and supplies the action prefix, load intent and result listener. onCreate shows the current
 * playlist at once or starts a load, and the manager answers with a local broadcast. On
 * PLAYLIST_NOT_LOADED the receiver installs an empty playlist and requests an expansion that is
 * then saved. A track tap starts an ItemResolver whose listener reports back through onItemResult.
 * That runs a background metadata lookup raced against a timeout, and the two cancel methods let
 * each callback stop the other.
 */
package com.dalriLio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen the Audioplayer_* activities share: it lists the tracks of its
 * PlaylistManager's current playlist, loading the playlist file or, when there is none, expanding
 * a seed playlist from the track arrays. A tap on a track shows dialog 3 while the track is
 * fetched through the AudioCacheService and its metadata read, then the track info in dialog 2.
 */
public abstract class Audioplayer extends Activity {
    /**
     * Milliseconds the metadata lookup may take before the timeout callback runs: 10000 is ten
     * seconds.
     */
    static final int TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Backs the adapter; showTracks refills it and then notifies the adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final Handler handler = new Handler();
    private RecyclerView.Adapter<TrackHolder> adapter;
    private View trackInfoView;
    private AudioCacheService cacheService;
    private TrackInfoLookup trackInfoLookup;
    /**
     * The runnable last posted to handler, kept so cancelTrackInfoTimeout can remove it.
     */
    private Runnable trackInfoTimeout;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each subclass gets its own cache file named after its class, for example
            // Audioplayer_1590841212_4976de4d69.cache.
            cacheService.selectCache(getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall through to the else branch, which
            // shows the manager's current playlist rather than anything carried by the intent.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Installing an empty playlist first means getCurrentPlaylist no longer returns
                // null, so an activity created while the expansion runs shows the empty list
                // instead of starting another load.
                setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
                // Explicit intent to the subclass's manager; the resource arrays name the files,
                // titles, descriptions and types to expand into tracks.
                final Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null, Audioplayer.this, getPlaylistManager());
                expand.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", getPlaylistFilename());
                expand.putExtra("com.dalriLio.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
                expand.putExtra("com.dalriLio.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
                expand.putExtra("com.dalriLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra("com.dalriLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra("com.dalriLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    abstract String getActionPrefix();

    abstract Class<? extends Service> getPlaylistManager();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract ItemResolver.ResultListener createResultListener(AudioItem item);

    /**
     * For example Audioplayer_1590841212_4976de4d69.playlist; the same name is used to load and to
     * save after expanding.
     */
    String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // Inflated once with no parent and reused as the body of dialog 2, so showTrackInfo fills
        // the same views each time.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        final RecyclerView trackList = findViewById(R.id.track_list);
        // Two columns on a wide screen, one otherwise.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, ScreenUtils.isWideScreen(this) ? 2 : 1));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        // The receiver is registered before any load is started below, so the manager's reply
        // cannot arrive before something is listening.
        final IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        final Playlist playlist = getCurrentPlaylist();
        if (playlist != null)
            showTracks(playlist);
        else
            startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Stopping the pending timeout and lookup first keeps their callbacks from running against
        // this destroyed activity.
        cancelTrackInfoTimeout();
        cancelTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showTracks(final Playlist playlist) {
        tracks.clear();
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    final void onTrackClicked(final AudioItem item) {
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
        showDialog(3);
        // For Audioplayer_1590841212_4976de4d69, the listener's onResult leads back to
        // onItemResult.
        new ItemResolver(this, cacheService, item, createResultListener(item)).resolve();
    }

    /**
     * With a local file, reads its track info with onInfo and posts onTimeout in case that takes
     * too long; without one, runs onFailure.
     */
    final void onItemResult(final ItemResult result, final TrackInfoCallback onInfo, final Runnable onTimeout, final Runnable onFailure) {
        if (result == null || result.localPath == null) {
            // runOnUiThread runs onFailure at once when already on the main thread, and posts it
            // there otherwise.
            runOnUiThread(onFailure);
            return;
        }
        // cancel(true) on an earlier AsyncTask keeps its onPostExecute from running, so only the
        // newest lookup reports back.
        cancelTrackInfoLookup();
        trackInfoLookup = new TrackInfoLookup(onInfo);
        trackInfoLookup.execute(result.localPath);
        cancelTrackInfoTimeout();
        trackInfoTimeout = onTimeout;
        // handler was created on the main thread along with the activity, so onTimeout runs there
        // after TRACK_INFO_TIMEOUT_MILLIS unless it is removed first.
        handler.postDelayed(onTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    }

    final void showTrackInfo(final String title, final String artist, final String album, final String genre, final String comment, final String detail) {
        ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(title);
        ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(artist);
        ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(album);
        ((TextView) trackInfoView.findViewById(R.id.track_genre)).setText(genre);
        ((TextView) trackInfoView.findViewById(R.id.track_comment)).setText(comment);
        ((TextView) trackInfoView.findViewById(R.id.track_detail)).setText(detail);
    }

    final void cancelTrackInfoTimeout() {
        if (trackInfoTimeout != null)
            handler.removeCallbacks(trackInfoTimeout);
        trackInfoTimeout = null;
    }

    final void cancelTrackInfoLookup() {
        if (trackInfoLookup != null)
            trackInfoLookup.cancel(true);
        trackInfoLookup = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: showDialog builds each id once and reuses it until removeDialog
        // discards it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            final android.app.ProgressDialog progress = new android.app.ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads artist, album and genre of a local file off the main thread.
     */
    static final class TrackInfoLookup extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;

        TrackInfoLookup(final TrackInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(final String... paths) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A bad or unreadable path throws a RuntimeException such as
                // IllegalArgumentException, which turns into a null TrackInfo for the callback.
                retriever.setDataSource(paths[0]);
                // extractMetadata returns null for any tag the file lacks, so each of these fields
                // may be null.
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left to release.
                }
            }
        }

        @Override
        protected void onPostExecute(final TrackInfo trackInfo) {
            // Runs on the main thread, and only if the task was not cancelled.
            callback.onTrackInfo(trackInfo);
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.track_item_title);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            // item is captured at bind time; a rebind after showTracks replaces this click
            // listener.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onTrackClicked(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
