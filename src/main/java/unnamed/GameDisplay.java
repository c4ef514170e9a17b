package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the game's canvas on the MIDlet's display and starts the game thread. The canvas is
 * full-screen, so the game area (left, top, width, height) needs nothing more here.
 */
public class GameDisplay {

    private Thread thread;

    public GameDisplay(MIDlet midlet, Canvas canvas, Thread thread, int left, int top, int width, int height) {
        this.thread = thread;
        GameCanvas.runner = this;
        Display.getDisplay(midlet).setCurrent(canvas);
        thread.start();
    }

    /** Wakes the game thread, so that it sees running cleared and ends. */
    public void stop() {
        thread.interrupt();
    }
}
