package com.taltevo.awing.jaipongsunda;

import android.content.Context;

/**
 * App-wide values the screens use as defaults (the share text falls back to the app name).
 */
final class AppResources {
    private AppResources() {
    }

    /**
     * The app's label from the manifest. The int the screens pass back (what getDefaultColor gave)
     * is not needed for that.
     */
    static String getAppName(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's accent colour. */
    static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }
}
