package com.dalriLio;

/**
 * Told the result of a track-info lookup; trackInfo is null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
