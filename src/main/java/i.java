import javax.microedition.lcdui.Graphics;

public class i {
    void a(int board, int[] values, String[] extra) {}
    void a(int board) {}
    void a(int keyCode, int action) {}
    int a_3(int step) { return 0; }
    void a(Graphics g) {}
    void a_5() {}
}
