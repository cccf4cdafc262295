package com.dalriLio;

/**
 * Told of every status change of a cache item; forFile is the item's key.
 */
public interface StatusCallback {
    void onStatusChanged(String forFile, CacheItem.Status status);
}
