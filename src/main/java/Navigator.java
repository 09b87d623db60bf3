/*
 * Drives a set of message pages shown over DcChallengeScreen, chosen by a static state number set
 * through setState. A page is built one call at a time. init fills in the shared fonts, the
 * spacing and two fixed pages for states 11 and 12. loadStep with steps 0 to 14 picks a hint
 * animation, makes a fresh PageView, adds title and text items for the current state, lays the
 * page out and arms a one-time sound. onKey passes keys to the active page and records confirm and
 * back presses in flags, which update turns into a result code for its caller, with -1 meaning
 * nothing happened. render paints the active page with its border and draws the screen's title
 * lines on top, and dispose releases the per-load page and hint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Navigator {

    /**
     * Owner set by init step 1. It supplies the title text lines, the bar whose frame sizes shape
     * the layout, the default font and the border, and every layout and render path dereferences
     * it.
     */
    private static DcChallengeScreen screen;
    /**
     * Selects which page loadStep builds and which result update returns. The code builds pages
     * for 1 and 5 to 10 and uses the two fixed pages from init for 11 and 12; any other value gets
     * an empty form from loadStep.
     */
    private static int state = 0;
    /**
     * form is rebuilt by loadStep step 1 and released by dispose. listForm and detailForm are made
     * once by init and dispose leaves them alone, so they persist across page loads.
     */
    private static PageView form, listForm, detailForm;
    /**
     * Animation placed as an item on the built page; chosen in loadStep step 0 and released by
     * dispose.
     */
    private static AnimationPlayer hint;
    private static Font2 titleFont, itemFont;
    /**
     * Height of the title font passed to init step 4. It is used both as the per-line offset in
     * layoutForm and for the y of the title lines in render.
     */
    private static int itemSpacing;
    /**
     * actionPending and backPressed are set by onKey and consumed by the next update. needsReset
     * is armed by loadStep step 14 and makes the next update play a sound once.
     */
    private static boolean actionPending, backPressed, needsReset;
    
    /**
     * Must precede loadStep and reset, since their branches read state; it rebuilds and resets
     * nothing itself.
     */
    public static void setState(int s) {
        state = s;
    }

    /**
     * Builds the page for the current state one step at a time: 0 picks hint, 1 makes a fresh
     * form, 2 to 12 add the title and items, 13 lays out and 14 arms the sound. Steps must run in
     * that order, because items go into the form made in step 1 and reference hint from step 0,
     * and layoutForm counts the title lines set in the early steps. A step with no case for the
     * state does nothing, so a caller can run all of 0 to 14 for any state.
     */
    public static void loadStep(int step) {
        
        if (step == 0) {
            if (state == 1) {
                // Challenge mode picks a different animation for state 1; the same check picks the
                // strings again in steps 2 to 6.
                if (DcChallengeScreen.isChallengeMode(  )) { hint = new AnimationPlayer(196880); }
                else { hint = new AnimationPlayer(196879); }
            } else if (state == 5) {
                // The highest purchased tier picks the animation; tier 1, or any tier outside 1 to
                // 4, creates no player here.
                int tier = GameScreen.getHighestPurchasedTier();
                switch (tier) {
                    case 1:
                        break;
                    case 2:
                        hint = new AnimationPlayer(262149);
                        break;
                    case 3:
                        hint = new AnimationPlayer(262148);
                        break;
                    case 4:
                        hint = new AnimationPlayer(262150);
                        break;
                }
            } else if (state == 6 || state == 7) {
                hint = new AnimationPlayer(262333);
            } else if (state == 8) {
                hint = new AnimationPlayer(262332);
            } else if (state == 9) {
                // The value from AchievementScreen.getLastCommand is passed straight to
                // AnimationPlayer.
                hint = new AnimationPlayer(AchievementScreen.getLastCommand());
            } else if (state == 10) {
                // Slot 0 wins over slot 1, and -1 marks an empty slot, so with both empty no hint
                // is made. The slot is only read here; step 4 clears it.
                int[] pending = AchievementScreen.getPendingActions();
                if (pending[0] != -1) {
                    hint = new AnimationPlayer(pending[0]);
                } else if (pending[1] != -1) {
                    hint = new AnimationPlayer(pending[1]);
                }
            }
        } else if (step == 1) {
            form = null;
            // A fresh PageView per load, so items from the previous page never carry over; init(1,
            // 5, 1) matches the setup of the two fixed forms in init.
            form = new PageView(  );
            form.init(1, 5, 1);
        } else if (step >= 2 && step <= 12) {
            // Scratch values; each step builds at most a few items and hands them to screen or
            // form at once.
            String text = null;
            String[] params = null;
            if (state == 1) {
                // Steps 2 and 3 set and wrap the title on screen, step 4 adds the hint as item 0,
                // and steps 5 and 6 add two text items, the second led by a break marker.
                if (DcChallengeScreen.isChallengeMode(  )) {
                    if (step == 2) {
                        text = Display.getString(82);
                        screen.setText(text);
                    } else if (step == 3) {
                        screen.layoutText(0, titleFont);
                    } else if (step == 4) {
                        form.addItem(0, 1, null, hint, 0);
                    } else if (step == 5) {
                        text = Display.getString(83);
                        form.addItem(1, 1, text, (Image[]) null, 0);
                    } else if (step == 6) {
                        // In Java source "\\n" is the two characters backslash and n, not a
                        // newline character; the same marker is used throughout this class.
                        text = "\\n" + Display.getString(84);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    }
                } else {
                    if (step == 2) {
                        text = Display.getString(85);
                        screen.setText(text);
                    } else if (step == 3) {
                        screen.layoutText(0, titleFont);
                    } else if (step == 4) {
                        form.addItem(0, 1, null, hint, 0);
                    } else if (step == 5) {
                        text = Display.getString(86);
                        form.addItem(1, 1, text, (Image[]) null, 0);
                    } else if (step == 6) {
                        text = "\\n" + Display.getString(87);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    }
                }
            } else if (state == 5) {
                // State 5 sets and wraps its title in one step, so its items arrive one step
                // earlier than in state 1.
                text = null;
                int tier = GameScreen.getHighestPurchasedTier();
                if (step == 2) {
                    switch (tier) {
                        case 1:
                            text = Display.getString(157);
                            break;
                        case 2:
                            text = Display.getString(158);
                            break;
                        case 3:
                            text = Display.getString(159);
                            break;
                        case 4:
                            text = Display.getString(160);
                            break;
                    }
                    screen.setText(text);
                    screen.layoutText(0, titleFont);
                } else if (step == 3) {
                    form.addItem(0, 1, null, hint, 0);
                } else if (step == 4) {
                    form.addItem(1, 1, Display.getString(161), (Image[]) null, 0);
                } else if (step == 5) {
                    // Item 2 exists only for tiers 2 to 4; for tier 1 the page ends after item 1.
                    switch (tier) {
                        case 1:
                            break;
                        case 2:
                            form.addItem(2, 1, Display.getString(114), (Image[]) null, 0);
                            break;
                        case 3:
                            form.addItem(2, 1, Display.getString(115), (Image[]) null, 0);
                            break;
                        case 4:
                            form.addItem(2, 1, Display.getString(116), (Image[]) null, 0);
                            break;
                    }
                }
            } else if (state == 6) {
                text = null;
                // One-slot argument array for Display.format, filled with the move count.
                params = new String[1];
                if (step == 2) {
                    text = Display.getString(88);
                    screen.setText(text);
                    screen.layoutText(0, titleFont);
                } else if (step == 3) {
                    form.addItem(0, 1, null, hint, 0);
                } else if (step == 4) {
                    // The mode picks the string set, and the move count picks singular (exactly 1)
                    // or plural (more than 1). Example: mode 1 with 3 moves gives string 101, then
                    // a break marker and string 92 formatted with params[0] = "3".
                    int moves = LevelState.getMoveCount();
                    switch (LevelState.getMode()) {
                        case 0:
                            if (moves == 1) {
                                text = Display.getString(96);
                            } else if (moves > 1) {
                                text = Display.getString(100);
                            }
                            break;
                        case 1:
                            if (moves == 1) {
                                text = Display.getString(97);
                            } else if (moves > 1) {
                                text = Display.getString(101);
                            }
                            break;
                        case 2:
                            if (moves == 1) {
                                text = Display.getString(98);
                            } else if (moves > 1) {
                                text = Display.getString(102);
                            }
                            break;
                    }
                    // Only the plural case gets the extra formatted line; the single-move string
                    // is shown as it is.
                    if (moves > 1) {
                        text = text + "\\n";
                        text = text + Display.getString(92);
                        params[0] = "" + moves;
                        text = Display.format(text, params);
                    }
                    form.addItem(1, 1, text, (Image[]) null, 0);
                } else if (step == 5) {
                    text = "\\n" + Display.getString(93);
                    form.addItem(2, 1, text, (Image[]) null, 0);
                }
            } else if (state == 7) {
                text = null;
                params = new String[1];
                if (step == 2) {
                    text = Display.getString(88);
                    screen.setText(text);
                    screen.layoutText(0, titleFont);
                } else if (step == 3) {
                    form.addItem(0, 1, null, hint, 0);
                } else if (step == 4) {
                    // The mode picks a lead string, and string 99 follows after a space in each
                    // case.
                    switch (LevelState.getMode()) {
                        case 0:
                            text = Display.getString(46) + " " + Display.getString(99);
                            break;
                        case 1:
                            text = Display.getString(47) + " " + Display.getString(99);
                            break;
                        case 2:
                            text = Display.getString(48) + " " + Display.getString(99);
                            break;
                    }
                    form.addItem(1, 1, text, (Image[]) null, 0);
                } else if (step == 5) {
                    // Exactly 1 move uses string 95 unchanged. Any other count, zero included,
                    // formats string 92 with the count: 4 moves gives params[0] = "4".
                    int moves = LevelState.getMoveCount();
                    if (moves == 1) {
                        text = Display.getString(95);
                    } else {
                        text = Display.getString(92);
                        params[0] = "" + moves;
                        text = Display.format(text, params);
                    }
                    form.addItem(2, 1, text, (Image[]) null, 0);
                } else if (step == 6) {
                    text = "\\n" + Display.getString(94);
                    form.addItem(3, 1, text, (Image[]) null, 0);
                } else if (step == 7) {
                    text = "\\n" + Display.getString(93);
                    form.addItem(4, 1, text, (Image[]) null, 0);
                }
            } else if (state == 8) {
                // State 8 puts the text above the hint, with text as item 0 and the hint as item
                // 1, the reverse of states 1, 5, 6 and 7.
                if (step == 2) {
                    text = Display.getString(88);
                    screen.setText(text);
                    screen.layoutText(0, titleFont);
                } else if (step == 3) {
                    text = Display.getString(89) + "\\n";
                    form.addItem(0, 1, text, (Image[]) null, 0);
                } else if (step == 4) {
                    form.addItem(1, 1, null, hint, 0);
                } else if (step == 5) {
                    text = Display.getString(90);
                    form.addItem(2, 1, text, (Image[]) null, 0);
                }
            } else if (state == 9) {
                // Set on every step of states 9 and 10, before that step's own work.
                form.pendingRedraw = true;
                if (step == 2) {
                    text = Display.getString(188);
                    screen.setText(text);
                    screen.layoutText(0, titleFont);
                } else if (step == 3) {
                    // The mode picks the heading, followed by "!" and a break marker; a mode
                    // outside 0 to 2 adds no item.
                    switch (LevelState.getMode()) {
                        case 0:
                            text = Display.getString(198) + "!" + "\\n";
                            form.addItem(0, 1, text, (Image[]) null, 0);
                            break;
                        case 1:
                            text = Display.getString(199) + "!" + "\\n";
                            form.addItem(0, 1, text, (Image[]) null, 0);
                            break;
                        case 2:
                            text = Display.getString(200) + "!" + "\\n";
                            form.addItem(0, 1, text, (Image[]) null, 0);
                            break;
                    }
                } else if (step == 4) {
                    form.addItem(1, 1, null, hint, 0);
                } else if (step == 5) {
                    // Same mode pattern for the closing item, this time led by a break marker.
                    switch (LevelState.getMode()) {
                        case 0:
                            text = "\\n" + Display.getString(210);
                            form.addItem(2, 1, text, (Image[]) null, 0);
                            break;
                        case 1:
                            text = "\\n" + Display.getString(211);
                            form.addItem(2, 1, text, (Image[]) null, 0);
                            break;
                        case 2:
                            text = "\\n" + Display.getString(212);
                            form.addItem(2, 1, text, (Image[]) null, 0);
                            break;
                    }
                }
            } else if (state == 10) {
                form.pendingRedraw = true;
                if (step == 2) {
                    text = Display.getString(188);
                    screen.setText(text);
                    screen.layoutText(0, titleFont);
                } else if (step == 3) {
                    // The hint is added as item 1 ahead of items 0 and 2, which step 4 adds once
                    // the pending action is known.
                    form.addItem(1, 1, null, hint, 0);
                } else if (step == 4) {
                    // Consumes the slot step 0 read, slot 0 first, then slot 1. Only the used slot
                    // is cleared, so when both were pending, slot 1 stays set for update's check.
                    // With both slots at -1, actionId stays 0.
                    int actionId = 0;
                    int[] pending = AchievementScreen.getPendingActions();
                    if (pending[0] != -1) {
                        actionId = pending[0];
                        AchievementScreen.clearPendingAction(0);
                    } else if (pending[1] != -1) {
                        actionId = pending[1];
                        AchievementScreen.clearPendingAction(1);
                    }
                    // Each matched code picks a title and hint key index. Codes 3 to 6 map to 0,
                    // 2, 4 and 6; 7 to 9 map to 1; 10 to 12 to 3; 13 to 15 to 5; 16 to 18 to 7;
                    // and 19 to 21 to 11. In each group of three, the first two codes also add
                    // string 189 as item 3 and the third does not. A code that matches none adds
                    // no text items.
                    if (actionId == AchievementScreen.itemCodes[3]) {
                        text = Display.getString(AchievementScreen.titleKeys[0]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[0]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[4]) {
                        text = Display.getString(AchievementScreen.titleKeys[2]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[2]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[5]) {
                        text = Display.getString(AchievementScreen.titleKeys[4]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[4]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[6]) {
                        text = Display.getString(AchievementScreen.titleKeys[6]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[6]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[7]) {
                        text = Display.getString(AchievementScreen.titleKeys[1]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[1]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[8]) {
                        text = Display.getString(AchievementScreen.titleKeys[1]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[1]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[9]) {
                        text = Display.getString(AchievementScreen.titleKeys[1]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[1]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[10]) {
                        text = Display.getString(AchievementScreen.titleKeys[3]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[3]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[11]) {
                        text = Display.getString(AchievementScreen.titleKeys[3]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[3]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[12]) {
                        text = Display.getString(AchievementScreen.titleKeys[3]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[3]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[13]) {
                        text = Display.getString(AchievementScreen.titleKeys[5]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[5]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[14]) {
                        text = Display.getString(AchievementScreen.titleKeys[5]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[5]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[15]) {
                        text = Display.getString(AchievementScreen.titleKeys[5]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[5]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[16]) {
                        text = Display.getString(AchievementScreen.titleKeys[7]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[7]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[17]) {
                        text = Display.getString(AchievementScreen.titleKeys[7]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[7]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[18]) {
                        text = Display.getString(AchievementScreen.titleKeys[7]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[7]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[19]) {
                        text = Display.getString(AchievementScreen.titleKeys[11]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[11]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[20]) {
                        text = Display.getString(AchievementScreen.titleKeys[11]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[11]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                        text = "\\n" + Display.getString(189);
                        form.addItem(3, 1, text, (Image[]) null, 0);
                    } else if (actionId == AchievementScreen.itemCodes[21]) {
                        text = Display.getString(AchievementScreen.titleKeys[11]) + "\\n";
                        form.addItem(0, 1, text, (Image[]) null, 0);
                        text = Display.getString(AchievementScreen.hintKeys[11]);
                        form.addItem(2, 1, text, (Image[]) null, 0);
                    }
                }
            }
        } else if (step == 13) {
            // Runs after all items are in, since layoutForm measures the form's content.
            layoutForm(form);
        } else if (step == 14) {
            // States 5 to 10 arm the sound; state 1 does not.
            if (state == 5 || state == 9 || state == 6 || state == 7 || state == 10 || state == 8) {
                needsReset = true;
            }
        }
    }

    /**
     * Prepares shared resources one step at a time for steps 1 to 11. owner is read by step 1,
     * title by steps 2 and 4, and item by step 3. layoutForm reads screen, the fonts and
     * itemSpacing, so steps 1 to 4 must run before 9 and 10, and steps 5 and 6 before 7 to 10.
     */
    public static void init(int step, Font2 title, Font2 item, DcChallengeScreen owner) {
        switch (step) {
            case 1:
                screen = owner;
                break;
            case 2:
                titleFont = title;
                break;
            case 3:
                itemFont = item;
                break;
            case 4:
                // Taken from the title parameter rather than titleFont, so it does not depend on
                // step 2 having run.
                itemSpacing = title.getHeight();
                break;
            case 5:
                listForm = new PageView();
                listForm.init(1, 5, 1);
                break;
            case 6:
                detailForm = new PageView();
                detailForm.init(1, 5, 1);
                break;
            case 7:
                String[] params = new String[1];
                // The count 5 is a fixed argument formatted into string 70.
                params[0] = "5";
                String text = Display.format(Display.getString(70), params);
                listForm.addItem(0, 1, text, (Image[]) null, 0);
                break;
            case 8:
                text = Display.getString(71);
                detailForm.addItem(0, 1, text, (Image[]) null, 0);
                break;
            case 9:
                layoutForm(listForm);
                break;
            case 10:
                layoutForm(detailForm);
                break;
            case 11:
                // Last step, after both fixed pages are laid out.
                DcChallengeScreen.hideIntro(  );
                break;
        }
    }

    /**
     * Positions pv on screen. The first and third bounds values are fixed at 15 and
     * Display.getWidth minus 30. The second and fourth come from the title lines above the page
     * and from whether its content fits.
     */
    private static void layoutForm(PageView pv) {
        AnimationPlayer hud = screen.getBar(  );
        int areaHeight = Display.getHeight();
        int areaWidth = Display.getWidth();
        // Example: with getHeight 320 and a font height of 16, bottom = 320 - 2 - 16 = 302 and top
        // = (320 - 302) >> 2 = 4. width then loses the hud frame sizes 1 and 5.
        int bottom = areaHeight - 2 - screen.getDefaultFont(  ).getHeight();
        int top = (areaHeight - bottom) >> 2;
        int width = bottom - (hud.getFrameSize(1) + hud.getFrameSize(5));
        int left = 0;
        int lines = 0;
        if (screen.getTextLine(0) != null) {
            lines++;
            if (screen.getTextLine(1) != null) {
                lines++;
            }
        }
        // Each text line moves top and left down by itemSpacing plus half of hud frame size 1
        // and shrinks width by the same amount. Example: itemSpacing 16 and frame 10 give 21 per
        // line, so 42 for two lines.
        for (int i = 0; i < lines; i++) {
            left += itemSpacing;
            width -= itemSpacing;
            top += itemSpacing;
            left += hud.getFrameSize(1) >> 1;
            width -= hud.getFrameSize(1) >> 1;
            top += hud.getFrameSize(1) >> 1;
        }
        // Without a title, 13 is added to top and 26 taken from width, so the page starts 13 lower
        // and ends 13 earlier. Example: top 4 becomes 17.
        if (lines == 0) {
            width -= 26;
            top += 13;
        }
        // These full-area bounds stay in place when the content overflows; otherwise the call
        // below replaces them.
        pv.setBounds(15, top, areaWidth - 30, width);
        // content fits: shrink to its measured size and center it, below the text lines
        if (!pv.isOverflowing()) {
            // Measured with the same third and fourth values the first setBounds used.
            int prefHeight = pv.measureHeight(areaWidth - 30, width);
            int newLeft = (areaHeight - prefHeight) >> 1;
            // left is non-zero only when text lines were counted. If the centered start would
            // overlap them, the form starts 6 below them instead. Example: areaHeight 320 and
            // prefHeight 300 give newLeft 10; with left 42 it becomes 48.
            if (left > 0 && newLeft <= left) {
                newLeft = left + 6;
            }
            pv.setBounds(15, newLeft, areaWidth - 30, prefHeight);
        }
        // Fonts and layout come after the final bounds, so layout works with the size chosen
        // above.
        pv.setFonts(titleFont, itemFont, titleFont);
        pv.layout(  );
    }

    /**
     * Releases only the per-load page and hint and clears the screen's title lines; listForm,
     * detailForm, state and the flags are kept. The null checks let it run more than once.
     */
    public static void dispose() {
        if (form != null) {
            form.dispose(  );
            form = null;
        }
        if (hint != null) {
            hint.dispose(  );
            hint = null;
        }
        if (screen != null) {
            screen.clearTextLines(  );
        }
    }

    /**
     * Clears pending key flags and sets the soft keys for the current state, so state must be set
     * first. In states 11 and 12 the fixed page's selection goes back to item 0 and soft key 5 is
     * set. In any other state soft key 1 is set and a SoundPlayer animation is shown. The values 1
     * and 5 match the keys onKey checks for type 3.
     */
    public static void reset() {
        actionPending = false;
        backPressed = false;
        if (state == 11) {
            listForm.selectedItem = 0;
        } else if (state == 12) {
            detailForm.selectedItem = 0;
        }
        Display.clearSoftKeys(  );
        if (state == 11 || state == 12) {
            Display.setSoftKey(5, 0);
        } else {
            Display.setSoftKey(1, 0);
            // update hides this on any confirm or back result.
            SoundPlayer.show(2, Resources.getInstance().getAnimation(196881));
        }
    }

    /**
     * Advances the active page by delta and turns pending flags into a result. It returns -1 when
     * nothing is pending and -3 on back. On confirm it returns a per-state code: 44 for state 1,
     * 42 for 5, 41 for 6 and 7, 35 for 8, 36 for 9, and 37 or 36 for 10. Confirm in states 11, 12
     * or any other state clears the flag and returns -1.
     */
    public static int update(int delta) {
        // Plays the sound armed by loadStep step 14 on the first update after loading, then
        // disarms it.
        if (needsReset) {
            needsReset = false;
            Display.playSound(131073);
        }
        if (state == 11) {
            listForm.update(delta);
        } else if (state == 12) {
            detailForm.update(delta);
        } else {
            form.update(delta);
        }
        // Confirm is checked before back. If both are set in one frame, back stays set and the
        // next update returns it.
        if (actionPending) {
            actionPending = false;
            SoundPlayer.hide(  );
            needsReset = false;
            if (state == 1) {
                // In challenge mode these two calls run before leaving with 44.
                if (DcChallengeScreen.isChallengeMode(  )) {
                    screen.lockChallengeBonus(  );
                    screen.clearChallengeReset(  );
                }
                return 44;
            }
            if (state == 5) {
                return 42;
            }
            if (state == 6 || state == 7) {
                return 41;
            }
            if (state == 8) {
                return 35;
            }
            if (state == 9) {
                return 36;
            }
            if (state == 10) {
                // 37 when slot 1 is still pending after step 4 consumed slot 0; 36 otherwise.
                int[] pending = AchievementScreen.getPendingActions();
                if (pending[1] != -1) {
                    return 37;
                }
                return 36;
            }
        } else if (backPressed) {
            backPressed = false;
            SoundPlayer.hide(  );
            // Returned for back in every state, including 11 and 12.
            return -3;
        }
        return -1;
    }

    /**
     * Text lines are drawn after the form so they appear above it. They are centered on half of
     * Display.getWidth and start a quarter of itemSpacing down.
     */
    public static void render(Graphics g) {
        // Uses the same state test as update and onKey, so the page painted is the one receiving
        // keys.
        if (state == 11) {
            renderForm(g, listForm);
        } else if (state == 12) {
            renderForm(g, detailForm);
        } else {
            renderForm(g, form);
        }
        if (screen.getTextLine(0) != null) {
            int centerX = Display.getWidth() >> 1;
            int startY = itemSpacing >> 2;
            screen.drawTextLines(g, 0, centerX, startY, titleFont);
        }
    }

    /**
     * Paints pv, then draws the screen's border at the bounds layoutForm gave it. The border comes
     * after paint so the page cannot cover it.
     */
    private static void renderForm(Graphics g, PageView pv) {
        pv.paint(g);
        int x = pv.x;
        int y = pv.y;
        int width = pv.width;
        int height = pv.height;
        screen.drawBorder(g, x, y, width, height);
    }

    /**
     * Every key goes to the active page first, then confirm and back are recorded for update. With
     * type 3, key 1 sets actionPending and key 5 sets backPressed. With type 0, a key whose game
     * action is 53 sets actionPending. Other types only reach the page.
     */
    public static void onKey(int key, int type) {
        if (state == 11) {
            listForm.handleKey(key, type);
        } else if (state == 12) {
            detailForm.handleKey(key, type);
        } else if (form != null) {
            form.handleKey(key, type);
        }
        // Computed for every key but used only for type 0.
        int action = Display.getGameAction(key);
        if (type == 3) {
            if (key == 1) {
                actionPending = true;
            }
            if (key == 5) {
                backPressed = true;
            }
        } else if (type == 0) {
            if (action == 53) {
                actionPending = true;
            }
        }
    }
}
