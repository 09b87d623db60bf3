import javax.microedition.lcdui.Image;

/**
 * The links menu: one page per link of the link table, a page for a link that could not be
 * opened and one for an entry without a link. Each link's URL and name are MIDlet properties.
 */
public final class LinkMenu {
    /** Texts of the page for a link that failed to open, and for an entry without one. */
    private static final int BACK_TEXT = 240, NOLINK_TEXT = 241;

    /** Per link: the URL's parameter index, page text, name's parameter index, open label text. */
    public static int[][] linkData = new int[4][0];
    public static String[] links = new String[0];
    public static PageView[] linkItems;
    public static PageView backItem, nolinkItem, activeItem;
    /** A link page's index, -1 for the back page, -2 for the no-link page. */
    public static int selected, pendingLink, lastLink, expectedLink, depth, scrollAccumulator;
    public static String currentLink;
    public static Image leftIcon, rightIcon;

    public static String[] getLinkNames() {
        String[] names = new String[linkData[2].length];
        for (int i = 0; i < names.length; i++) {
            names[i] = Display.getParameter(linkData[2][i]);
        }
        return names;
    }

    public static void setup(int[] texts, int[] openLabels, int[] urlParameters, int[] nameParameters, String[] names, int openAction, int backAction) {
        // Every array passed in needs at least texts.length entries, or the loop throws.
        depth = texts.length;
        links = new String[depth];
        linkItems = new PageView[depth];
        for (int i = 0; i < depth; i++) {
            String url = Display.getParameter(urlParameters[i]);
            // A missing URL is stored as "nolink", so links never holds null.
            links[i] = url == null ? "nolink" : url;
            linkItems[i] = page(names[i], Display.getString(texts[i]), Display.getString(openLabels[i]), openAction, backAction);
        }
        // The back and no-link pages have no title and no open row; both their actions go back.
        backItem = page(null, Display.getString(BACK_TEXT), null, backAction, backAction);
        nolinkItem = page(null, Display.getString(NOLINK_TEXT), null, backAction, backAction);
        leftIcon = arrow();
        rightIcon = arrow();
        expectedLink = openAction;
        selected = 0;
    }

    /** A blank placeholder arrow: the black outline of its 8 by 8 box. */
    private static Image arrow() {
        // The outline ends at 7, 7 so its one-pixel line stays inside the 8 by 8 image.
        Image image = new Picture(8, 8).image;
        image.getGraphics().drawRect(0, 0, 7, 7);
        return image;
    }

    private static PageView page(String title, String text, String openLabel, int openAction, int backAction) {
        PageView page = new PageView();
        page.init(1, 2, 0);
        page.setTitle(title, (Image) null, 0);
        page.addItem(0, 1, text, (Image[]) null, 0);
        if (openLabel != null) {
            page.addItem(1, 0, openLabel, (Image[]) null, openAction);
        }
        // actions[0] is the open action and actions[1] the back action, even on a page without an
        // open row.
        page.actions[0] = openAction;
        page.actions[1] = backAction;
        // 13 pixels on each side, an 8-pixel arrow plus 5, the same before and after the arrows
        // exist: 240 wide gives 214.
        int w = Display.getWidth() - 2 * (leftIcon == null ? 13 : rightIcon.getWidth() + 5);
        page.setBounds(0, 0, w, Display.getHeight() - Display.getSoftKeyHeight());
        return page;
    }
}
