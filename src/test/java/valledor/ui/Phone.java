package valledor.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import valledor.ValleDor;

/** Runs ValleDor in MicroEmulator's headless phone and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final File home;
    ReaderCanvas canvas;

    Phone(File home) {
        this.home = home;
        System.setProperty("user.home", home.getPath());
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
        ReaderCanvas before = canvas;
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--impl", "stubs.file.FileConnectionPlugin", "valledor.ValleDor" });
        for (int i = 0; i < 100 && (canvas == null || canvas == before); i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof ValleDor) {
                canvas = (ReaderCanvas) get(MIDletBridge.getCurrentMIDlet(), "canvas");
            }
        }
        settle();
        return this;
    }

    /** Presses and releases a key as the device does, then lets the canvas loop act on it. */
    Phone press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
            Thread.sleep(150);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keys[i]);
            settle();
        }
        return this;
    }

    /** Assigns the soft keys on KeyBindingScreen and goes on with "Далее". */
    Phone bindSoftKeys() throws InterruptedException {
        return press(SOFT_LEFT, SOFT_RIGHT, SOFT_RIGHT);
    }

    /** Moves down a list to an item and chooses it. */
    Phone choose(int index) throws InterruptedException {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        return press(FIRE);
    }

    void settle() throws InterruptedException {
        Thread.sleep(350);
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
        return text(((ScreenPanel) field("textViewer")).topPanel);
    }

    static Object get(Object owner, String name) {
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
