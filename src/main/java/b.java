import javax.microedition.lcdui.*;

public class b {
    public b(Image image, byte[] metrics, Font font, int color, int outline) {}
    int b() { return 0; }
    int a(String s) { return 0; }
    void a(Graphics g, String s, int x, int y, int anchor) {}
}
