import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: a full-screen canvas and the loop that updates and paints the game about thirty
 * times a second.
 */
public final class MainApp extends MIDlet implements Runnable {
    public static MainApp instance;
    /** Set when the whole screen must be painted again. */
    public static boolean redraw;
    public boolean exitRequested;

    private DCChallenge game;
    private GameCanvas canvas;
    private Thread loop;
    private boolean paused;

    public MainApp() {
        instance = this;
        BaseScreen.midlet = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.setCanvas(canvas);
            Display.setLanguage(0, Display.getLanguages()[Display.getLanguageIndex()][1]);
            game = new DCChallenge();
            canvas.game = game;
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        paused = false;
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
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        loop = null;
        Display.stopAll();
        notifyDestroyed();
    }

    public static boolean openLink(String url) {
        try {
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
                game.update((int) Math.min(now - last, 200));
                canvas.repaint();
                canvas.serviceRepaints();
            }
            last = now;
            if (exitRequested) {
                destroyApp(true);
                return;
            }
            try {
                Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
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
            if (game != null) {
                if (redraw) {
                    redraw = false;
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                game.paint(g);
                Display.paintChrome(g, game.entered && Menu.softKeysShown);
            }
        }

        protected void keyPressed(int keyCode) {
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
            instance.paused = false;
            Menu.setShown(true);
        }

        protected void hideNotify() {
            Menu.setShown(false);
        }
    }
}
