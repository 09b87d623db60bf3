/*
 * Pins down plain numeric and text behaviour with direct assertions; only the wrapping test needs
 * MIDP set up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the game's code leans on: its trigonometry, text patterns and line breaks. */
public class RulesTest {
    @Test
    public void anglesTurnInOneThousandTwentyFourStepsAndRootsRoundDown() {
        assertEquals(1024, FixedMath.cos(0));
        assertEquals(0, FixedMath.cos(256));
        assertEquals(-1024, FixedMath.cos(512));
        assertEquals(1024, FixedMath.sin(256));
        assertEquals(FixedMath.cos(100), FixedMath.cos(100 + 1024));
        // The aim search needs cosines that never rise over the first half turn.
        for (int a = 1; a <= 512; a++) {
            assertEquals(true, FixedMath.cosTable[a] <= FixedMath.cosTable[a - 1]);
        }
        // 35 lies between 25 and 36, so its root rounds down to 5, and a negative input gives 0.
        assertEquals(5, FixedMath.sqrt(35));
        assertEquals(6, FixedMath.sqrt(36));
        assertEquals(0, FixedMath.sqrt(-4));
        // With 0 as its third argument, the blend gives back the first colour unchanged.
        assertEquals(0x102030, FixedMath.blend(0x102030, 0xFFFFFF, 0, 7));
        assertEquals(0x807F7F, FixedMath.blend(0xFF0000, 0x00FFFF, 2, 1));
    }

    @Test
    public void patternsTakeTheirValuesInOrderAndANullPatternStaysNull() {
        assertEquals("Hole 2 of 3", Display.format("Hole %1 of %2", new String[] { "2", "3" }));
        // The "%" after "%1" stays literal, and "%3" has no value, so it is kept as written.
        assertEquals("50% %3", Display.format("%1% %3", new String[] { "50" }));
        assertNull(Display.format(null, new String[] { "1" }));
    }

    @Test
    public void moneyShowsItsLowestSixDigitsWithoutItsSign() {
        // The lowest six digits of 1234567 are 234567, with index 0 the highest of them: 2, then
        // up to 7.
        DcChallengeScreen.setMoneyDigits(-1234567);
        for (int i = 0; i < 6; i++) {
            assertEquals(i + 2, DcChallengeScreen.getMoneyDigit(i));
        }
    }

    @Test
    public void textBreaksAtBackslashNAndBetweenWordsThatDoNotFit() throws Exception {
        MidpTestSupport.init();
        Font2 font = new Font2(null, null, null, 0, -1);
        // Each "\\n" in the source is a backslash then n, so two in a row leave an empty line.
        assertArrayEquals(new String[] { "a", "", "b" }, PageView.wrapText("a\\n\\nb", font, 1000));
        // One pixel beyond the width of "one two" keeps that pair on a line and sends "three" to
        // the next.
        String[] lines = PageView.wrapText("one two three", font, font.stringWidth("one two") + 1);
        assertArrayEquals(new String[] { "one two", "three" }, lines);
    }
}
