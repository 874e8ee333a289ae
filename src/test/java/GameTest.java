/*
 * Drives the game through the Phone helper and reads private fields by name to check screens,
 * menus and Game state, each test starting from Phone.toMenu(false); the last two tests call Game
 * and DCCrash methods directly, with set writing private doubles so a tick starts from exact
 * positions and speeds.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** A launch to the progress screen, the pause menu, the hidden page; the rules of hits, rewards and locks. */
public class GameTest {
    @Test
    public void launchEndsWithScoreRewardsAndProgressThenLocations() throws Exception {
        Phone.toMenu(false);
        Phone.choose(Phone.menu(), 1);
        Phone.waitFor("the first-play popup", () -> (Integer) Phone.field("menuIndex") == 1);
        Phone.command(1);
        Phone.waitFor("the location list", () -> (Integer) Phone.field("menuIndex") == 2);
        Phone.choose(Phone.menu(), 1);
        assertEquals("a locked location stays shut", 3, DCCrash.currentState);
        Phone.choose(Phone.menu(), 0);
        Phone.launch();
        // Read right after the launch so the progress screen and the lock of location 1 can be
        // checked against this total later.
        int medals = Phone.game.medalTotal;
        assertTrue(medals > 0);
        Phone.waitFor("the reward popup", () -> (Integer) Phone.field("menuIndex") == 3);
        assertEquals("New target!", Phone.field(Menu.class, Phone.menu(), "title"));
        // Commands repeat until state 17 because the number of reward popups depends on how many
        // medals the launch earned.
        while (DCCrash.currentState != 17) {
            Phone.command(1);
        }
        Object screen = Phone.field("progressScreen");
        assertEquals("" + medals, ((String[][]) Phone.field(Menu.class, screen, "cells"))[0][5]);
        Phone.command(1);
        Phone.waitFor("the location list", () -> DCCrash.currentState == 3 && (Integer) Phone.field("menuIndex") == 2);
        // Location 1 opens at 3 medals in Tables.locationMedals, so its lock flag follows the
        // total: 2 medals leave it 1, 3 or more make it 0.
        assertEquals(medals >= 3 ? 0 : 1, ((int[]) Phone.field(Menu.class, Phone.menu(), "locked"))[1]);
        Phone.command(13);
        Phone.choose(Phone.menu(), 1);
        Phone.waitFor("no popup the second time", () -> (Integer) Phone.field("menuIndex") == 2);
    }

    @Test
    public void pauseMenuResumesRestartsSwitchesShowsProgressAndQuits() throws Exception {
        Phone.toMenu(false);
        Phone.play();
        Phone.fire();
        Game run = (Game) Phone.field("game");
        Phone.waitFor("the flight", () -> run.phase == 3);
        Phone.command(9);
        Phone.state(12);
        Menu pause = ((Menu[]) Phone.field("pauseMenus"))[0];
        // Taken while paused; the wait then needs x to grow, which shows the first pause entry
        // restarts the flight.
        double x = (Double) Phone.field(Game.class, run, "x");
        Phone.choose(pause, 0);
        Phone.waitFor("the flight to go on", () -> (Double) Phone.field(Game.class, run, "x") > x);
        Phone.command(9);
        Phone.choose(pause, 1);
        Phone.command(2);
        Phone.state(2);
        assertEquals(1, run.phase);
        Phone.command(9);
        Phone.choose(pause, 2);
        Phone.choose(pause, 3);
        Phone.waitFor("sound and vibration on", () -> Phone.game.soundOn && Phone.game.vibrationOn);
        Phone.choose(pause, 4);
        Phone.state(17);
        Phone.command(5);
        Phone.state(12);
        Phone.command(13);
        Phone.command(2);
        Phone.state(3);
        assertEquals(0, Phone.field("menuIndex"));
    }

    @Test
    public void hiddenPageStopsSavingAndScores() throws Exception {
        Phone.toMenu(false);
        Phone.play();
        Phone.fire();
        Phone.command(9);
        Phone.state(12);
        for (int key : DCCrash.SECRET_KEYS) {
            Phone.press('0' + key);
        }
        assertEquals(2, Phone.field("pauseMenuIndex"));
        Phone.command(1);
        Phone.choose(((Menu[]) Phone.field("pauseMenus"))[0], 0);
        Phone.waitFor("the level end", () -> DCCrash.currentState != 2 && DCCrash.currentState != 18);
        assertTrue(Phone.game.medalTotal > 0);
        assertEquals(0, MainCanvas.readRecord("crashdata")[3]);
        assertEquals(0, Phone.field(HighScores.class, Phone.game.highScores, "points"));
    }

    @Test
    public void hitGivesMedalByImpactSpeedAndScoreCountsMetresAndHits() throws Exception {
        Game run = new Game(Phone.toMenu(false));
        run.start(0, new int[]{0, 4, 0, 0, 0, 0, 0, 0, 0, 0}, 0);
        run.phase = 3;
        set(run, "x", 29.9);
        set(run, "y", 1.0);
        set(run, "vx", 13.0);
        run.tick(10);
        // x 29.9 with vx 13 reaches the first target within this tick; that impact speed gives 3
        // medals and halves vx to 6.5.
        assertEquals(3, run.bestMedals[0]);
        assertEquals(6.5, (Double) Phone.field(Game.class, run, "vx"), 0.01);
        set(run, "x", 54.9);
        set(run, "vx", 40.0);
        run.tick(10);
        // The same kind of hit at speed 40 gives 5 medals, so the medal count rises with impact
        // speed.
        assertEquals(5, run.bestMedals[1]);
        set(run, "y", 0.0);
        set(run, "vx", 0.0);
        set(run, "vy", 0.0);
        run.tick(10);
        // With the flight stopped, 10 points per metre over 55 metres plus 500 for each of the 2
        // hits gives 1550.
        assertEquals(10 * 55 + 500 * 2, run.score);
        assertTrue(run.scorePending);
        run.tick(1500);
        assertEquals(6, run.phase);
    }

    @Test
    public void medalTotalsQueueRewardsOnceSetTheNextGoalAndOpenLocations() throws Exception {
        DCCrash game = Phone.toMenu(false);
        game.medalTotal = 8;
        // Going from 8 to 12 medals crosses target threshold 9 (kind 5) and extra threshold 12
        // (extra 1), matching {0,5} and {1,1}; the 8 of location 2 is already held so it is not
        // queued again, and -1 in the first slot ends the queue.
        game.queueRewards(12, 4);
        assertArrayEquals(new int[][]{{0, 5}, {1, 1}, {3, 0}}, java.util.Arrays.copyOf(game.rewards, 3));
        assertEquals(-1, game.rewards[3][0]);
        game.medalTotal = 0;
        game.queueRewards(3, 3);
        // From 0 to 3 the location 1 threshold 3 matches {5,1} and target thresholds 1 and 3 match
        // kinds 2 and 3.
        assertArrayEquals(new int[][]{{5, 1}, {0, 2}, {0, 3}, {4, 0}}, java.util.Arrays.copyOf(game.rewards, 4));
        game.medalTotal = 50;
        game.queueRewards(51, 1);
        assertArrayEquals(new int[]{6, 0}, game.rewards[0]);
        game.medals = new int[]{3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        game.progressChanged = true;
        game.buildProgressScreen(3, 0);
        assertEquals("4", ((String[][]) Phone.field(Menu.class, Phone.field("progressScreen"), "cells"))[0][8]);
        game.medalTotal = 8;
        game.buildMainMenu(2);
        // With 8 medals locations 0 to 2 (thresholds 0, 3, 8) are open and 3 and 4 (15, 24) stay
        // locked.
        assertArrayEquals(new int[]{0, 0, 0, 1, 1}, (int[]) Phone.field(Menu.class, ((Menu[]) Phone.field("mainMenus"))[2], "locked"));
    }

    private static void set(Game run, String name, double value) throws Exception {
        java.lang.reflect.Field found = Game.class.getDeclaredField(name);
        found.setAccessible(true);
        found.setDouble(run, value);
    }
}
