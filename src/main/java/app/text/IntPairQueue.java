/*
 * Keeps the latest 32 key/value pairs in parallel arrays; lastIndex marks the newest, and -1 means
 * empty.
 */
package app.text;

public final class IntPairQueue {
    public int[] keys;
    public int[] values;
    private int capacity;
    public int lastIndex;
    
    public IntPairQueue() {
        capacity = 32;
        keys = new int[32];
        values = new int[32];
        lastIndex = -1;
    }
    
    public final void push(int key, int value) {
        if (lastIndex < capacity - 1) {
            lastIndex++;
        } else {
            // When full, shifts pairs left one slot, dropping index 0, so the new pair lands last.
            for (int i = 0; i < lastIndex; i++) {
                keys[i] = keys[i + 1];
                values[i] = values[i + 1];
            }
        }
        keys[lastIndex] = key;
        values[lastIndex] = value;
    }
}
