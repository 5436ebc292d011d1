/*
 * Stands in for the ad service that the screens' ad container (contentAdLayout) was made for.
 * This app shows no ads, so it does nothing.
 */
package com.taltevo.awing.jaipongsunda;

final class AdController {
    private AdController() {
    }

    /** Called once a screen has its content. */
    static void initialize() {
    }

    /** Called when a screen with an expandable playlist comes back to the front. */
    static void refresh() {
    }
}
