/*
 * Runs each request on the IntentService worker thread. onHandleIntent passes FILENAME to read. It
 * registers the returned map with AudioCacheService only when reading and parsing both succeed,
 * and turns the outcome into the suffix of the broadcast action. read loads the whole file into
 * memory first. It then rebuilds the CacheItems from the JSON "items" array in file order through
 * putItem, so the map's access order follows the order AudioCacheSaver wrote them in.
 */
package com.dalriLio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files dir into a new AudioCacheMap, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't. Every broadcast
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.dalriLio.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.dalriLio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalriLio.extra.FILENAME", filename);
        // Defaults to false when the request carried no such extra.
        broadcast.putExtra("com.dalriLio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dalriLio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a file that AudioCacheSaver wrote. Throws FileNotFoundException when there is none.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0)
                bytes.write(buffer, 0, n);
        }
        // With no delete listener, any items evicted while loading lose their local files without
        // notice; this happens when the file holds more unpinned entries than defaultCacheSize,
        // and the earliest ones in file order go first.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            final JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject json = items.getJSONObject(i);
                final CacheItem item = new CacheItem(json.getString("key"));
                item.localPath = json.getString("localPath");
                item.tempPath = json.getString("tempPath");
                item.size = json.getInt("size");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.pinned = json.getBoolean("pinned");
                cache.putItem(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return cache;
    }
}
