import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's state machine, read from a flow resource of plain text lines:
 *
 *   start TARGET                        the first state once loading is done
 *   state ID [menu=TEXT] [style=N] [groups=G,G] [keys=COMMAND,COMMAND] [back=TARGET] [next=TARGET] [bare]
 *   item INDEX TEXT TARGET [COMMAND,COMMAND] [if=COND]   a menu row
 *   text INDEX TEXT [if=COND]                      a row of text
 *   choice INDEX TEXT TEXT,TEXT [COMMAND]          a menu row of choices, kept in the state
 *   on RESULT TARGET [COMMAND,COMMAND]             where a screen's update result leads; on a
 *                                                  menu, the commands of -3 run on its Back
 *
 * A state with menu= is a menu of that title text, whose menu id is the state id; the others are
 * screens run by the callbacks. A TARGET is a state id, "stay", "back" for the state before, or
 * a chain like 58?40|38: the state after the first condition that holds, else the last. Commands
 * run before the move. A menu row without an item line runs its own command and leads to next=.
 * A row with if= shows only while that condition holds, or with if=!COND while it does not.
 * The groups are the load groups a state needs besides group 0, which every state but a bare one
 * (the splash screens and the first-run prompts, before the language is known) has; keys are
 * the soft-key commands a screen starts with (a menu has OK, and Back when it has back=).
 */
public final class Menu {
    /** Whether the soft keys are drawn now. */
    static boolean softKeysShown;
    /**
     * The last Menu built; setShown reaches the screen through it.
     */
    private static Menu current;

    private final DcChallengeScreen screen;
    private final Hashtable states = new Hashtable();
    private String start;

    private State state;
    private State previous;
    private PageView page;
    /** The text table the page was built with. */
    private Object texts;
    private final Vector loadedGroups = new Vector();
    private boolean groupZeroStale;

    // The steps of the load under way: group or -1 for the state's own, step, and how many.
    private int[][] steps;
    private int done;
    private State target;
    private boolean started;

    private static final class State {
        int id;
        int menuText = -1;
        int style;
        int[] groups = new int[0];
        int[] keys = new int[0];
        boolean bare;
        String back, next;
        Hashtable rows = new Hashtable();
        Hashtable results = new Hashtable();
    }

    public Menu(int scriptId, DcChallengeScreen screen) {
        this.screen = screen;
        current = this;
        Vector lines = Display.lines(String.valueOf(scriptId));
        State s = null;
        for (int l = 0; l < lines.size(); l++) {
            // split drops empty parts, so several spaces act as one; a blank line gives no words
            // and w[0] throws.
            String[] w = split((String) lines.elementAt(l), ' ');
            if (w[0].equals("start")) {
                this.start = w[1];
            } else if (w[0].equals("state")) {
                s = new State();
                s.id = Integer.parseInt(w[1]);
                states.put(new Integer(s.id), s);
                for (int i = 2; i < w.length; i++) {
                    // For a word without '=' this is the whole word.
                    String value = w[i].substring(w[i].indexOf('=') + 1);
                    if (w[i].startsWith("menu=")) s.menuText = Integer.parseInt(value);
                    else if (w[i].startsWith("style=")) s.style = Integer.parseInt(value);
                    else if (w[i].startsWith("groups=")) s.groups = numbers(value);
                    else if (w[i].startsWith("keys=")) s.keys = numbers(value);
                    else if (w[i].startsWith("back=")) s.back = value;
                    else if (w[i].startsWith("next=")) s.next = value;
                    else if (w[i].equals("bare")) s.bare = true;
                }
            } else if (w[0].equals("on")) {
                // on and row lines belong to the last state line; before any state line s is null
                // and this throws. A later line with the same number replaces the earlier.
                s.results.put(new Integer(Integer.parseInt(w[1])), w);
            } else {
                // item, text and choice lines are all rows, keyed by their index.
                s.rows.put(new Integer(Integer.parseInt(w[1])), w);
            }
        }
    }

    private static String[] split(String line, char separator) {
        Vector parts = new Vector();
        int start = 0;
        while (start <= line.length()) {
            int end = line.indexOf(separator, start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                parts.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static int[] numbers(String list) {
        String[] parts = split(list, ',');
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /** Tells the screen that the phone shows or hides the game. */
    static void setShown(boolean shown) {
        if (current != null) {
            current.screen.setActive(shown);
            if (shown) {
                current.screen.resume();
            }
        }
    }

    /** 0 to 100 while a state loads, -1 once it runs. */
    public final int getProgress() {
        if (steps == null) {
            return started ? -1 : 0;
        }
        // 3 of 12 steps done reads 25; a state with nothing to load reads 100.
        return steps.length == 0 ? 100 : done * 100 / steps.length;
    }

    public final void update(int delta) {
        // The first update moves to the start state; progress reads 0 until then.
        if (!started) {
            started = true;
            go(start);
        }
        if (steps != null) {
            load();
            return;
        }
        // When Display.texts is a different table, the menu is rebuilt from it, keeping the
        // selected row.
        if (page != null && texts != Display.texts) {
            int selected = page.selectedItem;
            build(state, page);
            page.selectedItem = selected;
        }
        // A menu moves its selection before the screen sees the key, so both see the same row.
        for (int[] event; (event = Display.nextEvent()) != null && steps == null;) {
            if (page != null) {
                // Back on a menu with back= runs its -3 commands and leaves; neither the page nor
                // the screen sees that key.
                if (event[1] == 3 && event[0] == 5 && state.back != null) {
                    String[] on = (String[]) state.results.get(new Integer(-3));
                    if (on != null) {
                        run(on, 3);
                    }
                    go(state.back);
                    continue;
                }
                page.handleKey(event[0], event[1]);
            }
            screen.handleEvent(state.id, event[0], event[1]);
        }
        if (steps != null) {
            return;
        }
        // The screen updates on menus too, but only a screen's result moves the state.
        int result = screen.update(state.id, delta);
        if (page != null) {
            int[] action = page.getAction(delta);
            // A negative first value is no row choice.
            if (action != null && action[0] >= 0) {
                String[] row = (String[]) state.rows.get(new Integer(action[0]));
                // A row with no line runs the command the page gives and leads to next=.
                if (row == null) {
                    screen.setSkipNext(action[1]);
                    go(state.next);
                } else if (row[0].equals("choice")) {
                    // A choice stays in the state after running its command.
                    run(row, 4);
                } else {
                    run(row, 4);
                    go(row[3]);
                }
            }
        } else if (result != -1) {
            String[] on = (String[]) state.results.get(new Integer(result));
            if (on != null) {
                // An on line has its target at word 2 and its commands at word 3.
                run(on, 3);
                go(on[2]);
            } else if (result == -3 && state.back != null) {
                go(state.back);
            } else if (result == -2 && state.next != null) {
                go(state.next);
            }
        }
    }

    private void run(String[] words, int at) {
        // The if= condition can sit where the commands go, so it is not read as commands.
        if (words.length > at && !words[at].startsWith("if=")) {
            int[] commands = numbers(words[at]);
            for (int i = 0; i < commands.length; i++) {
                screen.setSkipNext(commands[i]);
            }
        }
    }

    /** Moves to the target, loading what the new state needs step by step in the next updates. */
    private void go(String targetName) {
        State next = resolve(targetName);
        // An unresolved or disallowed target changes nothing: the current state keeps running and
        // nothing is unloaded.
        if (next == null || !DcChallengeScreen.isAllowed(next.id)) {
            return;
        }
        Vector plan = new Vector();
        if (state != null) {
            screen.unloadState(state.id);
        }
        // Backwards, so removing an element does not skip the next; group 0 is dropped even when
        // needed once the texts changed, so it loads again.
        for (int i = loadedGroups.size(); --i >= 0;) {
            int group = ((Integer) loadedGroups.elementAt(i)).intValue();
            if (!needs(next, group) || (group == 0 && groupZeroStale)) {
                screen.unloadGroup(group);
                loadedGroups.removeElementAt(i);
            }
        }
        groupZeroStale = false;
        // Only groups 0 to 5 are ever loaded; higher numbers in groups= are ignored.
        for (int group = 0; group <= 5; group++) {
            if (needs(next, group) && !loadedGroups.contains(new Integer(group))) {
                loadedGroups.addElement(new Integer(group));
                int count = screen.getGroupLoadCount(group);
                for (int i = 0; i < count; i++) {
                    plan.addElement(new int[] { group, i });
                }
            }
        }
        // The state's own steps come after the group steps and run in that order.
        int count = screen.getStateLoadCount(next.id);
        for (int i = 0; i < count; i++) {
            plan.addElement(new int[] { -1, i });
        }
        steps = new int[plan.size()][];
        plan.copyInto(steps);
        done = 0;
        target = next;
        // Soft keys stay hidden until the load finishes.
        softKeysShown = false;
    }

    private static boolean needs(State s, int group) {
        for (int i = 0; i < s.groups.length; i++) {
            if (s.groups[i] == group) {
                return true;
            }
        }
        // Every state needs group 0 unless it is bare.
        return group == 0 && !s.bare;
    }

    private State resolve(String name) {
        if (name == null || name.equals("stay")) {
            return null;
        }
        if (name.equals("back")) {
            // null before the first move, and then go does nothing.
            return previous;
        }
        String[] choices = split(name, '|');
        for (int i = 0; i < choices.length; i++) {
            int mark = choices[i].indexOf('?');
            // A choice without '?' always holds, so it ends the chain: in 58?40|38, condition 58
            // leads to 40, else 38. With no plain choice and no condition holding, nothing is
            // chosen.
            if (mark < 0 || screen.checkCondition(Integer.parseInt(choices[i].substring(0, mark)))) {
                return (State) states.get(new Integer(Integer.parseInt(choices[i].substring(mark + 1))));
            }
        }
        return null;
    }

    /** Runs load steps for up to 30 ms, then enters the state once all are done. */
    private void load() {
        // A 30 ms budget per update keeps the loading screen painting between steps.
        long until = System.currentTimeMillis() + 30;
        while (done < steps.length && System.currentTimeMillis() < until) {
            int[] step = steps[done++];
            if (step[0] == -1) {
                screen.loadStateStep(target.id, step[1]);
            } else {
                screen.loadGroupStep(step[0], step[1]);
            }
        }
        if (done < steps.length) {
            return;
        }
        // All pending texts are read now, so the state starts with its texts in place.
        while (ResourceText.getPendingCount() > 0) {
            ResourceText.loadNextPending();
        }
        steps = null;
        // Entering the same state again keeps previous, so "back" still leads out of it.
        if (state != target) {
            previous = state;
        }
        State old = state;
        state = target;
        page = state.menuText == -1 ? null : build(state, new PageView());
        // A screen gets its keys= soft keys; a menu got OK and Back in build.
        if (page == null) {
            Display.clearSoftKeys();
            for (int i = 0; i < state.keys.length; i++) {
                Display.setSoftKey(state.keys[i], 0);
            }
        }
        // The old id is -1 for the first state.
        screen.changeScreen(old == null ? -1 : old.id, state.id, page);
        softKeysShown = DcChallengeScreen.showsSoftKeys(state.id);
    }

    /** The state's menu, built into the page through the screen's callbacks. */
    private PageView build(State s, PageView menu) {
        // Recorded so update can tell when the text table is replaced.
        texts = Display.texts;
        int count = 0;
        // Rows run up to the highest index; missing numbers are skipped below.
        for (java.util.Enumeration e = s.rows.keys(); e.hasMoreElements();) {
            count = Math.max(count, ((Integer) e.nextElement()).intValue() + 1);
        }
        screen.initMenu(s.id, menu, 1, count, 1);
        screen.setTitle(menu, screen.getItemText(s.id, s.menuText, -1), null, s.style);
        for (int i = 0; i < count; i++) {
            String[] row = (String[]) s.rows.get(new Integer(i));
            if (row == null || !shown(row)) {
                continue;
            }
            String text = screen.getItemText(s.id, Integer.parseInt(row[2]), i);
            // A null text from the screen hides the row.
            if (text == null) {
                continue;
            }
            if (row[0].equals("choice")) {
                int[] ids = numbers(row[3]);
                String[] choices = new String[ids.length];
                for (int c = 0; c < ids.length; c++) {
                    choices[c] = Display.getString(ids[c]);
                }
                screen.addChoiceItem(s.id, menu, i, text, null, null, choices, null, null, 0);
            } else {
                screen.addItem(s.id, menu, i, row[0].equals("text") ? 1 : 0, text, null, (Image[]) null, 0);
            }
        }
        DcChallengeScreen.setMenuLayout(menu, s.style);
        screen.applyOption(s.id, menu, 1);
        screen.applyOption(s.id, menu, 2);
        screen.layoutMenu(menu);
        menu.activate();
        Display.clearSoftKeys();
        Display.setSoftKey(1, 0);
        if (s.back != null) {
            Display.setSoftKey(5, 0);
        }
        return menu;
    }

    private boolean shown(String[] row) {
        String last = row[row.length - 1];
        if (!last.startsWith("if=")) {
            return true;
        }
        // The last word decides: if=58 shows while 58 holds, if=!58 while it does not.
        boolean not = last.charAt(3) == '!';
        return screen.checkCondition(Integer.parseInt(last.substring(not ? 4 : 3))) != not;
    }

    public final void paint(Graphics g) {
        if (steps != null) {
            screen.paintLoading(g, getProgress());
        } else if (page != null) {
            screen.paintMenu(state.id, g, page);
        } else if (state != null) {
            screen.paintScreen(state.id, g);
        }
    }

    /** A press on a menu row selects it and chooses it. */
    public final void pointerPressed(int x, int y) {
        if (page != null && steps == null) {
            for (int i = 0; i < page.itemCount; i++) {
                // Each row's rect takes four ints: top at 1, bottom at 3, and only rows whose
                // value at 2 is positive take a press.
                if (y >= page.y + page.itemRects[i * 4 + 1] && y < page.y + page.itemRects[i * 4 + 3] && page.itemRects[i * 4 + 2] > 0) {
                    page.selectedItem = i;
                    // Type 3, key 1 is the OK soft key, so the press also chooses the row.
                    page.handleKey(1, 3);
                }
            }
        }
    }

    public final void previous() {
        if (page != null) {
            page.move(-1);
        }
    }

    public final void next() {
        if (page != null) {
            page.move(1);
        }
    }

    /** The texts changed: group 0 is loaded again on the next move. */
    public final void release() {
        // The next go unloads group 0 and queues it again, even when the next state needs it.
        groupZeroStale = true;
    }
}
