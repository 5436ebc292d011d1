package com.taltevo.awing.jaipongsunda;

/**
 * Runnable that shows dialog 2 with only the item's own title and description, used when no
 * fetched track info exists.
 */
final class Audio263142$18 implements Runnable {
    final /* synthetic */ Audio263142 activity;
    final /* synthetic */ AudioItem item;

    Audio263142$18(Audio263142 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's own title and description.
        activity.removeDialog(3);
        activity.startAlarm();
        activity.cancelTimeout();
        activity.trackInfoTitle = item.title;
        // These are cleared so values left from an earlier track do not show up in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
