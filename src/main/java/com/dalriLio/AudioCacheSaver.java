/*
 * Runs on an IntentService worker thread and goes foreground in onCreate, before any request is
 * handled. onHandleIntent looks up the map registered with AudioCacheService and hands it to
 * write. write turns each item into the JSON layout that AudioCacheLoader.read parses back. write
 * and foregroundNotification are static, so AudioCacheUpdater reuses them for its own file writes
 * and its foreground notice.
 */
package com.dalriLio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the file of that name in the app's files
 * dir, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 3, so the two services' foreground notifications stay
     * separate.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is registered under the name, nothing is written and ERROR is broadcast.
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.dalriLio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalriLio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification the cache services show while they run in the foreground.
     */
    static Notification foregroundNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the items of cache, least recently used first, as JSON.
     */
    static void write(final Context context, final String filename, final AudioCacheMap cache) throws IOException {
        final byte[] bytes;
        try {
            final JSONArray items = new JSONArray();
            // items() hands back a copy of the list taken under the map's lock, so this loop is
            // not disturbed if the map gains or loses entries meanwhile.
            for (final CacheItem item : cache.items()) {
                final JSONObject json = new JSONObject();
                json.put("key", item.key);
                json.put("localPath", item.localPath);
                json.put("tempPath", item.tempPath);
                json.put("size", item.size);
                // Written as the enum name, so AudioCacheLoader can turn it back with
                // Status.valueOf.
                json.put("status", item.status.name());
                json.put("pinned", item.pinned);
                items.put(json);
            }
            // The whole document is built in memory before the file is opened, so a JSON failure
            // leaves the existing file as it was.
            bytes = new JSONObject().put("items", items).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException("Unable to write " + filename, e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }
}
