/*
 * Ties the MIDlet life cycle to one game thread. The canvas and the platform queue key presses,
 * commands and show or hide events from their own threads. run() drains that queue in order, ticks
 * the subclass by the measured elapsed time and repaints, about every 30 ms. The subclass supplies
 * menus, input and event handling, score boards, ticking and painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet frame: makes the canvas and runs the game loop, which hands on the queued input and
 * ticks the game about every 30 ms on its own thread.
 */
public abstract class MIDletFrame extends MIDlet implements Runnable {
    /** Set when the exit is confirmed; the loop then ends the MIDlet. */
    public boolean exitRequested;
    /** Input waiting for the loop, int[] {code, action}. */
    private final Vector input = new Vector();
    /** The loop thread; null before the first start and after destroyApp. */
    private Thread loop;
    private long lastTick;

    /** Restarts the elapsed-time count, so the next tick counts from now. */
    public void resetElapsed() {
        // Calling this after long work keeps that time from being passed on as one large tick.
        lastTick = System.currentTimeMillis();
    }

    /** Queues input for the loop thread: action 0 press, 1 release, 3 command, 4 event (code is the event). */
    public final void queue(int code, int action) {
        input.addElement(new int[]{code, action});
    }

    public abstract Menu createMenu();
    public abstract void handleInput(int keyCode, int action);
    public abstract void handleEvent(int event);
    public abstract String[][] scoreBoards();
    public abstract String formatScore(int value);
    public abstract void tick(int elapsed);
    public abstract void paint(Graphics g);

    protected void startApp() {
        if (loop == null) {
            Display.getDisplay(this).setCurrent(new MainCanvas(this));
            // Event 2 reaches the subclass before the loop thread starts.
            handleEvent(2);
            loop = new Thread(this);
            loop.start();
        } else {
            // A later start is queued as event 1, the same event showNotify() sends.
            queue(1, 4);
        }
    }

    protected void pauseApp() {
        queue(0, 4);
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after its current pass.
        loop = null;
        MainCanvas.stopMusic();
    }

    public void run() {
        resetElapsed();
        while (loop != null) {
            while (input.size() > 0) {
                int[] event = (int[]) input.elementAt(0);
                input.removeElementAt(0);
                // Action 4 carries an event code rather than a key.
                if (event[1] == 4) {
                    handleEvent(event[0]);
                } else {
                    handleInput(event[0], event[1]);
                }
            }
            long now = System.currentTimeMillis();
            // The first pass counts from the resetElapsed() at the top of run().
            int elapsed = (int) (now - lastTick);
            lastTick = now;
            tick(elapsed);
            // Waits until the paint has run, so each tick is drawn before the next.
            MainCanvas.repaintNow();
            if (exitRequested) {
                destroyApp(true);
                notifyDestroyed();
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
            }
        }
    }
}
