package com.taltevo.awing.jaipongsunda;

/**
 * Callback receiving the loaded info of a track, or an error message.
 */
final class Audio263142$16 implements TrackDataLoader.TrackLoadCallback {
    final /* synthetic */ Audio263142 activity;
    final /* synthetic */ AudioItem item;

    Audio263142$16(Audio263142 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackData result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int cause) {
        // Only causes -3 and -1 keep the message, as lastBadHtml. Other errors are dropped with
        // nothing shown.
        switch (cause) {
            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
