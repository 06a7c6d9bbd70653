/*
 * Two static ints that ValleDor saves to and restores from settings.
 */
package app.text;

public final class ReadCounters {
    public static int leftSoftKey;
    public static int rightSoftKey;
}
