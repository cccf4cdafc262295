/*
 * Ties the shared Audioplayer screen to its own playlist manager service and to the companions
 * that show track info. createResultListener binds a listener to each item. Its result flows
 * through onItemResult, which passes the base a handler, a timeout and a failure step for that
 * item. The sixth value shown is the item's path, held in trackPath.
 */
package com.dalriLio;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen of Audioplayer_1590842037_214c6ae9fc_PlaylistManager. Dialog 2 shows the track's path below its metadata.
 */
public class Audioplayer_1590842037_214c6ae9fc extends Audioplayer {
    /**
     * The message of the last status -1 or -3 from the item resolver.
     */
    String errorMessage;
    /**
     * Set by the handler and the timeout, then read by updateTrackInfoViews; trackComment is
     * always blanked and trackPath is copied from item.path.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showTrackInfo;

    static void onItemResult(final Audioplayer_1590842037_214c6ae9fc activity, final AudioItem item, final ItemResult result) {
        // Fresh callback objects are built for each result, each holding this activity and the
        // item the listener captured.
        activity.onItemResult(result, new Audioplayer_1590842037_214c6ae9fc_TrackInfoHandler(activity, item), new Audioplayer_1590842037_214c6ae9fc_TrackInfoTimeout(activity, item), new Audioplayer_1590842037_214c6ae9fc_TrackInfoFailure(activity));
    }

    static void updateTrackInfoViews(final Audioplayer_1590842037_214c6ae9fc activity) {
        activity.showTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackPath);
    }

    static void cancelTrackInfoTimeout(final Audioplayer_1590842037_214c6ae9fc activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void cancelTrackInfoLookup(final Audioplayer_1590842037_214c6ae9fc activity) {
        activity.cancelTrackInfoLookup();
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1590842037_214c6ae9fc_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> getPlaylistManager() {
        return Audioplayer_1590842037_214c6ae9fc_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1590842037_214c6ae9fc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1590842037_214c6ae9fc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1590842037_214c6ae9fc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemResolver.ResultListener createResultListener(final AudioItem item) {
        // Each listener keeps the item it was made for, so its result is reported together with
        // that item.
        return new Audioplayer_1590842037_214c6ae9fc_ResultListener(this, item);
    }
}
