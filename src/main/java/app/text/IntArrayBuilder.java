/*
 * Collects ints in a growable array: append adds 512 slots whenever full, and toArray trims to the
 * count written.
 */
package app.text;

public final class IntArrayBuilder {
    int[] data;
    int size;
    
    public IntArrayBuilder(int initialCapacity) {
        if (initialCapacity > 0) {
            data = new int[initialCapacity];
        } else {
            data = new int[1024];
        }
        size = 0;
    }
    
    public final void append(int value) {
        while (size >= data.length) {
            data = copyInts(data, data.length + 512);
        }
        data[size++] = value;
    }
    
    /**
     * Hands back the internal array, not a copy, when it is exactly full; otherwise the trimmed
     * copy also becomes the builder's array.
     */
    public final int[] toArray() {
        if (size < data.length) {
            data = copyInts(data, size);
        }
        return data;
    }
    
    private static int[] copyInts(int[] source, int newLength) {
        int[] copy = new int[newLength];
        System.arraycopy(source, 0, copy, 0,
            source.length < newLength ? source.length : newLength);
        return copy;
    }
}
