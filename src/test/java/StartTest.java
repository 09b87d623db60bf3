import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs the MIDlet as the phone does and plays through its menus with keys. */
public class StartTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.recordStores.deleteStores();
        MidpTestSupport.newMIDletContext();
        MainApp app = new MainApp();
        MIDletBridge.getMIDletAccess(app).startApp();
    }

    static Object field(Object owner, Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The id of the state the flow is in, once it has loaded, else -1. */
    static int state() throws Exception {
        Object menu = field(null, Menu.class, "current");
        Object state = menu == null ? null : field(menu, Menu.class, "state");
        if (state == null || field(menu, Menu.class, "steps") != null) {
            return -1;
        }
        return ((Integer) field(state, state.getClass(), "id")).intValue();
    }

    static void awaitState(int id) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (state() != id && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals(id, state());
    }

    static void press(int key) throws Exception {
        Display.postKey(key, 0);
        Display.postKey(key, 1);
        Thread.sleep(120);
    }

    @Test
    public void firstRunLeadsThroughThePromptsToTheMainMenuAndItsEntries() throws Exception {
        awaitState(23);
        press(FIRE);
        awaitState(24);
        press(FIRE);
        awaitState(6);
        press(FIRE);
        awaitState(5);
        press(FIRE);
        awaitState(0);
        assertEquals("Play", Display.getString(14));
        // Down from Play to Challenge and back up, then down to Options.
        press(DOWN);
        press(UP);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitState(3);
        assertTrue(Menu.softKeysShown);
        press(RIGHT_SOFT);
        awaitState(0);
        press(DOWN);
        press(FIRE);
        // The first time, the challenge intro comes before the decks.
        awaitState(40);
        press(FIRE);
        awaitState(14);
    }
}
