/*
 * Fits the shared Audioplayer screen to its own playlist manager service and track-info
 * companions. createResultListener gives each item a result listener. The result comes back
 * through onItemResult, which gives the base a handler, a timeout and a failure step for that
 * item. The handler and the timeout write the info fields, push them to the views through
 * updateTrackInfoViews, and set showingTrackInfo.
 */
package com.dalriLio;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen of Audioplayer_1590841953_3a104abc21_PlaylistManager. Dialog 2 shows the track's description below its metadata.
 */
public class Audioplayer_1590841953_3a104abc21 extends Audioplayer {
    /**
     * The message of the last status -1 or -3 from the item resolver.
     */
    String lastStatusMessage;
    /**
     * Filled in by the handler and the timeout before updateTrackInfoViews reads them; infoNotes
     * is always emptied there and infoDescription comes from the item's description.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoDescription;
    boolean showingTrackInfo;

    static void onItemResult(final Audioplayer_1590841953_3a104abc21 activity, final AudioItem item, final ItemResult result) {
        activity.onItemResult(result, new Audioplayer_1590841953_3a104abc21_TrackInfoHandler(activity, item), new Audioplayer_1590841953_3a104abc21_TrackInfoTimeout(activity, item), new Audioplayer_1590841953_3a104abc21_TrackInfoFailure(activity));
    }

    /**
     * Reads the six fields as they stand, so all of them must be set before this call; infoNotes
     * goes in the fifth slot.
     */
    static void updateTrackInfoViews(final Audioplayer_1590841953_3a104abc21 activity) {
        activity.showTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoNotes, activity.infoDescription);
    }

    static void cancelTrackInfoTimeout(final Audioplayer_1590841953_3a104abc21 activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void cancelTrackInfoLookup(final Audioplayer_1590841953_3a104abc21 activity) {
        activity.cancelTrackInfoLookup();
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1590841953_3a104abc21_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> getPlaylistManager() {
        return Audioplayer_1590841953_3a104abc21_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1590841953_3a104abc21_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Uses the manager's static getCurrentPlaylist, so the playlist is not held by this
        // activity.
        return Audioplayer_1590841953_3a104abc21_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1590841953_3a104abc21_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemResolver.ResultListener createResultListener(final AudioItem item) {
        return new Audioplayer_1590841953_3a104abc21_ResultListener(this, item);
    }
}
