/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in this process through LocalBroadcastManager. LOAD reads
 * a file through Playlist.PlaylistLoader, rejects it as stale if it is too old, caches it in the
 * static currentPlaylist and hands it to AudioService. EXPAND builds a new playlist from that
 * cached one plus four string-array resources, and can then save it; SAVE writes the cached
 * playlist. Both read currentPlaylist, so a LOAD or setCurrentPlaylist call must come first. Each
 * status change is also written to SharedPreferences, so the static helpers can check progress
 * from any context.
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

//Handle playlist loading & expanding off the main UI thread

// setAction calls for IntentService to define what we want it to do
public class Audioplayer_1590842037_214c6ae9fc_PlaylistManager extends IntentService {

	/**
	 * Actions that onHandleIntent routes; ACTION_CANCEL is acted on in onStartCommand instead,
	 * because onHandleIntent only sees it after every earlier queued intent has finished.
	 */
	public static final String ACTION_LOAD = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
	 * get them; NOT_LOADED and ERROR carry the PlaylistStatus name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.dalriLio.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalriLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dalriLio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalriLio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Ids of string-array resources read by EXPAND; a missing extra gives 0, which
	 * Resources.getStringArray rejects with Resources.NotFoundException.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dalriLio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalriLio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalriLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalriLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalriLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours; LOAD uses it when the intent carries no max age.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written by saveStatus and read by the static getStatus, so the last status stays readable
	 * after this service instance is gone.
	 */
	private static final String PREFS_NAME = "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Cache the playlist so that it is available to an expand call without
	// loading
	private static Playlist currentPlaylist = null;

	/**
	 * Set in onCreate; every broadcast helper needs it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; a new instance starts at UNKNOWN even when the preferences still
	 * hold an older value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and not cleared in this instance, so a LOAD or EXPAND that this
	 * instance handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call; cancellation writes its state field
	 * directly from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public Audioplayer_1590842037_214c6ae9fc_PlaylistManager() {
		super(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Lets other classes in the package seed the cache, so EXPAND or SAVE can run without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but a save is left to finish so a file
		// write is not cut off when the service stops.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a load or
		// expansion that is still running inside onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (Audioplayer_1590842037_214c6ae9fc_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	//handles queueing up more than 1 load/save instruction
	//handles 3 action scenarios: LOAD, EXPAND and SAVE
	protected void onHandleIntent(Intent intent) {
		Playlist list = null;
		if (intent != null) {
			final String action = intent.getAction();

			// LOADING is stored first so isLoadingOrExpanding reports it while the file is read.
			if (Audioplayer_1590842037_214c6ae9fc_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						Audioplayer_1590842037_214c6ae9fc_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// A null filename gets an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				list = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading returns, so a cancel that arrives during the load throws
				// away even a playlist that did load; a cancelled expander left over from an
				// earlier EXPAND also counts.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Status is already FRESH from loadPlaylist; the playlist is cached before the
				// broadcast goes out, so receivers can call getCurrentPlaylist.
				if (list != null) {
					if (list != null) {
						Intent response = new Intent();
						response.setAction(
								Audioplayer_1590842037_214c6ae9fc_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = list;
						response.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_FILENAME, filename);
						response.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_PLAYLIST_ID,
								list.id);
						broadcastManager.sendBroadcast(response);
					}
				} else {
					// The status extra tells receivers why, as set by loadPlaylist, e.g. STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent response = new Intent();
					response.setAction(
							Audioplayer_1590842037_214c6ae9fc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				list = null;
				// Copied into a local, so a new value stored in the static cache while this work
				// runs does not change the source.
				Playlist source = currentPlaylist;
				if (source != null) {
					String sourceId = source.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(destFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						//retrieving string-array items from resources
						Resources res = getResources();
						if (res != null) {
							// The expander takes its id and title from the source, so the expanded
							// playlist keeps the source's identity while its tracks come from the
							// resource arrays.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								// Get resource string arrays from resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Update static parts of playlist through
								// expander to create new playlist
								expander.subtitle = source.subtitle;
								expander.author = source.author;
								expander.category = source.category;
								expander.artwork = source.artwork;

								// Add track details and create playlist from
								// arrays
								list = expander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL that arrives while the arrays are read or the list is built throws
					// the result away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
						return;
					}
					if (list != null) {
						// AudioService is told before the broadcast, then the cache is replaced
						// with the expanded list; an optional save then moves the status on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist, not the source.
						AudioService.onPlaylistExpanded(list);
						if (list != null) {
							Intent response = new Intent();
							response.setAction(
									Audioplayer_1590842037_214c6ae9fc_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1590842037_214c6ae9fc_PlaylistManager.currentPlaylist = list;
							response.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_PLAYLIST_ID,
									list.id);
							broadcastManager.sendBroadcast(response);
						}
						if (saveAfterExpanding) {
							savePlaylist(list, destFilename);
						}
					} else {
						// Reached when getResources returned null or build produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else {
					// No cached playlist, so neither a filename nor a playlist id can go into the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null cache or a missing filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				;
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null with the status telling why. The clock is read before
	 * load, so the time the load itself takes does not count toward the age. Example: with a max
	 * age of 86,400,000 and a stored timestamp 90,000,000 ms before now, elapsed is greater than
	 * the max, so the status is STALE and the result is null. A timestamp later than now gives a
	 * negative elapsed and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist list = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long elapsedMillisecs = nowMillisecs - store.timestamp;
					if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService gets the playlist here, before onHandleIntent sends the LOADED
					// broadcast.
					list = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(list);
				} else {
					// Loading was cancelled or did not complete
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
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

	/**
	 * Assigning store lets onDestroy see the saver, but because the status is SAVING it leaves the
	 * save running. A null list, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING plus an error broadcast; success gives SAVED plus a SAVED broadcast.
	 */
	private void savePlaylist(Playlist list, String filename) {
		boolean saved = false;
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(list);
			if (store != null) {
				try {
					store.save(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		// The field is set before the preferences, so a broadcastError right after a setStatus
		// call sends the new value.
		status = value;
		saveStatus(KEY_STATUS, value);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so getStatus sees the value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the stored value, so they keep reporting the last status after the
	 * service stops, since nothing resets it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Create an intent that starts this service to load the playlist
		Intent intent = new Intent(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.ACTION_LOAD, null, context,
				Audioplayer_1590842037_214c6ae9fc_PlaylistManager.class);
		intent.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent response = new Intent();
		response.setAction(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(response);
	}

	/**
	 * The status extra is always set; filename and playlist id are added only when not null, so
	 * receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			response.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			response.putExtra(Audioplayer_1590842037_214c6ae9fc_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(response);
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string but not the EXTRA_ keys, which use
	 * a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalriLio.Audioplayer_1590842037_214c6ae9fc.PlaylistManager.";
	}
}
