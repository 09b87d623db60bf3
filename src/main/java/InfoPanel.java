import javax.microedition.lcdui.Image;

/**
 * The information panel the MIDlet's properties describe: InfoPanel-Title names it on the main
 * menu, InfoPanel-Text is its page, InfoPanel-Style its style and InfoPanel-Features the numbers
 * of the features it has on, separated by commas. Without a title the panel is off.
 */
public final class InfoPanel {
    public PageView page;
    public boolean visible, pending;

    private String property(String name) {
        // Without the MIDlet every property reads as null, which turns the panel off.
        return MainApp.instance == null ? null : MainApp.instance.getAppProperty("InfoPanel-" + name);
    }

    public final String getTitle() {
        return property("Title");
    }

    public final int getStyle() {
        String style = property("Style");
        // No style means 0; a value that is not a number throws NumberFormatException.
        return style == null ? 0 : Integer.parseInt(style.trim());
    }

    public final boolean isEnabled(int feature) {
        String features = property("Features");
        // Commas on both ends match whole numbers only: in ",3,12," feature 1 is not found. The
        // numbers must have no spaces around them.
        return getTitle() != null && features != null && ("," + features + ",").indexOf("," + feature + ",") >= 0;
    }

    /** Builds the page and shows it. */
    public final void activate() {
        page = new PageView();
        page.init(1, 1, 0);
        page.setTitle(getTitle(), (Image) null, 0);
        String text = property("Text");
        page.addItem(0, 1, text == null ? "" : text, (Image[]) null, 0);
        page.actions[0] = 1;
        page.setBounds(0, 0, Display.getWidth(), Display.getHeight() - Display.getSoftKeyHeight());
        page.activate();
        visible = true;
        pending = false;
    }

    /** Runs the page for the time passed: 0 while it stays, then 4 in style 4 and 1 otherwise. */
    public final int update(int delta) {
        // getAction gives null while the page stays.
        if (page == null || page.getAction(delta) == null) {
            return 0;
        }
        visible = false;
        return getStyle() == 4 ? 4 : 1;
    }
}
