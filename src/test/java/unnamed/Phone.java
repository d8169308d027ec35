package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet as a player meets it: main.GameMIDlet started in MicroEmulator inside the test JVM
 * (surefire forks each test class). The game's classes live in the emulator's MIDlet class
 * loader, so their state is read by reflection. The record store is kept in memory for the whole
 * JVM, so it survives a restart of the MIDlet.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The MIDlet-Version the descriptor gives the MIDlet. */
    static final String VERSION = "4.5.6";
    static String lastRequest;
    static MIDlet midlet;
    private static Common emulator;
    private static DisplayAccess display;
    private static final DisplayComponent component = new NoUiDisplayComponent();

    /** Starts GameMIDlet afresh (ending the one running) and waits for its canvas. */
    static void start() throws Exception {
        if (running()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            for (int i = 0; i < 100 && running(); i++) Thread.sleep(50);
        }
        if (emulator == null) {
            File jad = new File("target/phone.jad");
            FileOutputStream out = new FileOutputStream(jad);
            out.write(("MIDlet-1: Journey, /logo.png, main.GameMIDlet\nMIDlet-Name: Journey\nMIDlet-Vendor: unnamed\n"
                    + "MIDlet-Version: " + VERSION + "\nMicroEdition-Profile: MIDP-2.0\n"
                    + "MicroEdition-Configuration: CLDC-1.1\n").getBytes("UTF-8"));
            out.close();
            emulator = new Common(new EmulatorContext() {
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { lastRequest = url; return false; }
            });
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclasspath", new File("target/classes").getAbsolutePath(), "main.GameMIDlet",
                    "--propertiesjad", jad.getAbsolutePath())),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int i = 0; i < 200 && display.getCurrent() == null; i++) Thread.sleep(50);
    }

    /** True while the MIDlet started last has not been destroyed. */
    static boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Starts the MIDlet and goes as a player through logo, splash and loader to the sound prompt. */
    static void toSoundPrompt() throws Exception {
        start();
        check(waitScene(0, 10000), "logo");
        press(FIRE);
        check(waitScene(2, 10000), "splash");
        press(FIRE);
        check(waitScene(3, 30000), "sound prompt");
    }

    /** Boots to the main menu, answering the sound prompt with YES. */
    static void boot() throws Exception {
        toSoundPrompt();
        press(FIRE);
        check(waitScene(4, 10000), "main menu");
    }

    /** Goes back to the main menu from wherever a test left the game, as a player would. */
    static void home() throws Exception {
        for (int i = 0; i < 30 && !(running() && scene() == 4); i++) {
            if (!running()) { boot(); return; }
            switch (scene()) {
            case 10: case 16: press(SOFT_LEFT); break;                      // pause
            case 11: pick(3, 15); break;                                    // MAIN MENU
            case 13: pick(1, 15); break;                                    // MENU
            case 15: if (get("MenuScreen2", "mode").equals(4)) pick(0, 1); else press(SOFT_RIGHT); break;
            case 0: case 2: case 3: case 12: press(FIRE); break;
            case 5: case 6: case 7: case 8: case 17: case 19: press(SOFT_RIGHT); break;
            default: Thread.sleep(300);                                     // loaders and transitions
            }
        }
        check(waitScene(4, 20000), "back at the main menu");
    }

    /** In the menu now shown, focuses item (UP to the top first) and picks it, then waits for scene. */
    static void pick(int item, int scene) throws Exception {
        for (int i = 0; i < 6 && focusedIndex() > 0; i++) press(UP);
        for (int i = 0; i < item; i++) press(DOWN);
        press(FIRE);
        check(waitScene(scene, 20000), "scene " + scene);
    }

    /** From the main menu: START and a fresh first level (overwriting a save if there is one). */
    static void newGame() throws Exception {
        home();
        press(FIRE);
        check(waitScene(5, 5000), "start menu");
        if ((Boolean) get("JourneyCanvas", "saveLoaded")) {
            pick(1, 17);
            pick(0, 9);
        } else {
            press(FIRE);
        }
        check(waitScene(10, 30000), "play");
    }

    /** In play at the start of a level: the level on screen if nothing in it has moved yet, else a new game. */
    static void levelStart() throws Exception {
        if (running() && (scene() == 14 || scene() == 9)) waitScene(10, 30000);
        if (running() && scene() == 10 && hero() == actor(1) && Arrays.equals(tile(actor(1)), new int[] {8, 8})
                && Arrays.equals(tile(actor(2)), new int[] {6, 8}) && Arrays.equals(tile(actor(3)), new int[] {10, 8})) {
            return;
        }
        newGame();
    }

    /** Waits until the sliding panels of a scene change have left the screen. */
    static void settle() throws Exception {
        for (int i = 0; i < 250 && !(Boolean) get("JourneyCanvas", "transitionDone"); i++) Thread.sleep(20);
        Thread.sleep(100);
    }

    /** Another screen takes the display for a moment, as an incoming call does. */
    static void interrupt() throws Exception {
        javax.microedition.lcdui.Displayable game = display.getCurrent();
        display.setCurrent(new javax.microedition.lcdui.Canvas() {
            protected void paint(javax.microedition.lcdui.Graphics g) { }
        });
        Thread.sleep(300);
        display.setCurrent(game);
        Thread.sleep(300);
    }

    static Class<?> game(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    static Object get(String cls, String field) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** An instance field, private or not. */
    static Object field(Object o, String name) throws Exception {
        return fieldOf(o, name).get(o);
    }

    static void put(Object o, String name, Object value) throws Exception {
        fieldOf(o, name).set(o, value);
    }

    private static Field fieldOf(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int scene() throws Exception {
        return ((Integer) get("JourneyCanvas", "scene")).intValue();
    }

    /** The screen the menu scenes show (JourneyCanvas.screen.activeScreen). */
    static Object activeScreen() throws Exception {
        return field(get("JourneyCanvas", "screen"), "activeScreen");
    }

    /** The focus in the menu now shown (its MenuRing). */
    static int focusedIndex() throws Exception {
        return (Integer) field(field(activeScreen(), "menu"), "focusIndex");
    }

    static String focusedLabel() throws Exception {
        return (String) field(((Object[]) field(field(activeScreen(), "menu"), "items"))[focusedIndex()], "label");
    }

    /** The hero the player steers. */
    static Object hero() throws Exception {
        return get("SpriteRegistry", "focusSprite");
    }

    static Object actor(int id) throws Exception {
        return ((Object[]) get("SpriteRegistry", "sprites"))[id];
    }

    static int[] tile(Object actor) throws Exception {
        return new int[] {(Integer) field(actor, "tileX"), (Integer) field(actor, "tileY")};
    }

    /** Waits until the game shows the scene; false after the time is up. */
    static boolean waitScene(int scene, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (scene() == scene) return true;
        }
        return scene() == scene;
    }

    static void check(boolean ok, String what) throws Exception {
        if (!ok) throw new AssertionError("did not reach " + what + " (scene " + scene() + ")");
    }

    /** A tap: menu scenes act on the release. */
    static void press(int key) throws Exception {
        hold(key, 120);
        Thread.sleep(120);
    }

    /** Holds a key, as play needs for moves and actions. */
    static void hold(int key, long millis) throws Exception {
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
    }

    /** Holds a key until the scene shows (or the time is up). */
    static boolean holdUntil(int key, int scene, long millis) throws Exception {
        display.keyPressed(key);
        try {
            return waitScene(scene, millis);
        } finally {
            display.keyReleased(key);
            Thread.sleep(120);
        }
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) press(keys.charAt(i));
    }

    /** Record 1 of JTW.sav, or null. */
    static byte[] saveRecord() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null || !Arrays.asList(stores).contains("JTW.sav")) return null;
        RecordStore store = RecordStore.openRecordStore("JTW.sav", false);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The same record as ints: level index, new-game flag (1 or 0), then the 45 saved values; null if none. */
    static int[] save() throws Exception {
        byte[] record = saveRecord();
        if (record == null) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        int[] values = new int[47];
        values[0] = in.readInt();
        values[1] = in.readBoolean() ? 1 : 0;
        for (int i = 2; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    /** The last frame the game drew, as 0xRRGGBB pixels. */
    static int[] screen() {
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage)
                ((J2SEMutableImage) component.getDisplayImage()).getImage();
        int[] rgb = image.getRGB(0, 0, 240, 320, null, 0, 240);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    static int distinctColours(int[] rgb) {
        java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
        for (int c : rgb) set.add(c);
        return set.size();
    }
}
