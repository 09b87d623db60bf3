import javax.microedition.lcdui.Graphics;

/**
 * A top-level screen that MainApp runs: updated with the milliseconds passed, painted, and given
 * the keys and pointer presses.
 */
public abstract class BaseScreen {
    public static MainApp midlet;
    boolean entered;

    public abstract void update(int deltaTime);

    public abstract void paint(Graphics g);

    public abstract void pointerPressed(int x, int y);

    public abstract void keyPressed(int key);

    public abstract void showScreen(int screenId);

    /** Loading is over: from now on the screen shows its soft keys. */
    public final void enterScreen() {
        entered = true;
    }

    /** Reads the texts of the language at that index of Display.getLanguages. */
    public final void setLanguage(int index) {
        // Element 1 of a language entry is its code. The same index is then passed to showScreen
        // as the screen id.
        Display.setLanguage(0, Display.getLanguages()[index][1]);
        showScreen(index);
    }

    public static boolean openLink(String url) {
        return MainApp.openLink(url);
    }
}
