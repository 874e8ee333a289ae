import javax.microedition.lcdui.Graphics;

/** The portal (state 9): a page with the Portal-URL that OK opens. */
public class f {
    private l page;

    /** The Portal-URL property, null when absent. */
    String a_5() {
        return d.property(0);
    }

    /** Builds the page and makes it current; true when there is a portal. */
    boolean a(int entry) {
        page = h.show(d.text(135), null, new String[]{d.text(136), a_5()}, 1);
        return a_5() != null;
    }

    void a(int keyCode, int action) {
        page.handleInput(keyCode, action);
    }

    /** 1 after OK (portal opened), 2 after Back, else 0. */
    int a_3(int elapsed) {
        return h.leave(page, elapsed, a_5());
    }

    void a(Graphics gr) {
        h.draw(gr, page);
    }
}
