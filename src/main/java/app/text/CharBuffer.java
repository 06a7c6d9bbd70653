/*
 * Holds a char array and a used length; reset swaps in a fresh array, falling back to 16384 chars
 * when capacity isn't positive.
 */
package app.text;

public final class CharBuffer {
    char[] data;
    int length;
    
    public CharBuffer() {
        reset(0);
    }
    
    public final void reset(int capacity) {
        if (capacity > 0) {
            data = new char[capacity];
        } else {
            data = new char[16384];
        }
        length = 0;
    }
    
    /**
     * Copies truncate or zero-pad to newLength.
     */
    static char[] copyChars(char[] source, int newLength) {
        char[] copy = new char[newLength];
        System.arraycopy(source, 0, copy, 0,
            source.length < newLength ? source.length : newLength);
        return copy;
    }
}
