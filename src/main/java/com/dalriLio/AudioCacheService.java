/*
 * Keeps an audio download cache for the app: one live AudioCacheMap tied to a cache file name,
 * plus a static registry of maps keyed by file name. Work is handed to separate services by
 * intent: AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDownloader. Their local
 * broadcasts come back through four inner receivers, which update the shared fields (currentFile,
 * savingFile, loadingFile, pendingLoad, the downloading set, activeDownloads and the change
 * timestamps) and re-broadcast AudioCache.broadcast.* events to clients. onCreate must run first,
 * because it creates the broadcaster and registers the receivers. Each enqueued download raises
 * activeDownloads and puts the service in the foreground. When the count falls back to zero, the
 * service saves if anything changed and leaves the foreground.
 */
package com.dalriLio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients drive the service either with startService intents, which onStartCommand dispatches, or
 * through the binder from onBind, which lets them call the public methods such as selectCache,
 * enqueueDownload and deleteCached directly.
 */
public class AudioCacheService extends Service implements StatusListener {
    /**
     * Name of the cache file the live cache belongs to, or empty before one is selected. Download
     * broadcasts compare their AUDIO_CACHE_FILENAME extra against it to decide whether a result is
     * for the live map.
     */
    private String currentFile = "";
    /**
     * A load to start once the tracked save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when it matches.
     */
    private String pendingLoad = "";
    /**
     * Stamped whenever a status changes or a load or merge completes. hasUnsavedChanges compares
     * it with lastSaved; for example, 5000 against 4000 means there are unsaved changes.
     */
    private long lastChanged;
    /**
     * Set only when a SAVED broadcast arrives for savingFile, so a cancelled or failed save leaves
     * the changes counted as unsaved.
     */
    private long lastSaved;
    /**
     * The one save and the one load currently tracked, with "" meaning none. The receivers drop
     * outcomes whose file name does not match.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Created in onCreate. All client broadcasts and all receiver registrations go through this
     * in-process LocalBroadcastManager.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates and the foreground start share one builder and
     * its last content text.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that put the service in the foreground. It is raised once per
     * showForegroundNotification and lowered on each tracked finish, cancel or error, clamped at
     * zero. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * A null receiver means it is not registered; onCreate registers only the null ones and
     * onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads in flight. It is reset to null instead of being kept empty, so every
     * reader checks for null first, as isDownloading does.
     */
    private Set<String> downloading;
    /**
     * Static, so it is shared by every instance and by the static helpers. It maps cache file
     * names to maps, and registerCache creates it as a ConcurrentHashMap on first use.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Turns a map's delete outcome into either a DELETED broadcast or an ERROR broadcast carrying
     * the key and the unable_to_delete_file text formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String key, final String path, final boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created with the default size at construction; onCreate attaches the status listener and
     * replaces it if it is null or the EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Optional outside callback, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusCallback statusListener;
    /**
     * Attached to every map the service adopts. Any status change therefore stamps lastChanged,
     * which is what later lets saveIfChanged start a save.
     */
    private StatusCallback internalStatusListener = new StatusCallback() {
        @Override
        public final void onStatusChanged(final String forFile, final CacheItem.Status status) {
            lastChanged = System.currentTimeMillis();
            broadcastStatusChanged(forFile, status);
            if (statusListener != null)
                statusListener.onStatusChanged(forFile, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The "audio_cache" id here must match the
        // one given to the builder in getNotificationBuilder. The channel is low importance, shows
        // no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // The field initializer does not attach the status listener, so it is attached here before
        // any status can change.
        cache.statusListener = internalStatusListener;
        if (downloaderReceiver == null) {
            // An intent matches a filter only if every one of its categories appears in the
            // filter, so CATEGORY_DEFAULT is added to each filter to accept intents that carry
            // that category.
            final IntentFilter downloadFilter = new IntentFilter("com.dalriLio.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.dalriLio.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.dalriLio.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.dalriLio.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.dalriLio.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, downloadFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.dalriLio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalriLio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalriLio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save tracked, so no outcome broadcast can match until startSaver
                // sets a name.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.dalriLio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalriLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalriLio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalriLio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.dalriLio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalriLio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalriLio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Handles save outcomes only for the file in savingFile. All three outcomes clear savingFile
     * and then start any pendingLoad, so a queued load waits until the save has ended, whatever
     * its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /* Broadcast receiver for the saver service -- ultimately sends out the local
         * broadcast to clients */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalriLio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                // The stamp uses the time the broadcast arrives. A change stamped at 1020 during a
                // save that reports at 1030 therefore counts as saved.
                lastSaved = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFile = "";
                if (pendingLoad == null || pendingLoad.length() <= 0)
                    return;
                // startLoader clears pendingLoad itself when the names match; the assignment after
                // it covers the case where startLoader returned early.
                startLoader(pendingLoad);
                pendingLoad = "";
            } else if ("com.dalriLio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                broadcastCancelled(filename);
                savingFile = "";
                if (pendingLoad == null || pendingLoad.length() <= 0)
                    return;
                startLoader(pendingLoad);
                pendingLoad = "";
            } else if ("com.dalriLio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                broadcastError();
                savingFile = "";
                if (pendingLoad == null || pendingLoad.length() <= 0)
                    return;
                startLoader(pendingLoad);
                pendingLoad = "";
            }
        }
    }

    /**
     * Handles load outcomes in two modes. A normal load fills the live cache for currentFile. A
     * MERGE_AND_DELETE load, requested by loadAndMerge, folds an old cache file into the live one
     * and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /* Broadcast receiver for the loader service -- ultimately sends out the local
         * broadcast to clients */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalriLio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                if (intent.getBooleanExtra("com.dalriLio.extra.MERGE_AND_DELETE", false)) {
                    /* In merge-and-delete mode, this is an old cache loaded solely
                     * to merge any unique items into the current cache, after
                     * which the old cache can be deleted. */
                    boolean success = false;
                    // A merge is refused for the current file's own name. If no map is registered
                    // under filename, nothing changes and no LOADED broadcast is sent.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        final AudioCacheMap oldCache = getCache(filename);
                        if (oldCache != null) {
                            oldCache.deleteListener = deleteListener;
                            oldCache.statusListener = internalStatusListener;
                            // mergeFrom is called on the loaded map with the live map as its
                            // argument. The loaded map then becomes the live cache and is
                            // registered under currentFile, so the current file name now refers to
                            // the combined map.
                            if (oldCache != cache && cache != null)
                                oldCache.mergeFrom(cache);
                            cache = oldCache;
                            registerCache(currentFile, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. FileDeleter removes the file off the calling thread, and
                            // its result is ignored.
                            final File oldFile = getFileStreamPath(filename);
                            final String oldCachePath = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                // Delete this old file now; it has been merged
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onResult(final boolean success) {
                                        // The result is not used
                                    }
                                }).execute(oldCachePath);
                            }
                            // Recording notfound_<filename> makes loadAndMerge skip this file from
                            // now on. The registry entry is dropped so the old name no longer
                            // resolves to the adopted map.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null)
                                caches.remove(filename);
                            success = true;
                        }
                    }
                    if (success) {
                        // Stamping lastChanged counts the merged map as unsaved, so the next
                        // saveIfChanged writes it under currentFile.
                        lastChanged = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A normal load finishing after the user switched to another file is dropped
                    // here.
                    if (!filename.equals(currentFile))
                        return;
                    // If no map is registered under filename, switchCache creates an empty one and
                    // calls startLoader. loadingFile still equals filename at that moment, so that
                    // call returns without starting a second load; loadingFile is cleared only
                    // afterwards.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoad))
                        pendingLoad = "";
                    lastChanged = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if ("com.dalriLio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile))
                    return;
                broadcastCancelled(filename);
                loadingFile = "";
            } else if ("com.dalriLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
                // Merge loads never set loadingFile, so their not-found result is not matched
                // against it. It only records the name, which stops loadAndMerge from asking
                // again.
                if (intent.getBooleanExtra("com.dalriLio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFile))
                        return;
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.dalriLio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
                // A failed merge load is ignored without any client broadcast. Only a tracked
                // normal load reports the error and clears loadingFile.
                if (!intent.getBooleanExtra("com.dalriLio.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFile))
                        return;
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater outcomes, which follow downloads that FileDownloaderReceiver
     * forwarded because they belonged to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalriLio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                final String path = intent.getStringExtra("com.dalriLio.extra.PATH");
                // The autoplay PendingIntent is sent before any bookkeeping. A CanceledException
                // is swallowed so the DOWNLOADED broadcast still goes out.
                if (intent.getBooleanExtra("com.dalriLio.extra.AUTOPLAY", false)) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalriLio.extra.AUTOPLAY_INTENT");
                    try {
                        if (autoplayIntent != null)
                            autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) { }
                }
                // Only tracked keys touch activeDownloads. An untracked key still produces a
                // DOWNLOADED broadcast to clients but leaves the counter alone.
                if (isDownloading(key)) {
                    downloading.remove(key);
                    if (downloading.isEmpty())
                        downloading = null;
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Passing true also removes the download notification.
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.dalriLio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.KEY");
                // Unlike SAVED, cancel and error outcomes for untracked keys are dropped entirely,
                // and neither of them sends a client broadcast.
                if (key == null || key.length() <= 0 || !isDownloading(key))
                    return;
                if (downloading != null) {
                    downloading.remove(key);
                    if (downloading.isEmpty())
                        downloading = null;
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.dalriLio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.KEY");
                if (key == null || key.length() <= 0 || !isDownloading(key))
                    return;
                if (downloading != null) {
                    downloading.remove(key);
                    if (downloading.isEmpty())
                        downloading = null;
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Maps FileDownloader events onto the live cache. An event counts when its
     * AUDIO_CACHE_FILENAME equals currentFile, or when the live map already has an entry for the
     * key. Only one action block can match each intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action =  intent.getAction();
            final String forFile = intent.getStringExtra("com.dalriLio.extra.AUDIO_CACHE_FILENAME");
            final boolean currentCacheForDownload = (forFile != null && forFile.equals(currentFile));
            if ("com.dalriLio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!(currentCacheForDownload || cache.hasEntry(key)))
                    return;
                final String path = intent.getStringExtra("com.dalriLio.extra.TO_PATH");
                cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                // Tracking the key here is what later lets the finish, cancel or error block lower
                // activeDownloads.
                trackDownload(key);
                broadcastDownloading(key, path);
            }
            if ("com.dalriLio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (currentCacheForDownload || cache.hasEntry(key)) {
                    final String path = intent.getStringExtra("com.dalriLio.extra.TO_PATH");
                    // A finished download is pinned and marked DOWNLOADED before clients hear of
                    // it.
                    cache.setPinned(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.dalriLio.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalriLio.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null)
                                autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                    // Read before the removal below, which would otherwise make isDownloading
                    // false.
                    final boolean wasDownloading = currentCacheForDownload || isDownloading(key);
                    if (downloading != null) {
                        downloading.remove(key);
                        if (downloading.isEmpty())
                            downloading = null;
                    }
                    broadcastDownloaded(key, path);
                    if (wasDownloading) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The forwarding step also runs when the block above has updated the live map. For
                // example, with forFile "b.cache", currentFile "a.cache" and the key present in
                // the live map, the item is pinned locally and also sent on to AudioCacheUpdater
                // for "b.cache".
                if (!currentCacheForDownload) {
                    final String tempPath = intent.getStringExtra("com.dalriLio.extra.TO_PATH");
                    // A download enqueued while currentFile was empty carries an empty forFile, so
                    // it is never forwarded.
                    if (forFile == null || forFile.isEmpty() || key == null || key.isEmpty() || tempPath == null || tempPath.isEmpty())
                        return;
                    final Intent updateCacheIntent = new Intent("com.dalriLio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        updateCacheIntent.putExtras(intent.getExtras());
                    updateCacheIntent.putExtra("com.dalriLio.extra.AUDIO_CACHE_FILENAME", forFile);
                    updateCacheIntent.putExtra("com.dalriLio.extra.KEY", key);
                    updateCacheIntent.putExtra("com.dalriLio.extra.PATH", tempPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                }
            }
            // Progress changes only the notification; no cache status or counter is touched.
            if ("com.dalriLio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!(currentCacheForDownload || cache.hasEntry(key)))
                    return;
                final long progressBytes = intent.getLongExtra("com.dalriLio.extra.PROGRESS_BYTES", 0L);
                final long totalBytes = intent.getLongExtra("com.dalriLio.extra.TOTAL_BYTES", 0L);
                final String downloadPath = intent.getStringExtra("com.dalriLio.extra.TO_PATH");
                // The text shown is the last path segment, for example "/data/files/a/song.mp3"
                // becomes "song.mp3". A backslash is tried as the separator when no slash is
                // found, and a path with neither separator is shown whole.
                String filename = "";
                if (downloadPath != null) {
                    int p = downloadPath.lastIndexOf('/');
                    if (p < 0)
                        p = downloadPath.lastIndexOf('\\');
                    if (p < 0)
                        filename = downloadPath;
                    else
                        filename = downloadPath.substring(p + 1);
                }
                // Both byte counts are cast to int. When both extras are missing they default to
                // 0, and setProgress(0, 0, false) shows no progress bar.
                final Notification noti = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Using the same id as startForeground replaces the foreground notification in
                // place instead of adding a new one.
                notificationManager.notify(R.id.audio_download_notification, noti);
            }
            if ("com.dalriLio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!(currentCacheForDownload || cache.hasEntry(key)))
                    return;
                // The status is set to CANCELLED even for untracked keys, but only tracked or
                // current-file downloads lower the counter.
                cache.setStatus(key, CacheItem.Status.CANCELLED);
                if (currentCacheForDownload || isDownloading(key)) {
                    if (downloading != null) {
                        downloading.remove(key);
                        if (downloading.isEmpty())
                            downloading = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.dalriLio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                    return;
                if (!(currentCacheForDownload || cache.hasEntry(key)))
                    return;
                cache.setStatus(key, CacheItem.Status.ERROR);
                // With a message, the one-argument broadcastErrorMessage sends it in the FILE
                // extra. Without one, broadcastError sends FILE as "".
                final String errorMsg = intent.getStringExtra("com.dalriLio.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0)
                    broadcastErrorMessage(errorMsg);
                else
                    broadcastError();
                if (currentCacheForDownload || isDownloading(key)) {
                    if (downloading != null) {
                        downloading.remove(key);
                        if (downloading.isEmpty())
                            downloading = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dalriLio.AudioCache.action.START")) {
            // Nothing else to do
        } else if (action.equals("com.dalriLio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given. If both
            // are empty, startSaver or startLoader returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED set and lastChanged equal to lastSaved, no save is started.
            if (!intent.getBooleanExtra("com.dalriLio.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.dalriLio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoader(filename);
        } else if (action.equals("com.dalriLio.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.dalriLio.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dalriLio.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dalriLio.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalriLio.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dalriLio.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Called once per enqueued download, so each increment pairs with one decrement in the
     * receivers. Every call passes the same notification id.
     */
    private void showForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * enqueueDownload sets the content text to "" and PROGRESS later sets a file name, both on
     * this one builder, so every build reflects the last text set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change stamped in the same millisecond as the save counts
        // as saved.
        return lastChanged > lastSaved;
    }

    /**
     * Ignores a null or empty path. A null map removes the entry for that path instead of storing
     * null.
     */
    public static void registerCache(final String path, final AudioCacheMap cache) {
        if (path != null && path.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(path, cache);
                else
                    caches.remove(path);
            }
        }
    }

    private void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Asks the loader for another cache file in MERGE_AND_DELETE mode. The request is skipped when
     * prefs hold notfound_<path> (for example "notfound_old.cache") or when path is the current
     * file. loadingFile is left untouched, so merge loads bypass the one-load-at-a-time check.
     */
    public final void loadAndMerge(final String path) {
        if (path.length() <= 0)
            return;
        boolean notFound = false;
        if (path.length() > 0) {
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + path, false);
        }
        if (notFound)
            return;
        if (path.equals(currentFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalriLio.extra.FILENAME", path);
        intent.putExtra("com.dalriLio.extra.MERGE_AND_DELETE", true);
        startService(intent);
        return;
    }

    /**
     * Writes to the same "AudioCacheService" prefs file that loadAndMerge reads. apply() stores
     * the flag asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putBoolean("notfound_" + filename, true);
                e.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String path) {
        if (path != null && path.length() > 0 && caches != null)
            return caches.get(path);
        return null;
    }

    /**
     * Adopts the registered map for path, attaching this service's listeners and, when merge is
     * set, calling mergeFrom with the live map. If no map is registered, a fresh empty one is
     * registered and a load is started. currentFile becomes path in both cases.
     */
    private void switchCache(final String path, final boolean merge) {
        final AudioCacheMap prevCache = getCache(path);
        if (prevCache != null) {
            prevCache.deleteListener = deleteListener;
            prevCache.statusListener = internalStatusListener;
            if (merge && cache != null && prevCache != cache)
                prevCache.mergeFrom(cache);
            cache = prevCache;
        } else {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(path, cache);
            startLoader(path);
        }
        currentFile = path;
    }

    /**
     * When a file is already current, its map is registered and saved, and the new file is
     * switched to without merging. When no file was current yet, the switch merges, so the entries
     * gathered so far carry over, but only if a map for path is already registered.
     */
    public final void selectCache(final String path) {
        if (path.length() <= 0)
            return;
        if (cache != null) {
            if (path.equals(currentFile))
                return;
            if (currentFile != null && currentFile.length() > 0) {
                // Save current cache for later
                registerCache(currentFile, cache);
                saveCache(currentFile);
            } else {
                switchCache(path, true);
                return;
            }
        }
        switchCache(path, false);
    }

    /**
     * Every client broadcast is a local intent with CATEGORY_DEFAULT. Item events carry FROM_URI
     * and TO_PATH; file events carry FILENAME.
     */
    void broadcastDownloading(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FROM_URI", key);
        intent.putExtra("com.dalriLio.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FROM_URI", key);
        intent.putExtra("com.dalriLio.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the key is cached and its file still exists, instead of
     * downloading it again.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FROM_URI", key);
        intent.putExtra("com.dalriLio.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FROM_URI", key);
        intent.putExtra("com.dalriLio.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, which lets receivers tell it apart from errors that carry a
     * message or a key.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(final String msg) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message travels in the file extra
        intent.putExtra("com.dalriLio.extra.FILE", msg);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the key in FILE and the text in ERROR_MESSAGE, unlike the one-argument form.
     */
    final void broadcastErrorMessage(final String file, final String msg) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.dalriLio.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(final String file, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.dalriLio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers have to map the string back
        // to the enum.
        intent.putExtra("com.dalriLio.extra.STATUS", status.name());
        intent.putExtra("com.dalriLio.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A second request for the name already being saved is dropped. A request for another name
     * replaces savingFile, and from then on the first save's outcome is ignored. The map is
     * registered under filename first, so it can be found by name through getCache.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        if (filename.equals(savingFile))
            return; /* Only support one save at a time */
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.dalriLio.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Works like startSaver, but uses a plain startService. The loader needs no map passed in; its
     * outcome is matched against loadingFile.
     */
    final void startLoader(final String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFile))
            return; /* Only support one load at a time */
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalriLio.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingLoad))
            pendingLoad = "";
    }

    /**
     * The set is created on first use and emptied back to null by the receivers.
     */
    private void trackDownload(final String key) {
        if (downloading == null)
            downloading = new ArraySet<>();
        downloading.add(key);
    }

    final boolean isDownloading(final String key) {
        return (downloading != null && key != null && downloading.contains(key));
    }

    /**
     * Same as enqueueDownload with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean startDownload(final String remoteSrcUri) {
        return enqueueDownload(remoteSrcUri, false, false, null);
    }

    /**
     * Returns true when the key is already in flight, already cached with an existing file, or
     * newly started. Returns false for a missing cache or key, or when storage is unavailable.
     */
    public final boolean enqueueDownload(final String remoteSrcUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isDownloading(remoteSrcUri))
            return true;
        if (cache == null || remoteSrcUri == null || remoteSrcUri.length() <= 0)
            return false;
        // A cached entry whose file no longer exists falls through and is downloaded again.
        if (!overwrite && cache.isCached(remoteSrcUri)) {
            final String cachedPath = cache.getLocalPath(remoteSrcUri);
            if (new File(cachedPath).exists()) {
                cache.setStatus(remoteSrcUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(remoteSrcUri, cachedPath);
                return true;
            }
        }
        if (!StorageUtils.isAvailable())
            return false;
        // Entering the foreground before the download starts raises activeDownloads, and each call
        // that reaches this line raises it exactly once.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        cache.setStatus(remoteSrcUri, CacheItem.Status.QUEUED);
        new File(cache.getDirectory()).mkdirs();
        // The new path is stored on the entry, and TO_PATH is then read back through getLocalPath.
        final String tempPath = cache.createTempPath(remoteSrcUri);
        cache.setPath(remoteSrcUri, tempPath);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dalriLio.extra.FROM_URI", remoteSrcUri);
        intent.putExtra("com.dalriLio.extra.TO_PATH", cache.getLocalPath(remoteSrcUri));
        intent.putExtra("com.dalriLio.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dalriLio.extra.AUTOPLAY", autoplay);
        // Recording the file name at enqueue time lets the receiver tell whether the finished
        // download still belongs to the live map or must be forwarded to the updater.
        intent.putExtra("com.dalriLio.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.dalriLio.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.dalriLio.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.dalriLio.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.dalriLio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key is tracked only after the service has been started, so isDownloading stays false
        // on every path that returns early.
        trackDownload(remoteSrcUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. Counter and status changes follow
     * later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String remoteSrcUri) {
        if (cache == null || remoteSrcUri == null || remoteSrcUri.length() <= 0)
            return;
        final CacheItem.Status status = cache.getStatus(remoteSrcUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            final Intent intent = new Intent("com.dalriLio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dalriLio.extra.FROM_URI", remoteSrcUri);
            intent.putExtra("com.dalriLio.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dalriLio.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the key is cached, even though the file deletion finishes later and
     * may fail. Unpinning and resetting to READY happen either in the callback or at once when the
     * file is already gone; in that second case no DELETED broadcast is sent.
     */
    public final boolean deleteCached(final String remoteSrcUri) {
        if (cache == null || remoteSrcUri == null || remoteSrcUri.length() <= 0)
            return false;
        if (!StorageUtils.isAvailable())
            return false;
        if (cache.isCached(remoteSrcUri)) {
            final String localPath = cache.getLocalPath(remoteSrcUri);
            if (localPath != null && localPath.length() > 0) {
                final File file = new File(localPath);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                            if (success) {
                                cache.setPinned(remoteSrcUri, false);
                                cache.setStatus(remoteSrcUri, CacheItem.Status.READY);
                                broadcastDeleted(remoteSrcUri, localPath);
                            } else
                                broadcastErrorMessage(remoteSrcUri, getString(R.string.unable_to_delete_file, localPath));
                        }
                    }).execute(localPath);
                } else {
                    cache.setPinned(remoteSrcUri, false);
                    cache.setStatus(remoteSrcUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the live cache under currentFile. startSaver does nothing when currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * These delegates fall back to false, "", or CacheItem.empty() when cache is null, which is
     * the case after onDestroy.
     */
    public final boolean containsEntry(final String remoteSrcUri) {
        return (cache != null) ? cache.hasEntry(remoteSrcUri) : false;
    }

    public final boolean isInCache(final String remoteSrcUri) {
        return (cache != null) ? cache.isCached(remoteSrcUri) : false;
    }

    public final void setPinned(final String remoteSrcUri, final boolean pinned) {
        if (cache != null)
            cache.setPinned(remoteSrcUri, pinned);
    }

    public final void setSize(final String remoteSrcUri, final int size) {
        if (cache != null)
            cache.setSize(remoteSrcUri, size);
    }

    public final void setStatus(final String remoteSrcUri, final CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(remoteSrcUri, status);
    }

    public final void setSizeAndStatus(final String remoteSrcUri, final int size, final CacheItem.Status status) {
        if (cache != null)
            cache.setSizeAndStatus(remoteSrcUri, size, status);
    }

    public final String getLocalPath(final String forRemote) {
        return (cache != null) ? cache.getLocalPath(forRemote) : "";
    }

    public final String getTempPath(final String forRemote) {
        return (cache != null) ? cache.getTempPath(forRemote) : "";
    }

    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(final String remoteSrcUri) {
        return (cache != null) ? cache.getItem(remoteSrcUri) : CacheItem.empty();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * The size used for every map this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

}
