/*
 * Keeps the five best scores of each board and a running points total in one record. The
 * constructor reads the record, and submit() and clear() change the arrays and rewrite the whole
 * record. show() builds a LinkPage from these values, which handleInput(), tick() and paint() then
 * drive, so show() must run before them.
 */
import java.io.*;
import javax.microedition.lcdui.Graphics;

/**
 * High scores (state 6): the five best scores of each board of the MIDlet's scoreBoards(), and the
 * sum of the points handed in on board -1, kept in record store "crashscores".
 */
public class HighScores {
    private int points;
    /** Per board, the five best scores, best first. */
    private int[][] best;
    private Menu page;

    /** Loads the record: the points, then five scores per board. */
    HighScores() {
        best = new int[MainCanvas.midlet.scoreBoards().length][5];
        byte[] data = MainCanvas.readRecord("crashscores");
        if (data != null) {
            try {
                // The record holds the points, then five ints per board in board order, as save()
                // writes them; a shorter record stops the reading at its end and leaves the
                // remaining scores 0.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                points = in.readInt();
                for (int board = 0; board < best.length; ++board) {
                    for (int rank = 0; rank < 5; ++rank) {
                        best[board][rank] = in.readInt();
                    }
                }
            } catch (IOException ex) {
            }
        }
    }

    /** Board -1 adds values[0] to the points; a board puts it among its best five. Saves. */
    void submit(int board, int[] values, String[] extra) {
        if (board < 0) {
            points += values[0];
        } else {
            int[] scores = best[board];
            for (int rank = 0; rank < 5; ++rank) {
                // A tie goes below the equal score already held, and a score of 0 or less never
                // enters ranks that are still 0.
                if (values[0] > scores[rank]) {
                    // Shifts the lower ranks down one and drops the fifth: [900, 500, 300, 0, 0]
                    // with 600 becomes [900, 600, 500, 300, 0].
                    System.arraycopy(scores, rank, scores, rank + 1, 4 - rank);
                    scores[rank] = values[0];
                    break;
                }
            }
        }
        save();
    }

    /** Builds the page of board: its title, the five ranks, the points. */
    void show(int board) {
        String[] rows = new String[6];
        for (int rank = 0; rank < 5; ++rank) {
            rows[rank] = (rank + 1) + ". " + MainCanvas.midlet.formatScore(best[board][rank]);
        }
        rows[5] = MainCanvas.format(MainCanvas.text(137), new String[]{"" + points});
        page = LinkPage.show(MainCanvas.midlet.scoreBoards()[board][0], null, rows, 101);
    }

    void handleInput(int keyCode, int action) {
        page.handleInput(keyCode, action);
    }

    /** 1 after Back, else 0. */
    int tick(int step) {
        int[] result = page.tick(step);
        // Command 5 is the Back soft key that LinkPage.show() puts on the page.
        return result != null && result[1] == 5 ? 1 : 0;
    }

    void paint(Graphics gr) {
        LinkPage.draw(gr, page);
    }

    /** Clears all scores and the points, and saves. */
    void clear() {
        // Board count stays as it was; only the values return to 0.
        best = new int[best.length][5];
        points = 0;
        save();
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(points);
            for (int board = 0; board < best.length; ++board) {
                for (int rank = 0; rank < 5; ++rank) {
                    out.writeInt(best[board][rank]);
                }
            }
        } catch (IOException ex) {
        }
        MainCanvas.writeRecord("crashscores", bytes.toByteArray());
    }
}
