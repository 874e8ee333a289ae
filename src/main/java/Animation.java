/*
 * Plays image frame sequences. The constructor loads one image per frame and runs past leading
 * frames of duration 0. advance() then moves through the frames by elapsed milliseconds, and
 * draw() shows the current frame at its offset. loadTable() must run before frames(int) can find
 * any animation in the static table; an id the table lacks falls back to one still frame.
 * frameImage() cuts one frame out of a horizontal image strip.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation: frames {pack, index, duration ms, dx, dy} showing image (pack << 16) | index.
 */
public class Animation {
    /** Animation id (Integer) to its frames, loaded from /anim by loadTable(). */
    private static Hashtable table = new Hashtable();
    /**
     * Each frame is {pack, index, duration ms, dx, dy}; a duration of 0 makes the frame pass at
     * once.
     */
    private short[][] frames;
    private Image[] images;
    private boolean loop;
    /** A non-looping animation has ended, or a looping one without duration stands still. */
    private boolean stopped;
    private int currentFrame;
    /** Time spent on the current frame, ms. */
    private int frameTime;

    public Animation(short[][] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
        images = new Image[frames.length];
        int total = 0;
        for (int idx = 0; idx < frames.length; ++idx) {
            // The index is masked to 16 bits so a negative short cannot sign-extend over the pack;
            // pack 2 with index 3 gives image 131075.
            images[idx] = MainCanvas.loadImage(frames[idx][0] << 16 | frames[idx][1] & 0xFFFF);
            total += frames[idx][2];
        }
        // If a looping animation's frames all lasted 0, the while in advance() would never end, so
        // such an animation stands still on its first frame.
        stopped = loop && total == 0;
        // Skips leading frames of duration 0; a non-looping animation of still frames ends here,
        // on its last frame.
        advance(0);
    }

    /** Loads /anim: one animation a line, its id, then its frames as imageId:duration:dx:dy. */
    static void loadTable() throws IOException {
        InputStream in = Animation.class.getResourceAsStream("/anim");
        Vector numbers = new Vector();
        int value = 0;
        int sign = 1;
        boolean inNumber = false;
        int ch;
        do {
            ch = in.read();
            // A minus makes the number it belongs to negative; any other non-digit ends the number
            // being read.
            if (ch == '-') {
                sign = -1;
            } else if (ch >= '0' && ch <= '9') {
                value = value * 10 + ch - '0';
                inNumber = true;
            } else {
                if (inNumber) {
                    numbers.addElement(new Integer(sign * value));
                }
                value = 0;
                sign = 1;
                inNumber = false;
                if ((ch == '\n' || ch < 0) && numbers.size() > 0) {
                    // After the id come groups of four, and an incomplete trailing group is
                    // dropped: 5 numbers make one frame, and so do 8.
                    short[][] frames = new short[(numbers.size() - 1) / 4][];
                    for (int idx = 0; idx < frames.length; ++idx) {
                        int imageId = number(numbers, 4 * idx + 1);
                        // The image id is split back into pack (high 16 bits) and index (low 16
                        // bits, kept by the short cast).
                        frames[idx] = new short[]{(short) (imageId >> 16), (short) imageId,
                                (short) number(numbers, 4 * idx + 2), (short) number(numbers, 4 * idx + 3),
                                (short) number(numbers, 4 * idx + 4)};
                    }
                    table.put(numbers.elementAt(0), frames);
                    numbers.removeAllElements();
                }
            }
        } while (ch >= 0);
        in.close();
    }

    private static int number(Vector numbers, int position) {
        return ((Integer) numbers.elementAt(position)).intValue();
    }

    /** The frames of animation id; an id not in /anim is one still frame of image id. */
    static short[][] frames(int id) {
        short[][] frames = (short[][]) table.get(new Integer(id));
        return frames != null ? frames : frames(new int[]{id});
    }

    /** One still frame per image id. */
    static short[][] frames(int[] ids) {
        short[][] frames = new short[ids.length][];
        for (int idx = 0; idx < ids.length; ++idx) {
            frames[idx] = new short[]{(short) (ids[idx] >> 16), (short) ids[idx], 0, 0, 0};
        }
        return frames;
    }

    /** Frame number frame of image id cut as a strip of count equal frames; null when absent. */
    static Image frameImage(int id, int frame, int count) {
        Image image = MainCanvas.loadImage(id);
        if (image == null || count == 1) {
            return image;
        }
        int width = image.getWidth() / count;
        // A 60-pixel-wide strip with count 3 gives frame 2 as the 20 pixels starting at x 40.
        return Image.createImage(image, frame * width, 0, width, image.getHeight(), Sprite.TRANS_NONE);
    }

    void advance(int step) {
        frameTime += step;
        // Whole frame durations are consumed: looping frames of 100 ms with a step of 250 pass two
        // frames and leave 50 ms on the next.
        while (!stopped && frameTime >= frames[currentFrame][2]) {
            frameTime -= frames[currentFrame][2];
            if (++currentFrame == frames.length) {
                currentFrame = loop ? 0 : frames.length - 1;
                // A non-looping animation stays on its last frame, and isFinished() then reports
                // true.
                stopped = !loop;
            }
        }
    }

    boolean isFinished() {
        return stopped && !loop;
    }

    /** Draws the current frame centred on (x + dx, y + dy). */
    void draw(Graphics gr, int x, int y) {
        Image image = images[currentFrame];
        if (image != null) {
            gr.drawImage(image, x + frames[currentFrame][3], y + frames[currentFrame][4],
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    int getWidth() {
        Image image = images[currentFrame];
        return image == null ? 0 : image.getWidth();
    }

    void releaseImages() {
        // Afterwards draw() shows nothing and getWidth() gives 0, because only the constructor
        // loads images.
        images = new Image[frames.length];
    }
}
