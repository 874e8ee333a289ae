import javax.microedition.lcdui.*;

public class l {
    public int a_12;
    public int b_10;
    public boolean a_5;
    static void a(b large, b small, b bold) {}
    static void a(a up, a down) {}
    static void a(a[] frame) {}
    static String[] a(String text, b font, int width) { return new String[0]; }
    static void a(Graphics g, int x, int y, int w, int h, int top, int bottom, int band) {}
    void a(int kind, int count, int style) {}
    void a(int kind, int count, int style, int back) {}
    void a(String title, Image image) {}
    void a(int index, int flags, String text, a icon, int action) {}
    void a(int index, int flags, String text, Image[] images, int action) {}
    void a(int index, String text, a icon, String[] options, Image[] optionImages, int action) {}
    void f(int index, int value) {}
    void e(int index, int value) {}
    void b(int index, int style, int color) {}
    void b(int row, int color) {}
    void a(int row, int[] columns, int[] styles, String[] cells, a[] icons) {}
    void a(int command, int slot) {}
    void c(int width, int height) {}
    int a_3() { return 0; }
    int b() { return 0; }
    void a(int speed) {}
    void c_2() {}
    void b_2() {}
    void c(int index) {}
    int a_6(int from) { return 0; }
    void d(int keyCode, int action) {}
    void d() {}
    int[] a_4(int step) { return null; }
    void a(Graphics g, int x, int y) {}
}
