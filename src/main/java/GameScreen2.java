/*
 * Runs a static two-choice screen: initStage loads its pieces in numbered steps, start takes the
 * current choice from ResetState and sets up soft keys, keyPressed records input, update turns
 * that input into a result code, and paint draws the title, one icon from each pair and the page
 * slider. All state lives in static fields shared by every caller, and releaseResources clears it.
 * Stage 0 must run before stages 1 and 2, which fill its arrays, and stages 1 to 3 before the
 * first paint, which uses the icons and the font.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    private static DcChallengeScreen gameCanvas;
    private static AnimationPlayer[] optionIcons;
    private static AnimationPlayer[] choiceIcons;
    private static Font2 titleFont;
    private static int fontHeight;
    private static String title;
    private static boolean backPressed;
    private static boolean exitPressed;
    /**
     * Always 0 or 1; keyPressed wraps it and copies each change to ResetState's saved value.
     */
    private static int selection;

    /**
     * Stage numbers other than 0 to 4 do nothing.
     */
    public static void initStage(int stage, Font2 font) {
        if (stage == 0) {
            optionIcons = new AnimationPlayer[2];
            choiceIcons = new AnimationPlayer[2];
        } else if (stage == 1) {
            optionIcons[0] = new AnimationPlayer(196733);
            optionIcons[1] = new AnimationPlayer(262327);
        } else if (stage == 2) {
            choiceIcons[0] = new AnimationPlayer(196774);
            choiceIcons[1] = new AnimationPlayer(262302);
        } else if (stage == 3) {
            titleFont = font;
            fontHeight = font.getHeight();
        } else if (stage == 4) {
            title = Display.getString(187);
            PageSlider.showOverlay();
            PageSlider.resetOverlayStyle();
            PageSlider.enableCircular();
        }
    }

    public static void releaseResources() {
        PageSlider.releasePages();

        // Every slot of an existing array must have been filled by stages 1 and 2, since each
        // element is disposed without a null check.
        if (optionIcons != null) {
            for (int i = 0; i < optionIcons.length; i++) {
                optionIcons[i].dispose();
            }
            optionIcons = null;
        }

        if (choiceIcons != null) {
            for (int i = 0; i < choiceIcons.length; i++) {
                choiceIcons[i].dispose();
            }
            choiceIcons = null;
        }

        title = null;
        titleFont = null;
    }

    public static void start(DcChallengeScreen screen) {
        backPressed = false;
        exitPressed = false;
        gameCanvas = screen;

        selection = ResetState.getCurrent();
        // Saved starts equal to current, so it differs only after keyPressed moves the choice.
        ResetState.setSaved(selection);
        Display.clearSoftKeys();
        Display.setSoftKey(0, 0);

        SoundPlayer.show(3, Resources.getInstance().getAnimation(196881));
        Display.setSoftKey(5, 0);
    }

    public static int update(int elapsed) {
        PageSlider.update(elapsed);

        // Back wins when both flags are set. Neither flag is cleared here, so the same code comes
        // back on every call until start runs again.
        if (backPressed) {
            SoundPlayer.hide();
            gameCanvas.saveData();
            return 21;
        }

        if (exitPressed) {
            SoundPlayer.hide();
            // The choice is reloaded from ResetState's current value, setting aside moves that
            // only reached the saved value.
            selection = ResetState.getCurrent();
            return -3;
        }

        return -1;
    }

    public static void paint(Graphics g) {
        int pw = Display.getWidth();
        int ph = Display.getHeight();

        // The title sits a quarter of the font height from the top: a height of 16 gives 4.
        int y = fontHeight;
        y = y >> 1;
        y = y >> 1;
        titleFont.drawString(g, title, pw >> 1, y, Graphics.TOP | Graphics.HCENTER);

        int iconY = ph >> 1;
        // Icons sit 10 pixels either side of the centre, offset by half the first icon's width.
        // A screen width of 240 and an icon width of 40 give left 90 and right 150.
        int leftX = pw >> 1;
        leftX = leftX - (optionIcons[0].getWidth() >> 1);
        leftX = leftX - 10;

        // The left icon uses the first option image when the choice is 0 and the second otherwise;
        // the right icon mirrors this for choice 1.
        if (selection == 0) {
            optionIcons[0].paintAt(g, leftX, iconY);
        } else {
            optionIcons[1].paintAt(g, leftX, iconY);
        }

        int rightX = pw >> 1;
        rightX = rightX + (choiceIcons[0].getWidth() >> 1);
        rightX = rightX + 10;

        if (selection == 1) {
            choiceIcons[0].paintAt(g, rightX, iconY);
        } else {
            choiceIcons[1].paintAt(g, rightX, iconY);
        }

        PageSlider.paint(g, true);
    }

    public static void keyPressed(int keyCode, int type) {
        int action = Display.getGameAction(keyCode);

        // Type 3 events are matched on the raw key code and type 0 events on the game action.
        if ((type == 3 && keyCode == 0) || (type == 0 && action == 53)) {
            backPressed = true;
        } else if (type == 3 && keyCode == 5) {
            exitPressed = true;
        } else if (type == 0) {
            if (action == 52) {
                // Action 52 steps back and 54 forward, each wrapping over the two choices, so 0
                // minus one becomes 1 and 1 plus one becomes 0.
                selection--;
                if (selection < 0) selection = 1;
                ResetState.setSaved(selection);
            } else if (action == 54) {
                selection++;
                if (selection >= 2) selection = 0;
                ResetState.setSaved(selection);
            }
        }
    }
}
