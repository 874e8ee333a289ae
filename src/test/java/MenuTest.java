/*
 * Drives the main menu, help, about and options screens through Phone, checks the states each item
 * opens and the records that options write, and calls Menu directly for line wrapping and cursor
 * movement. The last test builds a standalone Menu, so only the static setup from toMenu is shared
 * with the game.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The main menu, help, about and options pages; wrapping and the cursor rules of Menu. */
public class MenuTest {
    @Test
    public void mainMenuCursorSkipsHiddenItemsAndSelectOpensEach() throws Exception {
        Phone.toMenu(false);
        Menu menu = Phone.menu();
        // The cursor starts on item 1. Up ('2') wraps to the last item, 7, and down ('8') wraps
        // back to 1, passing over item 0, which the cursor never lands on.
        assertEquals(1, menu.cursor);
        Phone.press('2');
        assertEquals(7, menu.cursor);
        Phone.press('8');
        assertEquals(1, menu.cursor);
        // states[item - 1] is the state each item opens: item 2 gives 6, 3 gives 4, 4 gives 13, 5
        // gives 8, 6 gives 7 and 7 gives 5; each one is left with command 5.
        int[] states = {0, 6, 4, 13, 8, 7, 5};
        for (int item = 2; item <= 7; ++item) {
            Phone.choose(menu, item);
            Phone.state(states[item - 1]);
            Phone.command(5);
            Phone.state(3);
        }
        // Play comes last because, on a fresh start, it opens the first-play popup (menuIndex 1)
        // rather than a new state.
        Phone.choose(menu, 1);
        Phone.waitFor("the first-play popup", () -> (Integer) Phone.field("menuIndex") == 1);
    }

    @Test
    public void helpPagesOpenAndBackReturnsToTheirItem() throws Exception {
        Phone.toMenu(false);
        Phone.choose(Phone.menu(), 3);
        Phone.state(4);
        for (int page = 1; page <= 4; ++page) {
            Phone.choose((Menu) Phone.field("infoMenu"), page - 1);
            // infoPage rises above 0 while a help page is open and drops back to 0 when it closes.
            Phone.waitFor("help page " + page, () -> (Integer) Phone.field("infoPage") > 0);
            String text = Phone.texts(Phone.field("infoMenu"))[0];
            if (page == 3) {
                assertTrue(text.contains("Cardboard box"));
            } else if (page == 4) {
                assertTrue(text.endsWith("Nothing yet"));
            }
            Phone.command(5);
            Phone.waitFor("help page 0", () -> (Integer) Phone.field("infoPage") == 0);
            // Back restores the cursor to the item that opened the page, here page - 1.
            assertEquals(page - 1, ((Menu) Phone.field("infoMenu")).cursor);
        }
        Phone.command(5);
        Phone.state(3);
    }

    @Test
    public void aboutShowsItsTextsAndPictureSlot() throws Exception {
        Phone.toMenu(false);
        Phone.choose(Phone.menu(), 7);
        Phone.state(5);
        Object about = Phone.field("infoMenu");
        // The second item has no text; row 1 of images holds a single null picture slot for it.
        assertArrayEquals(new String[]{MainCanvas.text(166), null, "Version 1.0", MainCanvas.text(169)}, Phone.texts(about));
        assertArrayEquals(new Image[]{null}, ((Image[][]) Phone.field(Menu.class, about, "images"))[1]);
        Phone.command(5);
        Phone.state(3);
    }

    @Test
    public void optionsSwitchSaveChangeLanguageAndResetProgress() throws Exception {
        Phone.toMenu(false);
        Phone.choose(Phone.menu(), 4);
        Phone.state(13);
        Menu options = ((Menu[]) Phone.field("optionsMenus"))[0];
        // Selecting options items 0 and 1 turns on sound and vibration, which shows in
        // optionValues as {1, 1, 0, 0}.
        Phone.choose(options, 0);
        Phone.choose(options, 1);
        Phone.waitFor("sound and vibration on", () -> Phone.game.soundOn && Phone.game.vibrationOn);
        assertArrayEquals(new int[]{1, 1, 0, 0}, (int[]) Phone.field(Menu.class, options, "optionValues"));
        Phone.command(5);
        Phone.state(3);
        // Leaving the options writes the crashopt record, checked here byte for byte.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 1}, MainCanvas.readRecord("crashopt"));
        Phone.choose(Phone.menu(), 4);
        Phone.choose(((Menu[]) Phone.field("optionsMenus"))[0], 2);
        Phone.state(16);
        // Choosing language 1 relabels the soft keys and rebuilds the main menu texts at once,
        // before the options are left.
        Phone.choose((Menu) Phone.field("languageMenu"), 1);
        Phone.state(13);
        assertEquals("Zurück", Phone.find(5).getLabel());
        assertEquals("Spielen", Phone.texts(((Menu[]) Phone.field("mainMenus"))[0])[1]);
        Phone.game.medals[0] = 3;
        Phone.game.medalTotal = 3;
        Phone.choose(((Menu[]) Phone.field("optionsMenus"))[0], 3);
        // Command 7 declines the reset and keeps the medal total of 3; command 2 then clears the
        // medals and byte 3 of crashdata.
        Phone.command(7);
        Phone.waitFor("the options", () -> (Integer) Phone.field("optionsMenuIndex") == 0);
        assertEquals(3, Phone.game.medalTotal);
        Phone.choose(((Menu[]) Phone.field("optionsMenus"))[0], 3);
        Phone.command(2);
        Phone.waitFor("progress cleared", () -> Phone.game.medalTotal == 0 && Phone.game.medals[0] == 0);
        assertEquals(0, MainCanvas.readRecord("crashdata")[3]);
    }

    @Test
    public void wrapSplitsAtBackslashNAndSpacesKeepingLongWords() throws Exception {
        Phone.toMenu(false);
        TextFont font = DCCrash.smallText;
        int width = font.stringWidth("aaa bbb");
        // The text contains a backslash followed by n, which wrap treats as a line break. At the
        // width of "aaa bbb", "ccc" moves to the next line, and the doubled break leaves an empty
        // line.
        assertArrayEquals(new String[]{"aaa bbb", "ccc", "", "d"}, Menu.wrap("aaa bbb ccc\\n\\nd", font, width));
        // A word wider than the width is not split. It takes a line of its own between "x" and
        // "y".
        assertArrayEquals(new String[]{"x", "wwwwwwwwwwwwwwwwwwwwwwwwwwwwww", "y"},
                Menu.wrap("x wwwwwwwwwwwwwwwwwwwwwwwwwwwwww y", font, font.stringWidth("x y")));
    }

    @Test
    public void cursorSkipsEmptyAndContentItemsButStopsOnLockedOnes() throws Exception {
        Phone.toMenu(false);
        Menu list = new Menu();
        // Six items, set as follows: 0 normal, 1 of type 1, 2 and 5 empty, 3 locked, 4 normal with
        // id 14.
        list.init(0, 6, 0);
        list.setItem(0, 0, "first", (Image[]) null, 10);
        list.setItem(1, 1, "content", (Image[]) null, 11);
        list.setItem(3, 0, "locked", (Image[]) null, 13);
        list.setLocked(3, 1);
        list.setItem(4, 0, "last", (Image[]) null, 14);
        list.layout(176, 176);
        assertEquals(0, list.nextSelectable(-1));
        // From 0 the next stop is the locked item 3, skipping the type-1 item and the empty one.
        // From 4 the search wraps to 0.
        assertEquals(3, list.nextSelectable(0));
        assertEquals(0, list.nextSelectable(4));
        list.setCursor(3);
        list.handleInput('5', 0);
        // Selecting the locked item makes tick return null, so nothing is chosen.
        assertNull(list.tick(10));
        list.handleInput('8', 0);
        list.handleInput('8', 1);
        list.handleInput('5', 0);
        // After moving down to item 4, selecting it makes tick return {1, 14}, where 14 is the id
        // given to setItem.
        assertArrayEquals(new int[]{1, 14}, list.tick(10));
        list.handleInput('8', 0);
        list.handleInput('8', 1);
        // Down from the last selectable item wraps to item 0.
        assertEquals(0, list.cursor);
    }
}
