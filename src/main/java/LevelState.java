/*
 * Runs a card-dealing game in three modes, each with its own hand, undrawn pile, move count and
 * running total, and mode picks which set the per-mode code uses. A mode's pile starts as the
 * consecutive card ids of its LevelData range, and shuffleDeck draws hands of up to four from it.
 * Once the pile is spent, the next shuffle rebuilds it and counts a move. initSprites loads
 * resources step by step, buildMenu lays out the form while a refresh is pending, handleKey sets
 * request flags that update turns into result codes, and paint draws the form and the hand.
 * saveState and loadState share one field order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelState {
    // Game state
    private static int moveCount0;
    private static int moveCount1;
    private static int moveCount2;
    /**
     * Per mode running total that addCards raises by the hand's size. resetDeck sets it back to 0,
     * and buildMenu shows it over itemCount.
     */
    private static int remaining0;
    private static int remaining1;
    private static int remaining2;
    /**
     * Per mode current hand of card ids. It is a separate array drawn by shuffleDeck, or the very
     * pile array once the pile is down to four or fewer cards.
     */
    private static int[] deck0;
    private static int[] deck1;
    private static int[] deck2;
    /**
     * Per mode card ids not yet drawn into a hand.
     */
    private static int[] pile0;
    private static int[] pile1;
    private static int[] pile2;
    /**
     * True until the first refreshed buildMenu in that mode, which then builds the pile and first
     * hand through resetDeck.
     */
    private static boolean freshMode0;
    private static boolean freshMode1;
    private static boolean freshMode2;
    private static boolean finished;
    /**
     * Card count of the current mode's range, rangeEnd - rangeStart + 1, set by resetDeck and
     * buildMenu.
     */
    private static int itemCount;

    // Sprites
    private static AnimationPlayer footerSprite;
    private static AnimationPlayer cardSprite1;
    private static AnimationPlayer cardSprite2;
    private static AnimationPlayer cardSprite3;
    private static AnimationPlayer cardSprite4;

    /**
     * Set when shuffleDeck rebuilds a spent pile; buildMenu clears it.
     */
    private static boolean moved;
    /**
     * Card id last dealt; with cursor it steps through the hand one card at a time.
     */
    private static int currentCard;
    /**
     * 1-based count of cards dealt from the hand: startDeal sets 1 and each advanceCursor adds
     * one.
     */
    private static int cursor;
    private static DcChallengeScreen gameCanvas;
    private static PageView menuForm;
    private static Font2 titleFont;
    private static Font2 itemFont;
    private static String infoLine;
    private static String detailLine;
    private static String progressText;
    private static String footerText;
    /**
     * Only when true does handleKey turn key codes 49 and 50 into menu and deck requests.
     */
    private static boolean numericKeys = false;
    /**
     * Set by handleKey and cleared only by buildMenu. update checks them in a fixed order and acts
     * on the first one set, so a flag stays set across update calls until the next build.
     */
    private static boolean quitRequested;
    private static boolean restartRequested;
    private static boolean menuRequested;
    private static boolean deckRequested;
    /**
     * buildMenu rebuilds the form and its texts only while this is set, and clears it.
     */
    private static boolean pendingRefresh;
    /**
     * Set when update handles a restart request; cleared by a quit request or by resume.
     */
    private static boolean suspended;
    /**
     * 0, 1 or 2. Any other value makes every per-mode switch fall through, so the getters return
     * 0.
     */
    private static int mode;

    public static void requestRefresh() {
        pendingRefresh = true;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static void resume() {
        suspended = false;
    }

    public static void setNumericKeys(boolean enabled) {
        numericKeys = enabled;
    }

    public static int getMoveCount() {
        switch (mode) {
            case 0: return moveCount0;
            case 1: return moveCount1;
            case 2: return moveCount2;
        }
        return 0;
    }

    public static boolean hasMoved() {
        return moved;
    }

    public static int getRemaining() {
        switch (mode) {
            case 0: return remaining0;
            case 1: return remaining1;
            case 2: return remaining2;
        }
        return 0;
    }

    public static int getItemCount() {
        return itemCount;
    }

    public static int getCursor() {
        return cursor;
    }

    public static int getCurrentCard() {
        return currentCard;
    }

    /**
     * Raises cursor first and then reads index cursor - 1, so after startDeal (cursor 1, index 0
     * dealt) the first call deals index 1. A call made when isAtEnd is already true reads past the
     * end of the hand and throws.
     */
    public static void advanceCursor() {
        cursor++;
        switch (mode) {
            case 0: currentCard = deck0[cursor - 1]; break;
            case 1: currentCard = deck1[cursor - 1]; break;
            case 2: currentCard = deck2[cursor - 1]; break;
        }
    }

    /**
     * True once every card has been dealt: for a 4-card hand, startDeal plus three advanceCursor
     * calls bring cursor to 4.
     */
    public static boolean isAtEnd() {
        if (cursor == getDeckSize()) {
            return true;
        }
        return false;
    }

    /**
     * Size of the current mode's hand, or 0 when mode is outside 0 to 2.
     */
    public static int getDeckSize() {
        int size = 0;
        switch (mode) {
            case 0: size = deck0.length; break;
            case 1: size = deck1.length; break;
            case 2: size = deck2.length; break;
        }
        return size;
    }

    /**
     * Card ids are 1-based in LevelData.cardValues: id 1 reads index 0.
     */
    public static int getCardValue() {
        return LevelData.cardValues[currentCard - 1];
    }

    public static int getMode() {
        return mode;
    }

    public static void selectMode0() {
        mode = 0;
    }

    public static void selectMode1() {
        mode = 1;
    }

    public static void selectMode2() {
        mode = 2;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static void markFinished() {
        finished = true;
    }

    /**
     * Performs one loading step per call, chosen by index - base, so a loader can spread the work
     * over eight calls from base to base + 7. Step 5 keeps the fonts, step 6 the base progress
     * text that buildMenu appends to, and step 7 the canvas, whose saveData runs at once. Indexes
     * outside that range do nothing.
     */
    public static void initSprites(int base, int index, Font2 title, Font2 item, DcChallengeScreen canvas) {
        if (index == base) {
            footerSprite = new AnimationPlayer(196883);
        } else if (index == base + 1) {
            cardSprite1 = new AnimationPlayer(262253);
        } else if (index == base + 2) {
            cardSprite2 = new AnimationPlayer(262252);
        } else if (index == base + 3) {
            cardSprite3 = new AnimationPlayer(262251);
        } else if (index == base + 4) {
            cardSprite4 = new AnimationPlayer(262250);
        } else if (index == base + 5) {
            titleFont = title;
            itemFont = item;
        } else if (index == base + 6) {
            progressText = Display.getString(104);
        } else if (index == base + 7) {
            gameCanvas = canvas;
            gameCanvas.saveData();
        }
    }

    /**
     * Frees per-screen resources and keeps footerSprite and gameCanvas. Because progressText is
     * nulled, initSprites step 6 must run again before the next rebuild, or the text starts with
     * "null".
     */
    public static void reset() {
        titleFont = null;
        itemFont = null;
        infoLine = null;
        detailLine = null;
        progressText = null;

        if (menuForm != null) {
            menuForm.dispose();
            menuForm = null;
        }

        if (cardSprite1 != null) {
            cardSprite1.dispose();
            cardSprite1 = null;
        }
        if (cardSprite2 != null) {
            cardSprite2.dispose();
            cardSprite2 = null;
        }
        if (cardSprite3 != null) {
            cardSprite3.dispose();
            cardSprite3 = null;
        }
        if (cardSprite4 != null) {
            cardSprite4.dispose();
            cardSprite4 = null;
        }

        // gameCanvas must already be set by initSprites step 7 before reset is called.
        gameCanvas.clearTextLines();
    }

    /**
     * Clears every command flag on each call, so update only acts on key presses made after
     * this build.
     */
    public static void buildMenu() {
        quitRequested = false;
        restartRequested = false;
        menuRequested = false;
        deckRequested = false;
        moved = false;
        DcChallengeScreen.setInterrupted(false);

        // The rest of this block runs only when requestRefresh was called since the last build.
        // Otherwise the old form stays, and only the soft keys and overlay are set again.
        if (pendingRefresh) {
            pendingRefresh = false;

            String[] pctArgs = new String[1];

            // Picks texts by the mode's move count. Exactly one move uses a string of its own.
            // More than one uses the same info string as zero moves, plus detail string 92 with
            // the count as its argument. Zero moves uses the info string alone.
            switch (mode) {
                case 0:
                    if (moveCount0 == 1) {
                        infoLine = Display.getString(96);
                    } else if (moveCount0 > 1) {
                        infoLine = Display.getString(100);
                        detailLine = Display.getString(92);
                        pctArgs[0] = new StringBuffer().append("").append(moveCount0).toString();
                    } else {
                        infoLine = Display.getString(100);
                    }
                    // The first refreshed build in a mode after initDefaults builds its pile and
                    // first hand here, before the ranges, hand size and score below read them.
                    if (freshMode0) {
                        freshMode0 = false;
                        resetDeck();
                    }
                    break;
                case 1:
                    if (moveCount1 == 1) {
                        infoLine = Display.getString(97);
                    } else if (moveCount1 > 1) {
                        infoLine = Display.getString(101);
                        detailLine = Display.getString(92);
                        pctArgs[0] = new StringBuffer().append("").append(moveCount1).toString();
                    } else {
                        infoLine = Display.getString(101);
                    }
                    if (freshMode1) {
                        freshMode1 = false;
                        resetDeck();
                    }
                    break;
                case 2:
                    if (moveCount2 == 1) {
                        infoLine = Display.getString(98);
                    } else if (moveCount2 > 1) {
                        infoLine = Display.getString(102);
                        detailLine = Display.getString(92);
                        pctArgs[0] = new StringBuffer().append("").append(moveCount2).toString();
                    } else {
                        infoLine = Display.getString(102);
                    }
                    if (freshMode2) {
                        freshMode2 = false;
                        resetDeck();
                    }
                    break;
            }

            // When the move count is below 2, detailLine is not set above and keeps its earlier
            // value, and pctArgs[0] stays null.
            if (infoLine != null) {
                detailLine = Display.format(detailLine, pctArgs);
            }

            int rangeStart = 0;
            int rangeEnd = 0;
            int remainingForMode = 0;
            switch (mode) {
                case 0:
                    rangeStart = LevelData.mode0Range[0];
                    rangeEnd = LevelData.mode0Range[1];
                    remainingForMode = remaining0;
                    break;
                case 1:
                    rangeStart = LevelData.mode1Range[0];
                    rangeEnd = LevelData.mode1Range[1];
                    remainingForMode = remaining1;
                    break;
                case 2:
                    rangeStart = LevelData.mode2Range[0];
                    rangeEnd = LevelData.mode2Range[1];
                    remainingForMode = remaining2;
                    break;
            }

            // Example: a range of 10 to 29 gives itemCount 20, and with a running total of 8 the
            // base progress text gets " 8/20" appended.
            itemCount = rangeEnd - rangeStart + 1;
            progressText = new StringBuffer().append(progressText).append(" ").append(remainingForMode).append("/").append(itemCount).toString();

            String[] footerArgs = new String[2];
            switch (mode) {
                case 0:
                    footerArgs[0] = new StringBuffer().append("").append(deck0.length).toString();
                    break;
                case 1:
                    footerArgs[0] = new StringBuffer().append("").append(deck1.length).toString();
                    break;
                case 2:
                    footerArgs[0] = new StringBuffer().append("").append(deck2.length).toString();
                    break;
            }

            StringBuffer sbScore = new StringBuffer().append("");
            int[] activeDeck = null;
            int activeMoves = 0;
            switch (mode) {
                case 0:
                    activeDeck = deck0;
                    activeMoves = moveCount0;
                    break;
                case 1:
                    activeDeck = deck1;
                    activeMoves = moveCount1;
                    break;
                case 2:
                    activeDeck = deck2;
                    activeMoves = moveCount2;
                    break;
            }
            // Five points per card in the hand, less one per card after one move or two per card
            // after two or more: a 4-card hand scores 20, 16 or 12.
            int score = activeDeck.length * 5;
            if (activeMoves >= 2) {
                score -= activeDeck.length * 2;
            } else if (activeMoves >= 1) {
                score -= activeDeck.length;
            }
            footerArgs[1] = sbScore.append(score).toString();

            // String 103 takes two arguments: the hand size and the score.
            footerText = Display.getString(103);
            footerText = Display.format(footerText, footerArgs);

            int screenW = Display.getWidth();
            int screenH = Display.getHeight();
            int cardTopY;
            menuForm = null;
            menuForm = new PageView();
            menuForm.init(1, 10, 1);
            menuForm.showHeader = true;
            // Item 0 is the title, 1 an empty line, 2 the progress text and 3 the info line. The
            // detail line comes next only if it exists, so the footer text and footer sprite land
            // at 4 and 5, or at 5 and 6.
            menuForm.addItem(0, 1, Display.getString(82), (Image[]) null, 0);
            menuForm.addItem(1, 1, (String) null, (Image[]) null, 0);
            menuForm.addItem(2, 1, new StringBuffer().append("\\n").append(progressText).toString(), (Image[]) null, 0);
            menuForm.addItem(3, 1, infoLine, (Image[]) null, 0);

            int nextIndex;
            if (detailLine != null) {
                menuForm.addItem(4, 1, detailLine, (Image[]) null, 0);
                nextIndex = 5;
            } else {
                nextIndex = 4;
            }

            menuForm.addItem(nextIndex, 1, new StringBuffer().append("\\n").append(footerText).toString(), (Image[]) null, 0);
            menuForm.addItem(nextIndex + 1, 1, null, footerSprite, 0);
            menuForm.setFonts(titleFont, itemFont, titleFont);
            // The progress item, index 2, is the default item.
            menuForm.setDefaultItem(2);
            menuForm.offsetX = 0;
            menuForm.offsetY = 0;

            int defaultFontH = gameCanvas.getDefaultFont().getHeight();

            // Reserves a bottom strip two pixels plus one default font line high; paint places the
            // cards against the same strip.
            cardTopY = screenH - 2 -  defaultFontH;
            // The shifts apply after the subtraction, so this is (2 + font height) / 8: a 14-pixel
            // font gives 16 >> 3 = 2, used as the form's top.
            int cardHalfHeight = screenH - cardTopY >> 2 >> 1;
            // Space above the strip less one card's height, passed as the form's last bound so the
            // form keeps clear of the cards.
            int secondCardY = cardTopY - cardSprite1.getHeight();

            // First lays out in the space above the cards. If the content fits, it is measured and
            // centred vertically in what remains once a card's height is taken off.
            menuForm.setBounds(0, cardHalfHeight, screenW, secondCardY);
            if (!menuForm.isOverflowing()) {
                int paddedH = menuForm.measureHeight(screenW, secondCardY);
                // Example: with screen height 320, padded height 200 and card height 40, formY is
                // (320 - 200 - 40) >> 1 = 40.
                int formY = screenH - paddedH - cardSprite1.getHeight() >> 1;
                menuForm.setBounds(0, formY, screenW, paddedH);
            }
        }

        // Soft keys and the overlay are set on every call, refreshed or not. SoundPlayer.show
        // returns early when the same id and animation are already showing.
        Display.clearSoftKeys();
        Display.setSoftKey(1, 0);
        SoundPlayer.show(2, Resources.getInstance().getAnimation(196881));
        Display.setSoftKey(13, 0);
    }

    /**
     * Returns 8 for a quit request, 9 for restart, 10 for a menu or deck request, and -1 when none
     * is set; the first flag set in that order wins. Every branch except -1 hides the overlay.
     */
    public static int update(int deltaTime) {
        menuForm.update(deltaTime);

        if (quitRequested) {
            SoundPlayer.hide();
            // A quit deals the hand again from its first card and starts a new round on the level.
            startDeal();
            suspended = false;
            return 8;
        }

        if (restartRequested) {
            SoundPlayer.hide();
            DcChallengeScreen.setInterrupted(true);
            suspended = true;
            return 9;
        }

        if (menuRequested) {
            SoundPlayer.hide();
            addCards();
            return 10;
        }

        // Making the hand the pile array itself marks the pile as spent. The next shuffleDeck sees
        // them equal, rebuilds the pile and counts a move.
        if (deckRequested) {
            SoundPlayer.hide();
            switch (mode) {
                case 0:
                    deck0 = pile0;
                    break;
                case 1:
                    deck1 = pile1;
                    break;
                case 2:
                    deck2 = pile2;
                    break;
            }
            return 10;
        }

        return -1;
    }

    /**
     * Deals the hand's first card with cursor 1, then starts the level's round. The hand must hold
     * at least one card.
     */
    public static void startDeal() {
        cursor = 1;
        switch (mode) {
            case 0:
                currentCard = deck0[0];
                break;
            case 1:
                currentCard = deck1[0];
                break;
            case 2:
                currentCard = deck2[0];
                break;
        }
        cursor = 1;
        gameCanvas.getLevel().startRound();
    }

    /**
     * Adds the hand's whole size to the mode's running total, for example 4 for a full hand.
     */
    public static void addCards() {
        switch (mode) {
            case 0:
                remaining0 += deck0.length;
                break;
            case 1:
                remaining1 += deck1.length;
                break;
            case 2:
                remaining2 += deck2.length;
                break;
        }
    }

    public static void paint(Graphics g) {
        menuForm.paint(g);

        int screenW = Display.getWidth();
        int cardW = cardSprite1.getWidth();
        int startX = 0;
        int spriteId = 0;
        // Cards sit half a card height above the bottom strip that buildMenu reserves for one
        // font line.
        int y = Display.getHeight() - 2 - gameCanvas.getDefaultFont().getHeight() - (cardSprite1.getHeight() >> 1);

        int[] activeDeck = null;
        switch (mode) {
            case 0:
                activeDeck = deck0;
                break;
            case 1:
                activeDeck = deck1;
                break;
            case 2:
                activeDeck = deck2;
                break;
        }

        // Each start x places the card positions symmetrically about screen centre. With screen
        // width 240 and card width 40, four cards sit at 54, 98, 142 and 186, and 54 and 186
        // average 120. Three cards sit at 76, 120 and 164, two at 98 and 142, and one at 120.
        // Other hand sizes start at 0.
        if (activeDeck.length == 4) {
            startX = (screenW >> 1) - 2 - (cardW >> 1) - cardW - 4;
        } else if (activeDeck.length == 3) {
            startX = (screenW >> 1) - (cardW >> 1) - 4 - (cardW >> 1);
        } else if (activeDeck.length == 2) {
            startX = (screenW >> 1) - 2 - (cardW >> 1);
        } else if (activeDeck.length == 1) {
            startX = screenW >> 1;
        }

        for (int i = 0; i < activeDeck.length; i++) {
            int cardValue = activeDeck[i];
            spriteId = spriteIndexFor(cardValue);

            // A value in no sprite range gets id 0 and draws nothing, but its slot still takes
            // cardW + 4 pixels.
            if (spriteId == 1) {
                cardSprite1.paintAt(g, startX, y);
            } else if (spriteId == 2) {
                cardSprite2.paintAt(g, startX, y);
            } else if (spriteId == 3) {
                cardSprite3.paintAt(g, startX, y);
            } else if (spriteId == 4) {
                cardSprite4.paintAt(g, startX, y);
            }

            startX += cardW + 4;
        }
    }

    /**
     * Checks the four inclusive LevelData ranges in order and returns the first match, 1 to 4, or
     * 0 when none holds the value.
     */
    public static int spriteIndexFor(int value) {
        int idx = 0;

        if (value >= LevelData.spriteRange1[0] && value <= LevelData.spriteRange1[1]) {
            idx = 1;
        } else if (value >= LevelData.spriteRange2[0] && value <= LevelData.spriteRange2[1]) {
            idx = 2;
        } else if (value >= LevelData.spriteRange3[0] && value <= LevelData.spriteRange3[1]) {
            idx = 3;
        } else if (value >= LevelData.spriteRange4[0] && value <= LevelData.spriteRange4[1]) {
            idx = 4;
        }

        return idx;
    }

    /**
     * Every key goes to the form first. A type 3 event with key 1, or a type 0 event whose game
     * action is 53, requests quit. A type 3 event with key 13 requests restart. Other type 0
     * events map key 49 to a menu request and 50 to a deck request, but only when numericKeys is
     * set.
     */
    public static void handleKey(int key, int type) {
        menuForm.handleKey(key, type);

        int mapped = Display.getGameAction(key);
        if ((type != 3 || key != 1) && (type != 0 || mapped != 53)) {
            if (type != 3 || key != 13) {
                if (type == 0 && numericKeys) {
                    if (key == 49) {
                        menuRequested = true;
                    }
                    if (key == 50) {
                        deckRequested = true;
                    }
                }
            } else {
                restartRequested = true;
            }
        } else {
            quitRequested = true;
        }
    }

    // Draws up to four distinct cards at random from the pile into the deck
    public static final void shuffleDeck() {
        int[] workDeck = null;
        int[] workPile = null;
        switch (mode) {
            case 0:
                workDeck = deck0;
                workPile = pile0;
                break;
            case 1:
                workDeck = deck1;
                workPile = pile1;
                break;
            case 2:
                workDeck = deck2;
                workPile = pile2;
                break;
        }

        // The deck is the same array as the pile only after a final hand of four or fewer, or
        // after update set it so. That case builds a new pile from the full range and
        // counts one more move. resetDeck calls back into this method, but its new pile is a
        // separate array, so the recursion stops after one level.
        if (workDeck == workPile) {
            resetDeck();
            switch (mode) {
                case 0:
                    moveCount0++;
                    break;
                case 1:
                    moveCount1++;
                    break;
                case 2:
                    moveCount2++;
                    break;
            }
            moved = true;
        } else {
            int j = 0;
            // A pile of four or fewer becomes the hand as it is, sharing its array; that sharing
            // is the final-hand mark checked above and in loadState.
            if (workPile.length <= 4) {
                switch (mode) {
                    case 0:
                        deck0 = pile0;
                        break;
                    case 1:
                        deck1 = pile1;
                        break;
                    case 2:
                        deck2 = pile2;
                        break;
                }
            } else {
                // A pile of five draws three and leaves two for a final hand, so no draw leaves a
                // pile of one: 21 cards go to 17, 13, 9, 5 and then 2.
                int range = workPile.length - 1;
                int pickCount = 4;
                if (workPile.length == 5) {
                    range = 3;
                    pickCount = 3;
                }

                // Unfilled slots of picked still hold 0, so a pile value of 0 counts as already
                // taken.
                int[] picked = new int[pickCount];

                for (int i = 0; i < picked.length; i++) {
                    boolean ok = false;
                    int val = 0;

                    // Retries until a value not already picked comes up. This ends only if the
                    // pile holds at least pickCount distinct values that randomInt(range) can
                    // reach.
                    for (int attempts = 0; !ok; attempts++) {
                        val = workPile[DcChallengeScreen.randomInt(range)];
                        ok = true;
                        for (int k = 0; k < picked.length; k++) {
                            if (picked[k] == val) {
                                ok = false;
                            }
                        }
                    }
                    picked[i] = val;
                }

                int[] leftover = null;
                // The leftover size assumes each picked value appears once in the pile: a 20-card
                // pile leaves 16.
                int leftoverLen = workPile.length - picked.length;

                leftover = new int[leftoverLen];
                int lidx = 0;
                for (int i = 0; i < workPile.length; i++) {
                    boolean used = false;
                    int val = workPile[i];

                    for (int k = 0; k < picked.length; k++) {
                        if (picked[k] == val) {
                            used = true;
                        }
                    }

                    if (!used) {
                        leftover[lidx] = val;
                        lidx++;
                    }
                }

                // The hand gets the new picked array and the pile the leftover array, so the two
                // never share an array after this branch.
                switch (mode) {
                    case 0:
                        deck0 = picked;
                        pile0 = leftover;
                        break;
                    case 1:
                        deck1 = picked;
                        pile1 = leftover;
                        break;
                    case 2:
                        deck2 = picked;
                        pile2 = leftover;
                        break;
                }
            }
        }
    }

    /**
     * Refills the mode's pile with the consecutive ids rangeStart to rangeEnd, clears its running
     * total, draws the first hand through shuffleDeck and saves. The new pile is a different array
     * from the hand, so shuffleDeck takes its drawing branch. Example: a range of 5 to 8 gives the
     * pile 5, 6, 7, 8, which shuffleDeck hands over whole as a final hand.
     */
    private static void resetDeck() {
        int rangeStart = 0;
        int rangeEnd = 0;

        switch (mode) {
            case 0:
                rangeStart = LevelData.mode0Range[0];
                rangeEnd = LevelData.mode0Range[1];
                remaining0 = 0;
                break;
            case 1:
                rangeStart = LevelData.mode1Range[0];
                rangeEnd = LevelData.mode1Range[1];
                remaining1 = 0;
                break;
            case 2:
                rangeStart = LevelData.mode2Range[0];
                rangeEnd = LevelData.mode2Range[1];
                remaining2 = 0;
                break;
        }

        int count = rangeEnd - rangeStart + 1;
        int[] newDeck = null;
        newDeck = new int[count];

        for (int i = 0; i < count; i++) {
            newDeck[i] = rangeStart + i;
        }

        switch (mode) {
            case 0:
                pile0 = newDeck;
                break;
            case 1:
                pile1 = newDeck;
                break;
            case 2:
                pile2 = newDeck;
                break;
        }

        itemCount = count;
        shuffleDeck();
        gameCanvas.saveData();
    }

    /**
     * Writes six ints and four booleans, then hands 0 to 2 and piles 0 to 2, each as a length
     * followed by its ids. loadState reads in the same order, so both must change together. A
     * final hand that shares its pile's array is written twice.
     */
    public static StateStream saveState(StateStream stream) {
        stream.writeInt(moveCount0);
        stream.writeInt(moveCount1);
        stream.writeInt(moveCount2);
        stream.writeInt(remaining0);
        stream.writeInt(remaining1);
        stream.writeInt(remaining2);
        stream.writeBoolean(freshMode0);
        stream.writeBoolean(freshMode1);
        stream.writeBoolean(freshMode2);
        stream.writeBoolean(finished);

        int i;
        stream.writeInt(deck0.length);
        for (i = 0; i < deck0.length; i++) {
            stream.writeInt(deck0[i]);
        }

        stream.writeInt(deck1.length);
        for (i = 0; i < deck1.length; i++) {
            stream.writeInt(deck1[i]);
        }

        stream.writeInt(deck2.length);
        for (i = 0; i < deck2.length; i++) {
            stream.writeInt(deck2[i]);
        }

        stream.writeInt(pile0.length);
        for (i = 0; i < pile0.length; i++) {
            stream.writeInt(pile0[i]);
        }

        stream.writeInt(pile1.length);
        for (i = 0; i < pile1.length; i++) {
            stream.writeInt(pile1[i]);
        }

        stream.writeInt(pile2.length);
        for (i = 0; i < pile2.length; i++) {
            stream.writeInt(pile2[i]);
        }

        return stream;
    }

    /**
     * Reads the saveState layout back into new arrays, so no hand shares its pile's array until
     * the check at the end. That check reads index 0, so every hand and pile must hold at least
     * one id.
     */
    public static StateStream loadState(StateStream stream) {
        moveCount0 = stream.readInt();
        moveCount1 = stream.readInt();
        moveCount2 = stream.readInt();
        remaining0 = stream.readInt();
        remaining1 = stream.readInt();
        remaining2 = stream.readInt();
        freshMode0 = stream.readBoolean();
        freshMode1 = stream.readBoolean();
        freshMode2 = stream.readBoolean();
        finished = stream.readBoolean();

        int len = 0;

        len = stream.readInt();
        deck0 = new int[len];
        int i = 0;
        for (i = 0; i < len; i++) {
            deck0[i] = stream.readInt();
        }

        len = stream.readInt();
        deck1 = new int[len];
        for (i = 0; i < len; i++) {
            deck1[i] = stream.readInt();
        }

        len = stream.readInt();
        deck2 = new int[len];
        for (i = 0; i < len; i++) {
            deck2[i] = stream.readInt();
        }

        len = stream.readInt();
        pile0 = new int[len];
        for (i = 0; i < len; i++) {
            pile0[i] = stream.readInt();
        }

        len = stream.readInt();
        pile1 = new int[len];
        for (i = 0; i < len; i++) {
            pile1[i] = stream.readInt();
        }

        len = stream.readInt();
        pile2 = new int[len];

        for (i = 0; i < len; i++) {
            pile2[i] = stream.readInt();
        }
        // A final hand is the pile itself, saved twice. Any other hand holds none of the pile's
        // cards, so a first card in both marks the final hand again.
        deck0 = deck0[0] == pile0[0] ? pile0 : deck0;
        deck1 = deck1[0] == pile1[0] ? pile1 : deck1;
        deck2 = deck2[0] == pile2[0] ? pile2 : deck2;

        return stream;
    }

    /**
     * Sets a blank state: zero counts and totals, and fresh flags set so that each mode's first
     * refreshed buildMenu builds its pile. Every hand and pile becomes a one-element array, then
     * saveState writes it all and the stream is returned.
     */
    public static StateStream initDefaults(StateStream stream) {
        moveCount0 = 0;
        moveCount1 = 0;
        moveCount2 = 0;
        remaining0 = 0;
        remaining1 = 0;
        remaining2 = 0;
        freshMode0 = true;
        freshMode1 = true;
        freshMode2 = true;
        finished = false;
        deck0 = new int[1];
        for (int i = 0; i < 1; i++) {
            deck0[0] = 0;
        }

        deck1 = new int[1];
        for (int i = 0; i < 1; i++) {
            deck1[0] = 0;
        }

        deck2 = new int[1];
        for (int i = 0; i < 1; i++) {
            deck2[0] = 0;
        }

        pile0 = new int[1];
        for (int i = 0; i < 1; i++) {
            pile0[0] = 0;
        }
        pile1 = new int[1];
        for (int i = 0; i < 1; i++) {
            pile1[0] = 0;
        }
        pile2 = new int[1];
        for (int i = 0; i < 1; i++) {
            pile2[0] = 0;
        }
        return saveState(stream);
    }
}
