import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet frame: makes the canvas and runs the game loop, which hands on the queued input and
 * ticks the game about every 30 ms on its own thread.
 */
public abstract class c extends MIDlet implements Runnable {
    /** Set when the exit is confirmed; the loop then ends the MIDlet. */
    public boolean a_5;
    /** Input waiting for the loop, int[] {code, action}. */
    private final Vector input = new Vector();
    /** The loop thread; null before the first start and after destroyApp. */
    private Thread loop;
    private long lastTick;

    /** Restarts the elapsed-time count, so the next tick counts from now. */
    public void a_6() {
        lastTick = System.currentTimeMillis();
    }

    /** Queues input for the loop thread: action 0 press, 1 release, 3 command, 4 event (code is the event). */
    public final void queue(int code, int action) {
        input.addElement(new int[]{code, action});
    }

    public abstract l a_3();
    public abstract void a(int keyCode, int action);
    public abstract void b(int event);
    public abstract String[][] a_4();
    public abstract String a_5(int value);
    public abstract void a(int elapsed);
    public abstract void a(Graphics g);

    protected void startApp() {
        if (loop == null) {
            Display.getDisplay(this).setCurrent(new d(this));
            b(2);
            loop = new Thread(this);
            loop.start();
        } else {
            queue(1, 4);
        }
    }

    protected void pauseApp() {
        queue(0, 4);
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        d.f();
    }

    public void run() {
        a_6();
        while (loop != null) {
            while (input.size() > 0) {
                int[] event = (int[]) input.elementAt(0);
                input.removeElementAt(0);
                if (event[1] == 4) {
                    b(event[0]);
                } else {
                    a(event[0], event[1]);
                }
            }
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastTick);
            lastTick = now;
            a(elapsed);
            d.a_7();
            if (a_5) {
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
