/*
 * Splits a char array into display lines and returns each line's length; lengthsToOffsets turns
 * those into start offsets. wrapLines rewrites carriage returns in the caller's array, then wraps
 * by measured font width in mode 0 or by a fixed character count otherwise, stopping at the end of
 * the text or on a zero-length line.
 */
package app.text;

import javax.microedition.lcdui.Font;

public final class LineWrapper {
    public static char EMPTY_CHAR = '\u7a7a';
    
    public static int[] wrapLines(char[] text, int mode, Font font, int maxWidth) {
        IntArrayBuilder lengths = new IntArrayBuilder(0);
        
        if (text == null) {
            return null;
        }
        
        // Normalize line endings
        for (int i = 0; i < text.length; i++) {
            // A CR before LF becomes a space, so CRLF yields one newline; a lone CR becomes a
            // newline.
            if (text[i] == '\r') {
                if (i + 1 < text.length && text[i + 1] == '\n') {
                    text[i] = ' ';
                } else {
                    text[i] = '\n';
                }
            }
        }
        
        int pos = 0;
        
        if (mode == 0) {
            // Word wrap mode
            while (true) {
                int lineWidth = 0;
                int lineLen = 0;
                
                if (pos < text.length) {
                    int col = pos;
                    while (col < text.length) {
                        if (text[col] == '\n') {
                            lineLen = col - pos + 1;
                            break;
                        }
                        int charWidth = font.charWidth(text[col]);
                        // A char that would push the width past maxWidth ends the line. Example
                        // with every char 10 wide and maxWidth 30 on "ab cd": a, b and the space
                        // fill exactly 30, c overflows, the backward search finds the space at 2,
                        // giving a line of 3, then "cd" of 2.
                        if (lineWidth + charWidth > maxWidth) {
                            // Word wrap: break after the last space, or include the overflowing char
                            if (text[col] == ' ') {
                                lineLen = col - pos + 1;
                                break;
                            }
                            int wordEnd = col;
                            int wordStart = col - 1;
                            int found = -1;
                            // The search stops above pos, so a space at the line's first char
                            // isn't used; with no space found the line keeps the overflowing char,
                            // so it is never empty.
                            while (wordStart > pos) {
                                if (text[wordStart] == ' ') {
                                    found = wordStart;
                                    break;
                                }
                                wordStart--;
                            }
                            if (found != -1) {
                                lineLen = found - pos + 1;
                                break;
                            }
                            lineLen = wordEnd - pos + 1;
                            break;
                        }
                        lineWidth += charWidth;
                        col++;
                    }
                    // Reached only when the scan ran off the end, giving the remaining chars as
                    // the last line.
                    if (col >= text.length) {
                        lineLen = col - pos;
                    }
                } else {
                    lineLen = 0;
                }
                
                pos += lineLen;
                lengths.append(lineLen);
                
                // Empty text still yields one zero-length line.
                if (pos >= text.length || lineLen == 0) {
                    break;
                }
            }
        } else {
            // Fixed number of characters per line
            int charWidth = font.charWidth(EMPTY_CHAR);
            // Example: maxWidth 50 and charWidth 12 give 4 chars per line; a width under one char
            // gives 0, producing a single zero-length line.
            int maxCharsPerLine = maxWidth / charWidth;
            
            while (true) {
                int lineLen = 0;
                if (pos < text.length) {
                    int col = 0;
                    while (col < maxCharsPerLine && pos + col < text.length) {
                        // A newline within the limit ends the line and is counted in it.
                        if (text[pos + col] == '\n') {
                            lineLen = col + 1;
                            break;
                        }
                        col++;
                    }
                    if (col >= maxCharsPerLine || pos + col >= text.length) {
                        lineLen = col;
                    }
                } else {
                    lineLen = 0;
                }
                
                pos += lineLen;
                lengths.append(lineLen);
                
                if (pos >= text.length || lineLen == 0) {
                    break;
                }
            }
        }
        
        int[] result = lengths.toArray();
        lengths.data = null;
        lengths.size = -1;
        return result;
    }
    
    /**
     * Builds exclusive prefix sums: lengths [3, 2] give offsets [0, 3], each the start of its
     * line.
     */
    public static int[] lengthsToOffsets(int[] lengths) {
        IntArrayBuilder offsets = new IntArrayBuilder(lengths.length);
        int sum = 0;
        for (int i = 0; i < lengths.length; i++) {
            offsets.append(sum);
            sum += lengths[i];
        }
        return offsets.toArray();
    }
}
