import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class c extends MIDlet implements Runnable {
    public boolean a_5;
    public void a_6() {}
    /** Queues input for the loop thread: action 0 press, 1 release, 3 command, 4 event (code is the event). */
    public final void queue(int code, int action) {}
    public abstract l a_3();
    public abstract void a(int keyCode, int action);
    public abstract void b(int event);
    public abstract String[][] a_4();
    public abstract String a_5(int value);
    public abstract void a(int elapsed);
    public abstract void a(Graphics g);
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}
    public void run() {}
}
