import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: a full-screen canvas and the loop that updates and paints the game about thirty
 * times a second. With launch parameter 10 the exit screen's pages come before the game and after
 * it: the promotion, or once the launches are used up the page that ends it, and the closing page.
 */
public final class MainApp extends MIDlet implements Runnable {
    public static MainApp instance;
    /** Set when the whole screen must be painted again. */
    public static boolean redraw;
    public boolean exitRequested;

    private DCChallenge game;
    private ExitScreen exitScreen;
    private boolean exitShown;
    private GameCanvas canvas;
    private Thread loop;
    private boolean paused;

    public MainApp() {
        // Set at once, since InfoPanel and openLink reach the MIDlet through it.
        instance = this;
        BaseScreen.midlet = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after every pause; the canvas and game are built only the first
        // time.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.setCanvas(canvas);
            Display.setLanguage(0, Display.getLanguages()[Display.getLanguageIndex()][1]);
            game = new DCChallenge();
            canvas.game = game;
        }
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(this);
        // Shown again after a pause: setting the canvas that is already current would hide it after.
        if (display.getCurrent() == canvas) {
            canvas.showNotify();
        } else {
            display.setCurrent(canvas);
        }
        paused = false;
        // One loop thread only; destroyApp clears loop to end it.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        suspend();
    }

    /** Stops the loop until the phone shows the MIDlet again. */
    public void suspend() {
        // The loop keeps running and sleeping while paused; showNotify or startApp clears the
        // flag.
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        loop = null;
        Display.stopAll();
        notifyDestroyed();
    }

    public static boolean openLink(String url) {
        try {
            // Any failure, including no MIDlet yet, returns false instead of throwing.
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop != null) {
            long now = System.currentTimeMillis();
            if (!paused) {
                // At most 200 ms per update, so one long stall cannot push the game far ahead.
                int delta = (int) Math.min(now - last, 200);
                if (exitShown) {
                    showExitScreen(delta);
                } else {
                    game.update(delta);
                    // The exit screen's pages need the fonts, so they wait for the game's loading.
                    if (exitScreen == null && game.entered && Display.getParameter(10) != null) {
                        exitScreen = new ExitScreen();
                        exitShown = exitScreen.handleKey(2);
                    }
                    if (exitRequested) {
                        // With no closing page the MIDlet ends now; otherwise it ends when the
                        // exit screen finishes.
                        exitShown = exitScreen != null && exitScreen.handleKey(4);
                        if (!exitShown) {
                            destroyApp(true);
                        }
                    }
                }
                canvas.repaint();
                // serviceRepaints paints within this frame, before the sleep.
                canvas.serviceRepaints();
            }
            // Kept current while paused too, so resuming does not count the paused time as a
            // delta.
            last = now;
            try {
                // Aims at 33 ms a frame: a 20 ms frame sleeps 13 ms, and the sleep is never under
                // 5.
                Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** Runs the exit screen's page, with its two actions on the soft keys, until it is left. */
    private void showExitScreen(int delta) {
        PageView page = exitScreen.currentScreen;
        for (int[] event; (event = Display.nextEvent()) != null && page != null;) {
            page.handleKey(event[0], event[1]);
        }
        if (exitScreen.step(delta) == 4) {
            exitShown = false;
            if (exitRequested) {
                destroyApp(true);
            }
        } else if (exitScreen.currentScreen != page) {
            Display.clearSoftKeys();
            for (int i = 0; i < 2; i++) {
                if (exitScreen.currentScreen.actions[i] != 0) {
                    Display.setSoftKey(exitScreen.currentScreen.actions[i], 0);
                }
            }
        }
    }

    /** The canvas: it queues the keys for the game and paints it with its soft keys. */
    private static final class GameCanvas extends Canvas {
        BaseScreen game;

        GameCanvas() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            PageView page = instance.exitShown ? instance.exitScreen.currentScreen : null;
            // The exit page is painted on a fresh white screen each frame; the game only after
            // redraw is set.
            if (redraw || page != null) {
                redraw = false;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (page != null) {
                page.paint(g);
                Display.paintChrome(g, true);
            } else if (!instance.exitShown) {
                game.paint(g);
                Display.paintChrome(g, game.entered && Menu.softKeysShown);
            }
        }

        protected void keyPressed(int keyCode) {
            // Each press is queued for Menu and also passed at once to the game.
            Display.postKey(keyCode, 0);
            game.keyPressed(keyCode);
        }

        protected void keyReleased(int keyCode) {
            Display.postKey(keyCode, 1);
        }

        protected void pointerPressed(int x, int y) {
            game.pointerPressed(x, y);
        }

        protected void showNotify() {
            // Shown again: the pause ends even if startApp is not called.
            instance.paused = false;
            Menu.setShown(true);
        }

        protected void hideNotify() {
            Menu.setShown(false);
        }
    }
}
