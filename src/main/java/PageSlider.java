/*
 * Drives a horizontal strip of PageView pages that can wrap around as a ring, a second strip that
 * follows the same scroll offset, and animated left and right arrows drawn over them. Key presses
 * through onKey, or calls to startTransition and jumpToPage, set a target offset and a state.
 * update then moves scrollPosition toward that target each frame through advanceScroll, wraps it
 * by totalSpan when it runs past either end, and derives currentPage from it. paintPages,
 * paintSecondaryPages and paint draw from the same static state. setMode modes 1 and 2 must run
 * before setPages, and setPages before setPageWidth, because each uses values the earlier call
 * fills in.
 */
import javax.microedition.lcdui.Graphics;

public final class PageSlider {
    /**
     * Scroll speeds in pixels per second, since every step is speed * elapsed / 1000 with elapsed
     * in milliseconds. They scale with screen width from a 400-pixel base and never drop below
     * 400, 500 and 600. A 640-pixel-wide screen gives 640, 800 and 960, and a 240-pixel screen
     * gets the floors 400, 500 and 600.
     */
    public static final int baseUnit = Math.max(Display.getWidth(), 400);
    public static final int mediumUnit = Math.max((Display.getWidth() * 500) / 400, 500);
    public static final int largeUnit = Math.max((Display.getWidth() * 600) / 400, 600);

    static {
        // evaluated for the call only, the result is discarded
        Math.max((Display.getWidth() * 1500) / 400, 1500);
    }

    /**
     * Speed of the current move. reset() and the end of a move restore baseUnit, a held key
     * switches it to mediumUnit, and startTransition takes whatever value the caller passes.
     */
    private static int scrollSpeed = baseUnit;
    /**
     * The scrollPosition the current move heads for; page p rests at offsetForPage(p). Values
     * above 0 or below minOffset occur during moves across the wrap point, and update rewrites
     * them once scrollPosition has wrapped.
     */
    private static int targetOffset = -1;
    /**
     * Set to the vertical origin of the centred page plus verticalOffset; advanceScroll uses it as
     * the second component of its remaining-distance estimate.
     */
    private static int centerOffset = -1;
    /**
     * When true the strip wraps: page 1 and the last page become neighbours, and arrows show on
     * every page.
     */
    private static boolean circular;
    private static boolean ready;
    /**
     * Added to each page's pitch in the offset arithmetic; setPages sets it to 0 and no other line
     * assigns it.
     */
    private static int gap;
    /**
     * Set by showOverlay and never cleared in this class. It gates the arrow animation in update
     * and all drawing in paint.
     */
    private static boolean overlayShown;
    /**
     * Chooses where paint puts the arrows: styles 0 and 1 use corners of the header frame, and
     * style 2, the default, uses the screen edges.
     */
    private static int overlayStyle;
    private static int pageWidth;
    private static int clickCount;
    private static int secondaryPitch;
    private static int lastDrag;
    private static int extraOffsetA;
    private static int verticalOffset;
    private static int dragBuffer;
    private static int secondaryVerticalOffset;
    /**
     * Starting scrollPosition of a startTransition move; in state 3 advanceScroll slows the speed
     * in bands measured from it.
     */
    private static int anchor = 0;
    /**
     * Reference point for the half-page and whole-page crossing checks in update. It moves with
     * each crossing, and by totalSpan when scrollPosition wraps.
     */
    private static int dragStart = 0;
    /**
     * Horizontal offset of the strip. At 0 page 1 is centred, and each later page sits one
     * pageWidth + gap further negative, so page 3 with width 200 rests at -400.
     */
    private static int scrollPosition = 0;
    private static int primaryPageWidth;
    private static int primaryPageHeight;
    private static int secondaryPageWidth;
    private static int secondaryPageHeight;
    private static int pageCount;
    private static int targetPage;
    private static int currentPage;
    private static int previousPage;
    private static boolean inTransition;
    /**
     * 0 is idle and 1 is a key-started or retargeted move. 2 is a held key: a flat-speed
     * auto-scroll while autoScrolling is set, then a snap after release. 3 is a startTransition
     * move.
     */
    private static int state = 0;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean leftEnabled;
    private static boolean rightEnabled;
    /**
     * 1 moves scrollPosition upward, toward lower page numbers; 2 moves it downward, toward higher
     * ones; 0 means no move.
     */
    private static int direction = 0;
    /**
     * Milliseconds left before a held key can become an auto-scroll; onKey sets it to 300 and
     * update counts it down.
     */
    private static int transitionTicks;
    /**
     * True while the key that started the move is down; the hold timer in update runs only while
     * it is set.
     */
    private static boolean pressing;
    /**
     * True during the flat-speed phase of a held key; a release of that key clears it.
     */
    private static boolean autoScrolling;
    /**
     * Set by update when currentPage differs from the previous frame, and cleared by onKey on an
     * accepted press. A hold becomes an auto-scroll only after this is set, so a hold that never
     * crosses a page stays a single swipe.
     */
    private static boolean pageChanged;
    /**
     * Offset of the last page, computed by setPageWidth. A scrollPosition below it means the strip
     * has run past the last page.
     */
    private static int minOffset;
    /**
     * Length of one full lap of the ring. Adding or subtracting it moves scrollPosition to the
     * same visible page on the other side of the wrap point.
     */
    private static int totalSpan;
    /**
     * Primary strip. Its length sets pageCount, and the size of its first page is used to lay out
     * every page.
     */
    private static PageView[] pages;
    private static PageView[] secondaryPages;
    /**
     * Screen positions where each page was last painted; pages culled off screen keep their older
     * entries.
     */
    private static int[] pageXs;
    private static int[] pageYs;
    private static int[] secondaryXs;
    private static int[] secondaryYs;
    private static AnimationPlayer headerImage;
    private static AnimationPlayer leftArrow;
    private static AnimationPlayer rightArrow;
    private static boolean disabled;
    private static boolean altArrows;
    private static boolean leftPressed;
    private static boolean rightPressed;
    /**
     * True until the current move crosses half a page from dragStart. While it is set, update
     * tests the half-page threshold instead of a whole page.
     */
    private static boolean snapPending;
    /**
     * Number of slow-start bands around anchor, used only in state 3; 0 turns them off.
     */
    private static int smoothSteps;
    /**
     * Number of slow-down bands before the target: 15 for key swipes, 6 after a release, and 30 or
     * 100 for startTransition.
     */
    private static int easingSteps;
    /**
     * Zero-based index of the page a wrap-around startTransition move lands on once it has
     * wrapped; -1 when no wrap is planned.
     */
    private static int extraPageCount;

    /**
     * Reports four load steps, one for each of setMode's cases 0 to 3, or none once mode 3 has
     * disabled the slider.
     */
    public static int getLoadStepCount() {
        int i = 0;
        if (!disabled) {
            i = 0 + 4;
        }
        return i;
    }

    /**
     * Performs one load step. Modes 1 and 2 create the arrow animations that setPages,
     * setAltArrows and paint call into, so they must run before those methods. Mode 3 sets
     * disabled, after which every later setMode call does nothing. The sprite ids are passed to
     * ResourceText unchanged.
     */
    public static void setMode(int mode) {
        if (!disabled) {
            switch (mode) {
                case 0:
                    headerImage = new AnimationPlayer(ResourceText.getSprite(196763));
                    return;
                case 1:
                    leftArrow = new AnimationPlayer(ResourceText.getSprite(196773));
                    leftArrow.restart(0);
                    return;
                case 2:
                    rightArrow = new AnimationPlayer(ResourceText.getSprite(196857));
                    rightArrow.restart(0);
                    return;
                case 3:
                    disabled = true;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Installs the strips and resets the view to page 1 with wrap-around on. Every page is laid
     * out with the first page's size. pageCount comes from the primary strip, and
     * paintSecondaryPages indexes the secondary strip up to pageCount - 1, so a secondary strip
     * needs at least that many entries. setPageWidth must follow, because minOffset and totalSpan
     * depend on pageCount.
     */
    public static void setPages(PageView[] pagesArg, PageView[] secondaryArg) {
        pages = pagesArg;
        secondaryPages = secondaryArg;
        if (pages != null) {
            pageXs = new int[pages.length];
            pageYs = new int[pages.length];
        }
        if (secondaryPages != null) {
            secondaryXs = new int[secondaryPages.length];
            secondaryYs = new int[secondaryPages.length];
        }
        pageCount = pages.length;
        primaryPageWidth = pages[0].width;
        primaryPageHeight = pages[0].height;
        if (secondaryPages != null) {
            secondaryPageWidth = secondaryPages[0].width;
            secondaryPageHeight = secondaryPages[0].height;
        }
        scrollPosition = 0;
        targetOffset = 0;
        centerOffset = 0;
        currentPage = 1;
        previousPage = currentPage;
        targetPage = currentPage;
        circular = true;
        ready = false;
        gap = 0;
        overlayStyle = 2;
        leftArrow.restart(0);
        rightArrow.restart(0);
        leftHeld = false;
        rightHeld = false;
        leftEnabled = true;
        rightEnabled = true;
        // Clears any transition left over from a previous strip.
        reset();
    }

    /**
     * Disposes every page of both strips and drops the arrays. Afterwards both paint methods
     * return at once and update skips its page work. The arrow animations are kept for the next
     * setPages.
     */
    public static void releasePages() {
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                pages[i].dispose();
            }
            pages = null;
        }
        if (secondaryPages != null) {
            for (int i = 0; i < secondaryPages.length; i++) {
                secondaryPages[i].dispose();
            }
            secondaryPages = null;
        }
        if (pageXs != null) {
            pageXs = null;
        }
        if (pageYs != null) {
            pageYs = null;
        }
        if (secondaryXs != null) {
            secondaryXs = null;
        }
        if (secondaryYs != null) {
            secondaryYs = null;
        }
    }

    public static boolean isAnimating() {
        return inTransition;
    }


    /**
     * Stops any move where it stands. scrollPosition, targetOffset and currentPage keep their
     * values, so the strip can come to rest between two pages until the next move.
     */
    public static void reset() {
        inTransition = false;
        pressing = false;
        autoScrolling = false;
        scrollSpeed = baseUnit;
        state = 0;
        direction = 0;
    }


    /**
     * type 0 is a press, type 1 a release, and other types are ignored. Pressing game action 52
     * starts a move in direction 1, and 54 one in direction 2. From rest a press calls beginDrag;
     * during a move it calls tryStartSwipe, and nothing changes when that returns false. No move
     * starts in state 3 or during an auto-scroll.
     */
    public static void onKey(int key, int type) {
        // The switch below works on game actions, so the raw key code is mapped first.
        int gameKey = Display.getGameAction(key);
        if (type == 0) {
            switch (gameKey) {
                case 52:

                    if (state == 0 || state == 1 || (state == 2 && !autoScrolling)) {
                        if (leftEnabled) {
                            boolean canMove = true;
                            // Without wrap-around there is no page before page 1, so the press
                            // starts nothing.
                            if (!circular && currentPage == 1) {
                                canMove = false;
                            }
                            if (canMove) {
                                // A move is already running. beginDrag is not called, so
                                // currentPage, dragStart and snapPending stay as the running move
                                // left them unless tryStartSwipe resets them.
                                if (inTransition) {
                                    if (tryStartSwipe(1)) {
                                        state = 1;
                                        direction = 1;
                                        inTransition = true;
                                        pressing = true;
                                        // Hold threshold in milliseconds. If the key is still down
                                        // after 300 ms and a page has been crossed, update turns
                                        // the move into an auto-scroll.
                                        transitionTicks = 300;
                                        pageChanged = false;
                                    }
                                } else {
                                    state = 1;
                                    direction = 1;
                                    beginDrag();
                                    inTransition = true;
                                    pressing = true;
                                    transitionTicks = 300;
                                    pageChanged = false;
                                }
                            }
                        }
                    }
                    // Set on every press, whether or not a move began. Both directions stay locked
                    // until update sees both keys released, which blocks key repeat and a second
                    // key pressed during the first.
                    leftHeld = true;
                    leftEnabled = false;
                    rightEnabled = false;
                    return;
                case 54:
                    if (state == 0 || state == 1 || (state == 2 && !autoScrolling)) {
                        if (rightEnabled) {
                            boolean canMove = true;
                            // Without wrap-around there is no page after the last one, so the
                            // press starts nothing.
                            if ((!circular) && (currentPage == pageCount)) {
                                canMove = false;
                            }
                            if (canMove) {
                                if (inTransition) {
                                    if (tryStartSwipe(2)) {
                                        state = 1;
                                        direction = 2;
                                        inTransition = true;
                                        pressing = true;
                                        transitionTicks = 300;
                                        pageChanged = false;
                                    }
                                } else {
                                    state = 1;
                                    direction = 2;
                                    beginDrag();
                                    inTransition = true;
                                    pressing = true;
                                    transitionTicks = 300;
                                    pageChanged = false;
                                }
                            }
                        }
                    }
                    rightHeld = true;
                    leftEnabled = false;
                    rightEnabled = false;
                    return;
                default:
                    return;
            }
        } else if (type == 1) {
            switch (gameKey) {
                case 52:
                    leftHeld = false;
                    pressing = false;
                    // Only a held auto-scroll in the same direction needs finishing: endDrag picks
                    // the page to snap to, and advanceScroll then eases there. A release in state
                    // 1 lets the running move finish by itself.
                    if (state == 2 && direction == 1) {
                        autoScrolling = false;
                        endDrag();
                        return;
                    }
                    return;
                case 54:
                    rightHeld = false;
                    pressing = false;
                    if (state == 2 && direction == 2) {
                        autoScrolling = false;
                        endDrag();
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }


    public static final int getState() {
        return state;
    }

    public static final int getDirection() {
        return direction;
    }

    /**
     * Must run after setPages, which sets pageCount. For example, 5 pages of width 200 with gap 0
     * give minOffset -800 and totalSpan 1000.
     */
    public static void setPageWidth(int width) {
        pageWidth = width;
        minOffset = offsetForPage(pageCount);
        totalSpan = pageCount * (pageWidth + gap);
    }

    public static void resetClicks() {
        clickCount = 0;
    }

    public static void setSecondaryPitch(int pitch) {
        secondaryPitch = pitch;
    }

    public static void clearLastDrag() {
        lastDrag = 0;
    }

    public static final int getScrollPosition() {
        return scrollPosition;
    }

    public static void clearExtraOffset() {
        extraOffsetA = 0;
    }

    public static void setVerticalOffset(int offset) {
        verticalOffset = offset;
    }

    public static void clearDragBuffer() {
        dragBuffer = 0;
    }

    public static void setSecondaryVerticalOffset(int offset) {
        secondaryVerticalOffset = offset;
    }

    public static final void enableCircular() {
        circular = true;
    }

    public static int getMinOffset() {
        return minOffset;
    }

    public static int getTotalSpan() {
        return totalSpan;
    }

    public static final void resetOverlayStyle() {
        overlayStyle = 2;
    }

    public static final void showOverlay() {
        overlayShown = true;
    }


    /**
     * Called once per frame. elapsed is the time passed in milliseconds. It moves the
     * scroll, handles ring wrapping, recomputes currentPage, and then animates the arrows.
     */
    public static void update(int elapsed) {
        if (pages != null) {
            // Re-enables presses only once neither key is held, lifting the lock that onKey sets
            // on each press.
            if ((!leftEnabled || !rightEnabled) && !leftHeld && !rightHeld) {
                leftEnabled = true;
                rightEnabled = true;
            }
            // Hold timer, counted down while the key stays pressed. When time is up and a page has
            // been crossed, the move becomes a state 2 auto-scroll at mediumUnit. If time runs out
            // before any crossing, the countdown pauses until pageChanged is set, and the switch
            // then happens on the next frame.
            if (inTransition && pressing && ((transitionTicks > 0) || pageChanged)) {
                transitionTicks -= elapsed;
                if (transitionTicks <= 0 && pageChanged) {
                    pressing = false;
                    autoScrolling = true;
                    state = 2;
                    scrollSpeed = mediumUnit;
                }
            }
            if (inTransition) {
                boolean finished = false;
                // States 1 and 3 always ease toward targetOffset. State 2 moves at a flat speed
                // with no end point while autoScrolling is set, and eases to the snap target after
                // release.
                if (state == 1 || state == 3) {
                    finished = advanceScroll(elapsed);
                } else if (state == 2) {
                    if (autoScrolling) {
                        // For example, 500 px/s over a 40 ms frame moves the strip 20 pixels.
                        int delta = (scrollSpeed * elapsed) / 1000;
                        switch (direction) {
                            case 1:
                                scrollPosition += delta;
                                break;
                            case 2:
                                scrollPosition -= delta;
                                break;
                            default:
                                break;
                        }
                    } else {
                        finished = advanceScroll(elapsed);
                    }
                }
                // The move lands exactly on its target, the slider returns to idle at baseUnit
                // speed, and the landed page's animation restarts in both strips.
                if (finished) {
                    targetPage = currentPage;
                    previousPage = currentPage;
                    scrollPosition = targetOffset;
                    scrollSpeed = baseUnit;
                    state = 0;
                    inTransition = false;
                    PageView pv = pages[currentPage - 1];
                    if (pv.animated) {
                        pages[currentPage - 1].restartAnimation();
                    }
                    if (secondaryPages != null && secondaryPages[currentPage - 1].animated) {
                        secondaryPages[currentPage - 1].restartAnimation();
                    }
                } else if (state == 1) {
                    // State 1 only watches the first half-page crossing from dragStart. If the
                    // strip has passed page 1 at that moment (countPagesPassed returns -1), it
                    // drops by one lap, and unless it is heading for page pageCount - 1 its target
                    // becomes the last page. Direction 2 mirrors this past the last page, adding a
                    // lap and aiming at page 1 unless the target is page 2.
                    if (snapPending) {
                        switch (direction) {
                            case 1:
                                // For example, pageWidth 200 and dragStart -400 trigger once
                                // scrollPosition reaches -300.
                                if (scrollPosition >= dragStart + (pageWidth >> 1)) {
                                    dragStart += pageWidth >> 1;
                                    if (countPagesPassed() == -1) {
                                        scrollPosition -= totalSpan;
                                        dragStart -= totalSpan;
                                        if (targetOffset != offsetForPage(pageCount - 1)) {
                                            targetOffset = -(pageCount - 1) * (pageWidth + gap);
                                        }
                                    }
                                    snapPending = false;
                                    break;
                                }
                                break;
                            case 2:
                                if (scrollPosition <= dragStart - (pageWidth >> 1)) {
                                    dragStart -= pageWidth >> 1;
                                    if (countPagesPassed() == (pageCount - 1)) {
                                        scrollPosition += totalSpan;
                                        dragStart += totalSpan;
                                        if (targetOffset != offsetForPage(2)) {
                                            targetOffset = 0;
                                        }
                                    }
                                    snapPending = false;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (state == 2) {
                    // The first crossing uses the same half-page test as state 1, and every later
                    // crossing a whole-page test, so dragStart steps one page at a time during an
                    // auto-scroll. A wrap retargets only after the auto-scroll has stopped; while
                    // it runs, endDrag sets the target on release.
                    switch (direction) {
                        case 1:
                            if (snapPending) {
                                if (scrollPosition >= dragStart + (pageWidth >> 1)) {
                                    dragStart += pageWidth >> 1;
                                    if (countPagesPassed() == -1) {
                                        scrollPosition -= totalSpan;
                                        dragStart -= totalSpan;
                                        if (!autoScrolling) {
                                            targetOffset = -(pageCount - 1) * (pageWidth + gap);
                                        }
                                    }
                                    snapPending = false;
                                    break;
                                }
                            } else if (scrollPosition >= dragStart + pageWidth) {
                                dragStart += pageWidth;
                                if (countPagesPassed() == -1) {
                                    scrollPosition -= totalSpan;
                                    dragStart -= totalSpan;
                                    if (!autoScrolling) {
                                        targetOffset = -(pageCount - 1) * (pageWidth + gap);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (snapPending) {
                                if (scrollPosition <= dragStart - (pageWidth >> 1)) {
                                    dragStart -= pageWidth >> 1;
                                    if (countPagesPassed() == (pageCount - 1)) {
                                        scrollPosition += totalSpan;
                                        dragStart += totalSpan;
                                        if (!autoScrolling) {
                                            targetOffset = 0;
                                        }
                                    }
                                    snapPending = false;
                                    break;
                                }
                            } else if (scrollPosition <= dragStart - pageWidth) {
                                dragStart -= pageWidth;
                                if (countPagesPassed() == (pageCount - 1)) {
                                    scrollPosition += totalSpan;
                                    dragStart += totalSpan;
                                    if (!autoScrolling) {
                                        targetOffset = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (state == 3) {
                    // Same crossing tests. After a wrap the target becomes the page at index
                    // extraPageCount, which startTransition placed beyond the ring. For example,
                    // with 5 pages of width 100, startTransition(2, 4, s, false) starts at -100
                    // with target +300. The wrap drops scrollPosition by 500 and the target to
                    // -300, page 4's offset.
                    switch (direction) {
                        case 1:
                            if (snapPending) {
                                if (scrollPosition >= dragStart + (pageWidth >> 1)) {
                                    dragStart += pageWidth >> 1;
                                    if (countPagesPassed() == -1) {
                                        scrollPosition -= totalSpan;
                                        dragStart -= totalSpan;
                                        if (extraPageCount > 0) {
                                            targetOffset = -extraPageCount * (pageWidth + gap);
                                        }
                                    }
                                    snapPending = false;
                                    break;
                                }
                            } else if (scrollPosition >= dragStart + pageWidth) {
                                dragStart += pageWidth;
                                if (countPagesPassed() == -1) {
                                    scrollPosition -= totalSpan;
                                    dragStart -= totalSpan;
                                    if (extraPageCount > 0) {
                                        targetOffset = -extraPageCount * (pageWidth + gap);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (snapPending) {
                                if (scrollPosition <= dragStart - (pageWidth >> 1)) {
                                    dragStart -= pageWidth >> 1;
                                    if (countPagesPassed() == (pageCount - 1)) {
                                        scrollPosition += totalSpan;
                                        dragStart += totalSpan;
                                        // A target of minus one full lap marks a direction 2
                                        // startTransition toward page 1; after the wrap that
                                        // target becomes 0.
                                        if (targetOffset == (-(pageCount * (pageWidth + gap)))) {
                                            targetOffset = 0;
                                        } else {
                                            targetOffset = -extraPageCount * (pageWidth + gap);
                                        }
                                    }
                                    snapPending = false;
                                    break;
                                }
                            } else if (scrollPosition <= dragStart - pageWidth) {
                                dragStart -= pageWidth;
                                if (countPagesPassed() == (pageCount - 1)) {
                                    scrollPosition += totalSpan;
                                    dragStart += totalSpan;
                                    if (targetOffset != (-(pageCount * (pageWidth + gap)))) {
                                        targetOffset = -extraPageCount * (pageWidth + gap);
                                        break;
                                    }
                                    targetOffset = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // During a move the position is shifted back half a page before dividing, so
            // currentPage changes at the halfway point; Java division truncates toward zero. With
            // a span of 100, scrollPosition -260 gives page 4 while moving (-310 / 100 = -3) and
            // page 3 when idle (-260 / 100 = -2).
            int effectivePos = scrollPosition;
            if (direction == 1 || direction == 2) {
                effectivePos -= (pageWidth + gap) >> 1;
            }
            currentPage = 1 + (-(effectivePos / (pageWidth + gap)));
            // Results past either end of the strip wrap to the other end, so a position above page
            // 1 counts as the last page.
            if (currentPage > pageCount) {
                currentPage = 1;
            } else if (currentPage < 1) {
                currentPage = pageCount;
            }
            if (previousPage != currentPage) {
                pageChanged = true;
            }
            previousPage = currentPage;
            int pageIdx = currentPage - 1;
            if (pages[pageIdx].animated) {
                pages[pageIdx].update(elapsed);
            }
            if (secondaryPages != null && secondaryPages[pageIdx].animated) {
                secondaryPages[pageIdx].update(elapsed);
            }
        }
        // The arrows animate even when no pages are installed. In alt mode each arrow plays until
        // frame 4 and then holds. leftPressed and rightPressed are set only at that frame and only
        // when DcChallengeScreen.isGerman() returns true, which makes paint nudge that arrow
        // outward in style 2. Outside alt mode both arrows advance every frame.
        if (overlayShown) {
            leftPressed = false;
            rightPressed = false;
            if (altArrows) {
                if (leftArrow != null) {
                    if (leftArrow.getFrameIndex() == 4) {
                        if (DcChallengeScreen.isGerman()) {
                            leftPressed = true;
                        }
                    } else {
                        leftArrow.advance(elapsed);
                    }
                }
                if (rightArrow != null) {
                    if (rightArrow.getFrameIndex() == 4) {
                        if (DcChallengeScreen.isGerman()) {
                            rightPressed = true;
                            return;
                        }
                        return;
                    }
                    rightArrow.advance(elapsed);
                    return;
                }
                return;
            }
            if (leftArrow != null) {
                leftArrow.advance(elapsed);
            }
            if (rightArrow != null) {
                rightArrow.advance(elapsed);
            }
        }
    }

    /**
     * Counts the whole spans scrollPosition lies below zero, minus one: the result is k for
     * positions in [-(k+1)*span, -k*span), and -1 for 0 or above. A result of -1 means the strip
     * has passed page 1, and pageCount - 1 means it has passed the last page; these are the two
     * cases update wraps. With span 100, -100 gives 0 and -101 gives 1.
     */
    private static int countPagesPassed() {
        int pageSpan = pageWidth + gap;
        int passCount = -1;
        int pos = scrollPosition;
        while (pos < 0) {
            passCount++;
            pos += pageSpan;
        }
        return passCount;
    }

    /**
     * restart rewinds both arrow animations, which must already exist.
     */
    public static void setAltArrows(boolean alt, boolean restart) {
        if (alt) {
            altArrows = true;
        } else {
            altArrows = false;
        }
        if (restart) {
            leftArrow.restart(0);
            rightArrow.restart(0);
        }
    }

    public static boolean isAltArrows() {
        return altArrows;
    }

    /**
     * Moves scrollPosition one frame toward targetOffset and returns true once it arrives or
     * stops. The speed is scrollSpeed with its sign taken from direction. It is cut in bands near
     * the target, and near anchor in state 3, then scaled by elapsed. Separate branches handle
     * moves across the wrap point, where scrollPosition must pass beyond 0 or minOffset before it
     * can reach the target.
     */
    private static boolean advanceScroll(int elapsed) {
        boolean finished = false;
        int currDistance = targetOffset - scrollPosition;
        int originDistance = centerOffset;
        int dist1 = Math.abs(currDistance);
        int dist2 = Math.abs(originDistance);
        int min = Math.min(dist1, dist2);
        int max = Math.max(dist1, dist2);
        // min * 104 / 256 is about 0.41 * min, so remaining is about max + 0.41 * min, a cheap
        // estimate of the length of (distance to target, centerOffset). Distances 100 and 40 give
        // 4160 >> 8 = 16, so remaining is 116.
        int weightedMin = ((min << 7) - (min << 4)) - (min << 3);
        int remaining = max + (weightedMin >> 8);
        // remaining is zero only when the distance to the target and centerOffset are both zero.
        if (remaining == 0) {
            finished = true;
        } else if (remaining < 0) {
            finished = true;
        } else {
            int speed = 0;
            if (direction == 1) {
                speed = scrollSpeed;
            } else if (direction == 2) {
                speed = -scrollSpeed;
            }
            // Band width is one sixty-fourth of the screen width: a 240-pixel screen gives 120 >>
            // 5 = 3.
            int pageHalfWidth = (Display.getWidth() >> 1) >> 5;
            int speedFactor = speed;
            int distanceToTarget = Math.abs(targetOffset - scrollPosition);
            boolean rampDown = false;
            int speedRange = 1;
            // Near the target, band r covers distances in ((r-1)*w, r*w], and speed drops to
            // roughly r/easingSteps of full. With easingSteps 15, speed 400, w 3 and distance 5, r
            // is 2 and speed becomes 400 - 13 * 26 = 62. Distances beyond easingSteps - 1 bands
            // keep full speed.
            while (speedRange < easingSteps) {
                if (distanceToTarget <= speedRange * pageHalfWidth && distanceToTarget > (speedRange - 1) * pageHalfWidth) {
                    rampDown = true;
                    speedFactor = speed - ((easingSteps - speedRange) * (speed / easingSteps));
                    break;
                }
                speedRange++;
            }
            if (rampDown) {
                speed = speedFactor;
            } else if (state == 3) {
                speed = speedFactor;
                int stepRange = 1;
                while (stepRange < smoothSteps) {
                    if (direction == 2) {
                        int lowerBound = anchor - ((stepRange - 1) * pageHalfWidth);
                        int upperBound = anchor - (stepRange * pageHalfWidth);
                        if (scrollPosition <= lowerBound && scrollPosition > upperBound - (stepRange * pageHalfWidth)) {
                            speed = (speed / smoothSteps) * stepRange;
                            break;
                        }
                    } else if (direction == 1) {
                        int lowerBound = anchor + ((stepRange - 1) * pageHalfWidth);
                        int upperBound = anchor + (stepRange * pageHalfWidth);
                        if (scrollPosition >= lowerBound && scrollPosition < upperBound + (stepRange * pageHalfWidth)) {
                            speed = (speed / smoothSteps) * stepRange;
                            break;
                        }
                    }
                    stepRange++;
                }
            } else {
                speed = speedFactor;
            }
            // A zero speed, for example with direction 0, ends the move at once.
            if (speed == 0) {
                finished = true;
            } else {
                int step = (speed * elapsed) / 1000;
                // The minimum step is 3 pixels in state 3 and 1 pixel otherwise, so short frames
                // at low speed never stall the move; the sign follows direction.
                if (state == 3) {
                    if (step == 0 || Math.abs(step) < 3) {
                        if (direction == 1) {
                            step = 3;
                        } else if (direction == 2) {
                            step = -3;
                        }
                    }
                } else if (step == 0 || Math.abs(step) < 1) {
                    if (direction == 1) {
                        step = 1;
                    } else if (direction == 2) {
                        step = -1;
                    }
                }
                if (direction == 1) {
                    // Moving up to the last page across the wrap point. Once scrollPosition is
                    // half a page above 0 it drops by a lap. There is no finish check here; when
                    // currentPage reaches pageCount, the general branch below ends the move.
                    if (targetOffset == minOffset && ((targetPage == 2 || targetPage == 1) || targetPage == pageCount) && currentPage != pageCount) {
                        if (scrollPosition >= (pageWidth >> 1)) {
                            scrollPosition -= totalSpan;
                        }
                        scrollPosition += step;
                    } else if (targetOffset != offsetForPage(pageCount - 1) || targetPage != 1) {
                        if (scrollPosition + step < targetOffset) {
                            scrollPosition += step;
                        } else {
                            finished = true;
                        }
                    } else if (scrollPosition > 0) {
                        scrollPosition += step;
                    } else if (scrollPosition + step < targetOffset) {
                        scrollPosition += step;
                    } else {
                        finished = true;
                    }
                } else if (direction == 2) {
                    // Mirror case for moving down to page 1 across the wrap point: steps with no
                    // finish check, and adds a lap once scrollPosition is half a page below
                    // minOffset.
                    if (targetOffset == 0 && ((targetPage == pageCount - 1 || targetPage == pageCount) || targetPage == 1) && currentPage != 1) {
                        scrollPosition += step;
                        if (scrollPosition <= minOffset - (pageWidth >> 1)) {
                            scrollPosition += totalSpan;
                            return finished;
                        }
                        return finished;
                    } else if (targetOffset != offsetForPage(2) || targetPage != pageCount) {
                        if (scrollPosition + step > targetOffset) {
                            scrollPosition += step;
                        } else {
                            finished = true;
                        }
                    } else if (scrollPosition < minOffset) {
                        scrollPosition += step;
                    } else if (scrollPosition + step > targetOffset) {
                        scrollPosition += step;
                    } else {
                        finished = true;
                    }
                }
            }
        }
        return finished;
    }


    /**
     * Page p rests p - 1 spans below zero: page 1 at 0, and page 3 with span 200 at -400. Values
     * outside 1..pageCount give positions beyond the ends of the ring.
     */
    public static int offsetForPage(int page) {
        return -((page - 1) * (pageWidth + gap));
    }

    /**
     * Starts a key move from rest. It derives currentPage from scrollPosition and targets the
     * neighbouring page in direction, wrapping from page 1 to the last page and from the last page
     * to page 1. It also arms the half-page check from the current position.
     */
    private static void beginDrag() {
        currentPage = 1;
        int pos = 0;
        // Counts spans until pos is at or below scrollPosition, which rounds partial pages toward
        // the higher page number. With span 100, -150 gives page 3 and -100 gives page 2.
        while (pos > scrollPosition) {
            currentPage++;
            pos -= pageWidth + gap;
        }
        easingSteps = 15;
        targetPage = currentPage;
        previousPage = currentPage;
        dragStart = scrollPosition;
        snapPending = true;
        switch (direction) {
            case 1:
                if (currentPage == 1) {
                    targetOffset = minOffset;
                } else {
                    targetOffset = -((currentPage - 1) - 1) * (pageWidth + gap);
                }
                break;
            case 2:
                if (currentPage == pageCount) {
                    targetOffset = 0;
                } else {
                    targetOffset = -((currentPage + 1) - 1) * (pageWidth + gap);
                }
                break;
            default:
                break;
        }
        // This is the vertical origin of the centered primary page.
        int yOffset = (Display.getHeight() / 2) - (primaryPageHeight / 2);
        centerOffset = yOffset + verticalOffset;
    }


    /**
     * Retargets a running move when a key is pressed again, and returns false, leaving the move
     * alone, when no case matches. Cases that push one more page in the current direction use
     * mediumUnit; the rest use baseUnit.
     */
    private static boolean tryStartSwipe(int swipeDir) {
        boolean result = false;
        easingSteps = 15;
        switch (swipeDir) {
            case 1:
                // Already heading up to the last page across the wrap point: go one page further,
                // to page pageCount - 1.
                if ((targetPage == 1 || targetPage == pageCount) && targetOffset == minOffset) {
                    result = true;
                    scrollSpeed = mediumUnit;
                    targetOffset = offsetForPage(pageCount - 1);
                } else if (targetPage == pageCount && (scrollPosition < minOffset || scrollPosition > 0)) {
                    result = true;
                    scrollSpeed = baseUnit;
                    targetOffset = minOffset;
                } else if (targetOffset > scrollPosition && scrollPosition > targetOffset - (pageWidth + gap)) {
                    result = true;
                    scrollSpeed = mediumUnit;
                    // Near page 2 and about to pass page 1, the next page up is the last page, so
                    // aim at minOffset.
                    if (targetPage == 2 && scrollPosition > offsetForPage(2)) {
                        targetOffset = minOffset;
                    } else if (snapPending) {
                        targetOffset = -((currentPage - 2) - 1) * (pageWidth + gap);
                    } else {
                        targetOffset = -((currentPage - 1) - 1) * (pageWidth + gap);
                        targetPage = currentPage;
                        previousPage = currentPage;
                        dragStart = scrollPosition;
                        snapPending = true;
                    }
                } else if (targetOffset < scrollPosition && scrollPosition < targetOffset + (pageWidth + gap)) {
                    result = true;
                    scrollSpeed = baseUnit;
                    if (snapPending) {
                        targetOffset = -(currentPage - 1) * (pageWidth + gap);
                    } else {
                        targetOffset = -((currentPage - 1) - 1) * (pageWidth + gap);
                        targetPage = currentPage;
                        previousPage = currentPage;
                        dragStart = scrollPosition;
                        snapPending = true;
                    }
                }
                break;
            case 2:
                // Mirror cases for direction 2: page 1's offset 0 takes the place of minOffset,
                // and page 2 takes the place of page pageCount - 1.
                if ((targetPage == pageCount || targetPage == 1) && targetOffset == 0) {
                    result = true;
                    scrollSpeed = mediumUnit;
                    targetOffset = offsetForPage(2);
                } else if (targetPage == 1 && (scrollPosition < minOffset || scrollPosition > 0)) {
                    result = true;
                    scrollSpeed = baseUnit;
                    targetOffset = 0;
                } else if (targetOffset < scrollPosition && scrollPosition < targetOffset + (pageWidth + gap)) {
                    result = true;
                    scrollSpeed = mediumUnit;
                    if (targetPage == pageCount - 1 && scrollPosition < offsetForPage(pageCount - 1)) {
                        targetOffset = 0;
                    } else if (snapPending) {
                        targetOffset = -((currentPage + 2) - 1) * (pageWidth + gap);
                    } else {
                        targetOffset = -((currentPage + 1) - 1) * (pageWidth + gap);
                        targetPage = currentPage;
                        previousPage = currentPage;
                        dragStart = scrollPosition;
                        snapPending = true;
                    }
                } else if (targetOffset > scrollPosition && scrollPosition > targetOffset - (pageWidth + gap)) {
                    result = true;
                    scrollSpeed = baseUnit;
                    if (snapPending) {
                        targetOffset = -(currentPage - 1) * (pageWidth + gap);
                    } else {
                        targetOffset = -((currentPage + 1) - 1) * (pageWidth + gap);
                        targetPage = currentPage;
                        previousPage = currentPage;
                        dragStart = scrollPosition;
                        snapPending = true;
                    }
                }
                break;
        }
        return result;
    }


    /**
     * Picks the snap target when a held auto-scroll is released, and cuts easing to 6 bands so the
     * snap is quick. The current page is kept if scrollPosition has not yet reached its offset in
     * the direction of travel; otherwise the target is the next page in that direction.
     */
    private static void endDrag() {
        easingSteps = 6;
        int snapPos;
        switch (direction) {
            case 1:
                // Past the last page right after a wrap, with currentPage already counted as 1:
                // snap to the last page.
                if (currentPage == 1 && scrollPosition < minOffset) {
                    targetOffset = offsetForPage(pageCount);
                    break;
                } else {
                    snapPos = -(currentPage - 1) * (pageWidth + gap);
                    if (scrollPosition <= snapPos) {
                        targetOffset = snapPos;
                        break;
                    } else {
                        targetOffset = -((currentPage - 1) - 1) * (pageWidth + gap);
                        break;
                    }
                }
            case 2:
                snapPos = -(currentPage - 1) * (pageWidth + gap);
                if (scrollPosition >= snapPos) {
                    targetOffset = snapPos;
                    break;
                }
                targetOffset = -((currentPage + 1) - 1) * (pageWidth + gap);
                break;
            default:
                break;
        }
        int yPos = (Display.getHeight() / 2) - (primaryPageHeight / 2);
        centerOffset = yPos + verticalOffset;
    }


    /**
     * Starts a programmatic state 3 move from the offset of targetPageArg toward the offset of
     * sourcePageArg; backward selects direction 2. When the path crosses the wrap point, the
     * target is set beyond the ring, and update replaces it after the wrap. speed also sets the
     * easing: baseUnit or mediumUnit give 30 ease bands and no slow start, largeUnit 100 ease
     * bands and 70 slow-start bands, and any other speed keeps the earlier counts.
     */
    public static void startTransition(int targetPageArg, int sourcePageArg, int speed, boolean backward) {
        if (backward) {
            direction = 2;
        } else {
            direction = 1;
        }
        currentPage = targetPageArg;
        targetPage = targetPageArg;
        previousPage = currentPage;
        scrollPosition = -((targetPageArg - 1) * (pageWidth + gap));
        dragStart = scrollPosition;
        anchor = scrollPosition;
        extraPageCount = -1;
        targetOffset = -((sourcePageArg - 1) * (pageWidth + gap));
        // Moving up toward a higher page number goes past page 1 and wraps, so the target becomes
        // +(sourcePageArg - 1) spans, above 0.
        if (direction == 1) {
            if (sourcePageArg > targetPageArg) {
                extraPageCount = sourcePageArg - 1;
                targetOffset = -targetOffset;
            }
        } else if (direction == 2) {
            if (sourcePageArg == 1) {
                targetOffset = -(pageCount * (pageWidth + gap));
            } else if (sourcePageArg < targetPageArg) {
                extraPageCount = sourcePageArg - 1;
                targetOffset = -((pageCount - 1) + (targetPageArg - 1)) * (pageWidth + gap);
            }
        }
        int yPos = (Display.getHeight() / 2) - (primaryPageHeight / 2);
        centerOffset = yPos + verticalOffset;
        scrollSpeed = speed;
        if (speed == baseUnit) {
            smoothSteps = 0;
            easingSteps = 30;
        } else if (scrollSpeed == mediumUnit) {
            smoothSteps = 0;
            easingSteps = 30;
        } else if (scrollSpeed == largeUnit) {
            smoothSteps = 70;
            easingSteps = 100;
        }
        // inTransition hands the move to update, and snapPending arms the half-page wrap check
        // from dragStart.
        state = 3;
        inTransition = true;
        snapPending = true;
    }


    /**
     * Moves straight to page idx + 1, where idx is zero-based, with no animation; state, direction
     * and any running move are left unchanged.
     */
    public static void jumpToPage(int idx) {
        currentPage = idx + 1;
        targetPage = currentPage;
        previousPage = currentPage;
        scrollPosition = -idx * (pageWidth + gap);
    }

    /**
     * Draws every on-screen page of the primary strip. Page 1 is centred at scrollPosition 0 and
     * each later page sits one pageWidth to the right, all shifted by scrollPosition. Pages that
     * have wrapped are drawn on the far side of the ring. With circular set, one extra copy fills
     * the space beside page 1 or beside the last page.
     */
    public static void paintPages(Graphics g) {
        if (pages == null) {
            return;
        }
        int i = 0;
        int shift = scrollPosition;
        int xOffset;
        int x2;
        int x = Display.getWidth();
        int yOffset;
        int y = Display.getHeight();
        for (i = 0; i < pageCount; i++) {
            xOffset = x / 2;
            xOffset = (xOffset - (primaryPageWidth / 2)) + (i * pageWidth);
            yOffset = y / 2;
            yOffset = yOffset - (primaryPageHeight / 2) + verticalOffset;
            // Scrolled past the last page, page 1 is drawn one lap further on, after the last
            // page. With 5 pages of width 100 at -450, page 1 lands at its own slot + 50.
            if (i == 0 && scrollPosition < minOffset) {
                shift = scrollPosition + totalSpan;
                x2 = xOffset + shift;
            } else if (i != pageCount - 1 || scrollPosition <= 0) {
                shift = scrollPosition;
                x2 = xOffset + shift;
            } else {
                // Scrolled above 0, the last page is drawn to the left of page 1. With gap 0 its x
                // works out to page 1's x minus one pageWidth.
                shift = totalSpan - scrollPosition;
                x2 = xOffset - shift;
            }
            // Draws only pages that overlap the screen or lie within one page size of it, and
            // records where each one was drawn.
            if (x2 > (-primaryPageWidth) && x2 < primaryPageWidth + x && yOffset > (-primaryPageHeight) && yOffset < primaryPageHeight + y) {
                pages[i].paint(g, x2, yOffset);
                pageXs[i] = x2;
                pageYs[i] = yOffset;
            }
        }
        // Extra wrap-around copy beside the end page currently shown; it reuses shift as set by
        // the last pass of the loop.
        if (circular) {
            xOffset = x / 2;
            if (currentPage == 1) {
                xOffset = (xOffset - (primaryPageWidth / 2)) + ((-1) * pageWidth);
                yOffset = y / 2;
                yOffset = yOffset - (primaryPageHeight / 2) + verticalOffset;
                x2 = xOffset + shift;
                if (x2 > (-primaryPageWidth) && x2 < primaryPageWidth + x && yOffset > (-primaryPageHeight) && yOffset < primaryPageHeight + y) {
                    pages[pageCount - 1].paint(g, x2, yOffset);
                    return;
                }
            } else if (currentPage == pageCount) {
                xOffset = (xOffset - (primaryPageWidth / 2)) + (pageCount * pageWidth);
                yOffset = y / 2;
                yOffset = yOffset - (primaryPageHeight / 2) + verticalOffset;
                x2 = xOffset + shift;
                if (x2 > (-primaryPageWidth) && x2 < primaryPageWidth + x && yOffset > (-primaryPageHeight) && yOffset < primaryPageHeight + y) {
                    pages[0].paint(g, x2, yOffset);
                }
            }
        }
    }

    /**
     * Same layout as paintPages, but for the secondary strip. Pages are spaced by secondaryPitch
     * and placed with secondaryVerticalOffset, while the wrap shifts still use the primary strip's
     * totalSpan and minOffset.
     */
    public static void paintSecondaryPages(Graphics g) {
        if (secondaryPages == null) {
            return;
        }
        int i = 0;
        int shift = scrollPosition;
        int xOffset;
        int x2;
        int x = Display.getWidth();
        int yOffset;
        int y = Display.getHeight();
        for (i = 0; i < pageCount; i++) {
            xOffset = x / 2;
            xOffset = (xOffset - (secondaryPageWidth / 2)) + (i * secondaryPitch);
            yOffset = y / 2;
            yOffset = yOffset - (secondaryPageHeight / 2) + secondaryVerticalOffset;
            if (i == 0 && scrollPosition < minOffset) {
                shift = scrollPosition + totalSpan;
                x2 = xOffset + shift;
            } else if (i != pageCount - 1 || scrollPosition <= 0) {
                shift = scrollPosition;
                x2 = xOffset + shift;
            } else {
                shift = totalSpan - scrollPosition;
                x2 = xOffset - shift;
            }
            if (x2 > (-secondaryPageWidth) && x2 < secondaryPageWidth + x && yOffset > (-secondaryPageHeight) && yOffset < secondaryPageHeight + y) {
                secondaryPages[i].paint(g, x2, yOffset);
                secondaryXs[i] = x2;
                secondaryYs[i] = yOffset;
            }
        }
        if (circular) {
            xOffset = x / 2;
            if (currentPage == 1) {
                xOffset = (xOffset - (secondaryPageWidth / 2)) + ((-1) * secondaryPitch);
                yOffset = y / 2;
                yOffset = yOffset - (secondaryPageHeight / 2) + secondaryVerticalOffset;
                x2 = xOffset + shift;
                if (x2 > (-secondaryPageWidth) && x2 < secondaryPageWidth + x && yOffset > (-secondaryPageHeight) && yOffset < secondaryPageHeight + y) {
                    secondaryPages[pageCount - 1].paint(g, x2, yOffset);
                    return;
                }
            } else if (currentPage == pageCount) {
                xOffset = (xOffset - (secondaryPageWidth / 2)) + (pageCount * secondaryPitch);
                yOffset = y / 2;
                yOffset = yOffset - (secondaryPageHeight / 2) + secondaryVerticalOffset;
                x2 = xOffset + shift;
                if (x2 > (-secondaryPageWidth) && x2 < secondaryPageWidth + x && yOffset > (-secondaryPageHeight) && yOffset < secondaryPageHeight + y) {
                    secondaryPages[0].paint(g, x2, yOffset);
                }
            }
        }
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    public static int getPageCount() {
        return pageCount;
    }

    /**
     * Draws the arrow overlay only after showOverlay has been called. leftRightOnly draws both
     * arrows at the screen edges, vertically centred, in any state. Otherwise arrows appear only
     * in states 0 and 1, placed according to overlayStyle.
     */
    public static void paint(Graphics g, boolean leftRightOnly) {
        if (overlayShown) {
            if (leftRightOnly) {
                int rx;
                rx = 0;
                leftArrow.paintAt(g, rx, (Display.getHeight() >> 1) - (leftArrow.getHeight() >> 1));
                rx = Display.getWidth() - rightArrow.getWidth();
                rightArrow.paintAt(g, rx, (Display.getHeight() >> 1) - (rightArrow.getHeight() >> 1));
                return;
            } else if (state == 0 || state == 1) {
                Rect headerRect = null;
                // Styles 0 and 1 anchor the arrows to frame 0 of the header animation; style 2
                // does not use the header.
                switch (overlayStyle) {
                    case 0:
                        headerRect = headerImage.getFrame(0);
                        break;
                    case 1:
                        headerRect = headerImage.getFrame(0);
                        break;
                    default:
                        break;
                }
                boolean showLeft = false;
                boolean showRight = false;
                // Without wrap-around an arrow shows only when there is a page in that direction:
                // none left of page 1 and none right of the last page.
                if (circular) {
                    showLeft = true;
                    showRight = true;
                } else {
                    if (currentPage > 1) {
                        showLeft = true;
                    }
                    if (currentPage < pageCount) {
                        showRight = true;
                    }
                }
                if (showLeft) {
                    switch (overlayStyle) {
                        case 0:
                            leftArrow.paintAt(g, headerRect.x, headerRect.y);
                            break;
                        case 1:
                            leftArrow.paintAt(g, headerRect.x, (headerRect.y + headerRect.height) - leftArrow.getHeight());
                            break;
                        case 2:
                            int lx = 0;
                            int ly = (Display.getHeight() >> 1) - (leftArrow.getHeight() >> 1);
                            // Moves the arrow 2 pixels outward while update reports it pressed.
                            if (leftPressed) {
                                lx -= 2;
                            }
                            leftArrow.paintAt(g, lx, ly);
                            break;
                        default:
                            break;
                    }
                }
                if (showRight) {
                    switch (overlayStyle) {
                        case 0:
                            rightArrow.paintAt(g, (headerRect.x + headerRect.width) - rightArrow.getWidth(), headerRect.y);
                            return;
                        case 1:
                            rightArrow.paintAt(g, (headerRect.x + headerRect.width) - rightArrow.getWidth(), (headerRect.y + headerRect.height) - rightArrow.getHeight());
                            return;
                        case 2:
                            int rx = Display.getWidth() - rightArrow.getWidth();
                            int ry = (Display.getHeight() >> 1) - (rightArrow.getHeight() >> 1);
                            if (rightPressed) {
                                rx += 2;
                            }
                            rightArrow.paintAt(g, rx, ry);
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
