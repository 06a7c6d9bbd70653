/*
 * Runs the reader as a MIDlet and keeps settings, the language table and the reading lists in
 * static fields that other classes read. The constructor builds the canvas and takes its thread.
 * loadSettings fills the statics from record 1 of the mtr_settings store and then loads the
 * language table. destroyApp writes the same values back and starts ExitThread to stop the canvas
 * and clear the statics. The values carry no tags and are read back purely by position, so a
 * layout change must be made identically in loadSettings and destroyApp.
 */
package valledor;

import app.text.Marker;
import app.text.ReadCounters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import valledor.ui.Component;
import valledor.ui.ReaderCanvas;

public class ValleDor extends MIDlet  {
    private ReaderCanvas canvas;
    private Thread canvasThread;
    
    /**
     * 0 selects the English language resource, and any other value selects the Chinese one.
     */
    public static int langIndex;
    public static int textLangIndex;
    public static int colorSchemeIndex;
    /**
     * Stays 1 until loadSettings reads a saved value.
     */
    public static int zoomLevel = 1;
    public static int encodingIndex;
    public static String currentRoot;
    public static EntryList favorites = new EntryList(0);
    public static EntryList history = new EntryList(1);
    public static Marker marker;
    public static int touchScrollMode;
    /**
     * True when the settings record could not be read in full, false after a complete load.
     */
    public static boolean isNewRecord;
    /**
     * Maps keys to translated strings. It is created in the constructor, filled by loadLanguage
     * and set to null by ExitThread.
     */
    public static Hashtable langStrings;
    public static boolean hasPointerMotion;

    public ValleDor() {
        langStrings = new Hashtable();
        canvas = new ReaderCanvas(this);
        // The thread is kept so ExitThread can wait for it after stopping the canvas.
        canvasThread = canvas.getThread();
    }

    /**
     * The resource holds an int count followed by that many UTF key and value pairs. Pairs are
     * added to the existing table without clearing it. An IOException part way through keeps the
     * pairs read so far.
     */
    public final void loadLanguage() {
        try {
            InputStream is = getClass().getResourceAsStream(
                (langIndex == 0) ? "/lang/en.lang" : "/lang/cn.lang");
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                langStrings.put(dis.readUTF(), dis.readUTF());
            }
            dis.close();
            is.close();
        } catch (IOException e) {
        }
    }
    
    public final void loadSettings() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // The store is opened without being created, so a first run throws here and ends with
            // isNewRecord set and the defaults kept.
            rs = RecordStore.openRecordStore("mtr_settings", false);
            byte[] data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            
            // This read order must match the write order in destroyApp, field for field.
            encodingIndex = dis.readInt();
            langIndex = dis.readInt();
            textLangIndex = dis.readInt();
            colorSchemeIndex = dis.readInt();
            zoomLevel = dis.readInt();
            touchScrollMode = dis.readInt();
            ReadCounters.leftSoftKey = dis.readInt();
            ReadCounters.rightSoftKey = dis.readInt();
            
            // Colors
            Component.setColorSlot(0, dis.readInt());
            Component.setColorSlot(1, dis.readInt());
            Component.setColorSlot(2, dis.readInt());
            Component.setColorSlot(3, dis.readInt());
            
            // Fonts
            Component.setFontSlot(0, dis.readInt());
            // Each font slot comes back as the 0, 1 or 2 code that destroyApp writes, not as a
            // Font object.
            Component.setFontSlot(1, dis.readInt());
            Component.setFontSlot(2, dis.readInt());
            Component.setFontSlot(3, dis.readInt());
            
            // Favorites
            int favCount = dis.readInt();
            // Both lists are replaced with new ones, so entries held before the call are
            // discarded. Each entry is six values: title, excerpt, position, encoding, text
            // language and total size.
            favorites = new EntryList(0);
            for (int i = 0; i < favCount; i++) {
                String title = dis.readUTF();
                String excerpt = dis.readUTF();
                int pos = dis.readInt();
                int encoding = dis.readInt();
                int textLang = dis.readInt();
                int total = dis.readInt();
                favorites.add(new ReadingEntry(title, excerpt, pos, encoding, textLang, total));
            }
            
            // History
            int histCount = dis.readInt();
            // destroyApp stores history from its last index to its first, so entries arrive here
            // in the reverse of the order they held at save time.
            history = new EntryList(1);
            for (int i = 0; i < histCount; i++) {
                String title = dis.readUTF();
                String excerpt = dis.readUTF();
                int pos = dis.readInt();
                int encoding = dis.readInt();
                int textLang = dis.readInt();
                int total = dis.readInt();
                history.add(new ReadingEntry(title, excerpt, pos, encoding, textLang, total));
            }
            
            currentRoot = dis.readUTF();
            
            dis.close();
            dis = null;
            bais.close();
            bais = null;
            rs.closeRecordStore();
            rs = null;
            
            // The language table is loaded only after a complete read.
            loadLanguage();
            isNewRecord = false;
        } catch (Exception e) {
            // Statics assigned before the failure keep their new values, so a short record leaves
            // the earlier fields applied.
            isNewRecord = true;
        } finally {
            if (dis != null) try { dis.close(); } catch (Exception e) {}
            if (bais != null) try { bais.close(); } catch (Exception e) {}
            if (rs != null) try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }
    
    /**
     * Falls back to the key itself, so a key with no entry, such as "Open", is shown as "Open".
     */
    public static String translate(String key) {
        if (langStrings.containsKey(key)) {
            return (String) langStrings.get(key);
        }
        return key;
    }
    
    /**
     * Takes the text after the last slash: "/books/a.txt" gives "a.txt". A path with no slash
     * makes lastIndexOf return -1, so the whole path comes back.
     */
    public static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
    
    /**
     * Runs on first start and on each resume, showing the same canvas.
     */
    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try {
            // The store is created if absent, so the first save on a new device succeeds.
            rs = RecordStore.openRecordStore("mtr_settings", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            // Version
            dos.writeInt(encodingIndex);
            
            // Language, fonts, etc.
            dos.writeInt(langIndex);
            dos.writeInt(textLangIndex);
            dos.writeInt(colorSchemeIndex);
            dos.writeInt(zoomLevel);
            dos.writeInt(touchScrollMode);
            dos.writeInt(ReadCounters.leftSoftKey);
            dos.writeInt(ReadCounters.rightSoftKey);
            
            // Colors
            dos.writeInt(Component.getColor(0));
            dos.writeInt(Component.getColor(1));
            dos.writeInt(Component.getColor(2));
            dos.writeInt(Component.getColor(3));
            
            // Font slots
            Font font = Component.getFont(0);
            // Fonts are matched by identity: the small font writes 0, the medium font writes 1,
            // and any other font writes 2.
            dos.writeInt((font == Component.smallFont) ? 0 :
                        ((font == Component.mediumFont) ? 1 : 2));
            font = Component.getFont(1);
            dos.writeInt((font == Component.smallFont) ? 0 :
                        ((font == Component.mediumFont) ? 1 : 2));
            font = Component.getFont(2);
            dos.writeInt((font == Component.smallFont) ? 0 :
                        ((font == Component.mediumFont) ? 1 : 2));
            font = Component.getFont(3);
            dos.writeInt((font == Component.smallFont) ? 0 :
                        ((font == Component.mediumFont) ? 1 : 2));
            
            // Favorites
            int favCount = favorites.items.size();
            // Each entry is written as six values, in the order loadSettings reads them back.
            dos.writeInt(favCount);
            for (int i = 0; i < favCount; i++) {
                ReadingEntry entry = favorites.getEntry(i);
                dos.writeUTF(entry.title);
                dos.writeUTF(entry.excerpt);
                dos.writeInt(entry.position);
                dos.writeInt(entry.encodingIndex);
                dos.writeInt(entry.textLangIndex);
                dos.writeInt(entry.totalSize);
            }
            
            // History (in reverse order)
            int histCount = history.items.size();
            dos.writeInt(histCount);
            for (int i = histCount - 1; i >= 0; i--) {
                ReadingEntry entry = history.getEntry(i);
                dos.writeUTF(entry.title);
                dos.writeUTF(entry.excerpt);
                dos.writeInt(entry.position);
                dos.writeInt(entry.encodingIndex);
                dos.writeInt(entry.textLangIndex);
                dos.writeInt(entry.totalSize);
            }
            
            // writeUTF needs a non-null string, so a null root is written as "roots".
            dos.writeUTF((currentRoot == null) ? "roots" : currentRoot);
            
            byte[] data = baos.toByteArray();
            // A record that failed to load is overwritten, not followed by a second one.
            if (rs.getNumRecords() == 0) {
                // The first record in a new store gets ID 1, the ID that loadSettings reads and
                // that later saves overwrite with setRecord.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            
            dos.close();
            dos = null;
            baos.close();
            baos = null;
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore save errors
            if (dos != null) try { dos.close(); } catch (Exception e2) {}
            if (baos != null) try { baos.close(); } catch (Exception e2) {}
            if (rs != null) try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
        
        // Runs whether or not the save succeeded; the display is cleared before the exit thread
        // starts.
        Display.getDisplay(this).setCurrent(null);
        new ExitThread(this).start();
    }
    
    /**
     * These package-level helpers let ExitThread read and clear the private canvas and thread
     * fields. The two clear helpers always return null.
     */
    static ReaderCanvas getCanvas(ValleDor midlet) {
        return midlet.canvas;
    }
    
    static Thread getCanvasThread(ValleDor midlet) {
        return midlet.canvasThread;
    }
    
    static Thread clearCanvasThread(ValleDor midlet) {
        midlet.canvasThread = null;
        return null;
    }
    
    static ReaderCanvas clearCanvas(ValleDor midlet) {
        midlet.canvas = null;
        return null;
    }
}
