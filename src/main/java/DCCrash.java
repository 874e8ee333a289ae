/*
 * Drives the game's screens as a state machine keyed by integer state numbers held in the static
 * currentState. handleInput routes keys to the screen of the current state, tick advances that
 * screen and turns its results into state changes, and paint draws it. A change is only requested
 * through requestState, which parks the state at 18; the next tick runs enterState, which builds
 * the target screen and then commits the new number. Startup loads resources one step per tick,
 * and the end of a level tallies medals, queues and shows rewards, saves progress and opens the
 * progress screen. Options and progress are kept in the records "crashopt" and "crashdata".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most screens are built on demand and kept in fields below. The options, pause and progress
 * screens are rebuilt only while their matching changed flag is set, so code that alters what they
 * show must set that flag.
 */
public class DCCrash extends MIDletFrame {
    public boolean savingDisabled = false;
    public int secretKeyCount = 0;
    /**
     * Key sequence that opens pause page 2; secretKeyCount is how far into it the player has got.
     */
    public static final int[] SECRET_KEYS = new int[]{2, 2, 8, 8, 3, 7, 9};
    /**
     * Current state. It is -1 before the first switch and 18 while a switch requested by
     * requestState(int) is pending.
     */
    public static int currentState = -1;
    /**
     * Read by tick while currentState is 18, and by chooseMusic so that music can be picked for a
     * state that has been requested but not yet entered.
     */
    public static int pendingState;
    /**
     * The state that was current when the last switch was requested through requestState(int).
     */
    private int previousState = DCCrash.currentState;
    /**
     * Five menus indexed 0..4, filled by buildMainMenu. menuIndex selects the one that is shown,
     * and mainMenuResult moves between them by changing menuIndex.
     */
    private Menu[] mainMenus;
    /**
     * Stays -1 until the first enterState(3) sets it to 0, so mainMenus must not be indexed with
     * it before the main menu has been entered once.
     */
    private int menuIndex = -1;
    /**
     * Shared by the help state 4 and the about state 5. It is set to null when either is left, so
     * handleInput and paint check it for null before use.
     */
    private Menu infoMenu;
    /**
     * Four pause pages. Page 0 is the main list. Soft key 2 on page 1 returns to the main menu and
     * on page 3 restarts the game. Page 2 opens only through SECRET_KEYS.
     */
    private Menu[] pauseMenus;
    /**
     * Page 0 holds the settings and page 1 asks before resetProgress() runs. optionsMenuIndex
     * selects the page.
     */
    private Menu[] optionsMenus;
    private int optionsMenuIndex = 0;
    /**
     * Starts true so that the first entry to state 13 builds the menus. buildOptionsMenus() clears
     * it.
     */
    public boolean optionsChanged = true;
    /**
     * Starts true so that the pause menus are built when state 2 is first entered.
     */
    public boolean pauseMenusChanged = true;
    private Menu languageMenu;
    /**
     * Language codes in the same order as the languageMenu items. handleInput indexes it with the
     * menu cursor. It is dropped when the main menu is entered from state 1.
     */
    private String[] languageCodes;
    private Menu progressScreen;
    /**
     * Page 0 is the help index with four items, and pages 1..4 are the text pages that those items
     * open.
     */
    private int infoPage = 0;
    /**
     * Set from the level list cursor when a level starts. queueRewards() overwrites it with the
     * last newly reached location index, and the progress screen's continue key puts the level
     * list cursor back on it.
     */
    private int selectedLevel = -1;
    /**
     * Best medal count per level for 10 levels. After a level, tick makes it refer to
     * game.bestMedals itself.
     */
    public int[] medals = new int[10];
    /**
     * Sum of medals. buildMainMenu and buildHelpMenu compare it with the Tables thresholds, and
     * queueRewards treats it as the old total.
     */
    public int medalTotal;
    public boolean progressChanged = true;
    /**
     * One entry per Tables.groupMedals group, written by queueRewards() and persisted by
     * saveProgress().
     */
    public int[] lastTargetInGroup = new int[Tables.groupMedals.length];
    /**
     * Reward queue filled by queueRewards(int, int) and emptied by showReward(). Each row is
     * {kind, index}; kind -1 marks an unused row, so row 0 at -1 means the queue is empty.
     */
    public int[][] rewards = new int[30][2];
    /**
     * Allocated as 3x10 by loadProgress() and resetProgress(), then saved and read row by row.
     * saveProgress() takes every row's length from row 0.
     */
    public static int[][] b_7;
    /**
     * 0 until menu 1 is confirmed, then 1. Once it is 1, the play item skips menu 1 and opens the
     * level list.
     */
    public int firstPlaySeen = 0;
    public int f = 0;
    public int g_3;
    /**
     * Shared counter. In state 0 it is the startup step run by runLoadStep, and in state 1 it is
     * the next main menu to build. It starts at -1, enterState resets it to 0, and paint shows it
     * as a percentage of 5.
     */
    private int loadStep = -1;
    private int screenHeight;
    private int screenWidth;
    private Game game;
    /**
     * Set at the end of each tick and cleared by paint, so a repaint with no tick in between draws
     * nothing.
     */
    public boolean tickedSincePaint = false;
    private boolean hasMultipleLanguages = false;
    /**
     * True while the first-run language choice is still open. It sends runLoadStep to state 16 and
     * changes how the language menu is built and handled.
     */
    private boolean languageSelectionPending = false;
    private boolean playSoundAfterLoad = true;
    /**
     * -1 until a language is set. It is stored in "crashopt", and a stored -1 reopens the choice
     * when several languages exist.
     */
    private int languageIndex = -1;
    public boolean soundOn = false;
    /**
     * Only this value and soundOn follow the requested volume; setVolume always sets the canvas
     * volumes to 5.
     */
    private int soundVolume = 3;
    public boolean vibrationOn = false;
    private Portal portal;
    /**
     * True when portal.url() is not null. It adds the portal item to main menu 0, picks the about
     * text, and also stops saveProgress() from writing.
     */
    private boolean portalAvailable = false;
    public HighScores highScores;
    private boolean hasAltMenuText = false;
    private boolean hasLinkPage = false;
    private boolean hasMoreGames = false;
    /**
     * Milliseconds spent in the intro state 10. Below 4000 the first splash image is shown. From
     * 4000 the step sequence pins it at 4001 until introStep passes 17, and above 8000 the intro
     * ends.
     */
    private int introTime = 0;
    private String[] splashLines;
    public static TextFont smallText;
    public static TextFont boldText;
    public static TextFont largeText;
    private Image[] splashImages;
    private Animation[] introAnimations;
    private String[] introTexts;
    /**
     * Time spent in the current intro step. It is reset to 0 whenever introStep changes.
     * paintIntro uses it to time the cross-fade bars of odd steps.
     */
    private int introStepTime;
    private Menu introTextMenu;
    /**
     * -1 before the sequence starts. Steps with introStep % 4 == 0 show text for 3000 ms, those
     * with % 4 == 2 play introAnimations[introStep / 4] to its end, and odd steps last 2000 ms and
     * cross-fade. After 17 the sequence stops.
     */
    private int introStep;
    /**
     * Pairs of frame resource ids, one pair per icon. Every icon animation built in this class
     * uses a row's two ids plus ICON_IDS[17][0] as its third frame, and the sound and vibration
     * icons add a fourth.
     */
    private static final int[][] ICON_IDS = new int[][]{{131123, 131125}, {131129, 131131}, {131132, 131134},
            {131135, 131137}, {131138, 131140}, {131144, 131146}, {131147, 131149}, {196625, 196627}, {196628, 196629},
            {196613, 196615}, {196616, 196618}, {196619, 196621}, {196622, 196624}, {196630, 196632}, {196633, 196635},
            {196636, 196638}, {196639, 196640}, {131141, 131143}};
    /**
     * Milliseconds gathered by tick until at least 5 have passed. It is then used as one step and
     * reset to 0.
     */
    public int elapsedTime = 0;
    public int i = 0;
    /**
     * Set to 0 by enterState. tick halves it from 40 to 20, so it stays below 40.
     */
    public int tickCount = 0;
    /**
     * Index into the nine tracks in chooseMusic(), so it must lie in 0..8.
     */
    public int track = 0;
    private int pauseMenuIndex = 0;
    /**
     * Strip drawn along the bottom edge by paintBackground, behind every menu screen.
     */
    public Animation backgroundStrip;
    /**
     * Wrapped title text, built on entering state 11 and dropped when the main menu is entered
     * from state 1.
     */
    private String[] titleLines;
    /**
     * Text drawn above the bar by paintLoadingBar outside states 0, 1 and 16. It is set on
     * entering the intro and after a language change from the options.
     */
    private String loadingText;
    /**
     * While set, paint draws only the bar and handleInput drops keys. showLoadingBar sets it and
     * the end of each tick clears it.
     */
    public static boolean loadingBarShown = false;
    public static int loadingPercent = 0;

    /**
     * Returns a new Menu on every call; nothing is kept.
     */
    public final Menu createMenu() {
        return new Menu();
    }

    /**
     * Keys are routed only to the screen of currentState. While currentState is 18, between a
     * request and its switch, the key matches no branch and is dropped.
     */
    public final void handleInput(int keyCode, int action) {
        if (loadingBarShown) {
            return;
        }
        // keyChar is 0 for action 3, so the keyChar == 53 tests below can only match presses with
        // another action. With action 3, keyCode is compared with 2 and 7, the two commands that
        // enterState(11) shows.
        int keyChar = action == 3 ? 0 : MainCanvas.numpadKey(keyCode);
        if (currentState == 3) {
            // menuIndex is at least 0 here because enterState(3) sets it before state 3 can be
            // current.
            mainMenus[menuIndex].handleInput(keyCode, action);
            return;
        }
        if (currentState == 4 || currentState == 5) {
            if (infoMenu != null) {
                infoMenu.handleInput(keyCode, action);
            }
            return;
        }
        if (currentState == 2) {
            game.handleInput(keyCode, action);
            return;
        }
        if (currentState == 13) {
            if (optionsMenus != null) {
                optionsMenus[optionsMenuIndex].handleInput(keyCode, action);
            }
            return;
        }
        if (currentState == 12) {
            // entering the SECRET_KEYS sequence opens the hidden pause screen
            if (MainCanvas.numpadDigit(keyCode) == SECRET_KEYS[secretKeyCount] && action == 0) {
                // Only action-0 presses count. Any other action-0 key resets the count to 0.
                // Completing the sequence sets savingDisabled and opens pause page 2.
                ++secretKeyCount;
                if (secretKeyCount == SECRET_KEYS.length) {
                    // Once set, savingDisabled stops saveProgress() and skips the highScores calls
                    // after a level; this class never clears it.
                    savingDisabled = true;
                    secretKeyCount = 0;
                    pauseMenuIndex = 2;
                    pauseMenus[pauseMenuIndex].activate();
                }
            } else if (action == 0) {
                secretKeyCount = 0;
            }
            // The key also goes to the current pause page, so a digit of the sequence still acts
            // on that page as a normal key.
            pauseMenus[pauseMenuIndex].handleInput(keyCode, action);
            return;
        }
        if (currentState == 17) {
            progressScreen.handleInput(keyCode, action);
            return;
        }
        // While the first-run choice is pending, the texts for the code under the cursor are
        // loaded after every key, before any item is confirmed.
        if (currentState == 16) {
            languageMenu.handleInput(keyCode, action);
            if (languageSelectionPending) {
                MainCanvas.loadTexts(0, languageCodes[languageMenu.cursor]);
            }
            return;
        }
        if (currentState == 9) {
            portal.handleInput(keyCode, action);
        } else if (currentState == 11) {
            // chooseMusic() runs before requestState(10) while currentState is still 11. No branch
            // of chooseMusic matches 11, so here it only stops the music; the intro steps pick
            // tracks later.
            if (action == 3 && keyCode == 2 || action == 0 && keyChar == 53) {
                setVolume(3);
                chooseMusic();
                requestState(10);
            } else if (action == 3 && keyCode == 7) {
                setVolume(0);
                requestState(10);
            }
        } else if (currentState == 10) {
            // The first press jumps to 4000, the end of the splash image. A later press sets 7999,
            // and the next tick adds at least 5, for example 7999 + 5 = 8004, which is above 8000
            // and bypasses the step block because that needs less than 7900, so the intro ends.
            if (action == 3 && keyCode == 14 || action == 0 && keyChar == 53) {
                if (introTime < 4000) {
                    introTime = 4000;
                } else {
                    introTime = 7999;
                }
            }
        } else if (currentState == 6) {
            highScores.handleInput(keyCode, action);
        } else if (hasLinkPage && currentState == 7) {
            LinkPage.handleInput(keyCode, action);
        } else if (hasMoreGames && currentState == 8) {
            MoreGames.handleInput(keyCode, action);
        }
    }

    /**
     * Event 2 restarts loading at once through enterState(0) instead of waiting for the next tick.
     * Events 0 and 1 send a running game to the pause menu. Event 1 also calls chooseMusic()
     * again, except in the game, on the title screen, or when the last switch was requested from
     * state 8.
     */
    public final void handleEvent(int event) {
        if (event == 2) {
            requestState(0);
            enterState(0);
        }
        if (event == 0 || event == 1) {
            if (currentState == 2) {
                requestState(12);
            }
            if (event == 1 && currentState != 2 && currentState != 11 && previousState != 8) {
                chooseMusic();
            }
            // States 4 and 5 share infoMenu and take the else branch. In the other listed states,
            // held keys are released on the active screen so that none stays down after the event.
            if (currentState != 5 && currentState != 4) {
                if (currentState == 3) {
                    mainMenus[menuIndex].releaseKeys();
                } else if (currentState == 17) {
                    progressScreen.releaseKeys();
                } else if (currentState == 6) {
                    highScores.handleInput(56, 1);
                    highScores.handleInput(50, 1);
                } else if (hasMoreGames && currentState == 8) {
                    MoreGames.handleInput(56, 1);
                    MoreGames.handleInput(50, 1);
                }
            } else {
                infoMenu.releaseKeys();
            }
        }
        if (event == 5) {
            requestState(9);
        }
    }

    /**
     * One board, titled with text 57. The score submitted for it in tick is the raw game.score.
     */
    public final String[][] scoreBoards() {
        return new String[][]{{MainCanvas.text(57)}};
    }

    /**
     * Plain decimal with no grouping, so 12345 becomes "12345".
     */
    public final String formatScore(int value) {
        return "" + value;
    }

    /**
     * Per-tick update. Elapsed time builds up in elapsedTime until it reaches 5, then goes on as
     * one step capped at 100. Anything above the cap is lost because elapsedTime is reset: 3 then
     * 4 gives one step of 7, and 250 gives a step of 100.
     */
    public final void tick(int elapsed) {
        // state 18 applies the switch requested by requestState(int)
        if (currentState == 18) {
            enterState(pendingState);
            tickedSincePaint = true;
            loadingBarShown = false;
            return;
        }
        elapsedTime += elapsed;
        if (elapsedTime < 5) {
            return;
        }
        // tickCount is halved from 40 to 20 here, so it stays below 40.
        ++tickCount;
        if (tickCount == 40) {
            tickCount /= 2;
            i /= 2;
        }
        int step = Math.min(100, elapsedTime);
        elapsedTime = 0;
        // -1 means no state has been entered yet, so nothing is advanced.
        if (currentState != -1) {
            int[] result;
            if (currentState == 2) {
                // While game.phase is 3, a long step is split into 50 first and then the rest, at
                // least 5. The second part runs only if phase is still 3. A step of 100
                // becomes 50 + 50; a step of 52 becomes 50 + 5, so the game advances 55.
                if (game.phase == 3 && step > 50) {
                    game.tick(50);
                    if (game.phase == 3) {
                        game.tick(Math.max(step - 50, 5));
                    }
                } else {
                    game.tick(step);
                }
                // A pause request takes precedence over the end of a level in the same tick; the
                // end is handled on a later tick.
                if (game.pauseWanted) {
                    game.pauseWanted = false;
                    requestState(12);
                } else if (game.phase == 6) {
                    // End of a level. queueRewards(total, gained) must run while medalTotal still
                    // holds the old total, because it queues only thresholds above medalTotal and
                    // up to the new total. medalTotal is updated after it.
                    MainCanvas.stopMusic();
                    showLoadingBar(10);
                    // Runs once per game.scorePending flag and never after the hidden page has set
                    // savingDisabled. The first value is min(400, 150 + score / 80), so a score of
                    // 8000 gives 250.
                    if (!savingDisabled && game.scorePending) {
                        highScores.submit(-1, new int[]{Math.min(400, 150 + game.score / 80)}, null);
                        highScores.submit(0, new int[]{game.score}, null);
                        game.scorePending = false;
                    }
                    // total is the new medal sum over the 10 levels of the game's best results.
                    int total = 0;
                    for (int level = 0; level < 10; ++level) {
                        total += game.bestMedals[level];
                    }
                    showLoadingBar(20);
                    // With medalTotal 8 and total 12, gained is 4, and queueRewards sees the range
                    // 9..12.
                    int gained = total - medalTotal;
                    queueRewards(total, gained);
                    // medals now refers to the same array as game.bestMedals, not to a copy.
                    medals = game.bestMedals;
                    medalTotal = total;
                    // The record is saved and medalTotal is already new, so buildMainMenu(2) below
                    // applies the new total when it decides which levels stay locked.
                    showLoadingBar(30);
                    saveProgress();
                    showLoadingBar(40);
                    buildMainMenu(2);
                    showLoadingBar(50);
                    progressChanged = true;
                    // currentState is still 2 here, so the progress screen gets the soft keys for
                    // a finished level and shows the gain passed in.
                    buildProgressScreen(currentState, gained);
                    showLoadingBar(60);
                    // A queued reward is shown first, in main menu 3; with an empty queue the
                    // progress screen opens instead. requestState(3) records previousState and
                    // enterState(3) switches at once, so showReward() can fill menu 3 in this same
                    // tick.
                    if (rewards[0][0] != -1) {
                        menuIndex = 3;
                        requestState(3);
                        enterState(3);
                        showReward();
                        if (soundOn) {
                            MainCanvas.playEffect(131072, 1);
                        }
                    } else {
                        requestState(17);
                    }
                    showLoadingBar(100);
                    if (currentState == 3) {
                        mainMenus[menuIndex].activate();
                    } else if (currentState == 17) {
                        progressScreen.activate();
                    }
                }
            } else if (currentState == 12) {
                if ((result = pauseMenus[pauseMenuIndex].tick(step)) != null) {
                    pauseMenuResult(result);
                }
            } else if (currentState == 13) {
                if ((result = optionsMenus[optionsMenuIndex].tick(step)) != null) {
                    optionsMenuResult(result);
                }
            } else if (currentState == 0) {
                runLoadStep();
            } else if (currentState == 17) {
                // Only soft key results count. Back (5) returns to the pause menu, used when the
                // screen was opened from a game, and continue (1) goes to the level list with the
                // cursor on selectedLevel.
                if ((result = progressScreen.tick(step)) != null && result[0] == 0) {
                    if (result[1] == 5) {
                        requestState(12);
                    } else if (result[1] == 1) {
                        requestState(3);
                        chooseMusic();
                        menuIndex = 2;
                        mainMenus[menuIndex].setCursor(selectedLevel);
                    }
                }
            } else if (currentState == 1) {
                // menus are built one per tick
                if (loadStep < 5) {
                    buildMainMenu(loadStep);
                    ++loadStep;
                } else if (loadStep == 5) {
                    requestState(3);
                    if (playSoundAfterLoad) {
                        chooseMusic();
                    }
                }
            } else if (currentState == 3) {
                if ((result = mainMenus[menuIndex].tick(step)) != null) {
                    mainMenuResult(result);
                }
            } else if (currentState == 4) {
                if ((result = infoMenu.tick(step)) != null) {
                    infoMenuResult(result);
                }
            } else if (currentState == 5) {
                if ((result = infoMenu.tick(step)) != null && result[0] == 0 && result[1] == 5) {
                    infoMenu = null;
                    requestState(3);
                }
            } else if (currentState == 16) {
                if ((result = languageMenu.tick(step)) != null) {
                    languageMenuResult(result);
                }
            } else if (currentState == 9) {
                // The portal gets the raw elapsed value, not the capped step. If the menus are not
                // built yet it leads to the sound prompt in state 11, otherwise back to the main
                // menu.
                if (portal.tick(elapsed) != 0) {
                    if (mainMenus == null) {
                        requestState(11);
                    } else {
                        requestState(3);
                    }
                }
            } else if (currentState == 10) {
                introTime += step;
                // The intro texts and their menu are created on the first tick of state 10, after
                // the splash images loaded in runLoadStep.
                if (introTexts == null) {
                    introTexts = new String[5];
                    introTexts[0] = MainCanvas.text(174);
                    introTexts[1] = MainCanvas.text(175);
                    introTexts[2] = MainCanvas.text(176);
                    introTexts[3] = MainCanvas.text(177);
                    introTexts[4] = MainCanvas.text(178);
                    introTextMenu = new Menu();
                    introTextMenu.init(1, 1, 3);
                    introTextMenu.layout(screenWidth, screenHeight);
                    introTextMenu.setTextSpeed(5);
                    introStepTime = 0;
                    introStep = -1;
                    resetElapsed();
                }
                // Pinning introTime at 4001 keeps the intro from ending while steps remain. Once
                // introStep reaches 18 this block stops, and introTime grows from 4001 past 8000
                // after about 4000 ms more.
                if (introTime > 4000 && introTime < 7900 && introStep <= 17) {
                    introTime = 4001;
                    int previousStep = introStep;
                    // The first pass only moves from -1 to 0, so the first text is set in the
                    // change block below.
                    if (introStep == -1) {
                        introStep = 0;
                    } else if (introStep % 2 == 1) {
                        introStepTime += step;
                        if (introStepTime > 2000) {
                            ++introStep;
                        }
                    } else if (introStep % 4 == 0) {
                        introStepTime += step;
                        introTextMenu.tick(step);
                        if (introStepTime > 3000) {
                            ++introStep;
                        }
                    } else if (introStep % 4 == 2) {
                        introAnimations[introStep / 4].advance(step);
                        if (introAnimations[introStep / 4].isFinished()) {
                            ++introStep;
                        }
                    }
                    if (previousStep != introStep) {
                        introStepTime = 0;
                        // A new text is set at step 0 and at steps 3, 7, 11 and 15. (introStep +
                        // 1) / 4 gives 0, 1, 2, 3 and 4, covering all five introTexts.
                        if (introStep == 0 || introStep % 4 == 3) {
                            introTextMenu.setItem(0, 1, introTexts[(introStep + 1) / 4], (Animation) null, -1);
                            introTextMenu.layout(5 * screenWidth / 6, 5 * screenHeight / 6);
                            if (introStep == 0) {
                                MainCanvas.showCommand(14, 0);
                                MainCanvas.showCommand(102, 0);
                            }
                        }
                        // Music is chosen again at steps 5 and 14; chooseMusic() picks the track
                        // from introStep.
                        if (introStep == 14 || introStep == 5) {
                            chooseMusic();
                        }
                        resetElapsed();
                    }
                }
                if (introTime > 8000) {
                    MainCanvas.clearCommands();
                    requestState(1);
                }
            } else if (currentState == 6) {
                // A return value of 1 leaves the high scores. The state request comes first, so
                // chooseMusic sees pendingState 3 and plays the menu track.
                if (highScores.tick(step) == 1) {
                    requestState(3);
                    chooseMusic();
                }
            } else if (hasLinkPage && currentState == 7) {
                if (LinkPage.tick(step) != 0) {
                    requestState(3);
                    chooseMusic();
                }
            } else {
                int exitCode;
                // An exit code of 1 stops music and leaves previousState at 8, which makes
                // handleEvent skip chooseMusic on a later event 1. Any other non-zero code sets
                // previousState to 3, lifting that exclusion, and starts the menu music.
                if (hasMoreGames && currentState == 8 && (exitCode = MoreGames.tick(step)) != 0) {
                    requestState(3);
                    if (exitCode != 1) {
                        previousState = 3;
                        chooseMusic();
                    } else {
                        MainCanvas.stopMusic();
                    }
                }
            }
        }
        tickedSincePaint = true;
        loadingBarShown = false;
    }

    /**
     * While loadStep is 0..4, one loading step runs per tick; enterState resets loadStep to 0. At
     * 5 the next state is picked: the language menu if a language must still be chosen, else state
     * 9 when portal.show(2) holds, else the title screen.
     */
    public final void runLoadStep() {
        if (loadStep >= 0 && loadStep < 5) {
            if (loadStep == 0) {
                screenWidth = MainCanvas.screenWidth();
                screenHeight = MainCanvas.screenHeight();
                hasMultipleLanguages = MainCanvas.languages().length > 1;
                // Without a saved options record the language is set here. With several languages
                // it comes from MainCanvas.propertyLanguage() when MainCanvas.property(7) is
                // present, and otherwise the user must choose. With one language, index 0 is used.
                // The options record is then written.
                if (!loadOptions()) {
                    if (languageIndex == -1) {
                        if (hasMultipleLanguages) {
                            if (MainCanvas.property(7) != null) {
                                languageIndex = MainCanvas.propertyLanguage();
                            } else {
                                languageSelectionPending = true;
                            }
                        } else {
                            languageIndex = 0;
                        }
                    }
                    saveOptions();
                }
                // The fonts are created after the options, so they are made after a stored
                // language, if any, has been loaded.
                createFonts();
            } else if (loadStep == 1) {
                portal = MainCanvas.newPortal();
                // portalAvailable is decided before the menus are built, and also controls whether
                // saveProgress() writes.
                portalAvailable = portal.url() != null;
                // A failure of Animation.loadTable() is ignored and loading goes on with the next
                // line.
                try {
                    Animation.loadTable();
                } catch (IOException ex) {
                }
                short[][] first = Animation.frames(new int[]{131109, 131107});
                short[][] second = Animation.frames(new int[]{131105, 131103});
                Menu.setScrollMarks(new Animation(first, true), new Animation(second, true));
            } else if (loadStep == 2) {
                highScores = MainCanvas.newHighScores();
                hasAltMenuText = MainCanvas.property(3) != null;
                if (MainCanvas.property(5) != null) {
                    hasMoreGames = true;
                }
                backgroundStrip = new Animation(Animation.frames(131089), true);
                introAnimations = new Animation[4];
                introAnimations[0] = new Animation(Animation.frames(393279), false);
                introAnimations[1] = new Animation(Animation.frames(393286), false);
                introAnimations[2] = new Animation(Animation.frames(458752), false);
                introAnimations[3] = new Animation(Animation.frames(524288), false);
            } else if (loadStep == 3) {
                hasLinkPage = MainCanvas.property(6) != null;
                splashImages = new Image[3];
                // The first two ids are taken as frame images and the third is loaded as a plain
                // image. The third slot is loaded again in languageMenuResult after a first-run
                // language choice.
                int[] imageIds = {131097, 131085, 131075};
                for (int idx = 0; idx < imageIds.length; ++idx) {
                    if (imageIds[idx] != -1 && idx < 2) {
                        splashImages[idx] = Animation.frameImage(imageIds[idx], 0, 1);
                    } else if (imageIds[idx] != -1) {
                        splashImages[idx] = MainCanvas.loadImage(imageIds[idx]);
                    }
                }
                Menu.setFrame(new Animation[]{new Animation(Animation.frames(196645), false), new Animation(Animation.frames(196643), false), new Animation(Animation.frames(196649), false),
                        new Animation(Animation.frames(196651), false), new Animation(Animation.frames(196653), false), new Animation(Animation.frames(196655), false),
                        new Animation(Animation.frames(196647), false), new Animation(Animation.frames(196641), false)});
            } else if (loadStep == 4) {
                MainCanvas.prefetchSound(65551);
                MainCanvas.prefetchSound(131074);
                MainCanvas.prefetchSound(131073);
                MainCanvas.prefetchSound(131072);
                MainCanvas.prefetchSound(-1);
                // With no saved progress record, resetProgress() starts from zero and writes one.
                if (!loadProgress()) {
                    resetProgress();
                }
            }
            ++loadStep;
            return;
        }
        if (loadStep >= 5) {
            if (languageSelectionPending) {
                requestState(16);
                return;
            }
            // Commands are registered only on the path that needs no language choice; after a
            // first-run choice, languageMenuResult registers them.
            registerCommands();
            if (portalAvailable && portal.show(2)) {
                requestState(9);
                return;
            }
            requestState(11);
        }
    }

    /**
     * Main menu results. result[0] == 1 means an item was chosen, with its action in result[1];
     * any other value means a soft key code. Action 1 opens menu 1 until firstPlaySeen is set, and
     * from then on goes straight to the level list, menu 2. An item action not handled here
     * becomes the new menu index.
     */
    public final void mainMenuResult(int[] result) {
        int previousIndex = menuIndex;
        if (result[0] == 1) {
            // 101 is the action of every level item in menu 2, so the level is the cursor of that
            // menu.
            if (result[1] == 101) {
                selectedLevel = mainMenus[2].cursor;
                requestState(2);
            } else if (result[1] == 1 && firstPlaySeen == 1) {
                menuIndex = 2;
            } else if (result[1] == 104) {
                requestState(4);
            } else if (result[1] == 105) {
                requestState(5);
            } else if (result[1] == 110) {
                // The result of portal.show(4) is not used; state 9 is requested either way.
                portal.show(4);
                requestState(9);
            } else if (result[1] == 111) {
                requestState(6);
            } else if (hasLinkPage && result[1] == 112) {
                // The link page is ticked once behind a half-full bar before its state is
                // requested.
                showLoadingBar(50);
                LinkPage.tick(10);
                requestState(7);
            } else if (hasMoreGames && result[1] == 113) {
                requestState(8);
            } else if (result[1] == 114) {
                requestState(13);
            } else {
                menuIndex = result[1];
            }
        } else if (result[1] == 1) {
            // Confirming menu 1 sets firstPlaySeen, which saveProgress() saves, so menu 1 is
            // skipped from then on. Confirming the reward popup, menu 3, shows the next queued
            // reward, or the progress screen when the queue is empty.
            if (previousIndex == 1) {
                firstPlaySeen = 1;
                menuIndex = 2;
            } else if (previousIndex == 3) {
                if (rewards[0][0] != -1) {
                    menuIndex = 3;
                    showReward();
                    if (soundOn) {
                        MainCanvas.playEffect(131072, 1);
                    }
                } else {
                    requestState(17);
                }
            }
        } else if (result[1] == 104) {
            requestState(17);
        } else if (result[1] == 5) {
            // Back returns to the menu stored in that menu's backTarget.
            menuIndex = mainMenus[previousIndex].backTarget;
        } else if (result[1] == 13) {
            menuIndex = 0;
        } else if (result[1] == 6) {
            menuIndex = 4;
        } else if (result[1] == 2) {
            // In the exit menu 4, soft key 2 sets the inherited exitRequested flag, and 7 returns
            // to menu 0.
            if (previousIndex == 4) {
                exitRequested = true;
            }
        } else if (result[1] == 7 && previousIndex == 4) {
            menuIndex = 0;
        }
        // Only a menu that actually changed is reset with activate().
        if (previousIndex != menuIndex) {
            mainMenus[menuIndex].activate();
        }
    }

    /**
     * Handles the language menu for both paths. On the first-run path it finishes startup, and
     * from the options it rebuilds every text-bearing screen in the new language.
     */
    public final void languageMenuResult(int[] result) {
        if (result[0] == 1) {
            // 109 is the action of every language item, so the cursor gives the chosen index.
            if (result[1] == 109) {
                languageIndex = languageMenu.cursor;
                MainCanvas.loadLanguage(languageIndex);
                if (languageSelectionPending) {
                    showLoadingBar(20);
                    registerCommands();
                    showLoadingBar(50);
                    saveOptions();
                    // This third splash image is loaded again after the choice, so it follows the
                    // chosen language.
                    splashImages[2] = MainCanvas.loadImage(131075);
                    showLoadingBar(90);
                    if (portalAvailable && portal.show(2)) {
                        requestState(9);
                    } else {
                        requestState(11);
                    }
                    languageSelectionPending = false;
                } else {
                    // language changed from the options: rebuild all texts
                    registerCommands();
                    // Menus 0..4 are rebuilt with the bar at 0, 16, 33, 50 and 66 percent. The
                    // pause and progress screens only have their flags set and are rebuilt when
                    // next used.
                    for (int menu = 0; menu < 5; ++menu) {
                        showLoadingBar(menu * 100 / 6);
                        buildMainMenu(menu);
                    }
                    pauseMenusChanged = true;
                    progressChanged = true;
                    optionsChanged = true;
                    buildOptionsMenus();
                    requestState(13);
                    mainMenus[0].setCursor(mainMenus[0].nextSelectable(-1));
                    loadingText = MainCanvas.text(179);
                }
                languageMenu = null;
            }
        } else if (result[1] == 5) {
            // Back returns to the options without changing the language.
            requestState(13);
            languageMenu = null;
        }
    }

    /**
     * Used only for the help state 4; state 5 is handled in tick itself. Items on the index page
     * carry page numbers 1..4 as actions, and text pages carry -1 and are ignored.
     */
    public final void infoMenuResult(int[] result) {
        int previousPage = infoPage;
        if (result[0] == 1) {
            if (result[1] != -1) {
                infoPage = result[1];
                buildHelpMenu();
                infoMenu.activate();
            }
        } else if (result[1] == 5) {
            if (infoPage == 0) {
                infoMenu = null;
                requestState(3);
                return;
            }
            infoPage = 0;
            buildHelpMenu();
            infoMenu.activate();
            // Back from page n reopens the index with the cursor on item n - 1, so leaving page 3
            // puts the cursor on item 2.
            infoMenu.setCursor(previousPage - 1);
        }
    }

    /**
     * Item actions act on page 0; soft keys move between pages or leave the game. Changing sound
     * or vibration sets optionsChanged so that the options menu is rebuilt with the new values.
     */
    public final void pauseMenuResult(int[] result) {
        if (result[0] == 1) {
            if (result[1] == 106) {
                // State 15 resumes the existing game through enterState, without building a new
                // one.
                requestState(15);
            } else if (result[1] == 107) {
                pauseMenuIndex = 3;
                pauseMenus[pauseMenuIndex].activate();
            } else if (result[1] == 119) {
                showLoadingBar(50);
                // requestState records 12 as previousState, so enterState(17) builds the progress
                // screen from the running game with the back key leading to the pause menu.
                requestState(17);
            } else if (result[1] == 118) {
                if (soundOn) {
                    setVolume(0);
                } else {
                    setVolume(5);
                }
                optionsChanged = true;
                // currentState is 12 here and chooseMusic plays nothing for 12, so this only stops
                // music.
                chooseMusic();
            } else if (result[1] == 117) {
                vibrationOn = !vibrationOn;
                MainCanvas.setVibration(vibrationOn);
                if (vibrationOn) {
                    MainCanvas.vibrate(500);
                }
                optionsChanged = true;
            }
        } else {
            if (result[1] == 13) {
                pauseMenuIndex = 1;
                pauseMenus[pauseMenuIndex].activate();
            } else if (result[1] == 1 && pauseMenuIndex == 2) {
                pauseMenuIndex = 0;
                pauseMenus[pauseMenuIndex].activate();
            } else if (pauseMenuIndex == 1) {
                if (result[1] == 2) {
                    menuIndex = 0;
                    requestState(3);
                    chooseMusic();
                } else if (result[1] == 7) {
                    pauseMenuIndex = 0;
                    pauseMenus[pauseMenuIndex].activate();
                }
            } else if (pauseMenuIndex == 3) {
                if (result[1] == 2) {
                    game.restart();
                    // After restart the game is entered through state 15, which resumes it without
                    // running enterState's setup for state 2.
                    requestState(15);
                } else if (result[1] == 7) {
                    pauseMenuIndex = 0;
                    pauseMenus[pauseMenuIndex].activate();
                }
            }
        }
    }

    /**
     * Changing sound or vibration here sets pauseMenusChanged so that the pause menus show the new
     * values in the next game.
     */
    public final void optionsMenuResult(int[] result) {
        if (result[0] == 1) {
            if (result[1] == 115) {
                optionsMenuIndex = 1;
                optionsMenus[optionsMenuIndex].activate();
            } else if (result[1] == 116) {
                // languageSelectionPending is false by now, so buildLanguageMenu gives the menu a
                // back key and a title.
                requestState(16);
            } else if (result[1] == 117) {
                vibrationOn = !vibrationOn;
                MainCanvas.setVibration(vibrationOn);
                if (vibrationOn) {
                    MainCanvas.vibrate(500);
                }
                pauseMenusChanged = true;
            } else if (result[1] == 118) {
                if (soundOn) {
                    setVolume(0);
                } else {
                    setVolume(5);
                }
                pauseMenusChanged = true;
                // currentState is 13 here, so chooseMusic plays the menu track when sound is on.
                chooseMusic();
            }
        } else {
            // Leaving the options writes "crashopt" behind a loading bar and returns to the main
            // menu.
            if (result[1] == 5) {
                showLoadingBar(50);
                saveOptions();
                showLoadingBar(100);
                requestState(3);
            }
            // Confirming the reset clears progress and high scores and rebuilds the level list
            // with medalTotal 0, so the levels that need more than 0 medals are locked again.
            if (result[1] == 2 && optionsMenuIndex == 1) {
                showLoadingBar(10);
                resetProgress();
                showLoadingBar(50);
                highScores.clear();
                buildMainMenu(2);
                optionsMenuIndex = 0;
                progressChanged = true;
                showLoadingBar(90);
                optionsMenus[optionsMenuIndex].activate();
            }
            if (result[1] == 7 && optionsMenuIndex == 1) {
                optionsMenuIndex = 0;
                optionsMenus[optionsMenuIndex].activate();
            }
        }
    }

    /**
     * Chooses music for the current state, or for the pending one while currentState is 18.
     * Nothing more is done when sound is off. In a game the track is tracks[track], so track must
     * lie in 0..8.
     */
    public final void chooseMusic() {
        MainCanvas.stopMusic();
        if (!soundOn) {
            return;
        }
        int state = DCCrash.currentState;
        if (state == 18) {
            state = pendingState;
        }
        if (state == 3 || state == 5 || state == 4) {
            MainCanvas.playMusic(65540, -1);
            return;
        }
        if (state == 13) {
            MainCanvas.playMusic(65540, -1);
        } else if (state == 10) {
            if (introStep == 14) {
                MainCanvas.playMusic(65541, 1);
            } else if (introStep >= 5 && introStep < 14) {
                MainCanvas.playMusic(65546, 1);
            }
        } else if (state == 2 && game.phase != 1) {
            int[] tracks = {65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550};
            MainCanvas.playMusic(tracks[track], -1);
        }
    }

    /**
     * Builds main menu number menu (0..4) from the tables below and stores it in mainMenus. Texts,
     * lock flags and hidden items are read at build time, so the menu must be rebuilt when the
     * language, medalTotal or a property flag changes.
     */
    public final void buildMainMenu(int menu) {
        if (mainMenus == null) {
            mainMenus = new Menu[5];
        }
        // Each row is passed to Menu.init. The second value is the item count used by the loop
        // below, and a first value of 1 selects the smaller layout at four fifths of the screen.
        int[][] layouts = {{0, 9, 0, -1}, {1, 1, 0, 0}, {0, 5, 0, 0}, {1, 2, 0, 0}, {1, 1, 1, 0}};
        // Each row is a text id, an image id and a third value. The image replaces the text when
        // it loads, and a row starting with -1 gets no title.
        int[][] titles = {{2, 131075, 1}, {48, -1, 1}, {49, -1, 1}, {58, -1, 1}, {-1, -1, 1}};
        // four values per item: flags (-99999 hidden, -99998 locked), text, icon, action
        int[][] items = {{portalAvailable ? 0 : -99999, 26, 13, 110, 0, 3, 9, 1, 0, hasAltMenuText ? 187 : 214, 6, 111, 0, 51, 3, 104, 0, 4, 12,
                114, hasMoreGames ? 0 : -99999, 8, 2, 113, hasLinkPage ? 0 : -99999, 10, 14, 112, 0, 50, 0, 105, -99999, 26, 13, 110},
                {1, 80, -1, 2},
                {medalTotal >= Tables.locationMedals[0] ? 0 : -99998, 69, 9, 101, medalTotal >= Tables.locationMedals[1] ? 0 : -99998, 70, 9, 101,
                        medalTotal >= Tables.locationMedals[2] ? 0 : -99998, 71, 9, 101, medalTotal >= Tables.locationMedals[3] ? 0 : -99998, 72, 9, 101,
                        medalTotal >= Tables.locationMedals[4] ? 0 : -99998, 73, 9, 101}, {-99999, 58, -1, 2}, {1, 7, -1, -1}};
        // A pair of soft key command ids for each menu: slot 0, then slot 1.
        int[][] softKeys = {{0, 6}, {1, 13}, {0, 13}, {1, 102}, {2, 7}};
        mainMenus[menu] = new Menu();
        mainMenus[menu].init(layouts[menu][0], layouts[menu][1], layouts[menu][2], layouts[menu][3]);
        if (titles[menu][0] != -1) {
            Image image = null;
            if (titles[menu][1] != -1) {
                image = MainCanvas.loadImage(titles[menu][1]);
            }
            mainMenus[menu].setTitle(image == null ? MainCanvas.text(titles[menu][0]) : null, image);
        }
        for (int item = 0; item < layouts[menu][1]; ++item) {
            // Entries past the end of a row are skipped. Menu 3 reserves two items but lists one,
            // which is hidden, so both its items are left for showReward() to fill.
            if (items[menu].length > item * 4 && items[menu][4 * item + 0] != -99999) {
                Animation icon = null;
                int iconIndex;
                if ((iconIndex = items[menu][item * 4 + 2]) != -1) {
                    // An icon is built from the row's two ids plus the shared third frame.
                    int[] frames = {ICON_IDS[iconIndex][0], ICON_IDS[iconIndex][1], ICON_IDS[17][0]};
                    icon = new Animation(Animation.frames(frames), false);
                }
                String text = MainCanvas.text(items[menu][4 * item + 1]);
                if (menu == 2) {
                    // Level names get a 1-based number, so item 0 shows "1) " before its text.
                    text = (item + 1) + ") " + text;
                }
                int flags;
                // A locked item (-99998) is added with flags 0 and then marked with
                // setLocked(item, 1).
                if ((flags = items[menu][4 * item + 0]) == -99998) {
                    flags = 0;
                }
                if (icon != null) {
                    mainMenus[menu].setItem(item, flags, text, icon, items[menu][4 * item + 3]);
                } else {
                    mainMenus[menu].setItem(item, flags, text, (Image[]) null, items[menu][4 * item + 3]);
                }
                if (items[menu][4 * item + 0] == -99998) {
                    mainMenus[menu].setLocked(item, 1);
                }
            }
        }
        mainMenus[menu].setSoftKey(softKeys[menu][0], 0);
        mainMenus[menu].setSoftKey(softKeys[menu][1], 1);
        if (layouts[menu][0] == 1) {
            mainMenus[menu].layout(4 * screenWidth / 5, 4 * screenHeight / 5);
            return;
        }
        mainMenus[menu].layout(screenWidth, screenHeight);
    }

    /**
     * The options menus are rebuilt only while optionsChanged is set, and optionsChanged is
     * cleared at the end. Callers set it after a setting or the language changes.
     */
    public final void buildOptionsMenus() {
        if (!optionsChanged) {
            return;
        }
        optionsMenus = new Menu[2];
        optionsMenus[0] = new Menu();
        optionsMenus[0].init(0, 4, 0, -1);
        optionsMenus[0].setTitle(MainCanvas.text(4), MainCanvas.loadImage(-1));
        int[] soundFrames = {ICON_IDS[7][0], ICON_IDS[7][1], ICON_IDS[17][0], ICON_IDS[8][0]};
        Animation soundIcon = new Animation(Animation.frames(soundFrames), false);
        optionsMenus[0].setChoice(0, MainCanvas.text(15), soundIcon, new String[]{MainCanvas.text(13), MainCanvas.text(12)}, null, 118);
        optionsMenus[0].setOption(0, soundOn ? 1 : 0);
        int[] vibraFrames = {ICON_IDS[15][0], ICON_IDS[15][1], ICON_IDS[17][0], ICON_IDS[16][0]};
        Animation vibraIcon = new Animation(Animation.frames(vibraFrames), false);
        optionsMenus[0].setChoice(1, MainCanvas.text(17), vibraIcon, new String[]{MainCanvas.text(13), MainCanvas.text(12)}, null, 117);
        optionsMenus[0].setOption(1, vibrationOn ? 1 : 0);
        int[] languageFrames = {ICON_IDS[4][0], ICON_IDS[4][1], ICON_IDS[17][0]};
        Animation languageIcon = new Animation(Animation.frames(languageFrames), false);
        optionsMenus[0].setItem(2, 0, MainCanvas.text(5), languageIcon, 116);
        int[] resetFrames = {ICON_IDS[10][0], ICON_IDS[10][1], ICON_IDS[17][0]};
        Animation resetIcon = new Animation(Animation.frames(resetFrames), false);
        optionsMenus[0].setItem(3, 0, MainCanvas.text(67), resetIcon, 115);
        optionsMenus[0].setSoftKey(0, 0);
        optionsMenus[0].setSoftKey(5, 1);
        optionsMenus[0].layout(screenWidth, screenHeight);
        optionsMenus[1] = new Menu();
        optionsMenus[1].init(1, 1, 1, -1);
        optionsMenus[1].setTitle(MainCanvas.text(67), null);
        optionsMenus[1].setItem(0, 1, MainCanvas.text(172), (Image[]) null, -1);
        optionsMenus[1].setSoftKey(2, 0);
        optionsMenus[1].setSoftKey(7, 1);
        optionsMenus[1].layout(4 * screenWidth / 5, 4 * screenHeight / 5);
        optionsChanged = false;
    }

    /**
     * Builds help page infoPage into infoMenu. Pages 3 and 4 insert a list that depends on
     * medalTotal into their text, so they change as medals are earned.
     */
    public final void buildHelpMenu() {
        showLoadingBar(10);
        int page = infoPage;
        int[][] layouts = new int[][]{{0, 4, 0, -1}, {1, 1, 0, -1}, {1, 1, 0, -1}, {1, 1, 0, -1}, {1, 1, 0, -1}};
        int[][] titles = new int[][]{{51, -1, 1}, {52, -1, 1}, {53, -1, 1}, {54, -1, 1}, {55, -1, 1}};
        int[][] items = new int[][]{{0, 52, 3, 1, 0, 53, 3, 2, 0, 54, 3, 3, 0, 55, 3, 4}, {1, 144, -1, -1},
                {1, 145, -1, -1}, {1, 146, -1, -1}, {1, 147, -1, -1}};
        // The index page gets soft keys 0 and 5, and the text pages get 101 and 5; infoMenuResult
        // treats 5 as back.
        int[][] softKeys = new int[][]{{0, 5}, {101, 5}, {101, 5}, {101, 5}, {101, 5}};
        showLoadingBar(40);
        infoMenu = new Menu();
        infoMenu.init(layouts[page][0], layouts[page][1], layouts[page][2], layouts[page][3]);
        infoMenu.setTitle(MainCanvas.text(titles[page][0]), MainCanvas.loadImage(titles[page][1]));
        for (int item = 0; item < layouts[page][1]; ++item) {
            int iconIndex = items[page][item * 4 + 2];
            String text = MainCanvas.text(items[page][4 * item + 1]);
            // Page 3 lists the targets whose Tables.targetMedals value is at most medalTotal. Each
            // entry ends with the two characters backslash and n twice, not with newline
            // characters.
            if (page == 3) {
                String list = "";
                for (int level = 0; level < 10; ++level) {
                    if (Tables.targetMedals[level] <= medalTotal) {
                        list = list + MainCanvas.text(Tables.targetNames[level]) + "  " + MainCanvas.text(Tables.targetTexts[level]) + "\\n\\n";
                    }
                }
                // With nothing reached yet, text 134 is inserted instead of an empty list.
                if (list.equals("")) {
                    list = MainCanvas.text(134);
                }
                text = MainCanvas.format(text, new String[]{list});
            } else if (page == 4) {
                String list = "";
                for (int idx = 0; idx < Tables.extraMedals.length; ++idx) {
                    if (Tables.extraMedals[idx] <= medalTotal) {
                        list = list + MainCanvas.text(Tables.extraTexts[idx]) + "\\n\\n";
                    }
                }
                // The fixed thresholds 10 and 2 match the reward kinds 3 and 4 that queueRewards()
                // queues.
                if (10 <= medalTotal) {
                    list = list + MainCanvas.text(133) + "\\n\\n";
                }
                if (2 <= medalTotal) {
                    list = list + MainCanvas.text(132) + "\\n\\n";
                }
                if (list.equals("")) {
                    list = MainCanvas.text(134);
                }
                text = MainCanvas.format(text, new String[]{list});
            }
            Animation icon = null;
            if (iconIndex != -1) {
                int[] frames = {ICON_IDS[iconIndex][0], ICON_IDS[iconIndex][1], ICON_IDS[17][0]};
                icon = new Animation(Animation.frames(frames), false);
            }
            if (icon != null) {
                infoMenu.setItem(item, items[page][4 * item + 0], text, icon, items[page][4 * item + 3]);
            } else {
                infoMenu.setItem(item, items[page][4 * item + 0], text, (Image[]) null, items[page][4 * item + 3]);
            }
        }
        showLoadingBar(80);
        infoMenu.setSoftKey(softKeys[page][0], 0);
        infoMenu.setSoftKey(softKeys[page][1], 1);
        infoMenu.layout(screenWidth, screenHeight);
        showLoadingBar(100);
    }

    /**
     * The about page has four fixed items: a text that depends on portalAvailable, one item with
     * only an image, and two more texts.
     */
    public final void buildAboutMenu() {
        infoMenu = new Menu();
        infoMenu.init(1, 4, 0, -1);
        infoMenu.setTitle(MainCanvas.text(50), MainCanvas.loadImage(-1));
        if (portalAvailable) {
            infoMenu.setItem(0, 1, MainCanvas.text(167), (Image[]) null, -1);
        } else {
            infoMenu.setItem(0, 1, MainCanvas.text(166), (Image[]) null, -1);
        }
        infoMenu.setItem(1, 1, null, new Image[]{Animation.frameImage(131087, 0, 1)}, -1);
        infoMenu.setItem(2, 1, MainCanvas.text(168), (Image[]) null, -1);
        infoMenu.setItem(3, 1, MainCanvas.text(169), (Image[]) null, -1);
        infoMenu.setSoftKey(101, 0);
        infoMenu.setSoftKey(5, 1);
        infoMenu.layout(screenWidth, screenHeight);
    }

    /**
     * Rebuilds the reward queue from scratch. A threshold counts when it is above the old total
     * medalTotal and at most the new total, so each reward is queued once. With medalTotal 8 and
     * total 12, kind 3 is queued for the value 10. Kinds are queued in the order 5, 0, 1, 3, 4,
     * then 6.
     */
    public final void queueRewards(int total, int gained) {
        for (int row = 0; row < rewards.length; ++row) {
            rewards[row][0] = -1;
        }
        // queue every reward whose threshold lies between the old and the new total
        int count = 0;
        for (int idx = 0; idx < Tables.locationMedals.length; ++idx) {
            if (Tables.locationMedals[idx] > medalTotal && Tables.locationMedals[idx] <= total) {
                rewards[count][0] = 5;
                rewards[count][1] = idx;
                ++count;
                // Later matches overwrite selectedLevel, so it ends as the highest location index
                // reached in this call.
                selectedLevel = idx;
            }
        }
        for (int idx = 0; idx < Tables.targetMedals.length; ++idx) {
            if (Tables.targetMedals[idx] > medalTotal && Tables.targetMedals[idx] <= total) {
                rewards[count][0] = 0;
                rewards[count][1] = idx;
                // lastTargetInGroup keeps, for each Tables.targetGroups group, the last index
                // reached; saveProgress() saves it.
                lastTargetInGroup[Tables.targetGroups[idx]] = idx;
                ++count;
            }
        }
        for (int idx = 0; idx < Tables.extraMedals.length; ++idx) {
            if (Tables.extraMedals[idx] > medalTotal && Tables.extraMedals[idx] <= total) {
                rewards[count][0] = 1;
                rewards[count][1] = idx;
                ++count;
            }
        }
        if (10 > medalTotal && 10 <= total) {
            rewards[count][0] = 3;
            rewards[count][1] = 0;
            ++count;
        }
        if (2 > medalTotal && 2 <= total) {
            rewards[count][0] = 4;
            rewards[count][1] = 0;
            ++count;
        }
        // Unlike the threshold rewards, kind 6 is queued after every level that gains medals once
        // the total is 50 or more. count is not raised because this is the last row added.
        if (total >= 50 && gained > 0) {
            rewards[count][0] = 6;
            rewards[count][1] = 0;
        }
    }

    /**
     * Always shows row 0 of the queue in main menu menuIndex. The kind selects the title and the
     * picture for item 0, and item 1 gets the text and, only for kind 0, an icon.
     */
    public final void showReward() {
        String text = "";
        Animation icon = null;
        if (rewards[0][0] == 5) {
            int[] texts = {75, 76, 77, 78, 79};
            text = MainCanvas.text(texts[rewards[0][1]]);
            mainMenus[menuIndex].setTitle(MainCanvas.text(61), null);
            Animation picture = new Animation(Animation.frames(393275), true);
            mainMenus[menuIndex].setItem(0, 1, null, picture, -1);
        } else if (rewards[0][0] == 0) {
            icon = new Animation(Animation.frames(Tables.targetIcons[rewards[0][1]]), true);
            text = MainCanvas.text(Tables.targetNames[rewards[0][1]]) + "\\n" + MainCanvas.text(Tables.targetTexts[rewards[0][1]]);
            mainMenus[menuIndex].setTitle(MainCanvas.text(58), null);
            int[] pictures = {393273, 393273, 393258, 393256, 393269, 393251, 393274, 393248, 393266, 393262};
            Animation picture = new Animation(Animation.frames(pictures[rewards[0][1]]), true);
            mainMenus[menuIndex].setItem(0, 1, null, picture, -1);
        } else if (rewards[0][0] == 1) {
            text = MainCanvas.text(Tables.extraTexts[rewards[0][1]]);
            mainMenus[menuIndex].setTitle(MainCanvas.text(59), null);
            Animation picture = new Animation(Animation.frames(Tables.extraPictures[rewards[0][1]]), true);
            mainMenus[menuIndex].setItem(0, 1, null, picture, -1);
        } else if (rewards[0][0] == 4) {
            text = MainCanvas.text(132);
            mainMenus[menuIndex].setTitle(MainCanvas.text(59), null);
            Animation picture = new Animation(Animation.frames(393277), true);
            mainMenus[menuIndex].setItem(0, 1, null, picture, -1);
        } else if (rewards[0][0] == 3) {
            text = MainCanvas.text(133);
            mainMenus[menuIndex].setTitle(MainCanvas.text(59), null);
            Animation picture = new Animation(Animation.frames(196667), true);
            mainMenus[menuIndex].setItem(0, 1, null, picture, -1);
        } else if (rewards[0][0] == 6) {
            text = MainCanvas.text(81);
            mainMenus[menuIndex].setTitle(MainCanvas.text(62), null);
            Animation picture = new Animation(Animation.frames(262273), true);
            mainMenus[menuIndex].setItem(0, 1, null, picture, -1);
        }
        mainMenus[menuIndex].setItemStyle(0, 1, 0);
        mainMenus[menuIndex].setItem(1, 1, text, icon, -1);
        mainMenus[menuIndex].layout(4 * screenWidth / 5, 4 * screenHeight / 5);
        mainMenus[menuIndex].setTextSpeed(5);
        mainMenus[menuIndex].restartText();
        // drop the shown reward; its row is reused as the free last row
        int[] shown = rewards[0];
        for (int row = 0; row < rewards.length - 1; ++row) {
            rewards[row] = rewards[row + 1];
        }
        rewards[rewards.length - 1] = shown;
        rewards[rewards.length - 1][0] = -1;
    }

    /**
     * Builds the progress screen. When progressChanged is false and a screen exists, it is reused
     * and only its return state and soft keys change. With returnState 12 the totals come from the
     * running game.bestMedals and the gain is measured against medals. Otherwise medals and the
     * passed gain are used.
     */
    public final void buildProgressScreen(int returnState, int gained) {
        if (!progressChanged && progressScreen != null) {
            progressScreen.backTarget = returnState;
            if (returnState == 12) {
                progressScreen.setSoftKey(101, 0);
                progressScreen.setSoftKey(5, 1);
                return;
            }
            progressScreen.setSoftKey(102, 1);
            progressScreen.setSoftKey(1, 0);
            return;
        }
        int previousTotal = 0;
        int total = 0;
        // nextGoal is the smallest threshold in any table that is above previousTotal, starting
        // from and capped at 50. With previousTotal 8 and no table value of 9, the fixed 10 gives
        // nextGoal 10.
        int nextGoal = 50;
        for (int level = 0; level < 10; ++level) {
            previousTotal += medals[level];
            if (returnState == 12) {
                total += game.bestMedals[level];
            } else {
                total += medals[level];
            }
        }
        // From the pause menu the gain is how far the running game has moved past the saved
        // medals. After a level, medals already refers to game.bestMedals, so previousTotal equals
        // the new total.
        int shownGain = returnState == 12 ? total - previousTotal : gained;
        progressScreen = new Menu();
        for (int idx = 0; idx < Tables.targetMedals.length; ++idx) {
            if (Tables.targetMedals[idx] > previousTotal && Tables.targetMedals[idx] < nextGoal) {
                nextGoal = Tables.targetMedals[idx];
            }
        }
        for (int idx = 0; idx < Tables.extraMedals.length; ++idx) {
            if (Tables.extraMedals[idx] > previousTotal && Tables.extraMedals[idx] < nextGoal) {
                nextGoal = Tables.extraMedals[idx];
            }
        }
        for (int idx = 0; idx < Tables.locationMedals.length; ++idx) {
            if (Tables.locationMedals[idx] > previousTotal && Tables.locationMedals[idx] < nextGoal) {
                nextGoal = Tables.locationMedals[idx];
            }
        }
        for (int idx = 0; idx < Tables.groupMedals.length; ++idx) {
            if (Tables.groupMedals[idx] > previousTotal && Tables.groupMedals[idx] < nextGoal) {
                nextGoal = Tables.groupMedals[idx];
            }
        }
        if (2 > previousTotal && 2 < nextGoal) {
            nextGoal = 2;
        }
        if (10 > previousTotal && 10 < nextGoal) {
            nextGoal = 10;
        }
        if (nextGoal > 50) {
            nextGoal = 50;
        }
        // One summary row plus one row for each of the 10 levels, 11 items in all.
        progressScreen.init(1, 11, 0, returnState);
        int[] columns = {80, -1, 20};
        int[] styles = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Row 0 holds three groups of label, icon and number: the gain, the total and the next
        // goal.
        String[] cells = {MainCanvas.text(161), null, "" + shownGain, MainCanvas.text(162), null,
                "" + total, MainCanvas.text(163), null, "" + nextGoal};
        Animation[] cellIcons = {null, new Animation(Animation.frames(262269), false), null, null, new Animation(Animation.frames(262269), false), null, null,
                new Animation(Animation.frames(262269), false), null};
        progressScreen.setTableRow(0, columns, styles, cells, cellIcons);
        int[] medalIcons = {131120, 131113, 131116, 131117, 131118, 131119};
        for (int level = 0; level < 10; ++level) {
            int[] colors = {8114047, 16030265, 4961740};
            int medal;
            if (returnState == 12) {
                medal = game.bestMedals[level];
            } else {
                medal = medals[level];
            }
            int medalIcon;
            // A level whose Tables.targetMedals threshold is above previousTotal shows a locked
            // icon in a fixed colour. Otherwise its icon is medalIcons[score], so a level score
            // must lie in 0..5 and every Tables.targetGroups value in 0..2.
            if (previousTotal < Tables.targetMedals[level]) {
                medalIcon = 131111;
            } else {
                medalIcon = medalIcons[medal];
            }
            int levelIcon = Tables.targetIcons[level];
            int color = colors[Tables.targetGroups[level]];
            // The lock test uses previousTotal, so during a game a level reached only in the
            // running game still shows as locked.
            if (previousTotal < Tables.targetMedals[level]) {
                levelIcon = 131121;
                color = 11385531;
            }
            int[] rowColumns = {-1, 100};
            int[] rowStyles = {0, 0, 0, 0};
            String[] rowCells = {null, MainCanvas.text(Tables.targetNames[level]), null, null};
            Animation[] rowIcons = {new Animation(Animation.frames(levelIcon), false), null, null, new Animation(Animation.frames(medalIcon), false)};
            progressScreen.setTableRow(1 + level, rowColumns, rowStyles, rowCells, rowIcons);
            progressScreen.setItemColor(1 + level, color);
        }
        progressScreen.setTitle(MainCanvas.text(63), MainCanvas.loadImage(-1));
        if (returnState == 12) {
            progressScreen.setSoftKey(101, 0);
            progressScreen.setSoftKey(5, 1);
        } else {
            progressScreen.setSoftKey(102, 1);
            progressScreen.setSoftKey(1, 0);
        }
        progressScreen.layout(screenWidth, screenHeight);
        progressChanged = false;
    }

    /**
     * Builds the language menu from MainCanvas.languages(), where each row is {name, code}. On
     * first run it has only a confirm soft key and applies the first code. From the options it
     * gets a back key and a title.
     */
    public final void buildLanguageMenu() {
        String[][] languages = MainCanvas.languages();
        languageCodes = new String[languages.length];
        languageMenu = new Menu();
        languageMenu.init(0, languages.length, 1, -1);
        for (int idx = 0; idx < languages.length; ++idx) {
            languageMenu.setItem(idx, 0, languages[idx][0], (Image[]) null, 109);
            languageCodes[idx] = languages[idx][1];
        }
        if (languageSelectionPending) {
            MainCanvas.defineCommand(0, 29, null, 0);
            MainCanvas.defineCommand(102, 44, null, 2);
            // On first run the texts for the first code are loaded at once, so the screen has
            // texts before any key is pressed.
            MainCanvas.loadTexts(0, languageCodes[0]);
            languageMenu.setSoftKey(0, 0);
            languageMenu.setSoftKey(102, 1);
            languageMenu.firstLanguageList = true;
        } else {
            languageMenu.setSoftKey(0, 0);
            languageMenu.setSoftKey(5, 1);
            languageMenu.setTitle(MainCanvas.text(5), MainCanvas.loadImage(-1));
            languageMenu.firstLanguageList = false;
        }
        languageMenu.layout(screenWidth, screenHeight);
    }

    /**
     * The pause menus are rebuilt only while pauseMenusChanged is set, and pauseMenusChanged is
     * cleared at the end.
     */
    public final void buildPauseMenus() {
        if (!pauseMenusChanged) {
            return;
        }
        int[] resumeFrames = {ICON_IDS[1][0], ICON_IDS[1][1], ICON_IDS[17][0]};
        int[] restartFrames = {ICON_IDS[11][0], ICON_IDS[11][1], ICON_IDS[17][0]};
        Animation resumeIcon = new Animation(Animation.frames(resumeFrames), false);
        Animation restartIcon = new Animation(Animation.frames(restartFrames), false);
        pauseMenus = new Menu[4];
        pauseMenus[0] = new Menu();
        pauseMenus[0].init(0, 5, 0, -1);
        pauseMenus[0].setTitle(MainCanvas.text(56), MainCanvas.loadImage(-1));
        pauseMenus[0].setItem(0, 0, MainCanvas.text(64), resumeIcon, 106);
        pauseMenus[0].setItem(1, 0, MainCanvas.text(65), restartIcon, 107);
        int[] soundFrames = {ICON_IDS[7][0], ICON_IDS[7][1], ICON_IDS[17][0], ICON_IDS[8][0]};
        Animation soundIcon = new Animation(Animation.frames(soundFrames), false);
        pauseMenus[0].setChoice(2, MainCanvas.text(15), soundIcon, new String[]{MainCanvas.text(13), MainCanvas.text(12)}, null, 118);
        pauseMenus[0].setOption(2, soundOn ? 1 : 0);
        int[] vibraFrames = {ICON_IDS[15][0], ICON_IDS[15][1], ICON_IDS[17][0], ICON_IDS[16][0]};
        Animation vibraIcon = new Animation(Animation.frames(vibraFrames), false);
        pauseMenus[0].setChoice(3, MainCanvas.text(17), vibraIcon, new String[]{MainCanvas.text(13), MainCanvas.text(12)}, null, 117);
        pauseMenus[0].setOption(3, vibrationOn ? 1 : 0);
        int[] progressFrames = {ICON_IDS[13][0], ICON_IDS[13][1], ICON_IDS[17][0]};
        Animation progressIcon = new Animation(Animation.frames(progressFrames), false);
        pauseMenus[0].setItem(4, 0, MainCanvas.text(74), progressIcon, 119);
        pauseMenus[0].setSoftKey(0, 0);
        pauseMenus[0].setSoftKey(13, 1);
        pauseMenus[0].layout(screenWidth, screenHeight);
        pauseMenus[1] = new Menu();
        pauseMenus[1].init(1, 1, 1, -1);
        pauseMenus[1].setItem(0, 1, MainCanvas.text(99), (Image[]) null, -1);
        pauseMenus[1].setSoftKey(2, 0);
        pauseMenus[1].setSoftKey(7, 1);
        pauseMenus[1].layout(4 * screenWidth / 5, 4 * screenHeight / 5);
        pauseMenus[2] = new Menu();
        pauseMenus[2].init(1, 1, 1, -1);
        pauseMenus[2].setItem(0, 1, MainCanvas.text(173), (Image[]) null, -1);
        pauseMenus[2].setSoftKey(1, 0);
        pauseMenus[2].setSoftKey(102, 1);
        pauseMenus[2].layout(4 * screenWidth / 5, 4 * screenHeight / 5);
        pauseMenus[3] = new Menu();
        pauseMenus[3].init(1, 1, 1, -1);
        pauseMenus[3].setItem(0, 1, MainCanvas.text(170), (Image[]) null, -1);
        pauseMenus[3].setSoftKey(2, 0);
        pauseMenus[3].setSoftKey(7, 1);
        pauseMenus[3].layout(4 * screenWidth / 5, 4 * screenHeight / 5);
        pauseMenusChanged = false;
    }

    /**
     * Only requests a state change. currentState becomes 18 and the target is kept in
     * pendingState, so the handler that is running still finishes under the old state, and
     * tick(int) calls enterState on the next tick. previousState is recorded here, when the switch
     * is requested, not when it happens.
     */
    public final void requestState(int nextState) {
        previousState = currentState;
        currentState = 18;
        pendingState = nextState;
    }

    /**
     * Performs a state switch. loadStep is reset for every state. currentState is assigned last,
     * so the code here still sees the old state.
     */
    private void enterState(int state) {
        loadStep = 0;
        tickCount = 0;
        if (state == 3) {
            // Coming from the menu-building state 1 means the startup path has finished, so the
            // intro and title resources are released and the first selectable item of menu 0 gets
            // the cursor.
            if (previousState == 1) {
                // intro resources are no longer needed
                languageCodes = null;
                titleLines = null;
                splashLines = null;
                splashImages = null;
                for (int idx = 0; idx < introAnimations.length; ++idx) {
                    introAnimations[idx].releaseImages();
                }
                introAnimations = null;
                introTextMenu = null;
                introTexts = null;
                mainMenus[0].setCursor(mainMenus[0].nextSelectable(-1));
            }
            if (menuIndex == -1) {
                menuIndex = 0;
            }
            mainMenus[menuIndex].activate();
        } else if (state == 2) {
            MainCanvas.stopMusic();
            showLoadingBar(0);
            buildPauseMenus();
            // An existing game is reused only while game.reusable is set. medalTotal is recomputed
            // from medals before the level starts.
            if (game == null || !game.reusable) {
                game = new Game(this);
            }
            // medalTotal is recomputed from medals before the level starts, so the game receives
            // the total that matches the array it is given.
            medalTotal = 0;
            for (int level = 0; level < 10; ++level) {
                medalTotal += medals[level];
            }
            game.heldDigit = -1;
            game.start(selectedLevel, medals, medalTotal);
            showLoadingBar(1);
        } else if (state == 15) {
            // currentState is set to 2 early and state becomes 2, so the final assignment keeps 2.
            // Unlike state 2, the game is not restarted and no loading bar is shown.
            currentState = 2;
            game.resume();
            state = 2;
        } else if (state == 4) {
            infoPage = 0;
            buildHelpMenu();
            infoMenu.activate();
        } else if (state == 5) {
            buildAboutMenu();
            infoMenu.activate();
        } else if (state == 12) {
            // The pause always opens on page 0 with the key sequence count reset.
            MainCanvas.stopMusic();
            secretKeyCount = 0;
            pauseMenuIndex = 0;
            pauseMenus[pauseMenuIndex].activate();
        } else if (state == 16) {
            buildLanguageMenu();
            languageMenu.activate();
        } else if (state == 11) {
            MainCanvas.clearCommands();
            MainCanvas.showCommand(2, 0);
            MainCanvas.showCommand(7, 0);
            titleLines = Menu.wrap(MainCanvas.text(18), smallText, 9 * screenWidth / 10);
        } else if (state == 10) {
            MainCanvas.clearCommands();
            splashLines = Menu.wrap(MainCanvas.text(2), largeText, 9 * screenWidth / 10);
            loadingText = MainCanvas.text(179);
        } else if (state == 6) {
            MainCanvas.stopMusic();
            highScores.show(0);
        } else if (hasLinkPage && state == 7) {
            MainCanvas.stopMusic();
            LinkPage.show(MainCanvas.text(171));
        } else if (state == 8) {
            MainCanvas.stopMusic();
            showLoadingBar(10);
            int[] imageIds = {131078, 131079, 131080};
            // The array has four slots, but only the first three are loaded; the fourth stays
            // null.
            Image[] images = new Image[4];
            for (int idx = 0; idx < 3; ++idx) {
                images[idx] = MainCanvas.loadImage(imageIds[idx]);
            }
            showLoadingBar(50);
            MoreGames.show(new String[]{MainCanvas.text(180), MainCanvas.text(181), MainCanvas.text(182), MainCanvas.text(8)}, null,
                    new String[]{MainCanvas.text(183), MainCanvas.text(184), MainCanvas.text(185), MainCanvas.text(37)}, images);
            showLoadingBar(100);
        } else if (state == 17) {
            // previousState is the state the request came from: 12 uses the running game's medals
            // and gives back-to-pause keys, while any other value gives the finished-level keys.
            buildProgressScreen(previousState, -1);
            progressScreen.activate();
        } else if (state == 13) {
            buildOptionsMenus();
            optionsMenuIndex = 0;
            // The options always reopen on page 0 with the cursor on its first selectable item.
            optionsMenus[optionsMenuIndex].setCursor(optionsMenus[optionsMenuIndex].nextSelectable(-1));
            optionsMenus[optionsMenuIndex].activate();
        }
        DCCrash.currentState = state;
    }

    /**
     * While loadingBarShown is set, only the progress bar from showLoadingBar(int) is drawn.
     * tickedSincePaint is set on each tick and cleared here, so a frame with no tick in between
     * draws nothing.
     */
    public final void paint(Graphics graphics) {
        if (loadingBarShown) {
            paintLoadingBar(graphics, loadingPercent);
            return;
        }
        if (!tickedSincePaint) {
            return;
        }
        tickedSincePaint = false;
        if (currentState == 0) {
            // loadStep runs from 0 to 5, so the bar fills in fifths; loadStep 3 gives 60 percent.
            paintLoadingBar(graphics, loadStep * 100 / 5);
            return;
        }
        if (currentState == 1) {
            paintLoadingBar(graphics, loadStep * 100 / 5);
            return;
        }
        if (currentState == 3) {
            paintBackground(graphics);
            // Subtraction binds tighter than the shift, so this centres the menu: a 192 pixel menu
            // on a 240 pixel screen is drawn at 24.
            mainMenus[menuIndex].paint(graphics, screenWidth - mainMenus[menuIndex].getWidth() >> 1,
                    screenHeight - mainMenus[menuIndex].getHeight() >> 1);
            return;
        }
        if (currentState == 12) {
            paintBackground(graphics);
            pauseMenus[pauseMenuIndex].paint(graphics, screenWidth - pauseMenus[pauseMenuIndex].getWidth() >> 1,
                    screenHeight - pauseMenus[pauseMenuIndex].getHeight() >> 1);
            return;
        }
        if (currentState == 13) {
            paintBackground(graphics);
            optionsMenus[optionsMenuIndex].paint(graphics, screenWidth - optionsMenus[optionsMenuIndex].getWidth() >> 1,
                    screenHeight - optionsMenus[optionsMenuIndex].getHeight() >> 1);
            return;
        }
        if (currentState == 17) {
            progressScreen.paint(graphics, 0, 0);
            return;
        }
        if (currentState == 2) {
            game.paint(graphics);
            return;
        }
        if (currentState == 4 || currentState == 5) {
            paintBackground(graphics);
            if (infoMenu != null) {
                infoMenu.paint(graphics, 0, 0);
            }
            return;
        }
        if (currentState == 16) {
            // Before the options menus exist, which means during the first-run choice, the
            // language menu is drawn on plain white instead of the menu background.
            if (optionsMenus != null) {
                paintBackground(graphics);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (languageMenu != null) {
                languageMenu.paint(graphics, 0, 0);
            }
            return;
        }
        if (currentState == 9) {
            paintBackground(graphics);
            portal.paint(graphics);
        } else if (currentState == 11) {
            paintTitle(graphics);
        } else if (currentState == 10) {
            paintIntro(graphics);
        } else if (currentState == 6) {
            paintBackground(graphics);
            highScores.paint(graphics);
        } else if (hasLinkPage && currentState == 7) {
            paintBackground(graphics);
            LinkPage.paint(graphics);
        } else if (hasMoreGames && currentState == 8) {
            paintBackground(graphics);
            MoreGames.paint(graphics);
        }
    }

    /**
     * Draws the background gradient, then backgroundStrip along the bottom edge. If
     * backgroundStrip.getWidth() is at least screenWidth it is drawn once at the centre; otherwise
     * it repeats every backgroundStrip.getWidth() pixels.
     */
    public final void paintBackground(Graphics graphics) {
        Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 824796, 9100799, 4);
        if (backgroundStrip.getWidth() >= screenWidth) {
            backgroundStrip.draw(graphics, screenWidth / 2, screenHeight);
            return;
        }
        for (int x = 0; x < screenWidth; x += backgroundStrip.getWidth()) {
            backgroundStrip.draw(graphics, x, screenHeight);
        }
    }

    /**
     * Draws the sound prompt of state 11: a white screen with the title text block centred
     * vertically. If splash image 0 exists, it is placed centred on the block's original top and
     * the text starts just below it.
     */
    public final void paintTitle(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int textHeight = (smallText.lineHeight() + 1) * titleLines.length;
        int y = screenHeight / 2 - textHeight / 2;
        if (splashImages[0] != null) {
            // With y 100 and an image 40 high, the image starts at 79 and the text at 120, so the
            // block moves down by about half the image height.
            int imageY = y - (1 + splashImages[0].getHeight() / 2);
            graphics.drawImage(splashImages[0], screenWidth / 2, imageY, Graphics.HCENTER | Graphics.TOP);
            y = imageY + (1 + splashImages[0].getHeight());
        }
        for (int line = 0; line < titleLines.length; ++line) {
            smallText.draw(graphics, titleLines[line], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += smallText.lineHeight() + 1;
        }
    }

    /**
     * Draws the intro: splash image 1 while introTime is below 4000, then the step sequence, then
     * the final splash once introStep is past 17.
     */
    public final void paintIntro(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        if (introTime < 4000) {
            graphics.drawImage(splashImages[1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (introStep <= 17) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (introStep % 4 == 0) {
                introTextMenu.paint(graphics, screenWidth - introTextMenu.getWidth() >> 1, screenHeight - introTextMenu.getHeight() >> 1);
                return;
            }
            if (introStep % 4 == 2) {
                // Animations 2 and 3 are drawn on a coloured backdrop, while 0 and 1 stay on
                // black.
                if (introStep / 4 > 1) {
                    graphics.setColor(7053343);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                introAnimations[introStep / 4].draw(graphics, screenWidth >> 1, screenHeight >> 1);
                return;
            }
            // odd steps cross-fade between text and animation
            if (introStepTime < 1000) {
                if (introStep % 4 == 1) {
                    introTextMenu.paint(graphics, screenWidth - introTextMenu.getWidth() >> 1, screenHeight - introTextMenu.getHeight() >> 1);
                } else {
                    if (introStep / 4 > 1) {
                        graphics.setColor(7053343);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    introAnimations[introStep / 4].draw(graphics, screenWidth >> 1, screenHeight >> 1);
                }
            } else if (introStep != 17) {
                if (introStep % 4 == 1) {
                    if (introStep / 4 > 1) {
                        graphics.setColor(7053343);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    introAnimations[introStep / 4].draw(graphics, screenWidth >> 1, screenHeight >> 1);
                } else {
                    introTextMenu.paint(graphics, screenWidth - introTextMenu.getWidth() >> 1, screenHeight - introTextMenu.getHeight() >> 1);
                }
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImages[2] != null) {
                    graphics.drawImage(splashImages[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    for (int line = 0; line < splashLines.length; ++line) {
                        largeText.draw(graphics, splashLines[line], screenWidth / 2,
                                screenHeight / 2 - splashLines.length * (largeText.lineHeight() + 1) / 2 + line * (largeText.lineHeight() + 1),
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            // The bar height peaks at two thirds of the screen when introStepTime is 1000 and is 0
            // at 0 and 2000. With a height of 300 and 500 ms, each bar is 100 pixels; at 1000 the
            // two bars cover the screen, which hides the picture change.
            int barHeight = 2 * screenHeight / 3 * (1000 - Math.abs(introStepTime - 1000)) / 1000;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, barHeight);
            graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
            return;
        }
        if (splashImages[2] != null) {
            graphics.drawImage(splashImages[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        for (int line = 0; line < splashLines.length; ++line) {
            largeText.draw(graphics, splashLines[line], screenWidth / 2,
                    screenHeight / 2 - splashLines.length * (largeText.lineHeight() + 1) / 2 + line * (largeText.lineHeight() + 1),
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a progress bar for percent, capped at 100. States 0, 1 and 16 get a plain white screen
     * with the bar near the bottom, and other states get the menu background with loadingText
     * above the bar.
     */
    public final void paintLoadingBar(Graphics graphics, int percent) {
        if (currentState != 1 && currentState != 0 && currentState != 16) {
            paintBackground(graphics);
            int barWidth = Math.min(screenWidth >> 1, largeText.stringWidth(loadingText));
            int lineHeight = largeText.lineHeight();
            graphics.setColor(0);
            graphics.fillRect(screenWidth - barWidth >> 1, 2 * screenHeight / 3 - 3 * lineHeight / 2, barWidth, lineHeight / 2);
            graphics.setColor(16777215);
            int progress = Math.min(100, percent);
            graphics.fillRect((screenWidth - barWidth >> 1) + 1, 2 * screenHeight / 3 - 3 * lineHeight / 2 + 1,
                    progress * (barWidth - 2) / 100, lineHeight / 2 - 2);
            largeText.draw(graphics, loadingText, screenWidth >> 1, 2 * screenHeight / 3 - 3 * lineHeight / 2 - 1,
                    Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // During menu building, splash image 2 is shown behind the bar once it has been loaded.
        if (currentState == 1 && splashImages != null && splashImages[2] != null) {
            graphics.drawImage(splashImages[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int barWidth = 3 * screenWidth / 4;
        int barHeight = Math.min(10, screenHeight / 8);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - barWidth >> 1, screenHeight - 2 * barHeight, barWidth, barHeight);
        graphics.setColor(16777215);
        int progress = Math.min(100, percent);
        graphics.fillRect((screenWidth - barWidth >> 1) + 1, screenHeight - 2 * barHeight + 1,
                progress * (barWidth - 2) / 100, barHeight - 2);
    }

    /**
     * Each command id gets a text id, an optional image and a last value. These ids are the same
     * numbers the menus pass to setSoftKey and that MainCanvas.showCommand is called with.
     */
    private static final void registerCommands() {
        MainCanvas.defineCommand(1, 28, null, 0);
        MainCanvas.defineCommand(0, 29, null, 0);
        MainCanvas.defineCommand(2, 30, null, 0);
        MainCanvas.defineCommand(5, 31, null, 2);
        MainCanvas.defineCommand(6, 32, null, 3);
        MainCanvas.defineCommand(7, 33, null, 2);
        MainCanvas.defineCommand(9, 34, Animation.frameImage(131101, 0, 1), 2);
        MainCanvas.defineCommand(13, 35, null, 2);
        MainCanvas.defineCommand(14, 43, null, 0);
        MainCanvas.defineCommand(3, 39, null, 1);
        MainCanvas.defineCommand(8, 40, null, 4);
        MainCanvas.defineCommand(11, 41, null, 2);
        MainCanvas.defineCommand(12, 42, null, 0);
        MainCanvas.defineCommand(101, 44, null, 0);
        MainCanvas.defineCommand(102, 44, null, 2);
        MainCanvas.defineCommand(103, 45, null, 0);
        MainCanvas.defineCommand(104, 46, null, 2);
        MainCanvas.defineCommand(105, 47, Animation.frameImage(131099, 0, 1), 0);
    }

    /**
     * Writes the progress record "crashdata": 10 ints from medals, Tables.groupMedals.length ints
     * from lastTargetInGroup, b_7 row by row, then firstPlaySeen, f and g_3. loadProgress() reads
     * the same order, so both must change together. Nothing is written while savingDisabled or
     * portalAvailable is set, and I/O errors are ignored.
     */
    public final void saveProgress() {
        if (!savingDisabled && !portalAvailable) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int level = 0; level < 10; ++level) {
                    out.writeInt(medals[level]);
                }
                for (int idx = 0; idx < Tables.groupMedals.length; ++idx) {
                    out.writeInt(lastTargetInGroup[idx]);
                }
                // Every row is written with the length of row 0; loadProgress() and
                // resetProgress() allocate equal rows of 10.
                for (int row = 0; row < b_7.length; ++row) {
                    for (int col = 0; col < b_7[0].length; ++col) {
                        out.writeInt(b_7[row][col]);
                    }
                }
                out.writeInt(firstPlaySeen);
                out.writeInt(f);
                out.writeInt(g_3);
                byte[] data = bytes.toByteArray();
                out.close();
                bytes.close();
                MainCanvas.writeRecord("crashdata", data);
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Writes "crashopt": languageIndex, soundVolume, then the vibration flag. loadOptions() reads
     * them in the same order.
     */
    public final void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(languageIndex);
            out.writeInt(soundVolume);
            out.writeInt(vibrationOn ? 1 : 0);
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            MainCanvas.writeRecord("crashopt", data);
        } catch (IOException ex) {
        }
    }

    /**
     * Reads "crashdata" in the order saveProgress() wrote it, recomputes medalTotal and allocates
     * b_7 as 3x10. Returns false when there is no record or a read fails.
     */
    public final boolean loadProgress() {
        boolean loaded = false;
        try {
            byte[] data;
            if ((data = MainCanvas.readRecord("crashdata")) != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                medalTotal = 0;
                for (int level = 0; level < 10; ++level) {
                    medals[level] = in.readInt();
                    medalTotal += medals[level];
                }
                for (int idx = 0; idx < Tables.groupMedals.length; ++idx) {
                    lastTargetInGroup[idx] = in.readInt();
                }
                // b_7 is allocated here, so it exists only after a successful read or
                // resetProgress().
                b_7 = new int[3][10];
                for (int row = 0; row < b_7.length; ++row) {
                    for (int col = 0; col < b_7[0].length; ++col) {
                        b_7[row][col] = in.readInt();
                    }
                }
                firstPlaySeen = in.readInt();
                f = in.readInt();
                g_3 = in.readInt();
                in.close();
                bytes.close();
                loaded = true;
            }
        } catch (IOException ex) {
        }
        return loaded;
    }

    /**
     * Reads "crashopt". With several languages, a stored -1 means the user must still choose one.
     * The volume goes through setVolume(int), which also sets soundOn.
     */
    public final boolean loadOptions() {
        boolean loaded = false;
        try {
            byte[] data;
            if ((data = MainCanvas.readRecord("crashopt")) != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                languageIndex = in.readInt();
                if (hasMultipleLanguages) {
                    if (languageIndex == -1) {
                        languageSelectionPending = true;
                    } else {
                        MainCanvas.loadLanguage(languageIndex);
                    }
                }
                setVolume(in.readInt());
                vibrationOn = in.readInt() != 0;
                MainCanvas.setVibration(vibrationOn);
                in.close();
                bytes.close();
                loaded = true;
            }
        } catch (IOException ex) {
        }
        return loaded;
    }

    /**
     * Sets every progress field to zero and allocates a fresh b_7, then writes the record, which
     * saveProgress() skips while savingDisabled or portalAvailable is set.
     */
    public final void resetProgress() {
        for (int level = 0; level < 10; ++level) {
            medals[level] = 0;
        }
        for (int idx = 0; idx < Tables.groupMedals.length; ++idx) {
            lastTargetInGroup[idx] = 0;
        }
        medalTotal = 0;
        b_7 = new int[3][10];
        for (int row = 0; row < b_7.length; ++row) {
            for (int col = 0; col < b_7[0].length; ++col) {
                b_7[row][col] = 0;
            }
        }
        firstPlaySeen = 0;
        f = 0;
        g_3 = 0;
        saveProgress();
    }

    /**
     * Only the stored volume and soundOn follow the argument; the canvas music and effect volumes
     * are set to 5 every time. setVolume(3) gives soundOn true, and setVolume(0) gives false.
     */
    public final void setVolume(int volume) {
        this.soundVolume = volume;
        MainCanvas.setMusicVolume(5);
        MainCanvas.setEffectVolume(5);
        soundOn = volume > 0;
    }

    /**
     * Builds the three text renderers smallText, boldText and largeText. An I/O failure skips all
     * three.
     */
    public static void createFonts() {
        try {
            Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Image smallImage = MainCanvas.loadImage(131083);
            int smallMetrics = 65538;
            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            Image boldImage = MainCanvas.loadImage(131082);
            int boldMetrics = 65537;
            Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            Image largeImage = MainCanvas.loadImage(131081);
            int largeMetrics = 65536;
            smallText = new TextFont(smallImage, MainCanvas.readResource(smallMetrics), smallFont, 0, -1);
            boldText = new TextFont(boldImage, MainCanvas.readResource(boldMetrics), boldFont, 16776960, 0);
            largeText = new TextFont(largeImage, MainCanvas.readResource(largeMetrics), largeFont, 16777215, 0);
            Menu.setFonts(largeText, smallText, boldText);
        } catch (IOException ex) {
        }
    }

    /**
     * Sets the loading percent. While loadingBarShown is set, handleInput(int, int) ignores keys
     * and paint(Graphics) draws only the bar; the next tick clears loadingBarShown.
     */
    public static void showLoadingBar(int percent) {
        loadingBarShown = true;
        loadingPercent = percent;
        MainCanvas.clearCommands();
        MainCanvas.repaintNow();
    }
}
