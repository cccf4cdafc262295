/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * outcome as a local broadcast. That work is loading from a file, expanding the loaded playlist
 * with tracks from string-array resources, and saving. Each step and its result is kept in the
 * status field and under the STATUS key in private shared preferences, so the static query methods
 * can read it from any context. The most recently loaded or expanded playlist sits in a static
 * field that callers reach through the static accessors, and EXPAND and SAVE act on it, so a LOAD
 * or setLoadedPlaylist must come first. A CANCEL intent is handled at once in onStartCommand by
 * flagging the running loader or expander, and the worker checks those flags after each step.
 */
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

public class Audioplayer_1590841775_a35f262b0f_PlaylistManager extends IntentService
{

    /**
     * IntentService needs a no-argument constructor; the name passed to the base class names its
     * worker thread.
     */
    public Audioplayer_1590841775_a35f262b0f_PlaylistManager ()
    {
        super("Audioplayer_1590841775_a35f262b0f_PlaylistManager");
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE act on; being static, it applies to
     * whichever service instance handles the next intent.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Used for every result broadcast, which stays inside this app's process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel a running load or save unless the status is SAVING,
    // and cancel a running expansion.
    @Override
    public void onDestroy ()
    {
        // While saving, the loader field holds the loader built by savePlaylist, so a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (builder != null)
        {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Check for CANCEL action and stop any running work.
        if (intent != null && "com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The CANCEL intent is still handed to the base class, which queues it; onHandleIntent
        // then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the single worker thread for each queued intent in arrival order, so a LOAD,
     * EXPAND and SAVE sent in that order run one after another.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.action.LOAD".equals(action))
            {
                // Load
                setStatus(PlaylistStatus.LOADING);
                // A null or empty filename takes the else branch below, with ERROR_LOADING and an
                // error broadcast.
                String filename = intent.getStringExtra("com.dalriLio.PlaylistManager.extra.FILENAME");
                // Maximum age, one day by default
                long maxAge = intent.getLongExtra("com.dalriLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = this.loadPlaylist(filename, maxAge); // Sets status
                    // Cancellation is tested before success, so a playlist returned just as CANCEL
                    // arrived is dropped and an error broadcast with CANCELLED_LOADING is sent
                    // instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) // Successful
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed, stale
                            // or cancelled load leaves the previous one in place.
                            loadedPlaylist = playlist;
                            i.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.dalriLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.localBroadcastManager.sendBroadcast(i);
                        }
                    }
                    else // Didn't succeed
                    {
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra holds the enum name, which lets the receiver tell the
                        // cause apart.
                        i.putExtra("com.dalriLio.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
                        this.localBroadcastManager.sendBroadcast(i);
                    }
                }
                else // No filename
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a setLoadedPlaylist call from another thread during
                // the expansion does not change which playlist is expanded.
                final Playlist loaded = loadedPlaylist;
                if (loaded != null)
                {
                    Playlist playlist = null;
                    String loadedPlaylistId = loaded.id;
                    // Resource ids of the string arrays describing the tracks
                    int filesResId = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalriLio.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the flag; a null filename still
                    // passes the first test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !("".equals(filename)) &&
                            intent.getBooleanExtra("com.dalriLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Only the service-wide flag is checked here, before any work; an expander
                    // cancelled later is caught after build returns.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    }
                    else if (loaded != null)
                    {
                        final Resources r = this.getResources();
                        if (r != null)
                        {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel it from the main thread.
                            this.builder = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if (this.builder != null)
                            {
                                // Each resource id comes from the intent and is 0 when its extra
                                // is absent.
                                String files[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String trackTypes[] = r.getStringArray(trackTypesResId);
                                // These four values are copied from the loaded playlist onto the
                                // expander; its id and title went in through the constructor.
                                builder.subtitle = loaded.subtitle;
                                builder.category = loaded.category;
                                builder.author = loaded.author;
                                builder.artwork = loaded.artwork;
                                playlist = this.builder.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancel flag, set from onStartCommand or onDestroy, is
                    // checked after setTracks returns.
                    if (this.builder != null && this.builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // The status is set to EXPANDED before the callback and the broadcast,
                            // so a receiver calling getStatus sees the final state.
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist, before loadedPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null)
                            {
                                Intent i = new Intent();
                                i.setAction("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so a receiver calling
                                // getLoadedPlaylist gets the expanded playlist.
                                loadedPlaylist = playlist;
                                i.putExtra("com.dalriLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.localBroadcastManager.sendBroadcast(i);
                            }

                            // Save to given file if we were asked.
                            if (save)
                                this.savePlaylist(playlist, filename);
                        }
                        else
                        {
                            // Reached when no playlist was built, for example when getResources
                            // returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                }
                else // Nothing loaded to expand
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; if nothing is loaded or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.dalriLio.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Loads through a new loader kept in the field so it can be cancelled, sets the status to
     * STALE, FRESH, ERROR_LOADING or NOT_FOUND, and returns the playlist only when it is fresh. A
     * cancelled loader that has not failed leaves the status at LOADING and yields null; the
     * caller detects the cancel through isCancelled.
     */
    private Playlist loadPlaylist (String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the load itself does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename); // Sets playlist timestamp
                if (!loader.isCancelled() && !loader.hasFailed()) // Didn't cancel or error
                {
                    // With maxAge 86400000 and a timestamp two days old, age is 172800000, over
                    // the limit, so the status is STALE and null is returned; a timestamp later
                    // than now gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) // Check for staleness
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh playlist, before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and stored in the loader field, which
     * onDestroy leaves running because the status is SAVING. Success ends in SAVED and a
     * PLAYLIST_SAVED broadcast, and an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay equal;
     * broadcastError reads the field, so callers set the status before broadcasting.
     */
    private void setStatus (PlaylistStatus s)
    {
        status = s;
        storeStatus("STATUS", s);
    }

    private void storeStatus (String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so another component calling getStatus right after
                // this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, which outlives the service instance; UNKNOWN is returned when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding (ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist skip the staleness check, so a playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.action.LOAD", null, context, Audioplayer_1590841775_a35f262b0f_PlaylistManager.class);
        intent.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalriLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistSaved (String filename)
    {
        Intent i = new Intent();
        i.setAction("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The STATUS extra is the name of the current status, so setStatus must run first. Filename
     * and playlist id are added only when non-null, so EXPAND errors carry only the id.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalriLio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.dalriLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Every action and broadcast name used by this service begins with this string.
     */
    public static String getActionPrefix ()
    {
        return "com.dalriLio.Audioplayer_1590841775_a35f262b0f.PlaylistManager.";
    }

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * setLoadedPlaylist and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * The volatile fields below are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
}
