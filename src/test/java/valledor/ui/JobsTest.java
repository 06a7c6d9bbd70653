/*
 * Runs ValleDor end to end in a headless emulator through Phone: each test writes books onto the
 * emulated memory card, presses keys or touches the ReaderCanvas, and then checks the component on
 * screen together with the static state in ValleDor, ReadCounters and Component. Screens are told
 * apart by comparing the shown component with the canvas fields that Phone reads by reflection.
 * The tests rely on Phone.fresh resetting static state before a start and on exitPhone destroying
 * each MIDlet, so that the next start gets its own instance. Timing comes from Phone's fixed
 * sleeps in press and settle and from the polling in await.
 */
package valledor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import app.text.ReadCounters;
import valledor.ReadingEntry;
import valledor.ValleDor;

/** One test a job of ../shared/JOBS.md, driven through the running MIDlet by its keys. */
public class JobsTest {
    /**
     * Aliases of Phone's negative device key codes, so that key sequences read as key names.
     */
    static final int SOFT_LEFT = Phone.SOFT_LEFT, SOFT_RIGHT = Phone.SOFT_RIGHT;
    static final int DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

    /**
     * Set by each test; exitPhone reads it after the test, whether the test passed or failed.
     */
    private Phone phone;

    /**
     * The guard skips a test that never built a phone or whose start found no MIDlet; Phone.exit
     * calls destroyApp only if the canvas exists, and then joins the exit thread before the next
     * test starts.
     */
    @After
    public void exitPhone() throws Exception {
        if (phone != null && phone.midlet != null) {
            phone.exit();
        }
    }

    /**
     * 300 newline-ended ASCII lines, far more than one page, so paging, seeking and the percent
     * checks have room to move.
     */
    private static byte[] longBook() {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= 300; i++) {
            text.append("Line ").append(i).append(" of a long book with words to wrap.\n");
        }
        return text.toString().getBytes();
    }

    /** Main menu → Открыть → c/ → books/ → the file, and waits for the reader. */
    private Phone openBook(String file) throws Exception {
        // Java evaluates each receiver before its argument, so each indexOf reads the list that
        // the previous choose opened; choose(0) is Открыть on the main menu.
        phone.choose(0).choose(phone.lines().indexOf("c/")).choose(phone.lines().indexOf("books/"));
        // The book loads in the background, so await polls for up to 100 × 50 ms until the reader
        // screen is current.
        return phone.choose(phone.lines().indexOf(file)).await("reader");
    }

    @Test
    public void firstStartChoosesLanguageThenSoftKeysThenMainMenu() throws Exception {
        phone = Phone.fresh().start();
        assertEquals("Язык", ((ScrollList) phone.screen()).title);
        assertEquals(Arrays.asList("Русский", "Китайский"), phone.lines());

        // FIRE picks item 0, Русский, which sets all three language and encoding indices to 0 and
        // moves on to key binding.
        phone.press(FIRE);
        assertSame(phone.field("keyBindingScreen"), phone.screen());
        assertEquals(0, ValleDor.langIndex);
        assertEquals(0, ValleDor.textLangIndex);
        assertEquals(0, ValleDor.encodingIndex);
        assertEquals("Файл не существует", ValleDor.translate("FileNotExist"));

        // bindSoftKeys presses left, then right, then right again; the third press, now on the
        // bound right soft key, goes on with Далее.
        phone.bindSoftKeys();
        assertSame(phone.field("mainMenu"), phone.screen());
        assertEquals(Arrays.asList("Открыть", "Журнал", "Закладка", "Настройки", "Автор", "Выход"), phone.lines());
    }

    @Test
    public void chineseChoiceLoadsChineseTextAndGb2312() throws Exception {
        // Item 1, Китайский, sets the text language and switches the encoding to GB2312 before any
        // soft key is bound.
        phone = Phone.fresh().start().choose(1);
        assertEquals(1, ValleDor.textLangIndex);
        assertEquals("GB2312", app.text.TextFileLoader.ENCODINGS[ValleDor.encodingIndex]);
        phone.bindSoftKeys();
        assertEquals("打开", phone.lines().get(0));
    }

    @Test
    public void reassignedSoftKeysDriveEveryMenu() throws Exception {
        // russian() binds the device's own soft key codes, -6 and -7.
        phone = Phone.russian();
        assertEquals(SOFT_LEFT, ReadCounters.leftSoftKey);
        assertEquals(SOFT_RIGHT, ReadCounters.rightSoftKey);

        // Настройки, then settings item 5, reopens KeyBindingScreen.
        phone.choose(3).choose(5);
        assertSame(phone.field("keyBindingScreen"), phone.screen());
        // 49 and 51 are the MIDP codes for keys 1 and 3; they become the left and the right soft
        // key.
        phone.press(49, 51);
        assertEquals(49, ReadCounters.leftSoftKey);
        assertEquals(51, ReadCounters.rightSoftKey);
        // Key 3 is now the right soft key, so it acts as Далее and returns to the settings list.
        phone.press(51);
        assertEquals("Настройки", ((ScrollList) phone.screen()).title);

        phone.press(SOFT_LEFT);
        assertEquals("the old soft key no longer answers", "Настройки", ((ScrollList) phone.screen()).title);
        // Key 1, the new left soft key, leaves the settings for the main menu.
        phone.press(49);
        assertSame(phone.field("mainMenu"), phone.screen());
    }

    @Test
    public void browserListsFoldersFirstHidesOtherFilesAndGoesUp() throws Exception {
        phone = Phone.russian();
        // notes.doc is written only to show that non-.txt files stay out of the list, and sub/ to
        // show that folders come first.
        phone.book("books/tale.txt", "Tale".getBytes());
        phone.book("books/notes.doc", "hidden".getBytes());
        phone.book("books/sub/deep.txt", "Deep".getBytes());

        phone.choose(0);
        assertEquals(Arrays.asList("c/", "e/"), phone.lines());
        // Index 1 is books/ because folder lists start with "..", as the next assertion shows.
        phone.choose(0).choose(1);
        assertEquals(Arrays.asList("..", "sub/", "tale.txt"), phone.lines());
        phone.choose(1);
        assertEquals(Arrays.asList("..", "deep.txt"), phone.lines());
        assertEquals("/c/books/sub/", ((ScrollList) phone.screen()).title);

        // Choosing ".." goes up through the ".." re-pointing in FileConnectionPlugin; SOFT_RIGHT
        // below goes up one level as well.
        phone.choose(0);
        assertEquals("/c/books/", ((ScrollList) phone.screen()).title);
        phone.press(SOFT_RIGHT);
        assertEquals("/c/", ((ScrollList) phone.screen()).title);
        // Going up from /c/ returns to the list of roots, where the browser marks itself atRoot.
        phone.press(SOFT_RIGHT);
        assertEquals(Arrays.asList("c/", "e/"), phone.lines());
        assertTrue(((FileBrowser) phone.screen()).atRoot);
    }

    @Test
    public void readerLoadsInChosenEncodingAndScrolls() throws Exception {
        phone = Phone.russian();
        phone.book("books/long.txt", longBook());
        // Encoded as windows-1251, so the book reads correctly only once the reader uses that
        // encoding.
        phone.book("books/ru.txt", "Жили-были дед да баба".getBytes("windows-1251"));

        // Настройки, the encoding list, item 7 (the index RulesTest decodes windows-1251 with),
        // then SOFT_LEFT back to the main menu that openBook starts from.
        phone.choose(3).choose(0).choose(7).press(SOFT_LEFT);
        openBook("ru.txt");
        StatusBar reader = phone.reader();
        assertSame(reader, phone.screen());
        assertEquals("Жили-были дед да баба", Phone.text(reader));

        // SOFT_LEFT opens the book menu, whose item 4 closes the book and returns to the browser;
        // the same StatusBar then shows long.txt.
        phone.press(SOFT_LEFT).choose(4).choose(phone.lines().indexOf("long.txt")).await("reader");
        assertEquals(0, reader.currentLine);
        // RIGHT moves forward one page, exactly linesPerPage lines; DOWN moves on further.
        phone.press(RIGHT);
        assertEquals(reader.linesPerPage, reader.currentLine);
        phone.press(DOWN);
        assertTrue(reader.currentLine > reader.linesPerPage);
        phone.press(LEFT, LEFT);
        assertEquals(0, reader.currentLine);

        phone.press(FIRE);
        assertTrue(reader.autoScrolling);
        phone.press(FIRE);
        assertFalse(reader.autoScrolling);

        // SOFT_RIGHT toggles the status bar, and the reader takes the freed height; a second press
        // restores the old height.
        int shown = reader.height;
        phone.press(SOFT_RIGHT);
        assertTrue("status bar hidden", reader.height > shown);
        phone.press(SOFT_RIGHT);
        assertEquals(shown, reader.height);
    }

    @Test
    public void readerTouchTapScrollsWhileHeldAndDragMovesLinesAndPages() throws Exception {
        phone = Phone.russian();
        phone.book("books/long.txt", longBook());
        phone.choose(0).choose(phone.lines().indexOf("c/")).choose(phone.lines().indexOf("books/"));
        // After books/ the list is "..", "long.txt", so DOWN selects the book; hold keeps FIRE
        // down until the reader shows and releases it there.
        StatusBar reader = phone.press(DOWN).hold(FIRE, "reader").reader();
        assertFalse("the FIRE that chose the book, held on, is no new press", reader.autoScrolling);
        ReaderCanvas canvas = phone.canvas;
        // y lies in the lower half of the reader; step is the font height plus one pixel, and the
        // drag checks below show that each step moves one line.
        int x = reader.width / 2, y = reader.height * 3 / 4, step = Component.getFont(0).getHeight() + 1;

        // The settle between press and release keeps the finger down for 250 ms, which is long
        // enough to scroll more than one line.
        canvas.pointerPressed(x, y);
        phone.settle();
        canvas.pointerReleased(x, y);
        phone.settle();
        int held = reader.currentLine;
        assertTrue("a tap on the lower half scrolls down while held", held > 1);
        phone.settle();
        assertEquals("the scroll stops when the finger is lifted", held, reader.currentLine);

        // Mode 1 is Перетаскиванием, item 1 of the touch list in the settings; drags move lines
        // only when the pointer reports motion.
        ValleDor.touchScrollMode = 1;
        assertTrue(ValleDor.hasPointerMotion);
        canvas.pointerPressed(x, y);
        // Four upward steps from y move the text four lines on; the three steps back down then
        // undo three of them.
        for (int i = 1; i <= 4; i++) {
            canvas.pointerDragged(x, y - i * step);
        }
        assertEquals("up by four line heights", held + 4, reader.currentLine);
        for (int i = 3; i >= 1; i--) {
            canvas.pointerDragged(x, y - i * step);
        }
        assertEquals("down by three line heights", held + 1, reader.currentLine);
        // Releasing after a drag starts no further scrolling: the line stays at held + 1.
        canvas.pointerReleased(x, y - step);
        phone.settle();
        assertEquals(held + 1, reader.currentLine);

        // A drag to the right by more than a third of the width plus a step turns one page forward
        // instead of moving lines.
        canvas.pointerPressed(10, y);
        canvas.pointerDragged(10 + reader.width / 3 + step, y);
        assertEquals("a sideways drag turns a page", held + 1 + reader.linesPerPage, reader.currentLine);
    }

    @Test
    public void missingBookShowsItsMessageAndOkGoesBack() throws Exception {
        phone = Phone.russian();
        // book returns the File so that the test can delete it after the journal has recorded it.
        java.io.File gone = phone.book("books/gone.txt", "soon gone".getBytes());
        // Closing with book menu item 4 writes the book into the journal.
        openBook("gone.txt").press(SOFT_LEFT).choose(4);
        gone.delete();

        // Browser menu, Журнал, the newest entry, then reopen; the message is on textPanel, which
        // is awaited because loading runs in the background.
        phone.press(SOFT_LEFT).choose(3).choose(0).choose(0).await("textPanel");
        assertEquals("Файл не существует", phone.message());
        // SOFT_LEFT acts as OK and returns to the journal rather than to the reader.
        phone.press(SOFT_LEFT);
        assertEquals("Журнал", ((ScrollList) phone.screen()).title);
    }

    @Test
    public void readerMenuSeeksColoursResizesBookmarksAndCloses() throws Exception {
        phone = Phone.russian();
        phone.book("books/long.txt", longBook());
        phone.book("books/empty.txt", new byte[0]);
        StatusBar reader = openBook("long.txt").reader();

        phone.press(SOFT_LEFT);
        // The bookMenu slides in, so the tap waits until its items reach their final places.
        Thread.sleep(600); // the menu slides up
        // The bottom row of the canvas lies below the last item, so the tap must leave the menu
        // open with a valid selection among its six items.
        phone.canvas.pointerPressed(reader.width / 2, phone.canvas.getHeight() - 1);
        phone.settle();
        assertSame("a tap below the last item chooses nothing", phone.field("bookMenu"), phone.screen());
        assertTrue(phone.selected() < 6);
        phone.choose(0).choose(5);
        int end = reader.currentLine;
        assertTrue(end > 0);
        phone.press(SOFT_LEFT);
        assertSame(reader, phone.screen());
        assertEquals("Отмена goes back to the line before", 0, reader.currentLine);
        phone.press(SOFT_LEFT).choose(0).choose(5).press(SOFT_RIGHT);
        assertEquals("Принять keeps the line", end, reader.currentLine);

        phone.press(SOFT_LEFT).choose(1);
        assertEquals(1, ValleDor.colorSchemeIndex);
        phone.press(SOFT_RIGHT);

        // Zoom re-lays the text in the background, hence the await; a larger font fits fewer
        // characters on a line and so yields more lines.
        int lines = reader.lineCount();
        phone.press(SOFT_LEFT).choose(2).await("reader");
        assertEquals(2, ValleDor.zoomLevel);
        assertTrue("re-laid in the larger font", reader.lineCount() > lines);

        phone.press(SOFT_LEFT).choose(3);
        // Item 3 adds a bookmark and shows a message; SOFT_LEFT dismisses it before the size
        // check.
        assertEquals("Закладка создана", phone.message());
        phone.press(SOFT_LEFT);
        assertEquals(1, ValleDor.favorites.items.size());

        // Closing records the book as journal entry 0; its percent comes from the accepted seek
        // above.
        phone.press(SOFT_LEFT).choose(4);
        assertSame(phone.field("fileBrowser"), phone.screen());
        ReadingEntry closed = ValleDor.history.getEntry(0);
        assertTrue(closed.title.endsWith("/c/books/long.txt"));
        assertTrue(closed.getPercent() > 50);

        // An empty book must show 0% in the seek title; SOFT_LEFT then cancels back to the same
        // reader object.
        phone.choose(phone.lines().indexOf("empty.txt")).await("reader").press(SOFT_LEFT).choose(0);
        assertEquals("an empty book is at 0%", "Текущий 0%", ((ScrollList) phone.screen()).title);
        phone.press(SOFT_LEFT);
        assertSame(reader, phone.screen());
    }

    @Test
    public void bookmarkListsReopensAndDeletes() throws Exception {
        phone = Phone.russian();
        phone.book("books/long.txt", longBook());
        StatusBar reader = openBook("long.txt").reader();
        phone.press(RIGHT, RIGHT);
        // The offset and text are taken two pages in, so the bookmark points past the start.
        int start = reader.currentLineStart();
        String line = reader.currentLineText();
        // Bookmark (3), dismiss the message, reopen the menu and close (4) back to the browser.
        phone.press(SOFT_LEFT).choose(3).press(SOFT_LEFT).press(SOFT_LEFT).choose(4);

        // Browser menu item 6 leads to the main menu, whose item 2 is Закладка; each row is name,
        // percent and the line's text.
        phone.press(SOFT_LEFT).choose(6).choose(2);
        ReadingEntry mark = ValleDor.favorites.getEntry(0);
        assertEquals("long.txt " + mark.getPercent() + "% " + line, phone.lines().get(0));

        // Encoding 3 is set first, so the check shows that reopening restores the bookmark's own
        // encoding, 0.
        ValleDor.encodingIndex = 3;
        phone.choose(0).choose(0).await("reader");
        assertEquals(start, reader.currentLineStart());
        assertEquals("the bookmark's encoding", 0, ValleDor.encodingIndex);

        // Close, pick the bookmark, then its item 1 deletes it and leaves the placeholder row.
        phone.press(SOFT_LEFT).choose(4).choose(0).choose(1);
        assertEquals(Arrays.asList("Нет закладок"), phone.lines());
    }

    @Test
    public void journalKeepsNewestFirstReopensAndClears() throws Exception {
        phone = Phone.russian();
        phone.book("books/long.txt", longBook());
        phone.book("books/tale.txt", "Tale".getBytes());
        StatusBar reader = openBook("long.txt").reader();
        phone.press(RIGHT);
        int place = reader.currentLineStart();
        phone.press(SOFT_LEFT).choose(4);
        // tale.txt is closed last, so it must come first in the journal.
        phone.choose(phone.lines().indexOf("tale.txt")).await("reader").press(SOFT_LEFT).choose(4);

        phone.press(SOFT_LEFT).choose(3);
        assertEquals("Журнал", ((ScrollList) phone.screen()).title);
        assertTrue(((String) phone.lines().get(0)).startsWith("tale.txt"));
        assertTrue(((String) phone.lines().get(1)).startsWith("long.txt"));

        // Reopening the older entry, long.txt, returns to the line start saved when it was closed.
        phone.choose(1).choose(0).await("reader");
        assertEquals(place, reader.currentLineStart());

        // With two entries present, item 1 of the entry menu empties the whole journal.
        phone.press(SOFT_LEFT).choose(4).choose(0).choose(1);
        assertEquals(Arrays.asList("Пустой журнал"), phone.lines());
    }

    @Test
    public void browserMenuRemembersFolderAndMoves() throws Exception {
        phone = Phone.russian();
        phone.book("books/tale.txt", "Tale".getBytes());
        phone.choose(0).choose(0).choose(1);

        // Browser menu item 0 stores the open folder as currentRoot and confirms it with a
        // message.
        phone.press(SOFT_LEFT).choose(0);
        assertEquals("Выполнено", phone.message());
        phone.press(SOFT_LEFT);
        assertSame(phone.field("fileBrowser"), phone.screen());
        assertTrue(ValleDor.currentRoot.endsWith("/c/books/"));

        // Item 2 goes to the roots list and item 1 goes back to the stored folder /c/books/.
        phone.press(SOFT_LEFT).choose(2);
        assertEquals(Arrays.asList("c/", "e/"), phone.lines());
        phone.press(SOFT_LEFT).choose(1);
        assertEquals("/c/books/", ((ScrollList) phone.screen()).title);

        // Items 3, 4 and 5 open Журнал, Закладка and Настройки; each first SOFT_LEFT returns to
        // the browser and the second reopens its menu.
        phone.press(SOFT_LEFT).choose(3);
        assertEquals("Журнал", ((ScrollList) phone.screen()).title);
        phone.press(SOFT_LEFT).press(SOFT_LEFT).choose(4);
        assertEquals("Закладка", ((ScrollList) phone.screen()).title);
        phone.press(SOFT_LEFT).press(SOFT_LEFT).choose(5);
        assertEquals("Настройки", ((ScrollList) phone.screen()).title);
        phone.press(SOFT_LEFT).press(SOFT_LEFT).choose(7);
        assertSame(phone.field("fileBrowser"), phone.screen());
        phone.press(SOFT_LEFT).choose(6);
        assertSame(phone.field("mainMenu"), phone.screen());
    }

    @Test
    public void settingsChangeEachValue() throws Exception {
        phone = Phone.russian().choose(3);
        // The encoding list holds 8 entries; choosing one returns to the settings list.
        phone.choose(0);
        assertEquals(8, phone.lines().size());
        phone.choose(4);
        assertEquals(4, ValleDor.encodingIndex);
        phone.choose(1).choose(1);
        assertEquals(1, ValleDor.langIndex);
        phone.choose(2).choose(1);
        assertEquals(1, ValleDor.textLangIndex);
        // Colour (3) and zoom (4) change on choosing, with no sublist; zoom 2 switches font 0 away
        // from the medium font.
        phone.choose(3);
        assertEquals(1, ValleDor.colorSchemeIndex);
        phone.choose(4);
        assertEquals(2, ValleDor.zoomLevel);
        assertTrue(Component.getFont(0) != Component.mediumFont);
        phone.choose(6);
        assertEquals(Arrays.asList("Листанием ", "Перетаскиванием"), phone.lines());
        phone.choose(1);
        assertEquals(1, ValleDor.touchScrollMode);
        assertEquals("Настройки", ((ScrollList) phone.screen()).title);
    }

    @Test
    public void aboutShowsTheInterfaceLanguageText() throws Exception {
        phone = Phone.russian().choose(4);
        assertTrue(phone.message().startsWith("ValleDor - программа"));
        phone.press(SOFT_LEFT);
        assertSame(phone.field("mainMenu"), phone.screen());
    }

    @Test
    public void closingAtTheLanguageMenuStopsTheCanvas() throws Exception {
        phone = Phone.fresh().start();
        // Exiting while the language list is still shown must still stop the canvas loop.
        phone.exit(); // as the phone closes the MIDlet
        assertEquals(Boolean.TRUE, phone.field("stopped"));
    }

    @Test
    public void exitOverwritesASettingsRecordThatNoLongerLoads() throws Exception {
        phone = Phone.fresh().start();
        // Opened from the test before any save, so it holds only the 4-byte record that the MIDlet
        // cannot load.
        RecordStore store = RecordStore.openRecordStore("mtr_settings", true);
        store.addRecord(new byte[] { 0, 0, 0, 1 }, 0, 4); // as an older, shorter record
        store.closeRecordStore();
        phone.press(FIRE).bindSoftKeys();
        phone.exit();

        // forget clears the static state, so the soft keys after restart can only come from the
        // record that exit saved over the short one.
        Phone.forget();
        phone.start();
        assertSame(phone.field("mainMenu"), phone.screen());
        assertEquals(SOFT_LEFT, ReadCounters.leftSoftKey);
    }

    @Test
    public void exitSavesEverythingAndTheNextStartRestoresIt() throws Exception {
        phone = Phone.russian();
        phone.book("books/tale.txt", "Tale".getBytes());
        phone.book("books/long.txt", longBook());
        // long.txt: page, bookmark, dismiss, reopen the menu, close; then tale.txt is opened and
        // closed, so the journal holds two entries.
        openBook("long.txt").press(RIGHT).press(SOFT_LEFT).choose(3).press(SOFT_LEFT).press(SOFT_LEFT).choose(4);
        phone.choose(phone.lines().indexOf("tale.txt")).await("reader").press(SOFT_LEFT).choose(4);
        // Browser menu: remember the folder, dismiss, reopen the menu, then Настройки.
        phone.press(SOFT_LEFT).choose(0).press(SOFT_LEFT).press(SOFT_LEFT).choose(5);
        // Encoding 7, interface language Китайский, colour scheme 1.
        phone.choose(0).choose(7).choose(1).choose(1).choose(3);
        int background = Component.getColor(0);
        String[] journal = { ValleDor.history.getEntry(0).title, ValleDor.history.getEntry(1).title };
        // Back to the browser, the menu, the main menu, then Выход; awaitDestroyed joins the exit
        // thread so that saving ends before forget wipes the statics.
        phone.press(SOFT_LEFT).press(SOFT_LEFT).choose(6).choose(5);
        phone.awaitDestroyed();

        Phone.forget();
        // The same phone and home are reused without fresh, so the record store survives; the main
        // menu shows at once because the soft keys were restored.
        phone.start();
        assertSame(phone.field("mainMenu"), phone.screen());
        assertEquals("打开", phone.lines().get(0));
        assertEquals(7, ValleDor.encodingIndex);
        assertEquals(1, ValleDor.colorSchemeIndex);
        assertEquals(background, Component.getColor(0));
        assertEquals(SOFT_LEFT, ReadCounters.leftSoftKey);
        assertEquals(SOFT_RIGHT, ReadCounters.rightSoftKey);
        assertEquals(1, ValleDor.favorites.items.size());
        assertEquals(journal[0], ValleDor.history.getEntry(0).title);
        assertEquals(journal[1], ValleDor.history.getEntry(1).title);
        assertTrue(ValleDor.currentRoot.endsWith("/c/books/"));
    }
}
