/*
 * Draws strings in a system font and colour, optionally ringed by a second colour, and takes line
 * height and widths from that same font so layout matches what is drawn.
 */
import javax.microedition.lcdui.*;

/**
 * Text in one font and colour, with a one-pixel outline unless its colour is -1.
 */
public class TextFont {
    private Font font;
    private int color;
    private int outline;

    /** image and metrics are ignored: no bitmap font art ships, so font is used. */
    public TextFont(Image image, byte[] metrics, Font font, int color, int outline) {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    int lineHeight() {
        return font.getHeight();
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    void draw(Graphics gr, String s, int x, int y, int anchor) {
        gr.setFont(font);
        // Four copies shifted one pixel left, right, up and down are drawn before the main colour,
        // so the text sits on top of the ring.
        if (outline != -1) {
            gr.setColor(outline);
            gr.drawString(s, x - 1, y, anchor);
            gr.drawString(s, x + 1, y, anchor);
            gr.drawString(s, x, y - 1, anchor);
            gr.drawString(s, x, y + 1, anchor);
        }
        gr.setColor(color);
        gr.drawString(s, x, y, anchor);
    }
}
