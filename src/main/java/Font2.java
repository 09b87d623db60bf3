import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a glyph image, or with a system font when there is no image. The glyph image
 * is one row of equal cells, one per character of the char map, in its order.
 */
public final class Font2 {
    private final Image glyphs;
    private final String charMap;
    private final Font font;
    private final int color;
    private final int outline;
    private final int cellWidth;

    /**
     * color is the system font's colour; outline is the colour drawn around its letters, -1 for
     * none.
     */
    public Font2(Image glyphs, String charMap, Font font, int color, int outline) throws IOException {
        // cellWidth divides by the char map's length, so a glyph image needs a non-empty map.
        if (glyphs != null && (charMap == null || charMap.length() == 0)) {
            throw new IOException("glyph image without a char map");
        }
        this.glyphs = glyphs;
        this.charMap = charMap;
        this.font = font != null ? font : Font.getDefaultFont();
        this.color = color;
        this.outline = outline;
        // For example, a 160-pixel image with a 32-character map gives cells 5 wide; pixels left
        // over by the division are never drawn.
        this.cellWidth = glyphs == null ? 0 : glyphs.getWidth() / charMap.length();
    }

    public final int getHeight() {
        // The outline adds 2 pixels because it is drawn at offsets 0 to 2.
        return glyphs != null ? glyphs.getHeight() : font.getHeight() + (outline == -1 ? 0 : 2);
    }

    public final int getAscent() {
        return glyphs != null ? glyphs.getHeight() : font.getBaselinePosition();
    }

    public final int charWidth(char c) {
        return glyphs != null ? cellWidth : font.charWidth(c) + (outline == -1 ? 0 : 1);
    }

    public final int stringWidth(String s) {
        if (glyphs != null) {
            return s.length() * cellWidth;
        }
        return font.stringWidth(s) + (outline == -1 ? 0 : 2);
    }

    /** Anchors: LEFT, HCENTER or RIGHT with TOP. */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // Only the horizontal part of the anchor is used; text is always drawn from its top.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        // Glyph images ignore color and outline.
        if (glyphs != null) {
            for (int i = 0; i < s.length(); i++) {
                // A character missing from the map is skipped but still takes its cell, so the
                // width drawn matches stringWidth.
                int cell = charMap.indexOf(s.charAt(i));
                if (cell >= 0) {
                    g.drawRegion(glyphs, cell * cellWidth, 0, cellWidth, glyphs.getHeight(), 0, x + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            // The outline colour is drawn at nine offsets in a 3 by 3 square, then the text goes
            // at 1, 1 in its middle.
            for (int dx = 0; dx <= 2; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    g.drawString(s, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                }
            }
            x++;
            y++;
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
