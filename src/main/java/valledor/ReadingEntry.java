package valledor;

public final class ReadingEntry {
    public String title;
    public String path;
    public int position;
    public int start;
    public int end;
    int totalSize;
    
    public ReadingEntry(String title, String path, int position,
                        int start, int end, int totalSize) {
        this.title = title;
        this.path = path;
        this.position = position;
        this.start = start;
        this.end = end;
        this.totalSize = totalSize;
    }
    
    public final int getPercent() {
        if (totalSize <= 0) {
            return 0;
        }
        return 100 * position / totalSize;
    }
}
