import javax.microedition.lcdui.Graphics;

public class h {
    static void a(String text) {}
    static int a(int step) { return 0; }
    static void a(int keyCode, int action) {}
    static void a(Graphics g) {}
}
