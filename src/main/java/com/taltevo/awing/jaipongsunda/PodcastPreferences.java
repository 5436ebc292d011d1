package com.taltevo.awing.jaipongsunda;

import android.content.Context;

/** The screens' player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {}

    /** The app has one player, AudioService, so there is nothing to choose from. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
