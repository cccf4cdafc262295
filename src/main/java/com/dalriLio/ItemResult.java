package com.dalriLio;

/**
 * What resolving an AudioItem gave: the path of its local copy, or null when it can't be had.
 */
public class ItemResult {
    public final String localPath;

    public ItemResult(final String localPath) {
        this.localPath = localPath;
    }
}
