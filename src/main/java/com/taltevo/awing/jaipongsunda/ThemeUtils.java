package com.taltevo.awing.jaipongsunda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes, for the music controls, which take their colours from the toolbar
 * theme (the app attr toolbar_theme).
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attr of the context's theme holds, or 0 when the theme lacks it. */
    static int resolveColor(Context context, int attr) {
        return themeColor(context, attr, 0);
    }

    /** The resource (e.g. a theme) an attr of the context's theme points to, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (the default colour of its state list). */
    static int textColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour at the opacity of the theme's hint text, for indicators that are off: clearly
     * fainter (half, on a dark toolbar), yet still readable.
     */
    static int dimColor(Context context, int color) {
        float alpha = Color.alpha(themeColor(context, android.R.attr.textColorHint, Color.BLACK)) / 255f;
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /** A colour state list gives its default colour. */
    private static int themeColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
