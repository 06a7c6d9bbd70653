/*
 * Finishes shutdown on its own thread. It stops the reader canvas, waits one second and then for
 * the canvas thread to end. It then drops the MIDlet's shared static state, even if interrupted,
 * before telling the platform the MIDlet is done.
 */
package valledor;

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
            ValleDor.clearCanvasThread(owner);
            ValleDor.clearCanvas(owner);
            ValleDor.langStrings = null;
            ValleDor.favorites = null;
            ValleDor.history = null;
            ValleDor.marker = null;
        }
        owner.notifyDestroyed();
    }
}
