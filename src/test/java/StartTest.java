/*
 * Follows the start-up path and what it reads back. A fresh start goes from the language list (16)
 * through the sound question (11) and the intro (10) to the main menu (3). A restart with
 * start(false) keeps the saved records, so options and progress must come back. The remaining
 * tests cover the exit question and hiding the canvas during a flight.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** Start, first language choice, saved options and progress, exit, hiding during a launch. */
public class StartTest {
    @Test
    public void startGoesThroughSoundQuestionAndIntroToMainMenu() throws Exception {
        Phone.start(true);
        Phone.state(16);
        Phone.command(0);
        Phone.state(11);
        // The sound question shows command 7 as its "no". Pressing '5' answers yes and turns sound
        // on.
        assertNotNull(Phone.find(7));
        Phone.press('5');
        Phone.state(10);
        assertTrue(Phone.game.soundOn);
        // Command 14 skips the intro and goes straight to the main menu.
        Phone.command(14);
        Phone.state(3);
        assertEquals(0, Phone.field("menuIndex"));
    }

    @Test
    public void firstLanguageChoiceAppliesAtOnceAndLanguagePropertySkipsIt() throws Exception {
        Phone.start(true);
        Phone.state(16);
        Phone.press('8');
        // Moving to the second language relabels the soft key at once, before anything is chosen.
        Phone.waitFor("German soft key", () -> "Wählen".equals(Phone.find(0).getLabel()));
        Phone.command(0);
        Phone.state(11);
        assertEquals("Ton einschalten?", ((String[]) Phone.field("titleLines"))[0]);
        // With a Language property, the start goes straight to the sound question, already in that
        // language.
        Phone.start(true, "Language: de");
        Phone.state(11);
        assertEquals("Nein", Phone.find(7).getLabel());
    }

    @Test
    public void optionsAndProgressAreReadBackAtTheNextStart() throws Exception {
        Phone.toMenu(true);
        Phone.choose(Phone.menu(), 4);
        Phone.state(13);
        Phone.choose(((Menu[]) Phone.field("optionsMenus"))[0], 1);
        Phone.command(5);
        Phone.state(3);
        Phone.play();
        Phone.launch();
        int medals = Phone.game.medalTotal;
        assertTrue(medals > 0);
        // start(false) keeps the record stores, so medals, vibration, sound and firstPlaySeen are
        // read back from them.
        Phone.start(false);
        Phone.state(11);
        Phone.waitFor("the progress record", () -> Phone.game.medalTotal == medals);
        assertTrue(Phone.game.vibrationOn);
        assertTrue(Phone.game.soundOn);
        assertEquals(1, Phone.game.firstPlaySeen);
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("crashopt")));
        // The first int of the crashopt record is 0.
        assertEquals(0, options.readInt());
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.toMenu(false);
        // Command 6 opens the exit question (menuIndex 4). Command 7 declines it; command 2
        // accepts it, and the MIDlet's loop ends.
        Phone.command(6);
        Phone.waitFor("the exit question", () -> (Integer) Phone.field("menuIndex") == 4);
        Phone.command(7);
        Phone.waitFor("the main menu", () -> (Integer) Phone.field("menuIndex") == 0);
        Phone.command(6);
        Phone.command(2);
        Phone.waitFor("the loop to end", () -> Phone.field(MIDletFrame.class, Phone.game, "loop") == null);
    }

    @Test
    public void hidingTheCanvasDuringALaunchPauses() throws Exception {
        Phone.toMenu(false);
        Phone.play();
        Phone.fire();
        Phone.waitFor("the flight", () -> ((Game) Phone.field("game")).phase == 3);
        // Hiding the canvas while phase is 3 moves the game to state 12.
        MainCanvas.canvas.hideNotify();
        Phone.state(12);
    }
}
