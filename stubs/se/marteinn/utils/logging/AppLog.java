/*
 * Stand-in for AppLog of the maker's own utility library, which can't be had: only the settings
 * that the app calls; nothing in the app logs through it.
 */
package se.marteinn.utils.logging;

public final class AppLog {
    private static boolean sMute;
    private static boolean sSkipNamespace;

    private AppLog() {}

    public static void setMute(boolean mute) {
        sMute = mute;
    }

    public static void setSkipNamespace(boolean skipNamespace) {
        sSkipNamespace = skipNamespace;
    }
}
