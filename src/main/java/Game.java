/*
 * Runs one launch of the dummy. start() places the targets and enters aiming. During aiming,
 * tick() sweeps the power and a held 2 or 8 turns the cannon; a 5 in handleInput() fires. tick()
 * then moves the dummy under gravity, bounces it on the ground, marks the targets it passes and
 * raises their medals. Once the dummy rests, the result shows for 1.5 s and phase 6 hands the game
 * back to the host. The host reads score, scorePending, bestMedals and pauseWanted, while paint()
 * draws the scene with a camera that follows the dummy.
 */
import javax.microedition.lcdui.Graphics;

/** The game: one launch of the dummy from the cannon at one location. */
public class Game {
    /** Phase: 1 aiming, 3 flying, 5 showing the result, 6 over. */
    int phase;
    /** Pause wanted. */
    boolean pauseWanted;
    /** A score to hand in. */
    boolean scorePending;
    /** Score. */
    int score;
    /** Medals of the ten target kinds, 0..5. */
    int[] bestMedals;
    boolean reusable;
    /** Digit of the key held, -1 none. */
    int heldDigit;
    /** Pixels a metre. */
    private static final int SCALE = 4;
    private static final int[] COLORS = {8114047, 16030265, 4961740};
    private DCCrash host;
    /** What the location was started with, for restart(). */
    private int level, total;
    private int[] medals;
    /** The targets standing: kind, distance in metres, hit. */
    private int[] kinds = new int[10], targetX = new int[10];
    private boolean[] hit;
    private int targets, hits;
    /** Angle in degrees; power in percent; powerTime runs 0..2000 ms, one sweep up and down. */
    private int angle, power, powerTime, repeatTime, resultTime;
    /** The dummy: position in metres, velocity in m/s. */
    private double x, y, vx, vy;

    Game(DCCrash host) {
        this.host = host;
        reusable = true;
    }

    /** Starts location level with the medals won so far, total their sum. */
    void start(int level, int[] medals, int total) {
        this.level = level;
        this.medals = medals;
        this.total = total;
        bestMedals = new int[10];
        // bestMedals is a copy, so medals stays as given and restart() can replay from it.
        System.arraycopy(medals, 0, bestMedals, 0, 10);
        score = hits = targets = powerTime = power = 0;
        angle = 45;
        x = y = vx = vy = 0;
        phase = 1;
        host.track = level;
        MainCanvas.clearCommands();
        MainCanvas.showCommand(9, 0);
        hit = new boolean[10];
        for (int n = 0; n < 10; ++n) {
            // A kind stands when its Tables.targetMedals entry is at most total; the targets are
            // placed 25 m apart from 30 m, so the first is at 30 m and the second at 55 m.
            if (Tables.targetMedals[n] <= total) {
                kinds[targets] = n;
                targetX[targets] = 30 + 25 * targets;
                ++targets;
            }
        }
    }

    void tick(int step) {
        // DCCrash's loading bar takes the pause command off right after start(level, ..): put it back
        if (MainCanvas.commandIds.isEmpty()) {
            MainCanvas.showCommand(9, 0);
        }
        if (phase == 1) {
            // One sweep takes 2000 ms: power climbs to 100 at 1000 ms and falls back, so 1500 ms
            // gives 200 - 150 = 50.
            powerTime = (powerTime + step) % 2000;
            power = powerTime <= 1000 ? powerTime / 10 : 200 - powerTime / 10;
            repeatTime += step;
            // While a key is held, the angle moves 5 degrees every 100 ms.
            if (repeatTime >= 100) {
                repeatTime = 0;
                turn();
            }
        } else if (phase == 3) {
            double dt = step / 1000.0, lastX = x;
            // Gravity is 10 m/s², applied by simple steps over the elapsed seconds.
            vy -= 10 * dt;
            x += vx * dt;
            y += vy * dt;
            if (y <= 0) {
                y = 0;
                // A bounce turns half the vertical speed upward and keeps 7/10 of the horizontal
                // speed.
                vy = -vy / 2;
                vx = vx * 7 / 10;
            }
            for (int n = 0; n < targets; ++n) {
                int kind = kinds[n];
                // A target is hit only once, and only when the dummy crosses its distance during
                // this tick no higher than 2 + its group metres.
                if (!hit[n] && lastX < targetX[n] && x >= targetX[n] && y <= 2 + Tables.targetGroups[kind]) {
                    hit[n] = true;
                    ++hits;
                    // The medal grows by one per whole 6 m/s of impact speed, is capped at 5, and
                    // only replaces a lower medal: 20 m/s gives 1 + 3 = 4.
                    bestMedals[kind] = Math.max(bestMedals[kind], Math.min(5, 1 + (int) Math.sqrt(vx * vx + vy * vy) / 6));
                    // Each hit halves the dummy's speed.
                    vx /= 2;
                    vy /= 2;
                    if (host.soundOn) {
                        MainCanvas.playEffect(131073, 1);
                    }
                    MainCanvas.vibrate(100);
                }
            }
            // The score is 10 points a metre plus 500 a hit, so 42.7 m and 2 hits give 1420.
            score = 10 * (int) x + 500 * hits;
            // The flight ends once the dummy is on the ground and slower than 1 m/s; a score of 0
            // is not handed in.
            if (y == 0 && vx * vx + vy * vy < 1) {
                scorePending = score > 0;
                resultTime = 1500;
                phase = 5;
            }
        } else if (phase == 5 && (resultTime -= step) <= 0) {
            phase = 6;
        }
    }

    /** Moves the angle by the held key while aiming. */
    private void turn() {
        if (phase == 1) {
            // Key 2 raises the angle and key 8 lowers it, kept within 10..80 degrees.
            angle = Math.max(10, Math.min(80, angle + (heldDigit == 2 ? 5 : heldDigit == 8 ? -5 : 0)));
        }
    }

    void handleInput(int keyCode, int action) {
        // Action 3 is a command, and command 9, the one start() shows, asks for the pause.
        if (action == 3) {
            pauseWanted |= keyCode == 9;
        } else if (action == 1) {
            heldDigit = -1;
        } else {
            heldDigit = MainCanvas.numpadDigit(keyCode);
            // Restarting the repeat count makes the next held-key step wait a full 100 ms after
            // this immediate one.
            repeatTime = 0;
            turn();
            if (phase == 1 && MainCanvas.numpadKey(keyCode) == '5') {
                // Launch speed is power percent of 20 + 5 * level m/s: level 2 at power 80 gives
                // 24 m/s, about 17 m/s each way at 45 degrees.
                double speed = power * (20 + 5 * level) / 100.0, rad = Math.toRadians(angle);
                vx = speed * Math.cos(rad);
                vy = speed * Math.sin(rad);
                phase = 3;
                host.chooseMusic();
            }
        }
    }

    void paint(Graphics gr) {
        int width = MainCanvas.screenWidth(), height = MainCanvas.screenHeight(), px = (int) (x * SCALE), py = (int) (y * SCALE);
        // the camera: the cannon 16 pixels from the left edge, then the dummy a third across
        int left = Math.max(-16, px - width / 3), ground = height - 20 + Math.max(0, py - height / 2);
        Menu.fillGradient(gr, 0, 0, width, height, 0x3070C0, 0xC0E0FF, 4);
        gr.setColor(0x40A040);
        gr.fillRect(0, ground, width, height);
        for (int n = 0; n < targets; ++n) {
            // A target is drawn 8 pixels wide and (2 + group) metres high, centred on its
            // distance; group must index COLORS.
            int group = Tables.targetGroups[kinds[n]], top = (2 + group) * SCALE, bx = targetX[n] * SCALE - left - 4;
            gr.setColor(COLORS[group]);
            gr.fillRect(bx, ground - top, 8, top);
            if (hit[n]) {
                // Halves each colour channel for a darker outline on a hit target; the mask drops
                // the bits shifted in from the next channel.
                gr.setColor(COLORS[group] >> 1 & 0x7F7F7F);
                gr.drawRect(bx, ground - top, 7, top - 1);
            }
        }
        gr.setColor(0xE02020);
        gr.fillArc(px - left - 4, ground - py - 8, 8, 8, 0, 360);
        TextFont font = DCCrash.largeText;
        int line = font.lineHeight();
        font.draw(gr, MainCanvas.format(MainCanvas.text(138), new String[]{String.valueOf(score)}), 2, 2, Graphics.LEFT | Graphics.TOP);
        if (phase == 1) {
            double rad = Math.toRadians(angle);
            gr.setColor(0);
            // The barrel is 24 pixels long at the aim angle, rising from the cannon's spot on the
            // ground.
            gr.drawLine(-left, ground - 4, (int) (24 * Math.cos(rad)) - left, ground - 4 - (int) (24 * Math.sin(rad)));
            gr.drawRect(4, height - 14, width - 9, 9);
            gr.setColor(0xFFE000);
            // The bar fills power percent of its inner width.
            gr.fillRect(5, height - 13, power * (width - 10) / 100, 8);
            font.draw(gr, MainCanvas.format(MainCanvas.text(140), new String[]{String.valueOf(angle), String.valueOf(power)}), 2, 3 + line,
                    Graphics.LEFT | Graphics.TOP);
        }
        // Phases 5 and 6 show the result text.
        if (phase > 3) {
            String[] lines = Menu.wrap(MainCanvas.format(MainCanvas.text(139), new String[]{String.valueOf((int) x), String.valueOf(hits),
                    String.valueOf(score)}), font, width - 8);
            for (int n = 0; n < lines.length; ++n) {
                font.draw(gr, lines[n], width / 2, height / 3 + n * line, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** Starts the same location again from the medals it was given. */
    void restart() {
        start(level, medals, total);
    }

    /** Resumes after the pause. */
    void resume() {
        MainCanvas.clearCommands();
        MainCanvas.showCommand(9, 0);
        // Clearing the held digit stops a key held when the pause came from turning the cannon
        // afterwards.
        heldDigit = -1;
        host.chooseMusic();
    }
}
