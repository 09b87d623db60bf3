/*
 * Sets up a headless MicroEmulator once per JVM: a display component with no UI, a J2SE device
 * with its own input, display and font parts, and a bridge emulator whose record stores live in
 * memory. App properties come from a shared table that tests fill before a MIDlet reads them.
 * Platform requests are recorded instead of opened, so a test can check which URLs the game asked
 * for. Both resource lookups search the class path of this test class.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.RecordStoreManager;
import org.microemu.DisplayComponent;

/** Sets up MicroEmulator's MIDP implementation headless, with records in memory. */
public final class MidpTestSupport {
    public static final Hashtable APP_PROPERTIES = new Hashtable();
    public static final Vector PLATFORM_REQUESTS = new Vector();
    public static MemoryRecordStoreManager recordStores;
    public static NoUiDisplayComponent displayComponent;
    private static boolean initialised;

    /**
     * Being synchronized and guarded by the flag, later calls from other test classes do nothing.
     */
    public static synchronized void init() {
        if (initialised) return;
        // The headless property is set before any AWT-backed display part is created.
        System.setProperty("java.awt.headless", "true");
        displayComponent = new NoUiDisplayComponent();
        final EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String n) { return MidpTestSupport.class.getResourceAsStream(n); }
            // Returning true reports the request as handled, so the game goes on as if the link
            // had opened.
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.addElement(url); return true; }
        };
        recordStores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return recordStores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return (String) APP_PROPERTIES.get(key); }
            public InputStream getResourceAsStream(String n) { return MidpTestSupport.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // Grants every permission, so no MIDP call asks for user approval.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { return context.platformRequest(url); }
        });
        J2SEDevice device = new J2SEDevice();
        // The device is initialised with the context before it becomes the current device.
        device.init(context);
        DeviceFactory.setDevice(device);
        // The flag is set only at the end, so a call that fails part-way through is retried the
        // next time.
        initialised = true;
    }

    public static void newMIDletContext() {
        // A fresh context for the calling thread; a test calls this before constructing a MIDlet,
        // as StartTest does.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
    }
}
