package com.taltevo.awing.jaipongsunda;

/**
 * The attribute arrays that the custom views read by index.
 */
final class Styleables {
    static final class SlidingPanelStyleable {
        static final int[] SlidingPanel = { R.attr.slideDuration };
        static final int[] TintableImageView = { R.attr.tint };
    }
}
