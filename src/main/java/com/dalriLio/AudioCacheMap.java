package com.dalriLio;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache of one cache file: items keyed by remote URI, kept in least recently used
 * order. Setters create the item they name. Past maxSize items, the least recently used unpinned
 * item is dropped and its local file deleted, which deleteListener is told of.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * A shared placeholder; a service replaces it with a map of its own before using it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile StatusCallback statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes over every item of other, replacing this map's item under the same key.
     */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        for (final CacheItem item : other.items())
            items.put(item.key, item);
        evict();
    }

    public synchronized boolean hasEntry(final String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the item has a local copy: a local path, and a download that completed.
     */
    public synchronized boolean isCached(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.localPath.length() > 0
                && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Null when there is no such item.
     */
    public synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : null;
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setPinned(final String key, final boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setSize(final String key, final int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(final String key, final int size, final CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setPath(final String key, final String path) {
        item(key).localPath = (path != null) ? path : "";
    }

    public synchronized String getLocalPath(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.localPath : "";
    }

    public synchronized String getTempPath(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.tempPath : "";
    }

    /**
     * Picks a path in the cache directory that no file has yet, and keeps it as the item's temp
     * path.
     */
    public synchronized String createTempPath(final String key) {
        final String base = Integer.toHexString(key.hashCode());
        File file;
        int n = 0;
        do {
            file = new File(getDirectory(), base + "-" + n++);
        } while (file.exists());
        final String tempPath = file.getAbsolutePath();
        item(key).tempPath = tempPath;
        return tempPath;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalriLio/cache/audio").getAbsolutePath();
    }

    /**
     * The items from least to most recently used.
     */
    synchronized List<CacheItem> items() {
        return new ArrayList<>(items.values());
    }

    synchronized void putItem(final CacheItem item) {
        items.put(item.key, item);
        evict();
    }

    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void notifyStatus(final String key, final CacheItem.Status status) {
        final StatusCallback listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    private void evict() {
        final Iterator<CacheItem> it = items.values().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            final CacheItem item = it.next();
            if (item.pinned)
                continue;
            it.remove();
            if (item.localPath.length() > 0 && new File(item.localPath).exists()) {
                final boolean deleted = new File(item.localPath).delete();
                final DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(item.key, item.localPath, deleted);
            }
        }
    }
}
