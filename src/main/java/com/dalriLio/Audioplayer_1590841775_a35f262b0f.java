/*
 * Connects the shared Audioplayer screen to one playlist manager service and to the companion
 * classes that show track info. createResultListener gives each item its own listener. That
 * listener's result returns through onItemResult, which hands the base a handler, a timeout and a
 * failure step bound to that item. The handler and the timeout fill the info fields, call
 * updateTrackInfoViews, then set showTrackInfo.
 */
package com.dalriLio;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen of Audioplayer_1590841775_a35f262b0f_PlaylistManager. Dialog 2 shows the track's description below its metadata.
 */
public class Audioplayer_1590841775_a35f262b0f extends Audioplayer {
    /**
     * The message of the last status -1 or -3 from the item resolver.
     */
    String errorMessage;
    /**
     * Written by the handler and the timeout, and read only by updateTrackInfoViews; infoComment
     * is always emptied and infoDescription is taken from the item.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;

    /**
     * New callbacks are built for each result, so each one writes the fields for the item its
     * listener captured.
     */
    static void onItemResult(final Audioplayer_1590841775_a35f262b0f activity, final AudioItem item, final ItemResult result) {
        activity.onItemResult(result, new Audioplayer_1590841775_a35f262b0f_TrackInfoHandler(activity, item), new Audioplayer_1590841775_a35f262b0f_TrackInfoTimeout(activity, item), new Audioplayer_1590841775_a35f262b0f_TrackInfoFailure(activity));
    }

    static void updateTrackInfoViews(final Audioplayer_1590841775_a35f262b0f activity) {
        activity.showTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    static void cancelTrackInfoTimeout(final Audioplayer_1590841775_a35f262b0f activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void cancelTrackInfoLookup(final Audioplayer_1590841775_a35f262b0f activity) {
        activity.cancelTrackInfoLookup();
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1590841775_a35f262b0f_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> getPlaylistManager() {
        return Audioplayer_1590841775_a35f262b0f_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1590841775_a35f262b0f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist comes from a static call on the manager, not from a field of this activity.
        return Audioplayer_1590841775_a35f262b0f_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1590841775_a35f262b0f_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ItemResolver.ResultListener createResultListener(final AudioItem item) {
        return new Audioplayer_1590841775_a35f262b0f_ResultListener(this, item);
    }
}
