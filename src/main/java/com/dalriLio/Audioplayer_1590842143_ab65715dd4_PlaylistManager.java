package com.dalriLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for managing Playlists in a background thread:
 * loading from files, expanding the current Playlist into a full Playlist using string array
 * resources, and saving Playlists to files.
 *
 * Intents to PlaylistManager include:
 *  - ACTION_LOAD: loads a playlist from a file into the {@link #currentPlaylist}
 *      static variable.
 *  - ACTION_EXPAND: expands the most recently loaded {@link #currentPlaylist} into a full
 *      Playlist using string array resources.
 *  - ACTION_SAVE: saves the most recently loaded {@link #currentPlaylist} to a file.
 *  - ACTION_CANCEL: cancels a running load or expansion.
 *
 *  Status Broadcasts include:
 *
 *  - PLAYLIST_LOADED: fired when a playlist has been loaded.
 *      includes a playlistId extra parameter.
 *  - PLAYLIST_NOT_LOADED: fired when no playlist could be loaded.
 *  - PLAYLIST_SAVED: fired when PlaylistManager has saved the current playlist.
 *  - PLAYLIST_EXPANDED: fired when the expanded playlist is available
 *  - ERROR: broadcast issued when something has gone wrong loading, saving or expanding
 *      a current playlist, or when it was cancelled.
 *
 */
public class Audioplayer_1590842143_ab65715dd4_PlaylistManager extends IntentService {

    // All persistent and broadcast actions have a common prefix
    static final String ACTION_PREFIX = "com.dalriLio.Audioplayer_1590842143_ab65715dd4.PlaylistManager.";
    // All extras have a common prefix
    static final String EXTRA_PREFIX = "com.dalriLio.PlaylistManager.";
    // intent action that will load a playlist from a filename
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // intent action that will expand the currently loaded playlist into a full Playlist.
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // intent action to store the currently loaded playlist in a local file.
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // intent action to cancel loading or expanding.
    static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";

    // extra for specifying the filename of a playlist to load or save.
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // extra for specifying the maximum age of a playlist before it is considered too old to load.
    static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // extra identifying which playlist has been loaded or expanded.
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // extra indicating the playlist status (broadcast on error or when not loaded)
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // extra for passing the resource id of files array
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // extra for passing the resource id of titles array
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // extra for passing the resource id of descriptions array
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // extra for passing the resource id of track_types array
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // extra for saving playlist to file after expansion
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // ACTION_LOAD broadcasts
    // fired when a playlist has been loaded.
    static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // fired when no playlist could be loaded.
    static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // EXPAND broadcasts
    // fired when the current playlist has been expanded.
    static final String PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // SAVE broadcasts
    static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


    // ERROR broadcast action is fired if any operation failed or was cancelled
    static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * The action prefix without its trailing dot, used as the shared preferences file name. For
     * example, "a.b." becomes "a.b".
     */
    private static final String PLAYLIST_SHARED_PREF = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length()-1);
    /**
     * Preference key for the persisted status. readStatus parses its value with valueOf, so only
     * PlaylistStatus names may be written here.
     */
    private static final String STATUS = "STATUS";

    /**
     * The currently loaded Playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcast manager for sending status broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current status of this manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Signals that a load or expand operation has been cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The loader used to read or write playlist files
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The PlaylistExpander used to expand the current playlist
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    /*------------------------------------------------------------------*
     * BOILERPLATE METHODS
     *------------------------------------------------------------------*/

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates a new PlaylistManager with a worker thread to process requests.
     */
    public Audioplayer_1590842143_ab65715dd4_PlaylistManager() {
        super("Audioplayer_1590842143_ab65715dd4_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives single intents and service instances. LOAD and EXPAND
     * replace it, and SAVE writes whatever it holds.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Initialises the broadcastManager so we can send status broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load unless the playlist is being saved, and cancels a running expansion.
     */
    @Override
    public void onDestroy() {

        // A store in SAVING status is left alone, so destroying the service never cancels a write
        // in progress. Only loads and expansions are cancelled here.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called each time new work is added to the worker thread. If the client has requested
     * CANCEL, we flag it, set the state of stores and expanders to cancelled and stop the service.
     * @param intent The intent containing the operation to execute and necessary parameters.
     * @param flags Additional data about the start request.
     * @param startId A unique integer representing this start request.
     * @return The result of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can flag the
        // store, the expander and cancelled while onHandleIntent is still busy on the worker
        // thread. That is why those fields are volatile. The CANCEL intent is still passed on and
        // later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time.
     * @param intent Intent indicating the operation to run and any additional required parameters.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        final String filename;
        final String playlistId;

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms, which is 24 hours. createLoadIntent always sends 0, which
            // turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist loaded = null;

            // A null or empty filename is reported with ERROR and ERROR_LOADING rather than with
            // PLAYLIST_NOT_LOADED.
            if (filename != null && !"".equals(filename)) {
                loaded = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation wins over a successful load. The loaded playlist is dropped and
            // currentPlaylist keeps its previous value.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (loaded != null) {

                // Broadcast to all registered receivers that the playlist has been loaded
                if (loaded != null) {
                    // The loaded playlist is kept in the static currentPlaylist for clients
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast goes out, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = loaded;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;

            } else {

                // Broadcast to all registered receivers that the playlist has not been loaded
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Resources res;
            Playlist playlist;

            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            filename = intent.getStringExtra(EXTRA_FILENAME);
            playlistId = playlist.id;

            // getIntExtra returns 0 for a missing extra, and 0 is not a valid resource id, so
            // callers must pass all four array ids.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            boolean saveAfterExpanding = false;

            // Only the empty string is excluded here. savePlaylist itself turns a null filename
            // into ERROR_SAVING and an ERROR broadcast.
            if (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            Playlist expandedPlaylist = null;
            // A cancel that arrived before expansion started skips building altogether.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null && (res = getResources()) != null) {

                // Held in a field so a CANCEL or onDestroy can cancel it while the tracks are set
                // and built.
                playlistExpander = new Playlist.PlaylistExpander(playlistId, playlist.title);
                if (playlistExpander != null) {

                    // Build up arrays of files, titles, descriptions and types from string array resources
                    String[] files = res.getStringArray(filesId);
                    String[] titles = res.getStringArray(titlesId);
                    String[] descriptions = res.getStringArray(descsId);
                    String[] trackTypes = res.getStringArray(typesId);

                    playlistExpander.subtitle = playlist.subtitle;
                    playlistExpander.author = playlist.author;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.category = playlist.category;
                    expandedPlaylist = playlistExpander
                            .setTracks(files, titles, descriptions, trackTypes)
                            .build();
                }
            }

            // A cancelled expander wins over any built result. Nothing is broadcast as expanded,
            // currentPlaylist is kept, and no save happens.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            if (expandedPlaylist != null) {

                // broadcast to all registered receivers before saving
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced before the broadcast, so receivers and the save that follows both see
                // the expanded playlist.
                currentPlaylist = expandedPlaylist;

                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            // Saving starts only after PLAYLIST_EXPANDED has been sent. It reports its own
            // PLAYLIST_SAVED or ERROR broadcast.
            if (expandedPlaylist != null && saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current, expanded or not. With none loaded, this ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand.
        }
    }


    /*------------------------------------------------------------------*
     * PRIVATE MANAGEMENT HELPERS
     *------------------------------------------------------------------*/

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist loaded = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before the load, so the time spent reading the file is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A maxAge of zero or less disables this check. Otherwise a timestamp in the
                    // future (negative age) or older than maxAge gives STALE and a null result.
                    // For example, maxAge 86400000 with a timestamp 25 hours old gives age
                    // 90000000, which is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) { // too old, or dated in the future
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService. Stale, cancelled or failed
                        // loads return null without notifying it.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Writes playlist to filename. Success sets SAVED and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is set before playlistStore is replaced, so onDestroy never treats this store
            // as a cancellable load.
            setStatus(PlaylistStatus.SAVING);

            // A new loader wraps the playlist for writing
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }

            try {

                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here means the error status and broadcast below are reached only on
                // failure.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is also persisted, so readStatus and the is... helpers can report it from any
     * component without a reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PLAYLIST_SHARED_PREF, MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously and blocks the calling thread until the value is stored.
        editor.commit();
    }


    /*------------------------------------------------------------------*
     * UTILS
     *------------------------------------------------------------------*/

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Falls back to UNKNOWN when nothing has been stored. The stored value outlives the
        // service, so it may describe an operation that has already ended.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PLAYLIST_SHARED_PREF,
                MODE_PRIVATE);

        if (pref != null && pref.contains(STATUS)) {
            final String statusString = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent with max age 0, which skips the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590842143_ab65715dd4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /*------------------------------------------------------------------*
     * BROADCAST HELPERS
     *------------------------------------------------------------------*/

    /**
     * Broadcasts message to anyone listening that a playlist has been stored as a local file.
     */
    private void broadcastSaved(String filename) {

        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @param filename The playlist filename (if filename operation)
     * @param playlistId The playlist Id (if expand op)
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }


}
