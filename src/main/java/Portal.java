/*
 * Wraps a LinkPage built from two texts and the Portal-URL, and forwards input and painting to it;
 * show must run first, and every tick passes the URL to LinkPage.leave.
 */
import javax.microedition.lcdui.Graphics;

/** The portal (state 9): a page with the Portal-URL that OK opens. */
public class Portal {
    private Menu page;

    /** The Portal-URL property, null when absent. */
    String url() {
        return MainCanvas.property(0);
    }

    /** Builds the page and makes it current; true when there is a portal. */
    boolean show(int entry) {
        page = LinkPage.show(MainCanvas.text(135), null, new String[]{MainCanvas.text(136), url()}, 1);
        // The page is built even without a URL; the result only tells the caller whether to use
        // it.
        return url() != null;
    }

    void handleInput(int keyCode, int action) {
        page.handleInput(keyCode, action);
    }

    /** 1 after OK (portal opened), 2 after Back, else 0. */
    int tick(int elapsed) {
        return LinkPage.leave(page, elapsed, url());
    }

    void paint(Graphics gr) {
        LinkPage.draw(gr, page);
    }
}
