/*
 * Builds the canvas and makes it the current display only on the first start. Each start then
 * unpauses the canvas and starts its loop, pausing only pauses it, and destroying stops the loop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows MainCanvas and pauses it with the MIDlet.
 */
public final class GameMIDlet extends MIDlet {
    private MainCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
        // The canvas's start begins a new thread only when its loop is not already running.
        canvas.setPaused(false);
        canvas.start();
    }

    protected final void pauseApp() {
        canvas.setPaused(true);
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
