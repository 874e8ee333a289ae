import javax.microedition.lcdui.Graphics;

public class f {
    String a_5() { return null; }
    boolean a(int entry) { return false; }
    void a(int keyCode, int action) {}
    int a_3(int elapsed) { return 0; }
    void a(Graphics g) {}
}
