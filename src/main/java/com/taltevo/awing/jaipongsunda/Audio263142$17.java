package com.taltevo.awing.jaipongsunda;

/**
 * Listener receiving the info of the current track and showing it in the track info dialog.
 */
final class Audio263142$17 implements TrackInfoListener {
    final /* synthetic */ Audio263142 activity;
    final /* synthetic */ AudioItem item;

    Audio263142$17(Audio263142 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // With a null trackInfo, artist, album and year are blanked so values from an earlier
        // track are not shown. The fields are filled before refreshTrackInfo and showDialog(2).
        activity.removeDialog(3);
        activity.startAlarm();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.cancelTimeout();
        activity.showDialog(2);
    }
}
