import javax.microedition.lcdui.Graphics;

/**
 * Normal mode: the course and mode select and the round it tracks.
 */
public final class GameScreen {
    private static DcChallengeScreen screen;
    private static boolean backPressed;

    public static StateStream load(StateStream in) {
        return in;
    }

    public static StateStream save(StateStream out) {
        return out;
    }

    public static StateStream saveReset(StateStream out) {
        return save(out);
    }

    public static void initLevel(int base, int index, Font2 title, Font2 menu, DcChallengeScreen dcs) {
        screen = dcs;
    }

    public static boolean isExitPending() {
        return false;
    }

    public static void releaseLevel() {
    }

    public static void startLevel() {
        backPressed = false;
        Display.clearSoftKeys();
        Display.setSoftKey(5, 0);
    }

    public static int update(int delta) {
        if (backPressed) {
            backPressed = false;
            return -3;
        }
        return -1;
    }

    public static void handleKey(int key, int type) {
        backPressed = type == 3 && key == 5;
    }

    public static void paint(Graphics g) {
    }

    public static void releaseResources() {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static int getMode() {
        return 1;
    }

    public static int getTier() {
        return 0;
    }

    public static int getMoveIndex() {
        return 1;
    }

    public static int getCourseTextId() {
        return 0;
    }

    public static int getHoleCount() {
        return 1;
    }

    public static int getCurrentHole() {
        return 1;
    }

    public static boolean showsIntro() {
        return true;
    }

    public static void setHoleResult(int result) {
    }

    public static void finishHole() {
    }

    public static boolean isRoundOver() {
        return true;
    }

    public static void finishRound() {
    }

    public static int getHoleRating() {
        return 0;
    }

    public static int getRoundRating() {
        return 0;
    }

    public static int getTotalPar() {
        return 0;
    }

    public static int getTotalTime() {
        return 0;
    }

    public static int getMedal() {
        return 0;
    }

    public static boolean isLastMove() {
        return true;
    }

    public static void advanceTurn() {
    }

    public static void beginLevel() {
    }

    public static boolean tryUnlock() {
        return false;
    }

    public static int getHighestPurchasedTier() {
        return 1;
    }

    public static boolean allTiersFilled() {
        return false;
    }

    public static boolean isRestartRequested() {
        return false;
    }

    public static void requestRestart() {
    }
}
