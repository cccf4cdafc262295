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
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * outcome goes out as a local broadcast, and the last status is kept in shared preferences so
 * readStatus works after the service stops.
 */
public class Audioplayer_1590841953_3a104abc21_PlaylistManager extends IntentService
{
	// class fields
	private static final String BASE_CLASSNAME = "PlaylistManager";
	private static final String ACTION_PREFIX = "com.dalriLio.Audioplayer_1590841953_3a104abc21." + BASE_CLASSNAME + ".";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = "com.dalriLio." + BASE_CLASSNAME + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalriLio." + BASE_CLASSNAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalriLio." + BASE_CLASSNAME + ".extra.STATUS";
	private static final String EXTRA_MAX_AGE = "com.dalriLio." + BASE_CLASSNAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalriLio." + BASE_CLASSNAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES = "com.dalriLio." + BASE_CLASSNAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES = "com.dalriLio." + BASE_CLASSNAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES = "com.dalriLio." + BASE_CLASSNAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES = "com.dalriLio." + BASE_CLASSNAME + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000. It applies only when a LOAD intent has no max-age extra;
	 * createLoadIntent always sets 0.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000;	// 24 hrs in millisecs

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private static final String STATUS_KEY = "STATUS";
	// current playlist
	private static Playlist currentPlaylist;


	/** Sets the current playlist */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/** Returns the current playlist */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	public Audioplayer_1590841953_3a104abc21_PlaylistManager()
	{
		super(Audioplayer_1590841953_3a104abc21_PlaylistManager.class.getSimpleName());
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * onDestroy.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// in case the service is destroyed without finishing the task
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			// While the status is SAVING the loader is left alone, so destroying the service does
			// not mark a running save as cancelled.
			playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a task that onHandleIntent is still running.
			if (ACTION_CANCEL.equals(action))
			{
				// cancel the running task
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are still queued here, and onHandleIntent ignores them when they arrive.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * onHandleIntent(). Allowed actions: ACTION_LOAD, ACTION_SAVE,
	 * ACTION_EXPAND.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is being read.
				status = PlaylistStatus.LOADING;
				setStatus(status);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename))
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after load returns, so a cancel that arrives during
					// the load throws away a successful result.
					boolean isCancelled = cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled());
					if (isCancelled)
					{
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent respIntent = new Intent();
							respIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							respIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							respIntent.putExtra(EXTRA_FILENAME, filename);
							respIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(respIntent);
						}
					}
					else
					{
						Intent respIntent = new Intent();
						respIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						respIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						respIntent.putExtra(EXTRA_STATUS, status.name());
						respIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(respIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				// The static field is read once so the whole expansion works on the same playlist.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String newId = null;
				if (playlist != null)
				{
					newId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean savePlaylist =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander keeps the source playlist's id and title, and the other
							// metadata is copied below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.subtitle = playlist.subtitle;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								newPlaylist = expander.setTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					boolean isCancelled = (expander != null && expander.isCancelled());
					if (isCancelled)
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, newId);
					}
					else if (newPlaylist != null)
					{
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						// AudioService is given the expanded playlist, which is also published
						// through currentPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent respIntent = new Intent();
							respIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							respIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// set the new expanded playlist as the current playlist
							currentPlaylist = newPlaylist;
							respIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(respIntent);
						}
						// The save runs after the EXPANDED broadcast, so a failed save sends a
						// separate ERROR broadcast and leaves the status at ERROR_SAVING.
						if (savePlaylist)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, newId);
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				status = PlaylistStatus.SAVING;
				setStatus(status);
				// If currentPlaylist is null or the filename is missing or empty, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// do nothing; cancelling is already handled in onStartCommand()
			}
		}
	}


	/**
	 * Loads a playlist from a file. Returns null if the file is stale,
	 * missing, unreadable or loading was cancelled.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs	maximum age of the file; 0 or less disables the check
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the load is cancelled, the status is left unchanged; if it fails without
				// throwing, the status is ERROR_LOADING. Either way null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms old, the age
					// is over the limit, so the file is STALE and null is returned. A timestamp in
					// the future gives a negative age and is also stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
					else
					{
						// FRESH is set only on this path, and it is the only path that returns a
						// playlist.
						playlist = playlistFile.getPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}


	/**
	 * Saves a playlist to a file.
	 * 
	 * @param filename
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			status = PlaylistStatus.SAVING;
			setStatus(status);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				saved = true;
				status = PlaylistStatus.SAVED;
				setStatus(status);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// A null playlist, a missing filename or an IOException all end here, with one ERROR
		// broadcast each.
		if (!saved)
		{
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}


	/**
	 * Sets the status of this IntentService task and stores it persistently.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Every status change is persisted straight away so other components see it through
		// readStatus.
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}


	/**
	 * Pushes a new playlist status to persistent storage.
	 * 
	 * @param key		key to store data
	 * @param status	new status value
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.dalriLio.Audioplayer_1590841953_3a104abc21." + BASE_CLASSNAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, which is the worker thread
				// when called from onHandleIntent.
				editor.commit();	// returned boolean is ignored
			}
		}
	}


	/**
	 * Reads the last playlist status from persistent storage.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one used in storeStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.dalriLio.Audioplayer_1590841953_3a104abc21." + BASE_CLASSNAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			String val = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a constant, so
			// renaming a PlaylistStatus constant breaks reading values stored earlier.
			status = PlaylistStatus.valueOf(val);
		}
		return status;
	}


	/**
	 * Returns true if the last state of this IntentService was EXPANDING; false
	 * otherwise.
	 * 
	 * @param context	ContextWrapper (e.g., Activity or Service) that is
	 * running the IntentService
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// The status is persisted, so EXPANDING stays readable if the process dies mid-expansion
		// and nothing overwrites it.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Returns true if the last state of this IntentService was LOADING or
	 * EXPANDING; false otherwise.
	 * 
	 * @param context	ContextWrapper (e.g., Activity or Service) that is
	 * running the IntentService
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Returns true if the last state of this IntentService was SAVING or
	 * EXPANDING; false otherwise.
	 * 
	 * @param context	ContextWrapper (e.g., Activity or Service) that is
	 * running the IntentService
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Creates an intent to load a playlist file and dispatch it to the
	 * IntentService.
	 * 
	 * @param context	context that is running the IntentService (Activity or Service)
	 * @param filename	name of the playlist file to load
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit component, so the intent reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590841953_3a104abc21_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}


	/**
	 * Broadcast a PLAYLIST_SAVED event.
	 *
	 * @param filename
	 */
	private void broadcastSaved(String filename)
	{
		Intent respIntent = new Intent();
		respIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(respIntent);
	}


	/**
	 * Broadcast an ERROR event.
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent respIntent = new Intent();
		respIntent.setAction(BROADCAST_ACTION_ERROR);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers must set it before calling.
		respIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			respIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			respIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(respIntent);
	}


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
