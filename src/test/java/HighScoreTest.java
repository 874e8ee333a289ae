/*
 * Checks the high-score table through the texts of the HighScores page and its private points
 * field, submitting scores directly besides one real launch.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The high scores of launches, kept over a restart, and cleared by Reset progress. */
public class HighScoreTest {
    @Test
    public void launchScoresAreListedBestFirstWithPointsAndKept() throws Exception {
        Phone.toMenu(false);
        Phone.play();
        Phone.launch();
        int score = ((Game) Phone.field("game")).score;
        // Two extra scores bracket the launch score so the order can be checked: score+1, then the
        // launch, then 1, then zero rows up to five.
        Phone.game.highScores.submit(0, new int[]{score + 1}, null);
        Phone.game.highScores.submit(0, new int[]{1}, null);
        // The restart comes before the list is opened, so the rows shown must have been kept.
        Phone.start(false);
        Phone.command(7);
        Phone.press('5');
        Phone.press('5');
        Phone.state(3);
        Phone.choose(Phone.menu(), 2);
        Phone.state(6);
        String[] rows = Phone.texts(Phone.field(HighScores.class, Phone.game.highScores, "page"));
        // Points come from the launch score by integer division and are capped at 400: a score of
        // 1550 gives 150 + 19 = 169.
        assertArrayEquals(new String[]{"1. " + (score + 1), "2. " + score, "3. 1", "4. 0", "5. 0",
                "Points: " + Math.min(400, 150 + score / 80)}, rows);
        Phone.command(5);
        Phone.state(3);
    }

    @Test
    public void resetProgressClearsTheScores() throws Exception {
        Phone.toMenu(false);
        Phone.game.highScores.submit(0, new int[]{700}, null);
        // A second score under a different first argument; after the reset the first row reads 0
        // and points are 0.
        Phone.game.highScores.submit(-1, new int[]{250}, null);
        Phone.choose(Phone.menu(), 4);
        Phone.choose(((Menu[]) Phone.field("optionsMenus"))[0], 3);
        Phone.command(2);
        Phone.waitFor("the options", () -> (Integer) Phone.field("optionsMenuIndex") == 0);
        Phone.command(5);
        Phone.choose(Phone.menu(), 2);
        Phone.state(6);
        assertEquals("1. 0", Phone.texts(Phone.field(HighScores.class, Phone.game.highScores, "page"))[0]);
        assertEquals(0, Phone.field(HighScores.class, Phone.game.highScores, "points"));
    }
}
