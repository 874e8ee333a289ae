/*
 * Holds one menu or text page with its layout, input and drawing. A caller sets the fonts, scroll
 * marks and eight frame pieces once. For each menu it then runs init(), fills items with
 * setItem(), setChoice() or setTableRow(), calls layout() with the box size, and calls activate()
 * to put the soft keys on the canvas. handleInput() only records a pending result; the next tick()
 * returns it once, while also advancing icons, repeating held keys and timing the appearing text.
 * paint() draws the box at a given corner, and any change to items or text needs a new layout(),
 * since the wrapped lines and item heights are cached there.
 */
import java.util.Vector;
import javax.microedition.lcdui.*;

/**
 * A menu or page: a list with a cursor over its selectable items (kind 0) or a page that scrolls
 * (kind 1), in a light box with a border, or frameless with style bit 2.
 */
public class Menu {
    /**
     * Index of the current list item; a negative value selects nothing.
     */
    public int cursor;
    public int backTarget;
    /**
     * Copied into refreshSoftKeys on every input.
     */
    public boolean firstLanguageList;
    private static TextFont largeFont;
    private static TextFont smallFont;
    private static TextFont boldFont;
    private static Animation upMark;
    private static Animation downMark;
    private static Animation[] framePieces;
    private static final int BOX = 0xF0F0E0;
    private static final int BORDER = 0x404040;
    /** The header and current item bar. */
    private static final int BAR = 0x203060;
    private static final int MARGIN = 4;
    private int kind;
    private int count;
    private int style;
    private boolean framed;
    private TextFont textFont;
    private TextFont titleFont;
    private String title;
    private Image titleImage;
    private String[] titleLines;
    /** Per item: flags (0 selectable, 1 content only, -1 an empty slot) and the rest of it. */
    private int[] itemFlags;
    private String[] texts;
    /** The icon of a text or choice item, the cell icons of a table. */
    private Animation[][] icons;
    /**
     * Pictures stacked above an item's text, each centred.
     */
    private Image[][] images;
    private int[] actions;
    private String[][] options;
    private Image[][] optionImages;
    private int[] optionValues;
    /**
     * Non-zero makes an item unselectable and draws it greyed.
     */
    private int[] locked;
    /**
     * Bit 1 of an item's style centres that item, as bit 1 of the menu style centres all.
     */
    private int[] itemStyles;
    private int[] itemColors;
    private int[][] columns;
    private int[][] cellStyles;
    private String[][] cells;
    /** Layout by layout(width, height): wrapped text, top and height of each item. */
    private String[][] lines;
    private int[] itemTops;
    private int[] itemHeights;
    private int width;
    private int height;
    private int innerWidth;
    private int headerHeight;
    /**
     * The item area lies viewTop below the box top and is viewHeight high; contentHeight is all
     * items stacked, and scroll runs 0..contentHeight - viewHeight.
     */
    private int viewTop;
    private int viewHeight;
    private int contentHeight;
    private int scroll;
    /**
     * Command ids of the left and right soft keys, -1 for none.
     */
    private int[] softKeys = {-1, -1};
    /**
     * The key 2 or 8 being held and the time since its last step, for auto-repeat in tick().
     */
    private int heldKey;
    private int holdTime;
    /**
     * The pending result: {1, action} from a selection or {0, command id} from another command,
     * handed out once by tick().
     */
    private int[] result;
    /** Set by a key on the first-start language list: the soft keys go on again next tick. */
    private boolean refreshSoftKeys;
    /**
     * Characters that appear per 100 ms, 0 to show all text at once; appearTime counts
     * milliseconds since the text last restarted.
     */
    private int speed;
    private int appearTime;
    /** Characters of appearing text left to draw in this paint. */
    private int charsLeft;

    static void setFonts(TextFont large, TextFont small, TextFont bold) {
        largeFont = large;
        smallFont = small;
        boldFont = bold;
    }

    static void setScrollMarks(Animation up, Animation down) {
        upMark = up;
        downMark = down;
    }

    static void setFrame(Animation[] frame) {
        framePieces = frame;
    }

    /** Splits text at the two characters backslash-n and wraps each piece at spaces to width. */
    static String[] wrap(String text, TextFont font, int width) {
        Vector found = new Vector();
        int start = 0;
        int end;
        do {
            // "\\n" in source is the two characters backslash and n, as they stand in the texts.
            end = text.indexOf("\\n", start);
            String piece = text.substring(start, end < 0 ? text.length() : end);
            String line = null;
            for (int pos = 0; pos <= piece.length(); ) {
                int space = piece.indexOf(' ', pos);
                if (space < 0) {
                    space = piece.length();
                }
                String word = piece.substring(pos, space);
                // A word wider than width on its own still gets a line of its own, unbroken;
                // "Hi\\nthere you" with room for one word gives Hi, there, you.
                if (line != null && font.stringWidth(line + " " + word) > width) {
                    found.addElement(line);
                    line = word;
                } else {
                    line = line == null ? word : line + " " + word;
                }
                // pos ends at piece.length() + 1, so an empty piece still gives one empty line.
                pos = space + 1;
            }
            found.addElement(line);
            // Skips the two characters of the marker.
            start = end + 2;
        } while (end >= 0);
        String[] split = new String[found.size()];
        found.copyInto(split);
        return split;
    }

    /** A vertical gradient from colour top to colour bottom in bands band pixels high. */
    static void fillGradient(Graphics gr, int x, int y, int width, int height, int top, int bottom, int band) {
        for (int row = 0; row < height; row += band) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int from = top >> shift & 255;
                // Each channel moves linearly from top to bottom, so halfway down, 0x30 to 0xC0
                // gives 0x30 + 0x90 / 2 = 0x78.
                color |= from + ((bottom >> shift & 255) - from) * row / height << shift;
            }
            gr.setColor(color);
            // The last band is cut to the remaining height.
            gr.fillRect(x, y + row, width, Math.min(band, height - row));
        }
    }

    void init(int kind, int count, int style) {
        this.kind = kind;
        this.count = count;
        this.style = style;
        // Style bit 2 removes the box and uses the large font throughout; since the fonts are read
        // from the statics here, setFonts() must come first.
        framed = (style & 2) == 0;
        textFont = framed ? smallFont : largeFont;
        titleFont = framed ? boldFont : largeFont;
        itemFlags = new int[count];
        for (int idx = 0; idx < count; ++idx) {
            // Every slot starts empty, 0 high, until an item is set.
            itemFlags[idx] = -1;
        }
        texts = new String[count];
        icons = new Animation[count][];
        images = new Image[count][];
        actions = new int[count];
        options = new String[count][];
        optionImages = new Image[count][];
        optionValues = new int[count];
        locked = new int[count];
        itemStyles = new int[count];
        itemColors = new int[count];
        columns = new int[count][];
        cellStyles = new int[count][];
        cells = new String[count][];
        lines = new String[count][];
        itemTops = new int[count];
        itemHeights = new int[count];
    }

    void init(int kind, int count, int style, int back) {
        init(kind, count, style);
        backTarget = back;
    }

    void setTitle(String title, Image image) {
        this.title = title;
        titleImage = image;
    }

    void setItem(int index, int flags, String text, Animation icon, int action) {
        set(index, flags, text, icon, null, action);
    }

    void setItem(int index, int flags, String text, Image[] images, int action) {
        set(index, flags, text, null, images, action);
    }

    void setChoice(int index, String text, Animation icon, String[] options, Image[] optionImages, int action) {
        set(index, 0, text, icon, null, action);
        this.options[index] = options;
        this.optionImages[index] = optionImages;
    }

    /** Puts a text item at index in place of what was there; its text appears again. */
    private void set(int index, int flags, String text, Animation icon, Image[] pictures, int action) {
        itemFlags[index] = flags;
        texts[index] = text;
        // A text item keeps its one icon in slot 0 of icons, where a table keeps one per cell.
        icons[index] = new Animation[]{icon};
        images[index] = pictures;
        actions[index] = action;
        // Options and columns are cleared, so setChoice() and setTableRow() set theirs after this
        // call.
        options[index] = null;
        columns[index] = null;
        // Resetting appearTime makes all the menu's text appear again from the start.
        appearTime = 0;
    }

    void setOption(int index, int value) {
        optionValues[index] = value;
    }

    void setLocked(int index, int value) {
        locked[index] = value;
    }

    void setItemStyle(int index, int style, int color) {
        itemStyles[index] = style;
        itemColors[index] = color;
    }

    /** Colour 0 fills nothing. */
    void setItemColor(int row, int color) {
        itemColors[row] = color;
    }

    void setTableRow(int row, int[] columns, int[] styles, String[] cells, Animation[] icons) {
        set(row, 1, null, null, null, -1);
        this.columns[row] = columns;
        cellStyles[row] = styles;
        this.cells[row] = cells;
        this.icons[row] = icons;
    }

    void setSoftKey(int command, int slot) {
        softKeys[slot] = command;
    }

    void layout(int width, int height) {
        this.width = width;
        this.height = height;
        innerWidth = width - 2 * MARGIN;
        headerHeight = 0;
        titleLines = null;
        if (titleImage != null) {
            headerHeight = titleImage.getHeight() + 2;
        } else if (title != null) {
            titleLines = wrap(title, titleFont, innerWidth);
            // The title gets 4 pixels beyond its lines and a title image 2; with neither, the
            // header is 0 high.
            headerHeight = titleLines.length * titleFont.lineHeight() + 4;
        }
        viewTop = headerHeight + MARGIN;
        viewHeight = height - viewTop - MARGIN;
        contentHeight = 0;
        for (int idx = 0; idx < count; ++idx) {
            // Items stack without gaps, each top counted from the start of the content.
            itemTops[idx] = contentHeight;
            contentHeight += itemHeights[idx] = measure(idx);
        }
        // The view may have changed size, so the scroll is clamped again.
        showCursor();
    }

    /** Wraps item idx into lines[idx] and returns its height, 0 when it shows nothing. */
    private int measure(int idx) {
        int size = 0;
        lines[idx] = null;
        if (itemFlags[idx] < 0) {
            return 0;
        }
        if (columns[idx] != null) {
            // Cells run row by row, columns[idx].length to a row.
            for (int row = 0; row < cells[idx].length / columns[idx].length; ++row) {
                size += rowHeight(idx, row);
            }
        } else {
            for (int n = 0; images[idx] != null && n < images[idx].length; ++n) {
                if (images[idx][n] != null) {
                    size += images[idx][n].getHeight();
                }
            }
            // A choice shows its text, a colon and the current option.
            String text = options[idx] == null ? texts[idx] : texts[idx] + ": " + options[idx][optionValues[idx]];
            int textHeight = 0;
            if (text != null) {
                // Text wraps in the width left beside the icon.
                lines[idx] = wrap(text, itemFont(idx), innerWidth - iconWidth(idx));
                textHeight = lines[idx].length * itemFont(idx).lineHeight();
            }
            // The icon counts as square, its width standing for its height.
            size += Math.max(textHeight, iconWidth(idx));
        }
        // Two pixels of padding are added; an item showing nothing stays 0 high, and paint() skips
        // it.
        return size == 0 ? 0 : size + 2;
    }

    /** Selectable items are laid out for the bold font of the cursor. */
    private TextFont itemFont(int idx) {
        return itemFlags[idx] == 0 ? boldFont : textFont;
    }

    /** Width of the item's icon with a gap after it, 0 without an image. */
    private int iconWidth(int idx) {
        Animation icon = icons[idx][0];
        return icon == null || icon.getWidth() == 0 ? 0 : icon.getWidth() + 2;
    }

    /** A table row is as high as its text and icons; 0 when it shows nothing. */
    private int rowHeight(int idx, int row) {
        int size = 0;
        for (int cell = row * columns[idx].length; cell < (row + 1) * columns[idx].length; ++cell) {
            if (icons[idx][cell] != null) {
                // Icons count as square here too.
                size = Math.max(size, icons[idx][cell].getWidth());
            }
            if (cells[idx][cell] != null) {
                size = Math.max(size, textFont.lineHeight());
            }
        }
        return size;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setTextSpeed(int speed) {
        this.speed = speed;
    }

    void restartText() {
        appearTime = 0;
    }

    void activate() {
        putSoftKeys();
        heldKey = 0;
        result = null;
        showCursor();
    }

    private void putSoftKeys() {
        MainCanvas.clearCommands();
        for (int slot = 0; slot < 2; ++slot) {
            if (softKeys[slot] != -1) {
                MainCanvas.showCommand(softKeys[slot], 0);
            }
        }
    }

    void setCursor(int index) {
        cursor = index;
        showCursor();
    }

    /** Scrolls a list so that the cursor item shows, and keeps the scroll within the content. */
    private void showCursor() {
        if (kind == 0 && cursor >= 0) {
            // A cursor item at 120 and 20 high, in a view 100 high scrolled to 0, scrolls to 40 so
            // its bottom meets the view's bottom; an item above the view scrolls up to its top.
            scroll = Math.max(Math.min(scroll, itemTops[cursor]), itemTops[cursor] + itemHeights[cursor] - viewHeight);
        }
        // Content shorter than the view always scrolls to 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - viewHeight));
    }

    int nextSelectable(int from) {
        return next(from, 1);
    }

    /** The next selectable item from from in direction dir, wrapping; from when there is none. */
    private int next(int from, int dir) {
        for (int n = 1; n <= count; ++n) {
            // Adding count before the second modulo keeps backward steps non-negative, so going up
            // from 0 among 5 items gives 4.
            int idx = ((from + dir * n) % count + count) % count;
            if (itemFlags[idx] == 0) {
                return idx;
            }
        }
        return from;
    }

    void handleInput(int keyCode, int action) {
        // On the first-start language list, every input makes tick() put the soft keys back.
        refreshSoftKeys = firstLanguageList;
        if (action == 3) {
            // Command id 0 selects the current item as the fire key does; any other command
            // becomes {0, id}.
            if (keyCode == 0) {
                select();
            } else {
                result = new int[]{0, keyCode};
            }
            return;
        }
        // A release or any other action stops the auto-repeat.
        heldKey = 0;
        if (action == 0) {
            int key = MainCanvas.numpadKey(keyCode);
            if (key == '5') {
                select();
            } else if (key == '2' || key == '8') {
                heldKey = key;
                holdTime = 0;
                move(key);
            }
        }
    }

    /** Up or down: the cursor of a list, wrapping, or the page by a line. */
    private void move(int key) {
        int dir = key == '8' ? 1 : -1;
        if (kind == 0) {
            cursor = next(cursor, dir);
        } else {
            // A page scrolls by one text line, and showCursor() keeps it within the content.
            scroll += dir * textFont.lineHeight();
        }
        showCursor();
    }

    /** The current item, when selectable and not locked, gives {1, action}; a choice moves on first. */
    private void select() {
        if (cursor >= 0 && cursor < count && itemFlags[cursor] == 0 && locked[cursor] == 0) {
            if (options[cursor] != null) {
                // A choice steps to its next option, wrapping, and is laid out again since its
                // text changed.
                optionValues[cursor] = (optionValues[cursor] + 1) % options[cursor].length;
                layout(width, height);
            }
            result = new int[]{1, actions[cursor]};
        }
    }

    void releaseKeys() {
        heldKey = 0;
    }

    int[] tick(int step) {
        for (int idx = 0; idx < count; ++idx) {
            for (int n = 0; icons[idx] != null && n < icons[idx].length; ++n) {
                if (icons[idx][n] != null) {
                    icons[idx][n].advance(step);
                }
            }
        }
        appearTime += step;
        // The first repeat comes 400 ms after the press, then one every 150 ms, because
        // subtracting 150 leaves 250.
        if (heldKey != 0 && (holdTime += step) >= 400) {
            holdTime -= 150;
            move(heldKey);
        }
        // DCCrash's loading bar takes the commands off the canvas, after the more-games page is made current too
        if (refreshSoftKeys || MainCanvas.commandIds.isEmpty()) {
            refreshSoftKeys = false;
            putSoftKeys();
        }
        // The result is given out once; later ticks return null until new input arrives.
        int[] pending = result;
        result = null;
        return pending;
    }

    void paint(Graphics gr, int x, int y) {
        // The caller's clip is saved and restored at the end, since clipRect only narrows it.
        int clipX = gr.getClipX();
        int clipY = gr.getClipY();
        int clipWidth = gr.getClipWidth();
        int clipHeight = gr.getClipHeight();
        gr.clipRect(x, y, width, height);
        if (framed) {
            gr.setColor(BOX);
            gr.fillRect(x, y, width, height);
            gr.setColor(BAR);
            gr.fillRect(x, y, width, headerHeight);
            gr.setColor(BORDER);
            gr.drawRect(x, y, width - 1, height - 1);
            for (int n = 0; n < 8; ++n) {
                int half = framePieces[n].getWidth() / 2;
                // The two strings give each of the eight pieces a column and a row factor: 0 is
                // the left or top edge, 1 the middle, 2 the right or bottom edge. Piece 0 sits top
                // left, 1 top right, 4 top middle and 6 left middle, each centred half its width
                // in from that edge.
                framePieces[n].draw(gr, x + half + ("02021102".charAt(n) - '0') * (width / 2 - half),
                        y + half + ("00220211".charAt(n) - '0') * (height / 2 - half));
            }
        }
        if (titleImage != null) {
            gr.drawImage(titleImage, x + width / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
        }
        for (int n = 0; titleLines != null && n < titleLines.length; ++n) {
            titleFont.draw(gr, titleLines[n], x + width / 2, y + 2 + n * titleFont.lineHeight(), Graphics.HCENTER | Graphics.TOP);
        }
        // Items are clipped to the view below the header.
        gr.clipRect(x, y + viewTop, width, viewHeight);
        // Text appears at speed characters per 100 ms, counted across the items in order: speed 5
        // after 1000 ms shows 50 characters.
        charsLeft = speed == 0 ? Integer.MAX_VALUE : appearTime * speed / 100;
        for (int idx = 0; idx < count; ++idx) {
            if (itemHeights[idx] > 0) {
                drawItem(gr, idx, x, y + viewTop + itemTops[idx] - scroll);
            }
        }
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
        // The scroll marks sit just outside the view but inside the box.
        gr.clipRect(x, y, width, height);
        if (scroll > 0) {
            drawMark(gr, upMark, x + width / 2, y + viewTop - 2, -1);
        }
        // A down mark shows while content lies below the view.
        if (scroll < contentHeight - viewHeight) {
            drawMark(gr, downMark, x + width / 2, y + viewTop + viewHeight + 2, 1);
        }
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws item idx with its top at top: colour or cursor bar, images, icon and text. */
    private void drawItem(Graphics gr, int idx, int x, int top) {
        int size = itemHeights[idx];
        // Only a list draws the cursor bar, which covers the item's colour.
        boolean current = kind == 0 && idx == cursor;
        if (itemColors[idx] != 0 || current) {
            gr.setColor(current ? BAR : itemColors[idx]);
            gr.fillRect(x + 2, top, width - 4, size);
        }
        int left = x + MARGIN;
        int y = top + 1;
        if (columns[idx] != null) {
            drawTable(gr, idx, left, y);
        } else {
            for (int n = 0; images[idx] != null && n < images[idx].length; ++n) {
                if (images[idx][n] != null) {
                    gr.drawImage(images[idx][n], x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += images[idx][n].getHeight();
                }
            }
            int iconWidth = iconWidth(idx);
            boolean centred = ((style | itemStyles[idx]) & 1) != 0;
            String[] text = lines[idx];
            int lineHeight = itemFont(idx).lineHeight();
            if (icons[idx][0] != null) {
                // The icon is centred in the taller of its text and its own width; in a centred
                // item with no text, it sits mid-width.
                icons[idx][0].draw(gr, text == null && centred ? left + innerWidth / 2 : left + iconWidth / 2,
                        y + Math.max(text == null ? 0 : text.length * lineHeight, iconWidth) / 2);
            }
            for (int n = 0; text != null && n < text.length; ++n) {
                // Only the current item is drawn bold, the font that layout measured selectable
                // items with.
                drawText(gr, current ? boldFont : textFont, text[n],
                        centred ? left + (innerWidth + iconWidth) / 2 : left + iconWidth, y + n * lineHeight,
                        centred ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
            }
            if (optionImages[idx] != null && optionImages[idx][optionValues[idx]] != null) {
                // The current option's image sits at the right edge.
                gr.drawImage(optionImages[idx][optionValues[idx]], left + innerWidth, y, Graphics.RIGHT | Graphics.TOP);
            }
        }
        // a locked item is greyed by lines of the box colour over every other row
        gr.setColor(BOX);
        for (int row = 0; locked[idx] != 0 && row < size; row += 2) {
            gr.drawLine(x + 2, top + row, x + width - 3, top + row);
        }
    }

    /** Draws a table item: a column of -1 as wide as its widest icon, the others by percent. */
    private void drawTable(Graphics gr, int idx, int left, int y) {
        int[] cols = columns[idx];
        int[] widths = new int[cols.length];
        int rest = innerWidth;
        for (int col = 0; col < cols.length; ++col) {
            // Only columns of -1 scan their cells, every cols.length-th one, for the widest icon.
            for (int cell = col; cols[col] == -1 && cell < cells[idx].length; cell += cols.length) {
                if (icons[idx][cell] != null) {
                    widths[col] = Math.max(widths[col], icons[idx][cell].getWidth());
                }
            }
            rest -= widths[col];
        }
        for (int col = 0; col < cols.length; ++col) {
            if (cols[col] > 0) {
                // Percent columns share what the icon columns leave: 100 pixels with {-1, 50, 50}
                // and a 16-pixel icon give 16, 42 and 42, and a column of 0 gets no width.
                widths[col] = cols[col] * rest / 100;
            }
        }
        for (int row = 0; row < cells[idx].length / cols.length; ++row) {
            int rowSize = rowHeight(idx, row);
            int cellX = left;
            for (int col = 0; col < cols.length; ++col) {
                int cell = row * cols.length + col;
                int iconWidth = 0;
                if (icons[idx][cell] != null) {
                    iconWidth = icons[idx][cell].getWidth();
                    icons[idx][cell].draw(gr, cellX + iconWidth / 2, y + rowSize / 2);
                }
                if (cells[idx][cell] != null) {
                    boolean centred = (cellStyles[idx][cell] & 1) != 0;
                    // Centred text centres in the cell's space right of its icon; all text is
                    // centred vertically in the row.
                    drawText(gr, textFont, cells[idx][cell], centred ? cellX + (widths[col] + iconWidth) / 2 : cellX + iconWidth,
                            y + (rowSize - textFont.lineHeight()) / 2, centred ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
                }
                cellX += widths[col];
            }
            y += rowSize;
        }
    }

    /** Draws as much of text as has appeared. */
    private void drawText(Graphics gr, TextFont font, String text, int x, int y, int anchor) {
        font.draw(gr, text.substring(0, Math.max(0, Math.min(text.length(), charsLeft))), x, y, anchor);
        // The whole length is counted even when the text is cut, so charsLeft goes negative and
        // the following texts draw nothing until more time passes.
        charsLeft -= text.length();
    }

    /** A scroll mark, or a small triangle pointing dir (-1 up, 1 down) when it has no image. */
    private void drawMark(Graphics gr, Animation mark, int x, int y, int dir) {
        if (mark.getWidth() > 0) {
            mark.draw(gr, x, y);
        } else {
            gr.setColor(framed ? BAR : 0xFFFFFF);
            // The apex lies 2 pixels toward dir and the base 4 pixels to either side, in the
            // header colour on a framed box or white without one.
            gr.fillTriangle(x, y + 2 * dir, x - 4, y - 2 * dir, x + 4, y - 2 * dir);
        }
    }
}
