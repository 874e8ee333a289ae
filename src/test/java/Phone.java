/*
 * Runs DCCrash headless in MicroEmulator, with file record stores, and steers it the way the phone
 * would: key events and command actions go into MainCanvas, and the helpers then poll the shared
 * static state until the game's own loop has reacted. start must come first, because it sets game
 * and installs the emulator proxy that captures platformRequest. Every wait uses waitFor, which
 * polls every 20 ms and fails the test after 20 seconds. field reads private members by reflection
 * so tests can inspect menus and the running launch.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static org.junit.Assert.assertTrue;

/**
 * Runs DCCrash in MicroEmulator without a window, with record stores in files under user.home, and
 * drives it through MainCanvas as the phone does, for the tests.
 */
public class Phone {
    /** Addresses the MIDlet handed to platformRequest. */
    static final Vector<String> requests = new Vector<>();
    /**
     * The MIDlet from the last start. The next start ends it before launching another.
     */
    static DCCrash game;

    /** Starts the MIDlet with DCCrash.jad and the extra lines "Name: value"; fresh drops saved records. */
    static DCCrash start(boolean fresh, String... properties) throws Exception {
        // Setting exitRequested ends the previous MIDlet's loop. The wait ensures two loops never
        // run over the same static MainCanvas.
        if (game != null) {
            game.exitRequested = true;
            waitFor("the last MIDlet to end", () -> field(MIDletFrame.class, game, "loop") == null);
        }
        // The record stores live as files in .microemulator/suite-null; a fresh start deletes each
        // one. listFiles returns null when the directory does not exist yet, which the loop allows
        // for.
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int n = 0; fresh && stores != null && n < stores.length; ++n) {
            stores[n].delete();
        }
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        // A temporary copy of DCCrash.jad with the extra property lines appended, one per line,
        // gives this run its own settings.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(new File("DCCrash.jad").toPath()))
                + String.join("\n", properties) + "\n").getBytes());
        // Resetting currentState keeps state() from matching a value left over from the previous
        // run.
        DCCrash.currentState = -1;
        requests.clear();
        org.microemu.app.Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "DCCrash"});
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy records each platformRequest address and answers false without opening
        // anything. All other calls are forwarded to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        game = (DCCrash) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    /** A fresh start through the language list (English), the sound question (sound as given) and the intro. */
    static DCCrash toMenu(boolean sound, String... properties) throws Exception {
        start(true, properties);
        state(16);
        command(0);
        state(11);
        command(sound ? 2 : 7);
        state(10);
        press('5');
        press('5');
        state(3);
        return game;
    }

    /** Presses and releases a key, then lets the loop take it. */
    static void press(int keyCode) throws Exception {
        MainCanvas.canvas.keyPressed(keyCode);
        MainCanvas.canvas.keyReleased(keyCode);
        // The pause gives the game loop time to take the key before the caller checks its effect.
        Thread.sleep(80);
    }

    /** Chooses the command id on the canvas, as its soft key does. */
    static void command(int id) throws Exception {
        // Waits until the command is on screen, because screens add their commands only once the
        // loop has built them.
        waitFor("command " + id, () -> find(id) != null);
        MainCanvas.canvas.commandAction(find(id), MainCanvas.canvas);
        Thread.sleep(80);
    }

    static Command find(int id) {
        // commandIds maps each shown Command to its id. The search is linear and gives null when
        // no shown command has the id.
        for (Enumeration<?> shown = MainCanvas.commandIds.keys(); shown.hasMoreElements(); ) {
            Command command = (Command) shown.nextElement();
            if (((Integer) MainCanvas.commandIds.get(command)).intValue() == id) {
                return command;
            }
        }
        return null;
    }

    static void state(int state) throws Exception {
        waitFor("state " + state + " (now " + DCCrash.currentState + ")", () -> DCCrash.currentState == state);
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A field of an object, private ones too. */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field found = type.getDeclaredField(name);
        found.setAccessible(true);
        return found.get(owner);
    }

    /** A private field of the running MIDlet. */
    static Object field(String name) throws Exception {
        return field(DCCrash.class, game, name);
    }

    /** The texts of a menu's items. */
    static String[] texts(Object menu) throws Exception {
        return (String[]) field(Menu.class, menu, "texts");
    }

    /** Moves the cursor of menu to item with the down key and selects it. */
    static void choose(Menu menu, int item) throws Exception {
        // Moves down at most 20 times. If the cursor can never rest on the item, the assertion
        // fails instead of looping forever.
        for (int n = 0; menu.cursor != item && n < 20; ++n) {
            press('8');
        }
        assertTrue("cursor on item " + item, menu.cursor == item);
        press('5');
    }

    /** The main menu shown now. */
    static Menu menu() throws Exception {
        // The main menus form an array, and menuIndex picks the one on screen.
        return ((Menu[]) field("mainMenus"))[(Integer) field("menuIndex")];
    }

    /** From the main menu: Play, the first-play popup when it comes, location 0. */
    static void play() throws Exception {
        choose(menu(), 1);
        // menuIndex 1 is the first-play popup. Command 1 dismisses it before the location list
        // (menuIndex 2).
        if ((Integer) field("menuIndex") == 1) {
            command(1);
        }
        waitFor("the location list", () -> (Integer) field("menuIndex") == 2);
        choose(menu(), 0);
        state(2);
    }

    /** In state 2, fires when the power meter stands between 80 and 86 %: the dummy hits the first target. */
    static void fire() throws Exception {
        state(2);
        Object run = field("game");
        // Fires while power is within 3 of 83, that is from 80 to 86. The 80 ms pause in press
        // lets the meter move on a little after the read.
        waitFor("the power", () -> Math.abs((Integer) field(Game.class, run, "power") - 83) <= 3);
        press('5');
    }

    /** A launch that hits, to its end. */
    static void launch() throws Exception {
        fire();
        // The launch is over once the game leaves state 2.
        waitFor("the level end", () -> DCCrash.currentState != 2);
    }
}
