/*
 * Decides from three startup parameters whether an exit sequence of three text pages exists, where
 * its link points, and how many launches are allowed. When a launch limit is set, the constructor
 * bumps a one-byte counter kept under the storage key "pc" and starts on page 1 once the count
 * passes the limit. step builds the pages on first use, activates the page chosen by state, and
 * turns the action that page reports into an exit code, a link launch or termination, while
 * handleKey moves state between pages. A nonzero exit code drops the pages so the next step
 * rebuilds them from current values.
 */
import javax.microedition.lcdui.Image;

public final class ExitScreen implements Runnable {
    /**
     * URL string for the promotion / redirect link.
     */
    private String linkUrl;
    /**
     * Array of three pages, indexed by the current state.
     */
    private PageView[] screens;
    /**
     * Index of the page to show.
     */
    int state = 0;
    int timeLimit;
    /**
     * Time limit in milliseconds.
     */
    int timeoutMillis;
    /**
     * Set when the pages are left through a confirming action.
     */
    boolean exitRequested;
    /**
     * Current launch count read from persistent storage under key "pc".
     */
    private int launchCount;
    /**
     * Maximum allowed launches.
     */
    private int maxLaunches;
    /**
     * True unless the link parameter is "nolink".
     */
    private boolean linkEnabled;
    /**
     * Whether this ExitScreen has content to show at all.
     */
    boolean available;
    /**
     * Set to true when the application should terminate.
     */
    boolean finished;
    /**
     * Page last activated; step compares it with screens[state] to notice a state change,
     * activates the new page on that call and passes actions to it only from the next call.
     */
    PageView currentScreen;

    public ExitScreen() {
        // A missing parameter 10 makes the screen unavailable; linkEnabled is then still true,
        // since "nolink".equals(null) is false.
        linkUrl = Display.getParameter(10);

        available = linkUrl != null;
        linkEnabled = !"nolink".equals(linkUrl);

        String limitStr = Display.getParameter(11);
        if (limitStr != null) {
            // Seconds to milliseconds, so "30" gives 30000; a non-numeric value makes
            // Integer.parseInt throw out of the constructor.
            timeoutMillis = Integer.parseInt(limitStr) * 1000;
        }

        String maxLaunchStr = Display.getParameter(12);
        if (maxLaunchStr != null) {
            maxLaunches = Integer.parseInt(maxLaunchStr);
            // A limit of 0 turns counting off: storage is neither read nor written and launchCount
            // stays 0.
            if (maxLaunches != 0) {
                byte[] stored = Display.loadData("pc");
                if (stored != null) {
                    // Only the first byte holds the count; with no stored record the count starts
                    // at 0 in a fresh one-byte array.
                    launchCount = stored[0];
                } else {
                    stored = new byte[1];
                }
                // With 3 stored and a limit of 3, 4 is written back and, as 4 > 3, the first page
                // shown is page 1.
                launchCount++;
                stored[0] = (byte) launchCount;
                Display.storeData("pc", stored, 1);
                if (launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleKey(int action) {
        if (!available) {
            return false;
        } else {
            // Action 2 clears the soft keys and returns to page 1 once the limit is passed, or to
            // page 0 otherwise. Action 4 opens page 2. Returns true only when the action was used.
            if (action == 2) {
                Display.clearSoftKeys();
                if (launchCount > maxLaunches) {
                    state = 1;
                } else {
                    state = 0;
                }
                return true;
            } else if (action == 4) {
                // Cleared on entering page 2; step sets it again only when a page reports action 1
                // or 5.
                exitRequested = false;
                state = 2;
                return true;
            }
            return false;
        }
    }

    /**
     * Returns 2 when unavailable, 4 when a page reports action 1 or 5, and 0 otherwise, including
     * every call after finished is set.
     */
    public final int step(int action) {
        int exitCode;
        if (!available) {
            exitCode = 2;
        } else if (finished) {
            exitCode = 0;
        } else {
            exitCode = 0;
            if (screens == null) {
                this.buildScreens();
            }
            if (currentScreen != null && currentScreen == screens[state]) {
                int[] response;
                // getAction gives null when the input selects nothing; element 1 is the code that
                // buildScreens stored in the page's actions array.
                if ((response = currentScreen.getAction(action)) != null) {
                    if (response[1] == 1) {
                        exitRequested = true;
                        exitCode = 4;
                    } else if (response[1] == 24) {
                        // Opening the link also ends the application, but exitCode stays 0, so the
                        // pages are not dropped.
                        BaseScreen.openLink(linkUrl);
                        finished = true;
                    } else if (response[1] == 5) {
                        exitRequested = true;
                        exitCode = 4;
                    } else if (response[1] == 6) {
                        finished = true;
                    }
                }
            } else {
                currentScreen = screens[state];
                currentScreen.activate();
            }

            // Back on page 0 with no pages, so the next step rebuilds texts and actions from the
            // current counts.
            if (exitCode != 0) {
                state = 0;
                Display.clearSoftKeys();
                currentScreen = null;
                screens = null;
            }

            // Runs only on the call that set finished, because later calls return through the
            // finished branch; any exception from destroyApp is ignored.
            if (finished) {
                try {
                    BaseScreen.midlet.destroyApp(false);
                } catch (Exception e) {
                }
            }
        }

        return exitCode;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String promotionText = Display.getString(226);
        String infoText;
        // Remaining launches are maxLaunches - launchCount + 1, so a limit of 5 shows 3 at launch
        // 3 and 1 at launch 5.
        if (maxLaunches > 0) {
            promotionText = promotionText + "\\n" + Display
                    .format(Display.getString(227), new String[]{"" + (maxLaunches - launchCount + 1)});
            if (launchCount > maxLaunches) {
                infoText = Display.getString(228);
            } else {
                infoText = Display.getString(229);
            }
        } else {
            infoText = Display.getString(229);
        }

        String footerHint;
        String closingText;
        if (linkEnabled) {
            // The popup is requested on every rebuild while the link is enabled.
            Display.showPopup(24, 230, null, 0);
            footerHint = infoText + "\\n" + Display.getString(231);
            closingText = Display.getString(232);
        } else {
            closingText = Display.getString(233);
            footerHint = infoText + "\\n" + closingText;
        }

        this.screens = new PageView[3];
        String okText = Display.getString(234);
        PageView[] pages = this.screens;
        PageView page = new PageView();
        page.init(1, 2, 0);
        page.setTitle(okText, (Image) null, 1);
        page.addItem(1, 1, promotionText, (Image[]) null, 0);
        page.actions[0] = 1;
        page.measure(Display.getWidth(), Display.getHeight(), false);
        pages[0] = page;
        pages = this.screens;
        page = new PageView();
        page.init(1, 2, 0);
        page.setTitle(okText, (Image) null, 1);
        page.addItem(1, 1, footerHint, (Image[]) null, 0);
        // Page 1 offers the link when enabled and always offers action 6, which ends the
        // application.
        if (linkEnabled) {
            page.actions[0] = 24;
        }

        page.actions[1] = 6;
        page.measure(Display.getWidth(), Display.getHeight(), false);
        pages[1] = page;
        pages = this.screens;
        page = new PageView();
        page.init(1, 2, 0);
        page.setTitle(okText, (Image) null, 1);
        page.addItem(1, 1, closingText, (Image[]) null, 0);
        if (linkEnabled) {
            page.actions[0] = 24;
        }

        // Past the limit page 2 can only end the application; otherwise action 5 leaves with exit
        // code 4.
        if (launchCount > maxLaunches) {
            page.actions[1] = 6;
        } else {
            page.actions[1] = 5;
        }

        page.measure(Display.getWidth(), Display.getHeight(), false);
        pages[2] = page;
    }

    public final String getMenuLabel() {
        // null when unavailable, so callers can leave out the menu entry.
        return !available ? null : Display.getString(49);
    }

    public final int getExitCode() {
        // Matches the codes step returns for an unavailable screen and for a confirmed exit.
        return available ? 4 : 2;
    }
}
