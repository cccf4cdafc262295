package com.dalriLio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes
 * downloaded and pinned at PATH in AUDIO_CACHE_FILENAME (its registered map, else the file, else a
 * new map), and the file is written. Broadcasts SAVED or ERROR with KEY and PATH, and the AUTOPLAY
 * extras of the download.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.dalriLio.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dalriLio.extra.KEY");
        final String path = intent.getStringExtra("com.dalriLio.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cache.setPath(key, path);
                cache.setPinned(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.dalriLio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalriLio.extra.KEY", key);
        broadcast.putExtra("com.dalriLio.extra.PATH", path);
        broadcast.putExtra("com.dalriLio.extra.AUTOPLAY", intent.getBooleanExtra("com.dalriLio.extra.AUTOPLAY", false));
        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalriLio.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            broadcast.putExtra("com.dalriLio.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
