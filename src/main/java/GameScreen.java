import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Normal mode: the course and mode select, the round it starts and its results, and the tiers
 * that rounds unlock. Course c's holes are the levels c * 3 to c * 3 + 2. Modes 1 and 2 are open
 * from the start; tiers 2, 3 and 4 open modes 3, 4 and 5. The first round reaches tier 1, and each
 * later round rated 3 or more reaches the next.
 */
public final class GameScreen {
    private static final int COURSES = 4, HOLES = 3, COURSE_TEXTS = 162, MODE_TEXTS = 112;
    /** Seconds per hole in time attack. */
    private static final int SECONDS = 50;

    private static DcChallengeScreen screen;
    private static Font2 titleFont, menuFont;
    private static PageView[] pages;

    private static int tier;
    /**
     * Each entry is a hole's best rating, 0 to 5, kept across rounds and saved as one byte.
     */
    private static int[][] bestRatings = new int[COURSES][HOLES];
    private static boolean restartRequested;

    private static int course, mode = 1, hole;
    private static int[] ratings = new int[HOLES];
    private static int holeResult = -1, roundRating, totalPar;
    private static boolean unlockPending, debug, startPressed, backPressed;

    /**
     * Reads in the exact order save writes: tier, the twelve best ratings course by course, then
     * the restart flag.
     */
    public static StateStream load(StateStream in) {
        tier = in.readInt();
        for (int c = 0; c < COURSES; c++) {
            for (int h = 0; h < HOLES; h++) {
                bestRatings[c][h] = in.readByte();
            }
        }
        restartRequested = in.readBoolean();
        return in;
    }

    public static StateStream save(StateStream out) {
        out.writeInt(tier);
        for (int c = 0; c < COURSES; c++) {
            for (int h = 0; h < HOLES; h++) {
                out.writeByte(bestRatings[c][h]);
            }
        }
        out.writeBoolean(restartRequested);
        return out;
    }

    /**
     * Progress and the chosen mode are cleared first, so the stream receives the reset values.
     */
    public static StateStream saveReset(StateStream out) {
        tier = 0;
        bestRatings = new int[COURSES][HOLES];
        restartRequested = false;
        mode = 1;
        return save(out);
    }

    /** Load steps from base on: 0 keeps the screen and fonts, 1 to 4 build the course pages, 5 shows them. */
    public static void initLevel(int base, int index, Font2 title, Font2 menu, DcChallengeScreen dcs) {
        // Steps are counted from base, so this screen's load can sit anywhere in a longer
        // sequence.
        int step = index - base;
        if (step == 0) {
            screen = dcs;
            titleFont = title;
            menuFont = menu;
            pages = new PageView[COURSES];
        } else if (step >= 1 && step <= COURSES) {
            int c = step - 1;
            PageView page = new PageView();
            page.init(1, HOLES, 1);
            page.setTitle(Display.getString(COURSE_TEXTS + c), (Image) null, 0);
            for (int h = 0; h < HOLES; h++) {
                String line = Display.format(Display.getString(142), new String[] { "" + (h + 1), "" + HOLES });
                // One star per rating point: a rating of 3 takes substring(2), "***". Ratings must
                // stay in 0 to 5, or substring throws.
                page.addItem(h, 1, line + " " + "*****".substring(5 - bestRatings[c][h]), (Image[]) null, 0);
            }
            page.setFonts(titleFont, menuFont, menuFont);
            page.setBounds(0, 0, Display.getWidth() * 2 / 3, Display.getHeight() / 2);
            pages[c] = page;
        } else if (step == COURSES + 1) {
            PageSlider.setPages(pages, null);
            PageSlider.setPageWidth(Display.getWidth());
            PageSlider.jumpToPage(course);
        }
    }

    /** The pages are built anew on every entry, so nothing is kept while the screen is left. */
    public static boolean isExitPending() {
        return false;
    }

    public static void releaseLevel() {
        PageSlider.releasePages();
        pages = null;
    }

    /** Entering the select: the normal-mode intro has been seen. */
    public static void startLevel() {
        // Presses left from an earlier visit must not start a round or leave at once.
        startPressed = backPressed = false;
        screen.lockBonus();
        screen.clearGameReset();
        PageSlider.showOverlay();
        PageSlider.resetOverlayStyle();
        PageSlider.enableCircular();
        Display.clearSoftKeys();
        // Soft keys 1 and 5 are the ones handleKey reads as play and back.
        Display.setSoftKey(1, 0);
        Display.setSoftKey(5, 0);
        SoundPlayer.show(2, Resources.getInstance().getAnimation(196881));
    }

    /** 32 starts a round of the chosen course and mode, -3 goes back, -1 stays. */
    public static int update(int delta) {
        PageSlider.update(delta);
        // The course follows the page shown, so beginLevel uses the page on screen.
        course = PageSlider.getCurrentPage() - 1;
        if (startPressed) {
            startPressed = false;
            SoundPlayer.hide();
            // The round is reset before 0x20 is returned, so the next screen finds hole 0 and
            // empty ratings.
            beginLevel();
            return 0x20;
        }
        if (backPressed) {
            backPressed = false;
            SoundPlayer.hide();
            return -3;
        }
        return -1;
    }

    /** Left and right choose the course, up and down the mode, fire or OK plays. */
    public static void handleKey(int key, int type) {
        PageSlider.onKey(key, type);
        // Only presses (type 0) are turned into game actions.
        int action = type == 0 ? Display.getGameAction(key) : 0;
        // Tiers 0 and 1 give two modes, tier 2 three, tier 3 four, tier 4 all five.
        int modes = debug ? 5 : Math.max(2, tier + 1);
        if (action == 50 || action == 56) {
            // Mode wraps within 1 to modes; adding modes - 1 steps back one. With 3 modes, back
            // from 1 gives (0 + 2) % 3 + 1 = 3, forward gives 2.
            mode = (mode - 1 + (action == 50 ? modes - 1 : 1)) % modes + 1;
        } else if (action == 53 || type == 3 && key == 1) {
            startPressed = true;
        } else if (type == 3 && key == 5) {
            backPressed = true;
        }
    }

    public static void paint(Graphics g) {
        PageSlider.paintPages(g);
        PageSlider.paint(g, false);
        int y = Display.getHeight() * 3 / 4;
        // Mode 1 shows text 112.
        PageView.highlightLabel.drawString(g, Display.getString(MODE_TEXTS + mode - 1), Display.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** Leaving normal mode for the main menu. */
    public static void releaseResources() {
        releaseLevel();
    }

    /** With debug on, every mode can be chosen. */
    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static int getMode() {
        return mode;
    }

    /** The level of the current hole. */
    public static int getTier() {
        // Course 2, hole 1 is level 7.
        return course * HOLES + hole;
    }

    /** The number the hole's signs show. */
    public static int getMoveIndex() {
        return hole + 1;
    }

    public static int getCourseTextId() {
        return COURSE_TEXTS + course;
    }

    public static int getHoleCount() {
        return HOLES;
    }

    public static int getCurrentHole() {
        return hole + 1;
    }

    /** The rules come before the first hole of a round. */
    public static boolean showsIntro() {
        return hole == 0;
    }

    /** -1 while the hole is played, 0 once it has failed. */
    public static void setHoleResult(int result) {
        holeResult = result;
    }

    /** Rates the hole just played, 0 to 5, and adds its limit to the round's par. */
    public static void finishHole() {
        GolfGame level = screen.getLevel();
        int limit = level.getHoleLimit();
        int rating;
        switch (mode) {
            case 2:
                // Time attack: 30 seconds left gives 30 * 5 / 50 + 1 = 4; a full 50 gives 6,
                // clamped to 5.
                rating = level.getSecondsLeft() * 5 / SECONDS + 1;
                break;
            case 3:
                rating = 5;
                break;
            case 4:
                // 14 gives 5; 7 gives 2.
                rating = level.getHoleCount() * 5 / 14;
                break;
            default:
                // Strokes equal to the limit give 2, and each stroke under adds one: limit 4 in 2
                // strokes gives 4.
                rating = limit - level.getStrokes() + 2;
                break;
        }
        // A failed hole rates 0 whatever the mode; the clamp keeps the star strings valid.
        ratings[hole] = holeResult == 0 ? 0 : Math.max(0, Math.min(5, rating));
        // The limit counts toward par even for a failed hole.
        totalPar += limit;
    }

    public static boolean isRoundOver() {
        // True on the third hole, where the round ends instead of advancing.
        return hole == HOLES - 1;
    }

    /** Keeps the best ratings, rates the round, opens a tier and tells the trophy room. */
    public static void finishRound() {
        int sum = 0;
        for (int h = 0; h < HOLES; h++) {
            sum += ratings[h];
            // Best ratings only rise, so a weaker replay loses nothing.
            bestRatings[course][h] = Math.max(bestRatings[course][h], ratings[h]);
        }
        // Integer mean, rounded down: 5, 3 and 2 give 3; 3, 3 and 2 give 2.
        roundRating = sum / HOLES;
        // The first round always opens tier 1; the tier never passes 4.
        if (tier < 4 && (tier == 0 || roundRating >= 3)) {
            tier++;
            unlockPending = true;
        }
        // Sum of all twelve best ratings, 0 to 60.
        int score = 0;
        for (int c = 0; c < COURSES; c++) {
            for (int h = 0; h < HOLES; h++) {
                score += bestRatings[c][h];
            }
        }
        AchievementScreen.updateActions(bestRatings[0], bestRatings[1], bestRatings[2], bestRatings[3], score);
    }

    public static int getHoleRating() {
        return ratings[hole];
    }

    public static int getRoundRating() {
        return roundRating;
    }

    public static int getTotalPar() {
        return totalPar;
    }

    public static int getTotalTime() {
        // 3 holes of 50 seconds: 150.
        return HOLES * SECONDS;
    }

    /** The course's theme, 1 to 4, which picks its music. */
    public static int getMedal() {
        return course + 1;
    }

    public static boolean isLastMove() {
        return isRoundOver();
    }

    public static void advanceTurn() {
        hole++;
    }

    /** Starts the round again from its first hole. */
    public static void beginLevel() {
        // A new ratings array, so a restart keeps none of the last round's ratings.
        hole = 0;
        totalPar = 0;
        ratings = new int[HOLES];
        screen.getLevel().startRound();
    }

    /** True once after a round opened a tier. */
    public static boolean tryUnlock() {
        // Reading clears the flag, so one unlock is reported once.
        boolean unlocked = unlockPending;
        unlockPending = false;
        return unlocked;
    }

    public static int getHighestPurchasedTier() {
        return tier;
    }

    public static boolean allTiersFilled() {
        return tier == 4;
    }

    public static boolean isRestartRequested() {
        return restartRequested;
    }

    public static void requestRestart() {
        restartRequested = true;
    }
}
