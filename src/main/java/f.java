import javax.microedition.lcdui.Graphics;

/** The portal (state 9): a page with the Portal-URL that OK opens. */
public class f {
    private l page;

    /** The Portal-URL property, null when absent. */
    String url() {
        return d.property(0);
    }

    /** Builds the page and makes it current; true when there is a portal. */
    boolean show(int entry) {
        page = h.show(d.text(135), null, new String[]{d.text(136), url()}, 1);
        return url() != null;
    }

    void handleInput(int keyCode, int action) {
        page.handleInput(keyCode, action);
    }

    /** 1 after OK (portal opened), 2 after Back, else 0. */
    int tick(int elapsed) {
        return h.leave(page, elapsed, url());
    }

    void paint(Graphics gr) {
        h.draw(gr, page);
    }
}
