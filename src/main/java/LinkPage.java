/*
 * Builds centred pages from lines of text and decides what their soft keys do. show() makes a Menu
 * page and makes it current, leave() turns its ticked result into 0, 1 or 2 and opens a URL on OK,
 * and draw() centres the page. The static link page uses these with the Link-URL property and must
 * be shown before its handleInput() or paint() run.
 */
import javax.microedition.lcdui.*;

/**
 * The link page (state 7), and the page logic that Portal, HighScores and MoreGames share: a
 * centred page of texts with two soft keys, left through OK (platformRequest) or Back.
 */
public class LinkPage {
    /** The link page; null until the first show(String). */
    private static Menu linkPage;

    static void show(String text) {
        linkPage = show(null, null, new String[]{text}, 1);
    }

    /** Ticks the link page: 1 after OK (Link-URL opened), 2 after Back, else 0 (also with no page). */
    static int tick(int step) {
        return linkPage == null ? 0 : leave(linkPage, step, MainCanvas.property(6));
    }

    static void handleInput(int keyCode, int action) {
        linkPage.handleInput(keyCode, action);
    }

    static void paint(Graphics gr) {
        draw(gr, linkPage);
    }

    /**
     * Builds a centred page of 4/5 of the screen and makes it current: title, one item per text
     * (image above the first, when not null), soft keys ok and Back.
     */
    static Menu show(String title, Image image, String[] texts, int ok) {
        Menu page = MainCanvas.midlet.createMenu();
        // Makes a kind-1 page that scrolls, with style 1 centring every text and back target -1.
        page.init(1, texts.length, 1, -1);
        page.setTitle(title, null);
        for (int idx = 0; idx < texts.length; ++idx) {
            // Items get flag 1, content only, so the page has no item to select.
            page.setItem(idx, 1, texts[idx], new Image[]{idx == 0 ? image : null}, -1);
        }
        page.setSoftKey(ok, 0);
        page.setSoftKey(5, 1);
        page.layout(MainCanvas.screenWidth() * 4 / 5, MainCanvas.screenHeight() * 4 / 5);
        page.activate();
        return page;
    }

    /** Ticks page: after OK opens url and gives 1, after Back 2, else 0. */
    static int leave(Menu page, int step, String url) {
        int[] result = page.tick(step);
        if (result == null) {
            return 0;
        }
        // Any command other than Back counts as OK.
        if (result[1] == 5) {
            return 2;
        }
        try {
            // A failed request is ignored and still reported as 1.
            MainCanvas.midlet.platformRequest(url);
        } catch (Exception ex) {
        }
        return 1;
    }

    /** Draws page centred on the screen. */
    static void draw(Graphics gr, Menu page) {
        page.paint(gr, (MainCanvas.screenWidth() - page.getWidth()) >> 1, (MainCanvas.screenHeight() - page.getHeight()) >> 1);
    }
}
