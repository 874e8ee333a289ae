import javax.microedition.lcdui.*;

public class j {
    static void a(String[] titles, String[] urls, String[] texts, Image[] images) {}
    static int a(int step) { return 0; }
    static void a(int keyCode, int action) {}
    static void a(Graphics g) {}
}
