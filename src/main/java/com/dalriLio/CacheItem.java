package com.dalriLio;

/**
 * One entry of an AudioCacheMap: the remote URI it is keyed by, where its local copy is (or is
 * being downloaded to), its size, status and whether it is pinned against eviction.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String localPath = "";
    public String tempPath = "";
    public int size;
    public Status status = Status.READY;
    public boolean pinned;

    public CacheItem(final String key) {
        this.key = key;
    }

    /**
     * The item returned where there is no cache to ask.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
