package valledor.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import app.text.ReadCounters;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import valledor.EntryList;
import valledor.ValleDor;

/** Runs ValleDor in MicroEmulator's headless phone and presses its keys. */
final class Phone {
    /**
     * Negative codes for arrows, FIRE and soft keys. Digit keys use their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** MicroEmulator reads user.home once a JVM, so every phone of a JVM shares this one. */
    static final File HOME = temporaryHome();
    final File home = HOME;
    ReaderCanvas canvas;
    ValleDor midlet;

    private static File temporaryHome() {
        try {
            // This runs on the first use of Phone, before any Headless start reads user.home.
            File home = java.nio.file.Files.createTempDirectory("valledor").toFile();
            System.setProperty("user.home", home.getPath());
            return home;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone with an empty memory card and no record store, and a MIDlet as freshly loaded. */
    static Phone fresh() {
        // The emulator's card and record store both live under this folder, so deleting it empties
        // both.
        delete(new File(HOME, ".microemulator"));
        // The program's statics outlive a MIDlet within one JVM, so they are reset too.
        forget();
        return new Phone();
    }

    /** Sets the program's static state back to what loading its classes gives. */
    static void forget() {
        ValleDor.favorites = new EntryList(0);
        ValleDor.history = new EntryList(1);
        ValleDor.currentRoot = null;
        ValleDor.langIndex = ValleDor.textLangIndex = ValleDor.encodingIndex = 0;
        ValleDor.colorSchemeIndex = ValleDor.touchScrollMode = 0;
        ValleDor.zoomLevel = 1;
        ReadCounters.leftSoftKey = ReadCounters.rightSoftKey = 0;
        Component.applyColorScheme(0);
        Component.applyFontScheme(1);
    }

    /**
     * Children are deleted first because File.delete fails on a folder that is not empty.
     * listFiles gives null for a file or a missing path.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Starts a fresh phone, chooses Русский, assigns the soft keys: the main menu shows. */
    static Phone russian() throws Exception {
        return fresh().start().press(FIRE).bindSoftKeys();
    }

    /** Writes a book onto the memory card, below the root folder c/. */
    File book(String path, byte[] content) throws IOException {
        File file = new File(home, ".microemulator/filesystem/c/" + path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    Phone start() throws Exception {
        // Headless.main returns before the MIDlet has built its canvas. The previous MIDlet tells
        // the wait when a new one is current.
        Object before = MIDletBridge.getCurrentMIDlet();
        // With the system class loader the MIDlet's classes are the test's own. That lets the cast
        // to ValleDor work and lets the tests read and set its statics.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--impl", "stubs.file.FileConnectionPlugin", "valledor.ValleDor" });
        MIDletBridge.setThreadMIDletContext(null); // this thread is the test's, not the MIDlet's
        // At most 100 waits of 50 ms, so 5 s.
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before || get(midlet(), "canvas") == null); i++) {
            Thread.sleep(50);
        }
        midlet = midlet();
        canvas = (ReaderCanvas) get(midlet, "canvas");
        settle();
        return this;
    }

    private static ValleDor midlet() {
        return (ValleDor) MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key as the device does, then lets the canvas loop act on it. */
    Phone press(int... keys) throws InterruptedException {
        // The key stays down 100 ms so that the canvas loop sees it pressed before the release.
        for (int i = 0; i < keys.length; i++) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keys[i]);
            Thread.sleep(100);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keys[i]);
            settle();
        }
        return this;
    }

    /** Keeps a key down until the named screen shows, then releases it. */
    Phone hold(int key, String screenField) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        await(screenField).settle();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        settle();
        return this;
    }

    /** Assigns the soft keys on KeyBindingScreen and goes on with "Далее". */
    Phone bindSoftKeys() throws InterruptedException {
        // Left assigns the left key, right assigns the right key, and the second right continues.
        return press(SOFT_LEFT, SOFT_RIGHT, SOFT_RIGHT);
    }

    /** Moves the cursor of the list or menu on screen to an item and chooses it with FIRE. */
    Phone choose(int index) throws InterruptedException {
        // At most 30 steps, so an index the list cannot reach ends the loop. FIRE is pressed
        // either way.
        for (int i = 0; i < 30 && selected() != index; i++) {
            press(selected() < index ? DOWN : UP);
        }
        return press(FIRE);
    }

    int selected() {
        Component shown = screen();
        // Menus are ListMenu. Every other list is a ScrollList.
        return shown instanceof ListMenu ? ((ListMenu) shown).getSelectedIndex() : ((ScrollList) shown).getSelectedIndex();
    }

    void settle() throws InterruptedException {
        Thread.sleep(250);
    }

    /** Waits until the named screen of ReaderCanvas shows, for background loads. */
    Phone await(String screenField) throws InterruptedException {
        // Compares by identity with the named ReaderCanvas field, for at most 100 × 50 ms.
        for (int i = 0; i < 100 && screen() != field(screenField); i++) {
            Thread.sleep(50);
        }
        return this;
    }

    /** Ends the MIDlet as Выход does, so that the next one starts on its own. */
    void exit() throws Exception {
        // destroyApp is called only once the canvas exists. Any exit thread is joined in both
        // cases.
        if (get(midlet, "canvas") != null) {
            midlet.destroyApp(true);
        }
        awaitDestroyed();
    }

    /** Waits for the MIDlet's exit thread, which ends with notifyDestroyed. */
    void awaitDestroyed() throws InterruptedException {
        // activeCount is only an estimate, so the array has room for 10 more. enumerate never
        // fills past its length.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getClass().getName().equals("valledor.ExitThread")) {
                // Each exit thread is waited on for at most 10 s.
                threads[i].join(10000);
            }
        }
    }

    /** Lines of the ScrollList on screen. */
    java.util.List lines() {
        return java.util.Arrays.asList(((ScrollList) screen()).lines);
    }

    Component screen() {
        return ((Component[]) get(canvas, "screens"))[((Integer) get(canvas, "currentScreen")).intValue()];
    }

    Object field(String name) {
        return get(canvas, name);
    }

    StatusBar reader() {
        return (StatusBar) field("reader");
    }

    /** The text a TextViewer shows (the reader, or the message screen's top panel). */
    static String text(TextViewer viewer) {
        return viewer.chars == null ? null : new String(viewer.chars);
    }

    String message() {
        return text(((ScreenPanel) field("textPanel")).topPanel);
    }

    static Object get(Object owner, String name) {
        // getDeclaredField sees only one class, so the search walks up the superclasses.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
