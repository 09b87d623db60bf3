/*
 * Keeps one page of rows in parallel per-row arrays, where a row's index is its place from top to
 * bottom. init sizes the arrays, the add and set methods fill rows, and setBounds, measure,
 * measureHeight and layout wrap each row's label and record its rectangle and the content height.
 * handleKey turns keys into moves, value changes or a fire, and these leave one pending row and
 * command pair that getAction hands out once. paint draws the title, rows, highlight, arrows and
 * scrollbar, all shifted up by the scroll offset. init must run before any row is added.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, form or text page: a title and rows placed by index. Type 0 rows are selectable, type 1
 * rows are text, and choice and slider rows change their value with left and right. Text breaks at
 * the two characters backslash and n, and wraps to the page's width.
 */
public final class PageView {
    /**
     * Row types stored in types; 0 is a plain selectable row and -1, set by init, an unused row
     * that takes no space and is never drawn.
     */
    private static final int TEXT = 1, CHOICE = 2, SLIDER = 3, SLOTS = 4;
    /**
     * Padding around the content, below the title, inside the highlight and at each side of the
     * wrap width.
     */
    private static final int MARGIN = 4;

    /**
     * Fallback fonts for pages without their own: highlightLabel for the title and the selected
     * row, optionLabel for the other rows and for measuring.
     */
    public static Font2 highlightLabel, hintLabel, optionLabel;
    /**
     * Drawn at the two sides of the selected choice row; leftHeight plus rightHeight is added to a
     * choice row's measured width to leave room for them.
     */
    public static AnimationPlayer leftPlayer, rightPlayer;
    public static int leftHeight, rightHeight;

    public int itemCount;
    /**
     * A choice row's index into its choices, or a slider row's value.
     */
    public int[] itemValues;
    /**
     * Per row, alternating on and off durations in the units of update's delta; a row without them
     * counts as always on in blinkOn.
     */
    public int[][] itemDelays;
    public Font2[] itemFonts;
    public int[] itemHeights;
    public AnimationPlayer[] itemAnimations, choiceAnimations;
    /** Left, top, right and bottom of each row within the content. */
    public int[] itemRects;
    /**
     * -1 means no row is selected, and then move scrolls instead.
     */
    public int selectedItem = -1;
    /** The commands of the page's own two actions: fire or the left soft key, and the right one. */
    public int[] actions = new int[2];
    public int[] settings = new int[4];
    public boolean hasTitleAnimation, hideTitle, showHeader, centered, hasScrollbar, animated, pendingRedraw;
    public AnimationPlayer titleAnimation;
    public int titleWidth, titleMargin, style, contentWidth, contentInset;
    public int x, y, width, height, offsetX, offsetY;

    /**
     * With 1, content shorter than the page is centred vertically in paint.
     */
    private int layout;
    /**
     * commands holds what each row reports when fired or changed, ranges a slider's maximum, and
     * delayTimes the time each blinking row has run.
     */
    private int[] types, commands, ranges, delayTimes;
    private String[] texts;
    /**
     * The wrapped lines of each row's label from the last layout pass, which paint draws.
     */
    private String[][] choices, lines;
    private Image[][] icons;
    private AnimationPlayer[][] slots;
    private String title;
    private Image titleImage;
    private Font2 titleFont, itemFont, selectedFont;
    /**
     * scroll is subtracted from every drawn y; it stays between 0 and contentHeight minus height.
     */
    private int contentHeight, scroll;
    /**
     * The row and command waiting for getAction; a row of -1 means one of the page's own actions.
     */
    private int[] pending;

    /**
     * Replaces every per-row array, so any rows added before are lost.
     */
    public final void init(int columns, int itemCount, int layout) {
        this.layout = layout;
        this.itemCount = itemCount;
        itemValues = new int[itemCount];
        itemHeights = new int[itemCount];
        itemAnimations = new AnimationPlayer[itemCount];
        choiceAnimations = new AnimationPlayer[itemCount];
        itemRects = new int[itemCount * 4];
        types = new int[itemCount];
        commands = new int[itemCount];
        ranges = new int[itemCount];
        delayTimes = new int[itemCount];
        texts = new String[itemCount];
        choices = new String[itemCount][];
        lines = new String[itemCount][];
        icons = new Image[itemCount][];
        slots = new AnimationPlayer[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            types[i] = -1;
        }
    }

    /** Styles 4 and 5 are popups drawn in a box of their own. */
    public final void setLayout(int style) {
        this.style = style;
    }

    public final void setTitle(String title, Image image, int style) {
        this.title = title;
        this.titleImage = image;
        // The title is hidden only when neither text nor image is given.
        hideTitle = title == null && image == null;
    }

    public final void setFonts(Font2 title, Font2 item, Font2 selected) {
        titleFont = title;
        itemFont = item;
        selectedFont = selected;
    }

    public final void setDefaultItem(int index) {
        selectedItem = index;
    }

    /**
     * The first type 0 row takes the selection, and a later one takes it over only from a row that
     * is no longer type 0. For example a choice row 0 and then an item row 1 leave row 1 selected,
     * because addChoiceItem turns row 0 into a choice after selecting it.
     */
    public final void addItem(int index, int type, String text, Image[] icons, int command) {
        types[index] = type;
        texts[index] = text;
        this.icons[index] = icons;
        commands[index] = command;
        if (type == 0 && (selectedItem < 0 || types[selectedItem] != 0)) {
            selectedItem = index;
        }
    }

    public final void addItem(int index, int type, String text, AnimationPlayer animation, int command) {
        addItem(index, type, text, (Image[]) null, command);
        itemAnimations[index] = animation;
        // Once any row has an animation the page stays marked as animated.
        animated = animated || animation != null;
    }

    public final void addChoiceItem(int index, String text, Image[] icons, String[] choices, Image[] choiceIcons, int command) {
        addItem(index, 0, text, icons, command);
        types[index] = CHOICE;
        this.choices[index] = choices;
    }

    /**
     * The value is not clamped here; change keeps it between 0 and range.
     */
    public final void addSliderItem(int index, String text, Image[] icons, int value, int range, int command) {
        addItem(index, 0, text, icons, command);
        types[index] = SLIDER;
        itemValues[index] = value;
        ranges[index] = range;
    }

    /** A row of icons, one per animation. */
    public final void setSlots(int index, int[] values, int[] counts, Image[] icons, AnimationPlayer[] animations) {
        // Type 4 is not selectable by move, and layoutRows and paint size the row from the first
        // animation, so the array must not be empty.
        addItem(index, SLOTS, null, icons, 0);
        slots[index] = animations;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Lays out at once so that contentHeight and the rects match the new size.
        layoutRows(width, height);
    }

    /** True while the content is taller than the page. */
    public final boolean isOverflowing() {
        return contentHeight > height;
    }

    /** The height the content needs at that width, at most maxHeight. */
    public final int measureHeight(int width, int maxHeight) {
        layoutRows(width, maxHeight);
        return Math.min(contentHeight, maxHeight);
    }

    /** Lays the rows out at that width and takes the size they need, up to maxHeight. */
    public final void measure(int width, int maxHeight, boolean wrap) {
        layoutRows(width, maxHeight);
        this.width = width;
        this.height = Math.min(contentHeight, maxHeight);
    }

    /**
     * A row's height is its wrapped lines times the font height, plus its animation's height,
     * raised to its slots' height and then to itemHeights. With no title, font height 10 and two
     * one-line rows, rows span 4 to 14 and 14 to 24 and contentHeight is 28. Lines are measured
     * with the unselected font.
     */
    private void layoutRows(int width, int maxHeight) {
        Font2 font = font(-1);
        int inner = Math.max(1, width - 2 * MARGIN);
        int top = MARGIN;
        titleWidth = 0;
        titleMargin = MARGIN;
        if (!hideTitle && title != null) {
            titleWidth = titleFont().stringWidth(title);
            top += titleFont().getHeight() + MARGIN;
        }
        int maxRight = 0;
        for (int i = 0; i < itemCount; i++) {
            int h = 0, w = 0;
            if (types[i] != -1) {
                String text = label(i);
                lines[i] = text == null ? new String[0] : wrapText(text, font, inner);
                h = lines[i].length * font.getHeight();
                for (int l = 0; l < lines[i].length; l++) {
                    w = Math.max(w, font.stringWidth(lines[i][l]));
                }
                if (itemAnimations[i] != null) {
                    h += itemAnimations[i].getHeight();
                    w = Math.max(w, itemAnimations[i].getWidth());
                }
                if (slots[i] != null) {
                    h = Math.max(h, slots[i][0].getHeight());
                    w = Math.max(w, slots[i].length * (slots[i][0].getWidth() + 2));
                }
                if (types[i] == CHOICE) {
                    w += leftHeight + rightHeight;
                }
                // itemHeights acts as a minimum height for the row.
                h = Math.max(h, itemHeights[i]);
            }
            itemRects[i * 4] = MARGIN;
            itemRects[i * 4 + 1] = top;
            itemRects[i * 4 + 2] = w;
            itemRects[i * 4 + 3] = top + h;
            maxRight = Math.max(maxRight, w);
            top += h;
        }
        contentHeight = top + MARGIN;
        contentInset = maxRight;
        contentWidth = maxRight + 2 * MARGIN;
        hasScrollbar = contentHeight > maxHeight;
    }

    /** Any height up to the content's. */
    public final void layout() {
        // Wrapping runs again because choice and slider labels contain their values.
        layoutRows(width, height);
        scrollToSelection();
    }

    public final void activate() {
        pending = null;
        scroll = 0;
        layout();
    }

    /**
     * A selection survives only on a type 0 row.
     */
    public final void reset() {
        pending = null;
        scroll = 0;
        if (selectedItem >= 0 && types[selectedItem] != 0) {
            selectedItem = -1;
        }
    }

    public final void restartAnimation() {
        for (int i = 0; i < itemCount; i++) {
            if (itemAnimations[i] != null) {
                itemAnimations[i].restart(0);
            }
        }
    }

    public final void update(int delta) {
        for (int i = 0; i < itemCount; i++) {
            if (itemAnimations[i] != null) {
                itemAnimations[i].advance(delta);
            }
            if (itemDelays != null && itemDelays[i] != null) {
                delayTimes[i] += delta;
            }
        }
        if (titleAnimation != null) {
            titleAnimation.advance(delta);
        }
    }

    /** Updates the page, and returns the action chosen since last time: its row and command. */
    public final int[] getAction(int delta) {
        update(delta);
        int[] chosen = pending;
        pending = null;
        return chosen;
    }

    /** Type 0 is a key press, 1 a release and 3 a soft-key command. */
    public final void handleKey(int key, int type) {
        // Key 1 always fires; a command equal to actions[0] fires too, and one equal to actions[1]
        // posts it with row -1. A command of 0 never matches an action.
        if (type == 3) {
            if (key == 1 || key == actions[0] && key != 0) {
                fire();
            } else if (key == actions[1] && key != 0) {
                pending = new int[] { -1, key };
            }
            return;
        }
        if (type != 0) {
            return;
        }
        // Codes 50 and 56 move by -1 and +1, 52 and 54 change by -1 and +1, and 53 fires.
        int action = Display.getGameAction(key);
        if (action == 50 || action == 56) {
            move(action == 50 ? -1 : 1);
        } else if (action == 52 || action == 54) {
            change(action == 52 ? -1 : 1);
        } else if (action == 53) {
            fire();
        }
    }

    /** Moves the selection to the next selectable row, wrapping at the ends; a page without one scrolls. */
    public final void move(int step) {
        if (selectedItem < 0) {
            // Scrolls by one line, clamped. With contentHeight 100, height 80, scroll 15 and a 10
            // pixel font, a step of 1 gives 25, clamped to 20.
            scroll = Math.max(0, Math.min(contentHeight - height, scroll + step * font(-1).getHeight()));
            return;
        }
        for (int n = 1; n <= itemCount; n++) {
            // Wraps both ways: with 3 rows, selection 0 and step -1, n = 1 gives ((0 - 1) % 3 + 3)
            // % 3 = 2. With no other selectable row the selection stays as it was.
            int i = ((selectedItem + n * step) % itemCount + itemCount) % itemCount;
            if (types[i] == 0 || types[i] == CHOICE || types[i] == SLIDER) {
                selectedItem = i;
                break;
            }
        }
        scrollToSelection();
    }

    private void change(int step) {
        int i = selectedItem;
        if (i < 0 || (types[i] != CHOICE && types[i] != SLIDER)) {
            return;
        }
        int count = types[i] == CHOICE ? choices[i].length : ranges[i] + 1;
        // Choices wrap and sliders clamp: 3 choices at 2 plus 1 gives 0, while range 5 at 5 plus 1
        // stays 5. Each step posts the row and its command.
        itemValues[i] = types[i] == CHOICE ? (itemValues[i] + step + count) % count
                : Math.max(0, Math.min(count - 1, itemValues[i] + step));
        pending = new int[] { i, commands[i] };
        layout();
    }

    private void fire() {
        // A choice row cycles forward on fire; text rows and no selection fall through to the
        // page's first action.
        if (selectedItem >= 0 && types[selectedItem] != TEXT) {
            if (types[selectedItem] == CHOICE) {
                change(1);
            } else {
                pending = new int[] { selectedItem, commands[selectedItem] };
            }
        } else if (actions[0] != 0) {
            pending = new int[] { -1, actions[0] };
        }
    }

    /**
     * With top 60, bottom 70, height 50 and scroll 0, the view is 42 and the bottom overshoots, so
     * scroll becomes 70 minus 42, that is 28.
     */
    private void scrollToSelection() {
        int view = height - 2 * MARGIN;
        if (selectedItem < 0 || contentHeight <= height) {
            scroll = 0;
            return;
        }
        int top = itemRects[selectedItem * 4 + 1], bottom = itemRects[selectedItem * 4 + 3];
        if (top - scroll < MARGIN) {
            scroll = top - MARGIN;
        } else if (bottom - scroll > view) {
            scroll = bottom - view;
        }
    }

    public final void paint(Graphics g) {
        paint(g, x, y);
    }

    public final void paint(Graphics g, int px, int py) {
        // The caller's clip is saved here and restored at the end, since clipRect only narrows it.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if (style == 4 || style == 5) {
            g.setColor(0xFFFFFF);
            g.fillRect(px, py, width, height);
            g.setColor(0);
            g.drawRect(px, py, width - 1, height - 1);
        }
        g.clipRect(px, py, width, height);
        if (layout == 1 && contentHeight < height) {
            // Only shifts when the content fits, so a scrolling page never moves.
            py += (height - contentHeight) >> 1;
        }
        int center = px + (width >> 1);
        if (!hideTitle) {
            if (titleImage != null) {
                g.drawImage(titleImage, center, py + MARGIN - scroll, Graphics.TOP | Graphics.HCENTER);
            } else if (title != null) {
                titleFont().drawString(g, title, center, py + MARGIN - scroll, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (titleAnimation != null) {
            titleAnimation.paintAt(g, center, py + MARGIN - scroll);
        }
        for (int i = 0; i < itemCount; i++) {
            if (types[i] == -1) {
                continue;
            }
            int top = py + itemRects[i * 4 + 1] - scroll;
            Font2 font = font(i);
            if (i == selectedItem && types[i] != TEXT) {
                g.setColor(0xC0C0C0);
                // The highlight spans the page width inside the margins and the row's full height;
                // rows themselves are drawn centred, not at their rect's left.
                g.fillRect(px + MARGIN, top, width - 2 * MARGIN, itemRects[i * 4 + 3] - itemRects[i * 4 + 1]);
            }
            for (int l = 0; l < lines[i].length; l++) {
                font.drawString(g, lines[i][l], center, top + l * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            int below = top + lines[i].length * font.getHeight();
            if (itemAnimations[i] != null) {
                itemAnimations[i].paintAt(g, center, below);
            }
            if (slots[i] != null) {
                int step = slots[i][0].getWidth() + 2;
                for (int s = 0; s < slots[i].length; s++) {
                    // The icons are centred as a group: they start half their total width left of
                    // the centre.
                    slots[i][s].paintAt(g, center - (slots[i].length * step >> 1) + s * step, top);
                }
            }
            if (types[i] == CHOICE && i == selectedItem && leftPlayer != null) {
                leftPlayer.paintAt(g, px + MARGIN, top);
                rightPlayer.paintAt(g, px + width - MARGIN, top);
            }
        }
        if (hasScrollbar && contentHeight > 0) {
            g.setColor(0x808080);
            // The thumb's position and length scale with the page: height 80, content 160 and
            // scroll 40 give a thumb at 20, 40 long.
            g.fillRect(px + width - 3, py + scroll * height / contentHeight, 2, height * height / contentHeight);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void dispose() {
        titleAnimation = null;
        itemAnimations = choiceAnimations = null;
        // With itemCount at 0 every row loop skips its rows.
        itemCount = 0;
    }

    private String label(int i) {
        String text = texts[i];
        if (types[i] == CHOICE) {
            // A choice label reads the text, a space and the chosen option, or only the option
            // when the text is null; a slider reads like text 3/5.
            text = (text == null ? "" : text + " ") + choices[i][itemValues[i]];
        } else if (types[i] == SLIDER) {
            text = (text == null ? "" : text + " ") + itemValues[i] + "/" + ranges[i];
        }
        return text;
    }

    private Font2 titleFont() {
        return titleFont != null ? titleFont : highlightLabel;
    }

    /** The font of row i: the selected font for the selected row, or the row's own when it blinks. */
    private Font2 font(int i) {
        // A negative index asks for the base row font, which layout and scrolling use.
        Font2 font = itemFont != null ? itemFont : optionLabel;
        if (i < 0) {
            return font;
        }
        if (itemFonts != null && itemFonts[i] != null && blinkOn(i)) {
            return itemFonts[i];
        }
        if (i == selectedItem && types[i] != TEXT) {
            return selectedFont != null ? selectedFont : highlightLabel;
        }
        return font;
    }

    /**
     * Gives the blink phase: delays of 300 and 200 sum to 500, and a run time of 850 leaves 350,
     * which passes the first delay and stops 50 into the second, phase 1, so the row is off.
     */
    private boolean blinkOn(int i) {
        if (itemDelays == null || itemDelays[i] == null) {
            return true;
        }
        int[] delays = itemDelays[i];
        int total = 0;
        for (int d = 0; d < delays.length; d++) {
            total += delays[d];
        }
        int t = delayTimes[i] % total;
        int phase = 0;
        while (t >= delays[phase]) {
            t -= delays[phase++];
        }
        return (phase & 1) == 0;
    }

    /** Breaks text at backslash-n and between words so that each line fits maxWidth. */
    public static String[] wrapText(String text, Font2 font, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int word = 0;
            while (word <= paragraph.length()) {
                int space = paragraph.indexOf(' ', word);
                String next = paragraph.substring(word, space < 0 ? paragraph.length() : space);
                String joined = line.length() == 0 ? next : line + " " + next;
                // The first word of a line is always kept, so a word wider than maxWidth gets a
                // line of its own without being broken.
                if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
                    out.addElement(line);
                    line = next;
                } else {
                    line = joined;
                }
                // Past the last word the index jumps beyond the end, which ends the loop.
                word = space < 0 ? paragraph.length() + 1 : space + 1;
            }
            out.addElement(line);
            if (end < 0) {
                break;
            }
            // Skips both characters of the break.
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
