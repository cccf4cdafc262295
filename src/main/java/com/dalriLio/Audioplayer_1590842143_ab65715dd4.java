/*
 * Plugs one playlist manager service into the shared Audioplayer screen and supplies the
 * track-info companions. A listener made by createResultListener carries the item. Its result
 * reaches onItemResult, which gives the base a handler, a timeout and a failure step for that
 * item. The handler and the timeout fill the info fields, show them through updateTrackInfoViews
 * and then set showTrackInfo.
 */
package com.dalriLio;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen of Audioplayer_1590842143_ab65715dd4_PlaylistManager. Dialog 2 shows the track's path below its metadata.
 */
public class Audioplayer_1590842143_ab65715dd4 extends Audioplayer {
    /**
     * The message of the last status -1 or -3 from the item resolver.
     */
    String lastErrorMessage;
    /**
     * Only the handler and the timeout write these; infoComment is always emptied and infoPath is
     * the item's path, passed last to showTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Shares its name with the showTrackInfo method called in updateTrackInfoViews; Java keeps
     * fields and methods apart, so both resolve.
     */
    boolean showTrackInfo;

    static void onItemResult(final Audioplayer_1590842143_ab65715dd4 activity, final AudioItem item, final ItemResult result) {
        activity.onItemResult(result, new Audioplayer_1590842143_ab65715dd4_TrackInfoHandler(activity, item), new Audioplayer_1590842143_ab65715dd4_TrackInfoTimeout(activity, item), new Audioplayer_1590842143_ab65715dd4_TrackInfoFailure(activity));
    }

    static void updateTrackInfoViews(final Audioplayer_1590842143_ab65715dd4 activity) {
        activity.showTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    static void cancelTrackInfoTimeout(final Audioplayer_1590842143_ab65715dd4 activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void cancelTrackInfoLookup(final Audioplayer_1590842143_ab65715dd4 activity) {
        activity.cancelTrackInfoLookup();
    }

    @Override
    String getActionPrefix() {
        // The action prefix comes from the manager's static getActionPrefix, so the screen and the
        // service read it from one place.
        return Audioplayer_1590842143_ab65715dd4_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> getPlaylistManager() {
        return Audioplayer_1590842143_ab65715dd4_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1590842143_ab65715dd4_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1590842143_ab65715dd4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1590842143_ab65715dd4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemResolver.ResultListener createResultListener(final AudioItem item) {
        return new Audioplayer_1590842143_ab65715dd4_ResultListener(this, item);
    }
}
