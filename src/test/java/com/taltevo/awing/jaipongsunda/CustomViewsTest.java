/*
 * Builds two custom views from Robolectric attribute sets. It checks that SlidingPanel takes its
 * duration from the slideDuration attribute or keeps 300, reading the private field through
 * reflection. It also checks that TintableImageView's color filter is SRC_IN with the color its
 * tint list gives for the view's current drawable state, both enabled and disabled.
 */
package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int durationOf(SlidingPanel panel) throws Exception {
        // The field is private, so reflection with setAccessible is the only way to read it.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        return duration.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationOrKeeps300() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "120").build();
        assertEquals(120, durationOf(new SlidingPanel(context, attrs)));
        assertEquals(300, durationOf(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void tintableImageViewTintsByItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.tint, "@android:color/primary_text_light").build();
        TintableImageView view = new TintableImageView(context, attrs);
        ColorStateList tint = context.getResources().getColorStateList(android.R.color.primary_text_light, null);

        // A default of 0 is returned if no state in the list matches the drawable state.
        int enabled = tint.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Disabling the view changes its drawable state, so the filter must move to the disabled
        // color.
        view.setEnabled(false);
        int disabled = tint.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }
}
