/*
 * Checks how resource data becomes drawable images on the headless MIDP: a frame set painted
 * through a player onto a filled image, a palette picture turned into images at two scales, and a
 * sprite's frame commands, rects, width and duration as read back. Pixels are read back as ARGB
 * ints, so a transparent pixel shows as alpha 0 or as the background under it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void setUp() {
        // The emulator is set up first, so that loading the palettes and the later Image calls
        // have a device behind them.
        MidpTestSupport.init();
        ResourceText.loadPalettes();
    }

    private static int[] pixels(Image image, int x, int y, int w, int h) {
        // Reads a w by h block from (x, y) row by row with scan length w; for example, (2, 1, 7,
        // 1) gives row 1 from x 2 through 8.
        int[] out = new int[w * h];
        image.getRGB(out, 0, w, x, y, w, h);
        return out;
    }

    @Test
    public void drawsAFrameSetThroughAnAnimationPlayer() {
        AnimationPlayer player = new AnimationPlayer(900001);
        while (ResourceText.getPendingCount() > 0) ResourceText.loadNextPending();
        Image screen = Image.createImage(12, 6);
        Graphics g = screen.getGraphics();
        // A green fill makes any pixel the frame leaves untouched read 0xFF00FF00.
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 12, 6);
        player.paintAt(g, 2, 1);
        int[] row = pixels(screen, 2, 1, 7, 1);
        // The picture's transparent index leaves the background; the fill rectangle follows it.
        assertEquals(0xFF00FF00, row[0]);
        assertEquals(0xFFFFFFFF, row[1]);
        assertEquals(0xFFFF0000, row[2]);
        assertEquals(0xFF00FF00, row[3]);
        assertEquals(0xFF0000FF, row[4]);
        assertEquals(0xFF0000FF, row[5]);
        assertEquals(0xFF00FF00, row[6]);
    }

    @Test
    public void turnsAPalettePictureIntoAnImage() {
        int[] slot = new int[2];
        ResourceText.enqueueImage(900002, 0, 0, 1, true, slot);
        // The call reports through the two-element slot array, and slot[0] is the index that
        // getPictureAt takes.
        Image plain = ResourceText.getPictureAt(slot[0]).image;
        assertEquals(3, plain.getWidth());
        int[] p = pixels(plain, 0, 0, 3, 2);
        // The shift keeps only the alpha byte, so 0 means a fully transparent pixel.
        assertEquals(0, p[0] >>> 24);
        assertEquals(0xFFFFFFFF, p[1]);
        assertEquals(0xFFFF0000, p[2]);
        assertEquals(0xFFFF0000, p[3]);
        assertEquals(0, p[5] >>> 24);

        // A scaled picture is encoded with checksums of its own; a palette picture's flip is left
        // to drawing.
        ResourceText.enqueueImage(900002, 0, 1, 2, true, slot);
        assertEquals(1, slot[1]);
        Image big = ResourceText.getPictureAt(slot[0]).image;
        // Passing 2 instead of 1 as the fourth argument doubles the 3 by 2 picture to 6 by 4.
        assertEquals(6, big.getWidth());
        assertEquals(4, big.getHeight());
        // Each source pixel spans two columns when doubled, so columns 2 and 5 repeat the plain
        // picture's white and red pixels.
        int[] q = pixels(big, 0, 1, 6, 1);
        assertEquals(0, q[1] >>> 24);
        assertEquals(0xFFFFFFFF, q[2]);
        assertEquals(0xFFFF0000, q[5]);
    }

    @Test
    public void loadsFrameCommandsAndRects() {
        FrameSet set = ResourceText.getSprite(900001, true);
        assertEquals(2, set.getFrameCount());
        assertEquals(set.getFrame(0), set.getFrame(1));
        int[][] commands = set.getFrame(0).getCommands();
        // The first value of each command gives its kind.
        assertEquals(4, commands.length);
        assertEquals(1, commands[0][0]);
        assertEquals(3, commands[1][0]);
        assertEquals(0xFF0000FF, commands[1][1]);
        assertEquals(4, commands[1][2]);
        assertEquals(2, commands[1][4]);
        // An outline's size reads unsigned, a line's end point signed.
        assertEquals(200, commands[2][4]);
        assertEquals(-3, commands[3][4]);
        Rect rect = set.getFrame(0).findFrame(0);
        assertEquals(6, rect.width);
        assertEquals(2, rect.height);
        assertEquals(6, set.getWidth());
        assertEquals(200, set.getTotalDuration());
    }
}
