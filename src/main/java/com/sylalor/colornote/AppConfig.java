/*
 * Static switches that are not final and gate the store links and the rating prompt.
 */
package com.sylalor.colornote;

/**
 * Build switches.
 */
public final class AppConfig {
    /** Links to the app's store page are offered. */
    public static boolean marketEnabled = true;
    /** The rating prompt may be shown. */
    public static boolean ratingEnabled = true;

    private AppConfig() {
    }
}
