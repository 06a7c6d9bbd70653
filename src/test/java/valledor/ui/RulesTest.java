/*
 * Checks the line wrapping, file decoding, entry lists, seek limits and screen history that the
 * job tests build on, calling app.text and valledor classes directly. startPhone runs the emulator
 * once for the class, so that Component.mediumFont and lcdui fonts exist for wrapping and the
 * viewer. The wrap helper measures widths in character cells, so the expected arrays read as
 * character counts per line.
 */
package valledor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import app.text.IntPairQueue;
import app.text.LineWrapper;
import app.text.TextFileLoader;
import valledor.EntryList;
import valledor.ReadingEntry;

/** The rules the jobs rest on; the phone is started for its fonts. */
public class RulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.fresh().start();
    }

    private static int[] wrap(String text, int mode, int cells) {
        Font font = Component.mediumFont;
        // Mode 0 measures the cell as the width of 'a', and the fixed-cell mode uses
        // LineWrapper.EMPTY_CHAR; the width passed is cells times that cell.
        int cell = font.charWidth(mode == 0 ? 'a' : LineWrapper.EMPTY_CHAR);
        return LineWrapper.wrapLines(text.toCharArray(), mode, font, cells * cell);
    }

    @Test
    public void wordWrapBreaksAfterSpacesAndLinesAndKeepsTheOverflowOfALongWord() {
        // At 5 cells, "aaa " and "bbb " each break after their space, which stays on its line: 4,
        // 4, 3.
        assertArrayEquals(new int[] { 4, 4, 3 }, wrap("aaa bbb ccc", 0, 5));
        // A spaceless word longer than the width is not cut at five: the first line keeps six
        // characters and the rest, two, goes on.
        assertArrayEquals(new int[] { 6, 2 }, wrap("abcdefgh", 0, 5));
        // The break characters count in the line they end: "ab\r\n" is 4 and "ab\r" is 3.
        assertArrayEquals("CR LF ends one line", new int[] { 4, 2 }, wrap("ab\r\ncd", 0, 10));
        assertArrayEquals("a lone CR ends a line", new int[] { 3, 2 }, wrap("ab\rcd", 0, 10));
    }

    @Test
    public void fixedCellsCutEveryLineAtTheSameCountOrAtANewLine() {
        // Five characters at 2 cells give 2, 2, 1; a newline cuts early, so "一\n" is a line of 2.
        assertArrayEquals(new int[] { 2, 2, 1 }, wrap("一二三四五", 1, 2));
        assertArrayEquals(new int[] { 2, 2 }, wrap("一\n二三", 1, 2));
    }

    @Test
    public void textFileLoaderReadsUtf16LeAndEncodingsAndNamesOneTheDeviceLacks() throws Exception {
        String text = "Жили-были, 世界";
        assertEquals(text, new String(TextFileLoader.readUnicode(new ByteArrayInputStream(text.getBytes("UTF-16LE")))));
        assertEquals("Жили-были", new String(TextFileLoader.readEncoded(new ByteArrayInputStream("Жили-были".getBytes("windows-1251")), 7)));
        assertEquals(text, new String(TextFileLoader.readEncoded(new ByteArrayInputStream(text.getBytes("UTF-8")), 3)));
        // Encoding 1 is not decoded on this device; readEncoded returns a message naming
        // Unicode16LE as text instead of failing.
        String lacking = new String(TextFileLoader.readEncoded(new ByteArrayInputStream(new byte[] { 65, 0 }), 1));
        assertTrue(lacking, lacking.startsWith("Кодировка Unicode16LE не поддерживается"));

        // Three-byte reads split UTF-16 code units and multi-byte UTF-8 sequences, so the readers
        // must join the pieces.
        assertEquals("odd read counts", text, new String(TextFileLoader.readUnicode(dribble(text.getBytes("UTF-16LE")))));
        assertEquals("short reads", text, new String(TextFileLoader.readEncoded(dribble(text.getBytes("UTF-8")), 3)));
    }

    /** A stream that reports and reads at most three bytes at a time, as a card or a network stream may. */
    private static InputStream dribble(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            public synchronized int available() {
                return Math.min(super.available(), 3);
            }

            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    /**
     * Only the title varies between entries; the titles decide replacement and order.
     */
    private static ReadingEntry entry(String title) {
        return new ReadingEntry(title, "line", 0, 0, 0, 100);
    }

    /**
     * EntryList(0) holds the bookmarks: the eleventh add returns false and leaves ten entries.
     */
    @Test
    public void bookmarksStopAtTen() {
        EntryList bookmarks = new EntryList(0);
        for (int i = 0; i < 10; i++) {
            assertTrue(bookmarks.add(entry("b" + i)));
        }
        assertFalse(bookmarks.add(entry("b10")));
        assertEquals(10, bookmarks.items.size());
    }

    /**
     * EntryList(1) is the journal: "a.TXT" replaces "A.txt" because titles match ignoring case,
     * and the match moves to the front; 2 entries plus 9 more make 11, so the oldest, B.txt, goes
     * and 10 remain.
     */
    @Test
    public void journalPutsNewestFirstReplacesTheSameTitleAndDropsTheOldest() {
        EntryList journal = new EntryList(1);
        journal.add(entry("A.txt"));
        journal.add(entry("B.txt"));
        journal.add(entry("a.TXT"));
        assertEquals(2, journal.items.size());
        assertEquals("a.TXT", journal.getEntry(0).title);
        assertEquals("B.txt", journal.getEntry(1).title);
        for (int i = 0; i < 9; i++) {
            journal.add(entry("n" + i));
        }
        assertEquals(10, journal.items.size());
        assertEquals("n8", journal.getEntry(0).title);
        assertEquals("the oldest, B.txt, is dropped", "a.TXT", journal.getEntry(9).title);
    }

    @Test
    public void seekStaysBetweenTheStartAndTheLastFullPage() {
        TextViewer viewer = new TextViewer(100, 80);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 100; i++) {
            text.append("line ").append(i).append('\n');
        }
        viewer.setText(text.toString().toCharArray(), 0);
        viewer.layout();
        viewer.seekPercent(-10);
        assertEquals(0, viewer.currentLine);
        viewer.seekPercent(100);
        assertEquals(viewer.lineCount() - viewer.linesPerPage, viewer.currentLine);
        viewer.seekPercent(99);
        assertEquals(viewer.lineCount() - viewer.linesPerPage, viewer.currentLine);

        viewer.setText("short".toCharArray(), 0);
        viewer.seekPercent(100);
        assertEquals(0, viewer.currentLine);
    }

    @Test
    public void screenHistoryKeepsTheLatest32() {
        // Forty pushes into 32 slots keep pairs 8 to 39: lastIndex 31, keys[0] 8, and the newest
        // pair (39, 390) in the last slot.
        IntPairQueue queue = new IntPairQueue();
        for (int i = 0; i < 40; i++) {
            queue.push(i, i * 10);
        }
        assertEquals(31, queue.lastIndex);
        assertEquals(8, queue.keys[0]);
        assertEquals(39, queue.keys[31]);
        assertEquals(390, queue.values[31]);
    }
}
