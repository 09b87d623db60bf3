/**
 * Challenge-mode tables. Cards are numbered from 1; each card plays the level of its value, and
 * levels 0 to 11 are the four courses' holes, three each. Ranges are first and last card, both
 * included: each difficulty has a pile of five cards.
 */
public final class LevelData {
    /**
     * After each course's three holes its first hole comes again, in line with the four-card
     * sprite ranges; the last course has only three cards.
     */
    public static final int[] cardValues = { 0, 1, 2, 0, 3, 4, 5, 3, 6, 7, 8, 6, 9, 10, 11 };
    public static final int[] mode0Range = { 1, 5 };
    public static final int[] mode1Range = { 6, 10 };
    public static final int[] mode2Range = { 11, 15 };
    /** The cards of each course's theme, 1 to 4, which pick the card's picture and music. */
    public static final int[] spriteRange1 = { 1, 4 };
    public static final int[] spriteRange2 = { 5, 8 };
    public static final int[] spriteRange3 = { 9, 12 };
    public static final int[] spriteRange4 = { 13, 15 };
}
