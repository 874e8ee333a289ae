/*
 * Bridges the platform and the game. Key, command and visibility callbacks go onto the MIDlet's
 * queue instead of being handled on the event thread, and paint() is handed to the MIDlet. Static
 * helpers work once the constructor has set midlet and canvas. They load texts from /text/<code>
 * using the language list in /lang, fill in text arguments, put commands on the canvas by id, read
 * app properties, keep one record per record store, load resources from /res/<id> and play MIDI
 * sounds at volume levels 0..5.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas, which hands input and painting to the MIDlet, and the static services:
 * texts, commands, app properties, records, resources, sound and vibration.
 */
public class MainCanvas extends Canvas implements CommandListener {
    /** The MIDlet and its one canvas. */
    static MIDletFrame midlet;
    static MainCanvas canvas;
    /** The commands on the canvas now, Command to Integer id. */
    static Hashtable commandIds = new Hashtable();
    /** Defined commands, Integer id to int[] {textId, type}. */
    private static Hashtable commands = new Hashtable();
    private static final int[] COMMAND_TYPES = {Command.OK, Command.SCREEN, Command.BACK, Command.EXIT, Command.HELP};
    /** App property names by index; null ones are read by nobody. */
    private static final String[] PROPERTIES = {"Portal-URL", null, null, "Scores-Label", null, "More-Games-URL",
            "Link-URL", "Language"};
    /** Texts of the current language by id. */
    private static String[] texts = new String[0];
    /** Prefetched players, Integer sound id to Player. */
    private static Hashtable players = new Hashtable();
    private static Player music;
    /**
     * Levels run 0..5, and setVolume() turns them into volume 0..100.
     */
    private static int musicLevel = 5;
    private static int effectLevel = 5;
    private static boolean vibration;

    MainCanvas(MIDletFrame host) {
        midlet = host;
        canvas = this;
        setCommandListener(this);
        // Texts load before any command label or menu can ask for them; the Language property
        // picks the table, or else the first language in /lang.
        loadLanguage(propertyLanguage());
    }

    protected void paint(Graphics gr) {
        midlet.paint(gr);
    }

    protected void keyPressed(int keyCode) {
        midlet.queue(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        midlet.queue(keyCode, 1);
    }

    protected void hideNotify() {
        midlet.queue(0, 4);
    }

    protected void showNotify() {
        midlet.queue(1, 4);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Each Command object maps to the id it was shown for, so the game sees ids rather than
        // Commands.
        midlet.queue(((Integer) commandIds.get(command)).intValue(), 3);
    }

    static int screenWidth() {
        return canvas.getWidth();
    }

    static int screenHeight() {
        return canvas.getHeight();
    }

    static int numpadKey(int keyCode) {
        // Digits, * and # pass through; other keys map by game action to the keypad digit for the
        // same direction, 5 for fire, or else 0.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        int action = canvas.getGameAction(keyCode);
        return action == UP ? '2' : action == DOWN ? '8' : action == LEFT ? '4' : action == RIGHT ? '6'
                : action == FIRE ? '5' : 0;
    }

    static int numpadDigit(int keyCode) {
        int key = numpadKey(keyCode);
        // * and # give -1, as do keys with no mapping.
        return key >= '0' && key <= '9' ? key - '0' : -1;
    }

    static String text(int id) {
        // An id past the table gives an empty string.
        return id < texts.length ? texts[id] : "";
    }

    static String format(String text, String[] args) {
        for (int n = 0; n < args.length; ++n) {
            String mark = "{" + n + "}";
            int at = 0;
            // Each mark {n} takes args[n]. The search resumes after the inserted text, so an
            // argument holding its own mark is not replaced again, though marks of later arguments
            // inside it are; "{0} m" with {"42"} gives "42 m".
            while ((at = text.indexOf(mark, at)) >= 0) {
                text = text.substring(0, at) + args[n] + text.substring(at + mark.length());
                at += args[n].length();
            }
        }
        return text;
    }

    /** The lines of a UTF-8 resource, null when it cannot be read. */
    private static String[] readLines(String path) {
        try {
            InputStreamReader in = new InputStreamReader(MainCanvas.class.getResourceAsStream(path), "UTF-8");
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            // The last line is kept even when empty, so a resource ending in a newline gives a
            // final empty string.
            lines.addElement(line.toString());
            in.close();
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    static String[][] languages() {
        String[] lines = readLines("/lang");
        Vector rows = new Vector();
        for (int n = 0; n < lines.length; ++n) {
            // A /lang line is a code, a space, then the name. Each row becomes {name, code}, and a
            // line with no space after its first character is skipped.
            int space = lines[n].indexOf(' ');
            if (space > 0) {
                rows.addElement(new String[]{lines[n].substring(space + 1), lines[n].substring(0, space)});
            }
        }
        String[][] result = new String[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    /** Loads the texts of language code; a missing table keeps the current one. */
    static void loadTexts(int table, String code) {
        String[] lines = readLines("/text/" + code);
        if (lines != null) {
            texts = lines;
        }
    }

    static void loadLanguage(int index) {
        loadTexts(0, languages()[index][1]);
    }

    static int propertyLanguage() {
        String[][] languages = languages();
        for (int n = 0; n < languages.length; ++n) {
            // With no Language property nothing matches, and the first language is used.
            if (languages[n][1].equals(property(7))) {
                return n;
            }
        }
        return 0;
    }

    static String property(int index) {
        // An index with a null name returns null without asking the platform.
        return PROPERTIES[index] == null ? null : midlet.getAppProperty(PROPERTIES[index]);
    }

    static Portal newPortal() {
        return new Portal();
    }

    static HighScores newHighScores() {
        return new HighScores();
    }

    /** Defines command id; the image is not kept, as MIDP commands show none. */
    static void defineCommand(int id, int textId, Image image, int type) {
        commands.put(new Integer(id), new int[]{textId, type});
    }

    /** Puts command id on the canvas, labelled in the current language. */
    static void showCommand(int id, int mode) {
        int[] command = (int[]) commands.get(new Integer(id));
        if (command != null) {
            String label = text(command[0]);
            // An empty text shows as a single space. The type indexes COMMAND_TYPES 0..4, and an
            // undefined id shows nothing.
            Command shown = new Command(label.length() == 0 ? " " : label, COMMAND_TYPES[command[1]], 1);
            canvas.addCommand(shown);
            commandIds.put(shown, new Integer(id));
        }
    }

    static void clearCommands() {
        for (Enumeration shown = commandIds.keys(); shown.hasMoreElements(); ) {
            // Every command showCommand() put there is removed before the map is cleared.
            canvas.removeCommand((Command) shown.nextElement());
        }
        commandIds.clear();
    }

    static void repaintNow() {
        canvas.repaint();
        // Blocks until the paint has been done.
        canvas.serviceRepaints();
    }

    /** Record 1 of record store name, null when there is none. */
    static byte[] readRecord(String name) {
        try {
            // Opening with false fails when the store does not exist, which gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Writes data as record 1 of record store name. */
    static void writeRecord(String name, byte[] data) {
        // Any failure here is dropped without report.
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // In a new store the first record added gets id 1, the record readRecord() reads.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static byte[] readResource(int id) throws IOException {
        InputStream in = MainCanvas.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Reads until read() gives 0 or -1.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    static Image loadImage(int id) {
        try {
            byte[] data = readResource(id);
            // A missing resource gives null.
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (IOException ex) {
            return null;
        }
    }

    /** Prefetches a player for sound id; an absent sound or no sound device leaves none. */
    static void prefetchSound(int id) {
        InputStream in = MainCanvas.class.getResourceAsStream("/res/" + id);
        try {
            if (in != null) {
                Player player = Manager.createPlayer(in, "audio/midi");
                // Prefetching up front lets a later start() begin without loading first.
                player.prefetch();
                players.put(new Integer(id), player);
            }
        } catch (Exception ex) {
        }
    }

    /** Plays sound id from the start loops times (-1 forever) at volume level; its player or null. */
    private static Player play(int id, int loops, int level) {
        Integer key = new Integer(id);
        if (players.get(key) == null) {
            prefetchSound(id);
        }
        Player player = (Player) players.get(key);
        try {
            // Stopping and rewinding first lets an effect that is still playing start over; with
            // no player, the exception is swallowed and null is returned.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            setVolume(player, level);
            player.start();
        } catch (Exception ex) {
        }
        return player;
    }

    private static void setVolume(Player player, int level) {
        // Level 0..5 becomes 0..100; a player without a VolumeControl, or a null player, is left
        // as it is.
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 20);
        } catch (Exception ex) {
        }
    }

    static void playEffect(int id, int loops) {
        play(id, loops, effectLevel);
    }

    static void playMusic(int id, int loops) {
        // Only one music player plays at a time, and the previous one stops first.
        stopMusic();
        music = play(id, loops, musicLevel);
    }

    static void stopMusic() {
        try {
            // With no music yet, the exception from the null player is swallowed.
            music.stop();
        } catch (Exception ex) {
        }
    }

    static void setMusicVolume(int level) {
        musicLevel = level;
        // Music volume changes at once; effect volume only applies from the next playEffect().
        setVolume(music, level);
    }

    static void setEffectVolume(int level) {
        effectLevel = level;
    }

    static void setVibration(boolean on) {
        vibration = on;
    }

    static void vibrate(int ms) {
        if (vibration) {
            // Does nothing unless setVibration(true) was called.
            Display.getDisplay(midlet).vibrate(ms);
        }
    }
}
