import java.io.IOException;
import javax.microedition.lcdui.*;

public class a {
    public a(short[][] frames, boolean loop) {}
    static void b_2() throws IOException {}
    static short[][] a(int id) { return null; }
    static short[][] a(int[] ids) { return null; }
    static Image a(int id, int frame, int count) { return null; }
    void a_4(int step) {}
    boolean a_5() { return true; }
    void a(Graphics g, int x, int y) {}
    int e() { return 1; }
    void a_6() {}
}
