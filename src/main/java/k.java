import javax.microedition.lcdui.Graphics;

public class k {
    int l_2; boolean a_2; boolean d_4; int m; int[] a_9; boolean c_2; int b_2;
    k(DCCrash host) {}
    void a(int level, int[] medals, int total) {}
    void a(int step) {}
    void a_8(int keyCode, int action) {}
    void a(Graphics g) {}
    void b() {}
    void a_9() {}
}
