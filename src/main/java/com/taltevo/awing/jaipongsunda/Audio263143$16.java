package com.taltevo.awing.jaipongsunda;

/**
 * Forwards metadata for this item to the outer object. Only failure codes -3 and -1 record s in
 * lastBadHtml; other codes are ignored.
 */
final class Audio263143$16 implements MetadataTask.TransferListener {

    final Audio263143 outer;
    final AudioItem item;

    Audio263143$16(Audio263143 class1, AudioItem audioitem) {
        outer = class1;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTransferFailed(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
