import java.io.IOException;
import javax.microedition.lcdui.*;

public class d extends Canvas implements CommandListener {
    /** The MIDlet and its one canvas. */
    static c midlet;
    static d canvas;
    /** The commands on the canvas now, Command to Integer id. */
    static java.util.Hashtable commandIds = new java.util.Hashtable();
    d(c host) { midlet = host; canvas = this; }
    protected void paint(Graphics g) {}
    public void commandAction(Command command, Displayable displayable) {}
    static int d() { return 0; }
    static int a() { return 0; }
    static int b_4(int keyCode) { return 0; }
    static int a_5(int keyCode) { return -1; }
    static String a_10(int id) { return ""; }
    static String a(String text, String[] args) { return text; }
    static String[][] a_6() { return null; }
    static void a(int table, String code) {}
    static void c(int index) {}
    static int b() { return 0; }
    static String b_5(int index) { return null; }
    static f a_15() { return new f(); }
    static i a_16() { return new i(); }
    static void a(int id, int textId, Image image, int type) {}
    static void b(int id, int mode) {}
    static void b_3() {}
    static void a_7() {}
    static byte[] a(String name) { return null; }
    static void a(String name, byte[] data) {}
    static byte[] a(int id) throws IOException { return null; }
    static Image a_8(int id) { return null; }
    static void b(int id) {}
    static void c(int id, int loops) {}
    static void a_12(int id, int loops) {}
    static void f() {}
    static void d(int level) {}
    static void a_3(int level) {}
    static void b(boolean on) {}
    static void e(int ms) {}
}
