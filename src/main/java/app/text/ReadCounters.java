package app.text;

public final class ReadCounters {
    public static int spacingX;
    public static int spacingY;
}
