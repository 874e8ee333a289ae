/*
 * Shows one entry per page from parallel title, address, text and image arrays, each page built by
 * LinkPage; show must run before tick, handleInput or paint, which all use page. Keys 4 and 6 step
 * the entry and rebuild the page, other input goes to the page, and tick hands the current entry's
 * address to LinkPage.leave.
 */
import javax.microedition.lcdui.*;

/** More games (state 8): one entry a page, left and right change it, OK opens its address. */
public class MoreGames {
    private static String[] entryTitles;
    private static String[] entryUrls;
    private static String[] entryTexts;
    private static Image[] entryImages;
    /** The entry shown. */
    private static int entry;
    private static Menu page;

    /** urls null: every entry opens More-Games-URL. */
    static void show(String[] titles, String[] urls, String[] texts, Image[] images) {
        entryTitles = titles;
        entryUrls = urls;
        entryTexts = texts;
        entryImages = images;
        entry = 0;
        showEntry();
    }

    private static void showEntry() {
        page = LinkPage.show(entryTitles[entry], entryImages[entry], new String[]{entryTexts[entry]}, 1);
    }

    /** 1 after OK (address opened), 2 after Back, else 0. */
    static int tick(int step) {
        return LinkPage.leave(page, step, entryUrls == null ? MainCanvas.property(5) : entryUrls[entry]);
    }

    static void handleInput(int keyCode, int action) {
        int key = MainCanvas.numpadKey(keyCode);
        if (action == 0 && (key == '4' || key == '6')) {
            // Adding length-1 steps back one without going negative: with 3 entries, key 4 at
            // entry 0 gives (0+2)%3 = 2, and key 6 at entry 2 gives (2+1)%3 = 0.
            entry = (entry + (key == '4' ? entryTitles.length - 1 : 1)) % entryTitles.length;
            showEntry();
        } else {
            page.handleInput(keyCode, action);
        }
    }

    static void paint(Graphics gr) {
        LinkPage.draw(gr, page);
    }
}
