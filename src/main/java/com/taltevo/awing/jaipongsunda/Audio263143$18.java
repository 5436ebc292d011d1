package com.taltevo.awing.jaipongsunda;

final class Audio263143$18 implements Runnable {

    final Audio263143 outer;
    final AudioItem item;

    Audio263143$18(Audio263143 class1, AudioItem audioitem) {
        outer = class1;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio263143.access$5100(outer);
        Audio263143.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio263143.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
