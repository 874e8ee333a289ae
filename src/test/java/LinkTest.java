/*
 * Checks the three ways the game hands an address to platformRequest: the portal screen shown
 * before the title when the Portal-URL property is set, the more-games pages and the link page.
 * Each address is read from Phone.requests, where the proxied emulator records it instead of
 * opening it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The portal, more games and the link page leave through platformRequest. */
public class LinkTest {
    @Test
    public void portalComesBeforeTheTitleOpensItsAddressAndStopsSaving() throws Exception {
        // The extra Portal-URL line puts state 9 between the language list (16) and the sound
        // question (11). Choosing command 1 there records the address and moves on to the sound
        // question.
        Phone.start(true, "Portal-URL: http://localhost/portal");
        Phone.state(16);
        Phone.command(0);
        Phone.state(9);
        Phone.command(1);
        Phone.state(11);
        assertEquals("http://localhost/portal", Phone.requests.get(0));
        // No progress record is written after the portal address was opened.
        assertNull(MainCanvas.readRecord("crashdata"));
        Phone.command(7);
        Phone.press('5');
        Phone.press('5');
        Phone.state(3);
        // Item 0 of the main menu leads back to the portal screen, and command 5 returns from it
        // to the menu.
        Phone.choose(Phone.menu(), 0);
        Phone.state(9);
        Phone.command(5);
        Phone.state(3);
        Phone.choose(Phone.menu(), 7);
        Phone.state(5);
        // With a portal set, the first about text is text 167, where MenuTest finds text 166
        // without one.
        assertEquals(MainCanvas.text(167), Phone.texts(Phone.field("infoMenu"))[0]);
    }

    @Test
    public void moreGamesShowsFourEntriesAndOpensTheAddress() throws Exception {
        Phone.toMenu(false);
        Phone.choose(Phone.menu(), 5);
        Phone.state(8);
        assertEquals("Rocket Dummy", Phone.field(Menu.class, Phone.field(MoreGames.class, null, "page"), "title"));
        // Going through the pages with '6' and '4' ends on the page titled "More games", whose
        // first line is text 37.
        Phone.press('6');
        Phone.press('4');
        Phone.press('4');
        assertEquals("More games", Phone.field(Menu.class, Phone.field(MoreGames.class, null, "page"), "title"));
        assertEquals(MainCanvas.text(37), Phone.texts(Phone.field(MoreGames.class, null, "page"))[0]);
        // Command 1 records the games address and returns straight to the main menu (state 3).
        Phone.command(1);
        Phone.state(3);
        assertEquals("http://localhost/games", Phone.requests.get(0));
        Phone.choose(Phone.menu(), 5);
        Phone.state(8);
        Phone.command(5);
        Phone.state(3);
    }

    @Test
    public void linkPageShowsItsTextAndOpensTheAddress() throws Exception {
        Phone.toMenu(false);
        Phone.choose(Phone.menu(), 6);
        Phone.state(7);
        assertEquals("Visit our site?", Phone.texts(Phone.field(LinkPage.class, null, "linkPage"))[0]);
        // Command 1 records the site address and returns to the menu; command 5 below leaves
        // without a request.
        Phone.command(1);
        Phone.state(3);
        assertEquals("http://localhost/", Phone.requests.get(0));
        Phone.choose(Phone.menu(), 6);
        Phone.state(7);
        Phone.command(5);
        Phone.state(3);
    }
}
