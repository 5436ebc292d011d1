package com.taltevo.awing.jaipongsunda;

final class Audio263143$17 implements TrackInfoListener {

    final Audio263143 outer;
    final AudioItem item;

    Audio263143$17(Audio263143 class1, AudioItem audioitem) {
        outer = class1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio263143.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year rather than keeping earlier values.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blanked here, and set before showDialog(2) so the dialog reads current values.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio263143.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio263143.access$5300(outer);
        outer.showDialog(2);
    }
}
