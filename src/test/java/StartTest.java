import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the MIDlet as the phone does and plays through its menus and holes with keys, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Arrow and soft keys are negative codes; number keys are sent as their characters, such as
     * '5'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        MidpTestSupport.init();
        // Empty stores make the start a first run, which is what a_ expects.
        MidpTestSupport.recordStores.deleteStores();
        // The context must exist on this thread before MainApp is constructed.
        MidpTestSupport.newMIDletContext();
        MainApp app = new MainApp();
        MIDletBridge.getMIDletAccess(app).startApp();
    }

    /**
     * Reads a declared, possibly private field; pass a null owner for a static field.
     */
    static Object field(Object owner, Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The id of the state the flow is in, once it has loaded, else -1. */
    static int state() throws Exception {
        Object menu = field(null, Menu.class, "current");
        Object state = menu == null ? null : field(menu, Menu.class, "state");
        // Reads -1 while there is no current menu, no state, or while steps is set.
        if (state == null || field(menu, Menu.class, "steps") != null) {
            return -1;
        }
        // The id is looked up on the state's own class.
        return ((Integer) field(state, state.getClass(), "id")).intValue();
    }

    interface Probe {
        Object value() throws Exception;
    }

    /** Polls the probe for up to ten seconds until it gives the value, then checks it. */
    static void await(Object expected, Probe probe) throws Exception {
        // Polls every 20 ms for up to ten seconds.
        long until = System.currentTimeMillis() + 10000;
        while (!expected.equals(probe.value()) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // Reads the probe once more, so a timeout fails showing the last value seen.
        assertEquals(expected, probe.value());
    }

    static void awaitState(int id) throws Exception {
        await(new Integer(id), new Probe() {
            public Object value() throws Exception {
                return new Integer(state());
            }
        });
    }

    static GolfGame level() throws Exception {
        // Valid only while the current menu's screen is a DcChallengeScreen; otherwise the cast
        // throws.
        return ((DcChallengeScreen) field(field(null, Menu.class, "current"), Menu.class, "screen")).getLevel();
    }

    static int gameState() throws Exception {
        return ((Integer) field(level(), GolfGame.class, "gameState")).intValue();
    }

    /** Polls that field of the hole until it holds the value. */
    static void awaitLevel(Object expected, final String name) throws Exception {
        await(expected, new Probe() {
            public Object value() throws Exception {
                return field(level(), GolfGame.class, name);
            }
        });
    }

    static void awaitGameState(int id) throws Exception {
        awaitLevel(new Integer(id), "gameState");
    }

    /** Waits for the hole's page (its rules, results or failure) to take keys. */
    static void awaitHolePage(int id) throws Exception {
        awaitGameState(id);
        awaitLevel(Boolean.TRUE, "redrawNeeded");
    }

    /** Waits for the hole's fly-over, skipped with fire, to end in aiming. */
    static void awaitAiming() throws Exception {
        awaitGameState(0);
        // Fire skips the fly-over. Aiming has begun once inTeeMode turns false.
        press(FIRE);
        awaitLevel(Boolean.FALSE, "inTeeMode");
    }

    /** Quits a hole for the main menu through the in-game menu and its question. */
    static void quitHole() throws Exception {
        // State 13 is the in-game menu; two downs reach its quit row.
        press(RIGHT_SOFT);
        awaitState(13);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // State 12 asks for confirmation; fire confirms and returns to the main menu.
        awaitState(12);
        press(FIRE);
        awaitState(0);
    }

    /** From the course select: the golfer select, then the rules of the round's first hole. */
    static void startRound() throws Exception {
        press(FIRE);
        awaitState(32);
        press(FIRE);
        awaitState(33);
        awaitHolePage(8);
    }

    /** Reads the saved game back as the game does when it starts, and gives the flags after it. */
    static StateStream reloadSaved() throws Exception {
        // Each read continues where the previous one stopped, so the reads must follow the order
        // in which the record was written.
        StateStream saved = Display.openRecord("dcchallengedata");
        AchievementScreen.readFlags(saved).readBoolean();
        return LevelState.loadState(GameScreen.load(ResetState.captureAndApply(saved)));
    }

    static PageView page() throws Exception {
        return (PageView) field(field(null, Menu.class, "current"), Menu.class, "page");
    }

    /** Moves the menu's selection down to that row. */
    static void select(int row) throws Exception {
        PageView page = page();
        // Stops after 12 presses, so a row that is never reached fails the test instead of looping
        // forever.
        for (int i = 0; i < 12 && page.selectedItem != row; i++) {
            press(DOWN);
        }
        assertEquals(row, page.selectedItem);
    }

    /** The black pixels in the 16 by 16 box centred there. */
    static int blackPixels(BufferedImage image, int x, int y) {
        int count = 0;
        for (int i = x - 8; i < x + 8; i++) {
            for (int j = y - 8; j < y + 8; j++) {
                count += image.getRGB(i, j) == 0xFF000000 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * The length of a hold matters: holding 5 for 700 ms charges a shot. The 100 ms pause after
     * the release gives the game time to take it.
     */
    static void hold(int key, int ms) throws Exception {
        Display.postKey(key, 0);
        Thread.sleep(ms);
        Display.postKey(key, 1);
        Thread.sleep(100);
    }

    static void press(int key) throws Exception {
        hold(key, 80);
    }

    @Test
    public void a_firstRunLeadsThroughThePromptsToTheMainMenuAndItsEntries() throws Exception {
        // States 23 and 24 are the first-run prompts, which appear only because the stores were
        // emptied.
        awaitState(23);
        press(FIRE);
        awaitState(24);
        press(FIRE);
        awaitState(6);
        // The second row of each list gives French, and then no sound.
        press(DOWN);
        press(FIRE);
        awaitState(5);
        press(DOWN);
        press(FIRE);
        awaitState(0);
        // French and no sound are saved, and the intro pages are built in French.
        assertEquals("Jouer", Display.getString(14));
        assertTrue(DcChallengeScreen.isFrench() && !DcChallengeScreen.isGerman());
        StateStream settings = Display.openRecord("dcchallengesettings");
        // The settings record holds the language, then the sound mode.
        assertEquals(1, settings.readInt());
        assertEquals(0, settings.readInt());
        String[] intro = (String[]) field(field(null, Navigator.class, "listForm"), PageView.class, "texts");
        assertEquals(Display.format(Display.getString(70), new String[] { "5" }), intro[0]);
        // Down from Play to Challenge and back up, then down to Options.
        press(DOWN);
        press(UP);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitState(3);
        assertTrue(Menu.softKeysShown);
        press(RIGHT_SOFT);
        awaitState(0);
        press(DOWN);
        press(FIRE);
        // The first time, the challenge intro comes before the decks.
        awaitState(44);
        press(FIRE);
        awaitState(14);
        // The intro, once seen, is saved as seen.
        StateStream flags = reloadSaved();
        flags.readBoolean();
        // Once the intro has been seen, the second flag reads false.
        assertTrue(!flags.readBoolean());
    }

    @Test
    public void b_aHoleIsAimedShotSunkAndFailed() throws Exception {
        // Deck 0, then the hand's first card.
        press(FIRE);
        awaitState(37);
        press(FIRE);
        awaitState(33);
        // The fly-over runs until fire skips it; the tutorial hint then waits for a look around.
        awaitAiming();
        hold('3', 300);
        hold('6', 300);
        Object ball = field(null, GolfGame.class, "ballSprite");
        // The ball's x before the shot, so movement can be checked afterwards.
        int x = ((Integer) field(ball, Sprite.class, "x")).intValue();
        // Holding 5 charges the power; letting go shoots.
        hold('5', 700);
        // The game is in state 4 while the ball is in flight; 200 ms in, the ball has moved.
        awaitGameState(4);
        Thread.sleep(200);
        assertTrue(((Integer) field(ball, Sprite.class, "x")).intValue() != x);
        // Back in state 0 with one stroke counted.
        awaitGameState(0);
        assertEquals(1, level().getStrokes());
    }

    @Test
    public void c_aSunkHoleShowsItsResultsAndAFailedOneIsRetried() throws Exception {
        // The cheat keys of aiming: 2 puts the ball in the hole, 8 fails the hole.
        level().setAimAssistEnabled(true);
        press('2');
        // State 10 is the results page; state 11 is the failure page.
        awaitHolePage(10);
        press(FIRE);
        awaitState(33);
        assertEquals(2, LevelState.getCursor());
        awaitAiming();
        press('8');
        awaitHolePage(11);
        press(FIRE);
        awaitState(33);
        assertEquals(1, LevelState.getCursor());
    }

    @Test
    public void d_aNormalRoundIsPlayedRatedAndUnlocksATierThatIsSaved() throws Exception {
        // Leave the challenge hole through the in-game menu.
        awaitAiming();
        quitHole();
        // Play: the first-time intro, then the course and mode select.
        press(FIRE);
        awaitState(44);
        press(FIRE);
        awaitState(38);
        press(DOWN);
        // One press down selects mode 2.
        assertEquals(2, GameScreen.getMode());
        // Three tiers are open: a good round opens the last.
        Field tier = GameScreen.class.getDeclaredField("tier");
        tier.setAccessible(true);
        tier.setInt(null, 3);
        // The golfer, then the rules before the round's first hole, which scroll to their end.
        startRound();
        PageView rules = (PageView) field(level(), GolfGame.class, "menu");
        assertTrue(rules.isOverflowing());
        // Eight downs are more than the rules page needs; the scroll stops at contentHeight minus
        // the view height.
        for (int i = 0; i < 8; i++) {
            press(DOWN);
        }
        int end = ((Integer) field(rules, PageView.class, "contentHeight")).intValue() - rules.height;
        assertEquals(end, ((Integer) field(rules, PageView.class, "scroll")).intValue());
        press(FIRE);
        for (int hole = 1; hole <= 3; hole++) {
            assertEquals(hole, GameScreen.getCurrentHole());
            awaitAiming();
            press('2');
            awaitHolePage(10);
            press(FIRE);
            // After the last hole the round goes on to state 45 instead of another hole.
            if (hole < 3) {
                awaitState(33);
            }
        }
        // The round opened tier 4, which is announced and saved.
        awaitState(45);
        assertEquals(4, GameScreen.getHighestPurchasedTier());
        assertTrue(GameScreen.getRoundRating() >= 3);
        // The tier is written to a stream and read back, and it must still be 4.
        GameScreen.saveReset(StateStream.forWriting());
        reloadSaved();
        assertEquals(4, GameScreen.getHighestPurchasedTier());
        // Then the round's trophies are announced, one notice each: the Meadow's names its course.
        press(FIRE);
        String titles = "";
        // Each trophy notice is state 46 and is collected, then dismissed, until state 18 shows.
        long until = System.currentTimeMillis() + 20000;
        while (state() != 18 && System.currentTimeMillis() < until) {
            if (state() == 46) {
                titles += ((String[]) field(field(null, Navigator.class, "form"), PageView.class, "texts"))[0];
                press(FIRE);
            }
            Thread.sleep(100);
        }
        // On failure, the message lists the titles that were seen.
        assertTrue(titles, titles.toLowerCase().indexOf(Display.getString(162).toLowerCase()) >= 0);
        // Every tier is open, which is told once; then the round is over.
        awaitState(18);
        assertEquals(Display.getString(44), ((String[]) field(page(), PageView.class, "texts"))[0]);
        press(FIRE);
        awaitState(15);
        press(FIRE);
        awaitState(38);
    }

    @Test
    public void e_aChallengeDeckIsPlayedThroughToItsTrophyAndSaved() throws Exception {
        // Back to the main menu, then the medium deck.
        press(RIGHT_SOFT);
        awaitState(0);
        press(DOWN);
        press(FIRE);
        awaitState(14);
        press(DOWN);
        press(FIRE);
        awaitState(37);
        assertEquals(1, LevelState.getMode());
        // Each hand's cards are holes; a deck's five cards come in two hands.
        int holes = 0;
        // The whole deck gets two minutes. States 37 and 15 both move on with fire.
        long until = System.currentTimeMillis() + 120000;
        while (state() != 46 && System.currentTimeMillis() < until) {
            if (state() == 37 || state() == 15) {
                // Before the last hand the game starts again from its saved record.
                if (holes == 3) {
                    reloadSaved();
                }
                press(FIRE);
            } else if (state() == 33 && gameState() == 0) {
                awaitAiming();
                press('2');
                awaitHolePage(10);
                holes++;
                press(FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals(5, holes);
        // The deck is cleared, then its trophy is given.
        press(FIRE);
        awaitState(45);
        // Flag 23 is this deck's trophy.
        assertTrue(AchievementScreen.getFlags()[23]);
        assertEquals(1, LevelState.getMoveCount());
        // Its progress is in the saved record.
        LevelState.initDefaults(StateStream.forWriting());
        reloadSaved();
        assertEquals(1, LevelState.getMoveCount());
    }

    @Test
    public void f_theTrophyRoomShowsTheTrophiesEarned() throws Exception {
        // From the round's end back to the main menu, then to the trophies.
        press(FIRE);
        awaitState(15);
        press(DOWN);
        press(FIRE);
        awaitState(0);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitState(25);
        // On the screen, the Meadow's trophy, held, is drawn at its place; the Harbour's, locked,
        // is blank.
        Thread.sleep(1500);
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) MidpTestSupport.displayComponent.getDisplayImage()).getImage();
        int[][] places = (int[][]) field(null, AchievementScreen.class, "positions");
        // A trophy's place on screen is its position plus the target, minus the view's offset.
        int x = ((Integer) field(null, AchievementScreen.class, "targetX")).intValue() - ((Integer) field(null, AchievementScreen.class, "viewX")).intValue();
        int y = ((Integer) field(null, AchievementScreen.class, "targetY")).intValue() - ((Integer) field(null, AchievementScreen.class, "viewY")).intValue();
        assertTrue(blackPixels(screen, x + places[1][0], y + places[1][1]) > 0);
        assertEquals(0, blackPixels(screen, x + places[5][0], y + places[5][1]));
        press(RIGHT_SOFT);
        awaitState(0);
    }

    @Test
    public void g_optionsSetSoundLanguageAndResetAndAHoleIsPausedAndResumed() throws Exception {
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitState(3);
        // Sound on, then reset the normal mode's progress.
        press(DOWN);
        // Right on the sound row sets sound mode 3.
        press(RIGHT);
        Thread.sleep(200);
        assertEquals(3, Display.getSoundMode());
        // The row's text is the setting's name and its value, separated by a space.
        assertEquals(Display.getString(11) + " " + Display.getString(13), ((String[][]) field(page(), PageView.class, "lines"))[1][0]);
        press(UP);
        press(FIRE);
        // State 17 asks before resetting; down then fire confirms, which clears the highest tier
        // to 0.
        awaitState(17);
        press(DOWN);
        press(FIRE);
        awaitState(3);
        assertEquals(0, GameScreen.getHighestPurchasedTier());
        // English, from the language list.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitState(7);
        select(0);
        press(FIRE);
        awaitState(3);
        assertEquals("Play", Display.getString(14));
        press(RIGHT_SOFT);
        awaitState(0);
        StateStream settings = Display.openRecord("dcchallengesettings");
        // The saved settings now read English (0) and sound mode 3.
        assertEquals(0, settings.readInt());
        assertEquals(3, settings.readInt());
        // A hole: one shot, then the in-game menu and back to the same hole.
        press(FIRE);
        awaitState(44);
        press(FIRE);
        awaitState(38);
        startRound();
        press(FIRE);
        awaitAiming();
        // A 500 ms hold makes the one shot of this hole.
        hold('5', 500);
        awaitGameState(4);
        awaitGameState(0);
        press(RIGHT_SOFT);
        awaitState(13);
        press(FIRE);
        awaitState(33);
        // Back resumes it too, and so does the in-game menu that comes when the phone shows the
        // game again after a pause.
        press(RIGHT_SOFT);
        awaitState(13);
        press(RIGHT_SOFT);
        awaitState(33);
        awaitGameState(0);
        // Pausing and starting again brings up the in-game menu, state 13.
        MIDletBridge.getMIDletAccess(MainApp.instance).pauseApp();
        MIDletBridge.getMIDletAccess(MainApp.instance).startApp();
        awaitState(13);
        press(FIRE);
        awaitState(33);
        awaitGameState(0);
        // Still one stroke: the hole was resumed, not restarted.
        assertEquals(1, level().getStrokes());
    }

    @Test
    public void h_thePanelTheLinksAndTheCheatCodeFollowTheProperties() throws Exception {
        // Leave the hole for the main menu.
        quitHole();
        DcChallengeScreen screen = (DcChallengeScreen) field(field(null, Menu.class, "current"), Menu.class, "screen");
        // The cheat code does nothing without its property, and turns the cheats on with it.
        int[] code = { '4', '7', '2', '6', '3', '6', '2', '7', '8', '3', '7' };
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        assertTrue(!((Boolean) field(screen, DcChallengeScreen.class, "cheatsEnabled")).booleanValue());
        // The property is read when the code is entered, so the second entry works without a
        // restart.
        MidpTestSupport.APP_PROPERTIES.put("Param-16", "on");
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        assertTrue(((Boolean) field(screen, DcChallengeScreen.class, "cheatsEnabled")).booleanValue());
        // The game is started again with the panel and the links on: the panel's title names
        // main-menu item 0, which opens its page, and item 1 opens the links menu.
        MidpTestSupport.APP_PROPERTIES.put("InfoPanel-Title", "News");
        MidpTestSupport.APP_PROPERTIES.put("InfoPanel-Text", "Hello");
        MidpTestSupport.APP_PROPERTIES.put("Param-5", "on");
        MidpTestSupport.APP_PROPERTIES.put("Param-20", "http://localhost/golf");
        // A new MainApp needs its own context.
        MIDletBridge.getMIDletAccess(MainApp.instance).destroyApp(true);
        MidpTestSupport.newMIDletContext();
        MIDletBridge.getMIDletAccess(new MainApp()).startApp();
        awaitState(23);
        press(FIRE);
        awaitState(24);
        press(FIRE);
        awaitState(0);
        select(0);
        press(FIRE);
        awaitState(39);
        assertTrue(Display.getInfoPanel().visible);
        press(FIRE);
        awaitState(0);
        select(1);
        press(FIRE);
        // State 26 is the links menu; the URL request is recorded, not opened.
        awaitState(26);
        press(FIRE);
        press(FIRE);
        awaitState(0);
        assertTrue(MidpTestSupport.PLATFORM_REQUESTS.contains("http://localhost/golf"));
    }

    @Test
    public void i_pastTheLaunchLimitOnlyTheLimitPageShowsAndEndsTheGame() throws Exception {
        // Two launches are counted already; with launch parameters the next start is the third.
        // The game reads Param-10 in its loop, so the limit is given first.
        Display.storeData("pc", new byte[] { 2 }, 1);
        MidpTestSupport.APP_PROPERTIES.put("Param-12", "2");
        MidpTestSupport.APP_PROPERTIES.put("Param-10", "nolink");
        await(Boolean.TRUE, new Probe() {
            public Object value() throws Exception {
                return field(MainApp.instance, MainApp.class, "exitShown");
            }
        });
        final ExitScreen exit = (ExitScreen) field(MainApp.instance, MainApp.class, "exitScreen");
        // Exit screen state 1 is the limit page.
        assertEquals(1, exit.state);
        assertEquals(3, Display.loadData("pc")[0]);
        // The limit page tells so; fire leaves it up, and its one action ends the MIDlet.
        await(Boolean.TRUE, new Probe() {
            public Object value() throws Exception {
                return Boolean.valueOf(exit.currentScreen != null);
            }
        });
        press(FIRE);
        assertTrue(((Boolean) field(MainApp.instance, MainApp.class, "exitShown")).booleanValue() && !exit.finished);
        assertTrue(((String[]) field(exit.currentScreen, PageView.class, "texts"))[1].startsWith(Display.getString(228)));
        // The right soft key ends the MIDlet, after which the game loop is cleared.
        press(RIGHT_SOFT);
        await(Boolean.TRUE, new Probe() {
            public Object value() throws Exception {
                return Boolean.valueOf(field(MainApp.instance, MainApp.class, "loop") == null);
            }
        });
        assertTrue(exit.finished);
    }
}
