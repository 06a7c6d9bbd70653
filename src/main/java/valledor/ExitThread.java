package valledor;

import javax.microedition.midlet.MIDlet;

final class ExitThread extends Thread {
    private final ValleDor owner;
    
    ExitThread(ValleDor midlet) {
        owner = midlet;
    }
    
    public final void run() {
        try {
            ValleDor.getCanvas(owner).stop();
            sleep(1000L);
            ValleDor.getCanvasThread(owner).join();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            owner.clearCanvasThread(owner);
            owner.clearCanvas(owner);
            owner.langStrings = null;
            owner.favorites = null;
            owner.history = null;
            owner.marker = null;
        }
        ((MIDlet) owner).notifyDestroyed();
    }
}
