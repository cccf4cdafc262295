/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist through PlaylistLoader and rejects it when it is too old, EXPAND rebuilds the
 * current playlist with tracks from four resource string arrays through PlaylistExpander and may
 * then save it, and SAVE writes the current playlist to a file. CANCEL is caught in onStartCommand
 * on the main thread, where it raises volatile flags that the worker checks between steps. The
 * current playlist sits in a static field, and each outcome goes out as a local broadcast. Each
 * status change is also written to shared preferences for the static status queries.
 */
package com.dalriLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalriLio.Playlist.PlaylistExpander;
import com.dalriLio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590840813_dbb3e754c5_PlaylistManager extends IntentService {
  // Actions
  protected static final String ACTION_PREFIX =
      "com.dalriLio.Audioplayer_1590840813_dbb3e754c5.PlaylistManager.";
  public static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";

  // Extras
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalriLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = "com.dalriLio.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID =
      "com.dalriLio.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.dalriLio.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalriLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalriLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_STATUS = "com.dalriLio.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.dalriLio.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalriLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcast actions
  public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Last status set by this instance; setStatus also stores it, and broadcastError and the
   * not-loaded broadcast copy its name into EXTRA_STATUS, so each path sets the status before it
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Volatile so that they may be cancelled asynchronously from the UI thread
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;

  // Set when a CANCEL action arrives
  private volatile boolean cancelled = false;

  /**
   * Static, so it outlives a service instance; LOAD and EXPAND replace it on success, while EXPAND
   * and SAVE read it as their input.
   */
  private static Playlist currentPlaylist = null;

  static void setPlaylist( Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1590840813_dbb3e754c5_PlaylistManager () {
    super( Audioplayer_1590840813_dbb3e754c5_PlaylistManager.class.getSimpleName());
  } // Playlist Manager

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  } // getActionPrefix()

  @Override
  public void onCreate() {
    super.onCreate();
    // All broadcasts go through this local manager, so they stay inside the app's process.
    broadcastManager = LocalBroadcastManager.getInstance( this);
  }

  @Override
  public void onDestroy() {
    // While a save is running the loader is left alone, so it is not marked cancelled when the
    // service is destroyed; otherwise a pending or running load is marked CANCELLED.
    if ( status != PlaylistStatus.SAVING ) {
      if ( ( loader != null) && ( loader.isPending() || loader.isRunning() )) {
        loader.state = PlaylistLoader.StoreState.CANCELLED;
      }
    }
    if ( ( expander != null) && ( expander.isPending() || expander.isRunning() )) {
      expander.cancel();
    }
    super.onDestroy();
  } // onDestroy()

  @Override
  public int onStartCommand( Intent intent,  int flags,  int startId) {
    // CANCEL is acted on here, on the main thread as the intent arrives, because onHandleIntent
    // would only see it after the running job ends; the intent is still passed to super, which
    // queues it, and onHandleIntent then does nothing with it.
    if (( intent != null) && (ACTION_CANCEL.equals( intent.getAction()))) {
      cancelled = true;
      if ( loader != null) {
        loader.state = PlaylistLoader.StoreState.CANCELLED;
      }
      if ( expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand( intent, flags, startId);
  }

  @Override
  protected void onHandleIntent( Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals( action)) {
      setStatus( PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra( EXTRA_FILENAME);
      // Without the extra the default limit applies; createLoadIntent passes 0, which turns the
      // age check in loadPlaylist off.
      final long maxAgeMillisec =
          intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // A null or empty filename fails before any loader is made; broadcastError then carries the
      // empty name, or no filename extra at all for null.
      if ( ( filename == null) || ( "".equals( filename))) {
        setStatus( PlaylistStatus.ERROR_LOADING);
        broadcastError( filename, null);
        return;
      }
      Playlist newPlaylist = loadPlaylist( filename, maxAgeMillisec);
      // The loader and expander report their own cancellation
      if ( cancelled
          || ( ( loader != null) && loader.isCancelled())
          || ( ( expander != null) && expander.isCancelled())) {
        setStatus( PlaylistStatus.CANCELLED_LOADING);
        broadcastError( filename, null);
        return;
      }
      if ( newPlaylist != null) {
        if ( newPlaylist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory( Intent.CATEGORY_DEFAULT);
          // TODO: Find out if this is thread safe:
          setPlaylist( newPlaylist);
          loadedIntent.putExtra( EXTRA_FILENAME, filename);//$NON-NLS-1$
          loadedIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id);
          // The playlist is published before this broadcast, so receivers that call getPlaylist
          // get the new one.
          broadcastManager.sendBroadcast( loadedIntent);
        }
      } else {
        // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and EXTRA_STATUS says which.
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra( EXTRA_STATUS, status.name());//$NON-NLS-1$
        notLoadedIntent.putExtra( EXTRA_FILENAME, filename);//$NON-NLS-1$
        broadcastManager.sendBroadcast( notLoadedIntent);
      }
    } else if (ACTION_EXPAND.equals( action)) {
      setStatus( PlaylistStatus.EXPANDING);
      final Playlist oldPlaylist = getPlaylist();
      String playlistId = null;
      Playlist newPlaylist = null;
      boolean savePlaylist = false;
      String filename = null;
      if ( oldPlaylist != null) {
        playlistId = oldPlaylist.id;
        // A missing resource id reads as 0, for which Resources.getStringArray throws
        // Resources.NotFoundException rather than returning an empty array.
        final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        filename = intent.getStringExtra( EXTRA_FILENAME);
        // Saving needs the flag and a filename other than empty; a null filename passes this test
        // and then makes savePlaylist report ERROR_SAVING.
        savePlaylist = !"".equals( filename)
        && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
        // A cancel that arrived before the build stops here and reports the old playlist's id.
        if ( cancelled) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError( null, oldPlaylist.id);
          return;
        } else if ( oldPlaylist != null) {
          final Resources resources = getResources();
          if ( resources != null) {
            // The expander starts from the old playlist's id and title and copies its subtitle,
            // author, artwork and category below, so only the track list changes.
            expander = new PlaylistExpander( oldPlaylist.id, oldPlaylist.title);//$NON-NLS-1$
            if ( expander != null) {
              final String[] files = resources.getStringArray( filesResId);
              final String[] titles = resources.getStringArray( titlesResId);
              final String[] descriptions = resources.getStringArray( descriptionsResId);
              final String[] trackTypes = resources.getStringArray( trackTypesResId );
              expander.subtitle = oldPlaylist.subtitle;
              expander.author = oldPlaylist.author;
              expander.artwork = oldPlaylist.artwork;
              expander.category = oldPlaylist.category;
              // The four arrays go in together; if build() gives null, that is reported as
              // ERROR_EXPANDING below.
              newPlaylist = expander.setTracks( files, titles, descriptions, trackTypes).build();
            }
          }
        }
      } else {
        setStatus( PlaylistStatus.ERROR_EXPANDING);
        broadcastError( null, null);
        return;
      }
      // The expander reports its own cancellation
      if (( expander != null) && expander.isCancelled()) {
        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError( null, playlistId);
        return;
      }
      if ( newPlaylist != null) {
        setStatus( PlaylistStatus.EXPANDED);
        // The callback receives the expanded playlist, before it is published.
        AudioService.onPlaylistExpanded( newPlaylist);
        if ( newPlaylist != null) {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory( Intent.CATEGORY_DEFAULT);
          // TODO: Find out if this is thread safe:
          setPlaylist( newPlaylist);
          expandedIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id);
          // Published before the broadcast, as for LOAD, so receivers see the expanded playlist
          // through getPlaylist.
          broadcastManager.sendBroadcast( expandedIntent);
        }
        // The save runs after the expanded broadcast in the same intent, so EXPANDED is then
        // replaced by SAVING and then SAVED or ERROR_SAVING.
        if ( savePlaylist) {
          savePlaylist( newPlaylist, filename);
        }
      } else {
        setStatus( PlaylistStatus.ERROR_EXPANDING);
        broadcastError( null, playlistId);
      }
    } else if (ACTION_SAVE.equals( action)) {
      setStatus( PlaylistStatus.SAVING);
      // Saves whatever playlist is currently published; with none, or with a null or empty
      // filename, savePlaylist reports ERROR_SAVING.
      savePlaylist( getPlaylist(), intent.getStringExtra( EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals( action)) {
      // Cancellation is handled by onStartCommand(), and not dealt with by onHandleIntent()
    }
  } // onHandleIntent

  /**
   * Returns the loaded playlist only when it is fresh; every other outcome returns null, with
   * status set to STALE, NOT_FOUND or ERROR_LOADING, while a cancelled load keeps LOADING. The new
   * loader is stored in the field so onStartCommand and onDestroy can cancel it.
   */
  private Playlist loadPlaylist( String playlistFile, long maxAge) {
    loader = new PlaylistLoader();
    Playlist newPlaylist = null;
    if ( loader != null) {
      try {
        // Taken before load, so the time spent loading does not count toward the file's age.
        final long now = System.currentTimeMillis();
        loader.load( this, playlistFile);
        // Nothing to convert if the loader was cancelled or failed
        if ( loader.isCancelled() || loader.hasFailed()) {
          if ( loader.hasFailed()) {
            setStatus( PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        final long fileAge = now - loader.timestamp;
        // A limit of 0 or less turns the check off. With maxAge 1000 and a file stamped 5000 ms
        // before now, fileAge is 5000 and the playlist is STALE; a stamp later than now gives a
        // negative age, which is stale too.
        if (( maxAge > 0L) && ( ( fileAge < 0L) || ( fileAge > maxAge))) {
          setStatus( PlaylistStatus.STALE);
        } else {
          newPlaylist = loader.getPlaylist( this);
          setStatus( PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent's cancellation check
          // and before the playlist is published or broadcast.
          AudioService.onPlaylistLoaded( newPlaylist);
        }
      } catch ( FileNotFoundException e) {
        setStatus( PlaylistStatus.NOT_FOUND);
      } catch ( IOException e) {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  } // loadPlaylist()

  /**
   * Writes playlist to playlistFile through a PlaylistLoader built around it, reporting SAVED with
   * a saved broadcast or ERROR_SAVING with an error broadcast. The loader field is reused, and
   * because status is SAVING while it runs, onDestroy leaves it alone.
   */
  private void savePlaylist( Playlist playlist, String playlistFile) {
    if (( playlist == null) || ( playlistFile == null) || ( "".equals( playlistFile))) {
      setStatus( PlaylistStatus.ERROR_SAVING);
      broadcastError( playlistFile, null);
      return;
    }
    setStatus( PlaylistStatus.SAVING);
    loader = new PlaylistLoader( playlist);
    if ( loader == null) {
      return;
    }
    try {
      loader.save( this, playlistFile);
      setStatus( PlaylistStatus.SAVED);
      // No PlaylistId is broadcast at the moment, only the playlistFile name
      broadcastSaved( playlistFile);
    } catch ( IOException ioe) {
      ioe.printStackTrace();
      setStatus( PlaylistStatus.ERROR_SAVING);
      broadcastError( playlistFile, null);
    };
  } // savePlaylist

  /**
   * Every status change goes through here, so the field and the stored copy stay in step.
   */
  private void setStatus( PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusToPrefs( "STATUS", status);
  } // setStatus()

  private void saveStatusToPrefs( String key, PlaylistStatus newStatus) {
    final SharedPreferences statusPrefs = getSharedPreferences( "com.dalriLio.Audioplayer_1590840813_dbb3e754c5.PlaylistManager", MODE_PRIVATE);
    if ( statusPrefs != null) {
      final SharedPreferences.Editor statusEditor = statusPrefs.edit();
      if ( statusEditor != null) {
        statusEditor.putString( key, newStatus.name());
        // commit() writes synchronously, so the new status is stored before the worker takes its
        // next step.
        statusEditor.commit();
      }
    }
  } // saveStatusToPrefs()

  /**
   * Reads the stored status, not the field, so callers need only a Context; with no stored value
   * it returns UNKNOWN. Enum.valueOf throws IllegalArgumentException if the stored string is not a
   * PlaylistStatus name, though this class writes only such names.
   */
  static PlaylistStatus getStatus( ContextWrapper context) {
    PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences statusPrefs = context.getSharedPreferences( "com.dalriLio.Audioplayer_1590840813_dbb3e754c5.PlaylistManager",
        MODE_PRIVATE);
    if (( statusPrefs != null) && statusPrefs.contains( "STATUS")) {
      retStatus = PlaylistStatus
          .valueOf( statusPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retStatus;
  } // getStatus()

  /**
   * Like the two checks below, this reflects the last status written, which stays stored after the
   * service has stopped.
   */
  static boolean isExpanding( ContextWrapper context) {
    return ( getStatus( context) == PlaylistStatus.EXPANDING);
  } // isExpanding

  static boolean isLoadingOrExpanding( ContextWrapper context) {
    final PlaylistStatus status = getStatus( context);
    return (( status == PlaylistStatus.LOADING) || ( status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding( ContextWrapper context) {
    final PlaylistStatus status = getStatus( context);
    return (( status == PlaylistStatus.SAVING) || ( status == PlaylistStatus.EXPANDING));
  }

  /**
   * Helper method for creating an Intent to start the PlaylistManager with action LOAD.
   */
  static Intent createLoadIntent( Context context, String filename) {
    // A max age of 0 turns the staleness check off, so a LOAD from this intent accepts a file of
    // any age.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590840813_dbb3e754c5_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastSaved( String playlistFile) {
    final Intent savedIntent = new Intent();
    savedIntent.setAction( BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory( Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra( EXTRA_FILENAME, playlistFile);
    broadcastManager.sendBroadcast( savedIntent);
  } // broadcastSaved

  /**
   * Every error broadcast carries the current status name, which tells receivers which failure
   * happened; filename and playlist id are added only when not null.
   */
  private void broadcastError( String filename, String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction( BROADCAST_ERROR);
    errorIntent.addCategory( Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra( EXTRA_STATUS, status.name());
    if ( filename != null) {
      errorIntent.putExtra( EXTRA_FILENAME, filename);
    }
    if ( playlistId != null) {
      errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast( errorIntent);
  } // broadcastError

} // class Audioplayer_1590840813_dbb3e754c5_PlaylistManager
