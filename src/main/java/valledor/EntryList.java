/*
 * Keeps up to 10 ReadingEntry items in a Vector, acting as a bounded append list in mode 0 and a
 * most-recent-first list in mode 1; getEntry returns null for out-of-range indexes.
 */
package valledor;

import java.util.Vector;

public final class EntryList {
    public Vector items;
    private int mode;
    private int capacity;
    
    public EntryList(int type) {
        items = new Vector(10);
        capacity = 10;
        mode = type;
        items.removeAllElements();
    }
    
    public final boolean add(ReadingEntry entry) {
        if (mode == 0) {
            // Favorites - append if space available
            if (items.size() < capacity) {
                items.addElement(entry);
                return true;
            }
            return false;
        } else if (mode == 1) {
            // History - remove existing, add to front
            for (int i = 0; i < items.size(); i++) {
                ReadingEntry existing = (ReadingEntry) items.elementAt(i);
                if (existing.title.toLowerCase().equals(entry.title.toLowerCase())) {
                    items.removeElementAt(i);
                    break;
                }
            }
            // At 10 items the last, oldest one is dropped before inserting.
            if (items.size() == capacity) {
                items.removeElementAt(capacity - 1);
            }
            items.insertElementAt(entry, 0);
            return true;
        }
        return false;
    }
    
    public final ReadingEntry getEntry(int index) {
        if (index >= 0 && index < items.size()) {
            return (ReadingEntry) items.elementAt(index);
        }
        return null;
    }
}
