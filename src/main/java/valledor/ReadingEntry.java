/*
 * Holds one saved reading position in a text, together with the encoding and text language used to
 * open it.
 */
package valledor;

public final class ReadingEntry {
    public String title;
    public String excerpt;
    public int position;
    public int encodingIndex;
    public int textLangIndex;
    int totalSize;
    
    public ReadingEntry(String title, String excerpt, int position,
                        int encodingIndex, int textLangIndex, int totalSize) {
        this.title = title;
        this.excerpt = excerpt;
        this.position = position;
        this.encodingIndex = encodingIndex;
        this.textLangIndex = textLangIndex;
        this.totalSize = totalSize;
    }
    
    /**
     * Gives a whole-number percent: position 250 of 1000 gives 25. A total of zero or less gives 0
     * instead of dividing.
     */
    public final int getPercent() {
        if (totalSize <= 0) {
            return 0;
        }
        return 100 * position / totalSize;
    }
}
