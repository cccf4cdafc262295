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
 * An {@link IntentService} that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 * 
 * @see IntentService
 * @see Playlist
 * @see AudioService
 */
public class Audioplayer_1590841212_4976de4d69_PlaylistManager extends IntentService 
{
	/**
	 * Static so the current playlist outlives each service instance, which ends once its queue is
	 * empty; EXPAND and SAVE read it later.
	 */
	private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so it must stay
	 * volatile.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
/**
 * Constructor. Calls super with "Audioplayer_1590841212_4976de4d69_PlaylistManager".
 *
 */
	public Audioplayer_1590841212_4976de4d69_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590841212_4976de4d69_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
/**
 * Cancels a running load or expansion unless a playlist is being saved.
 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled, so a file is not left half written; an expansion
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null 
				&& (fileLoader.isPending()||fileLoader.isRunning())) 
			{
				fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Handles CANCEL at once, before the queued intents reach {@link #onHandleIntent(Intent)}.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is checked here because onStartCommand runs on the main thread while
			// onHandleIntent may still be busy with an earlier request; if it were queued, it
			// would only be seen after that request finished.
			if ("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * This method is invoked on the worker thread. The Intent gets queued as necessary so
     * requests are processed sequentially. When processing is complete, the service is
     * automatically stopped.
     * <p>
     * Once a playlist has been loaded, expanded or saved, or an error occurred, a
     * {@link LocalBroadcastManager} intent is fired to mark the event.
     * 
     * @param intent	Actions: LOAD, CANCEL, EXPAND or SAVE.
     * <p>
     * LOAD - loads the playlist saved in the FILENAME extra. If the saved playlist is older
     * than the MAX_AGE_MILLISECS extra (one day by default) it is stale and not loaded;
     * a maximum age of zero or less never expires.
     * <p>
     * EXPAND - processed only if there's a current playlist. A new PlaylistExpander expands
     * it with the string arrays given by the resource id extras. On success the expanded
     * playlist is handed to {@link AudioService} and becomes current; if
     * SAVE_AFTER_EXPANDING is set, it is saved to FILENAME.
     * <p>
     * SAVE - the current playlist is saved to the file given in FILENAME.
     * <p>
     * CANCEL - handled in {@link #onStartCommand(Intent, int, int)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if ("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.action.LOAD".equals(action)) 
			{
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.dalriLio.PlaylistManager.extra.FILENAME");
				// Default age is 24 h × 3600 s × 1000 = 86400000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.dalriLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// If the filename is null, the error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else 
				{
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Loading runs synchronously, so a cancel that arrives meanwhile is only
					// noticed here and takes precedence over any result.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) 
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) 
					{
						if (newPlaylist != null) 
						{
							Intent newIntent = new Intent();
							newIntent.setAction("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = newPlaylist;
							newIntent.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("com.dalriLio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
					else {
						Intent newIntent = new Intent();
						newIntent.setAction("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS holds the reason loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						newIntent.putExtra("com.dalriLio.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			
			else if ("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
				// through.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// All four extras must name string-array resources; a missing extra defaults
					// to 0, and getStringArray throws Resources.NotFoundException for that id.
					int filesRes = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.dalriLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dalriLio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveWhenDone = (!"".equals(filename) && intent.getBooleanExtra("com.dalriLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) 
					{
						Resources res = getResources();
						if (res != null) 
						{
							// Create a new Playlist expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							// Expand the resource arrays into a new Playlist
							if (expander != null) 
							{
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);
								// Subtitle, author, artwork and category are carried over from the source
								// playlist to the expanded one.
								expander.subtitle = playlist.subtitle;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which currentPlaylist
						// also becomes.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) 
						{
							Intent newIntent = new Intent();
							newIntent.setAction("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							newIntent.putExtra("com.dalriLio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						if (saveWhenDone) {
							// Saving happens after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if ("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.dalriLio.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			
			else if ("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do, cancelling is handled in onStartCommand
			}
		}
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long now;
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) 
				{
					// A saved playlist older than the maximum age is stale,
					// unless the maximum age is zero or less, then it never expires.
					long age = now-fileLoader.timestamp; // This check is done in milliseconds
					// For example, with maxAge 86400000, a playlist saved 25 h ago has age
					// 90000000 and is STALE. A negative age means the timestamp lies in the future
					// and also counts as stale. A maxAge of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist  = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fe) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist thisPlaylist, String thisFilename) {
		if (thisPlaylist != null && thisFilename != null && !"".equals(thisFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileLoader, so onDestroy now sees the saver; its SAVING check keeps the
			// saver from being cancelled.
			fileLoader = new Playlist.PlaylistLoader(thisPlaylist);
			if (fileLoader == null) 
			{
				return;
			}
			try {
				fileLoader.save(this, thisFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(thisFilename);
				return;
			}
			catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		// Will only get here if something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		broadcastError(thisFilename, null);
	}
	
	private void setStatus(PlaylistStatus pSt) {
		status = pSt;
		// The status is persisted so getStatus can read it from any context; commit() writes
		// synchronously, so the value is stored before any following broadcast.
		savePreference("STATUS", status);
	}
	private void savePreference(String key, PlaylistStatus pStatus) {
		SharedPreferences prefs = getSharedPreferences("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, pStatus.name());
				editor.commit();
			}
		}
	}
	
	/** 
	 * Obtain the current status from shared preferences.
	 * @param ctx	Context of calling class.
	 * @return		The stored {@link PlaylistStatus}, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant.
			pStatus = PlaylistStatus.valueOf(statusName);
		}
		return pStatus;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = getStatus(ctx);
		if (pStatus == PlaylistStatus.EXPANDING) 
			return true;
		else return false;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = getStatus(ctx);
		if (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING) 
			return true;
		else return false;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = getStatus(ctx);
		if (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING) 
			return true;
		else return false;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.action.LOAD", null, context, Audioplayer_1590841212_4976de4d69_PlaylistManager.class);
		intent.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of zero never treats the saved playlist as stale
		intent.putExtra("com.dalriLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
	    Intent newIntent = new Intent();
		newIntent.setAction("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.broadcast.PLAYLIST_SAVED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(newIntent);		
	}
	private void broadcastError(String filename, String playlistId)
	{
	    Intent newIntent = new Intent();
		newIntent.setAction("com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at call time, so callers must call setStatus before
		// broadcastError.
		newIntent.putExtra("com.dalriLio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			newIntent.putExtra("com.dalriLio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			newIntent.putExtra("com.dalriLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Returns the prefix shared by this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.dalriLio.Audioplayer_1590841212_4976de4d69.PlaylistManager.";
	}
}
