package com.taltevo.awing.jaipongsunda;

import android.widget.Toast;

final class Audio263143$19 implements Runnable {

    final Audio263143 outer;

    Audio263143$19(Audio263143 class1) {
        outer = class1;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
