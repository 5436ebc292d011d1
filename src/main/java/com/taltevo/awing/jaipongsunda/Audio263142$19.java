package com.taltevo.awing.jaipongsunda;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and tells the user in a long toast that track info could not be
 * obtained.
 */
final class Audio263142$19 implements Runnable {
    final /* synthetic */ Audio263142 activity;

    Audio263142$19(Audio263142 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
