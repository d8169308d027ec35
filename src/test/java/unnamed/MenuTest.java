/*
 * Drives the running MIDlet through Phone by pressing keys and waiting for scene numbers, and
 * reads the game's static fields and active screen objects by name to check them. NAME_ASCENDING
 * runs the jobs in their numbered order, and each one starts back at the main menu through
 * Phone.home. The last two tests build MenuRing and MenuItem objects directly and record their
 * drawing with PackFontTest.Recorder, comparing exact positions.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Built.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 4 and 7 to 11: the main menu and the screens it opens. No save is ever made here. Then
 * the list and item widgets the menus are built of, called directly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Before
    public void atTheMainMenu() throws Exception {
        Phone.home();
    }

    @Test
    public void job03UpDownMoveTheFocusAndTheLeftSoftKeyPicks() throws Exception {
        // Going by the presses below, the menu starts START, OPTIONS, MORE GAME and ends with
        // EXIT, and moving past either end wraps.
        assertEquals("START", Phone.focusedLabel());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("MORE GAME", Phone.focusedLabel());
        Phone.press(Phone.UP);
        assertEquals("OPTIONS", Phone.focusedLabel());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("wraps to the bottom", "EXIT", Phone.focusedLabel());
        Phone.press(Phone.DOWN);
        assertEquals("wraps to the top", "START", Phone.focusedLabel());
        Phone.press(Phone.SOFT_LEFT);
        // Scene 5 is the screen that START opens, where NEW GAME has the focus.
        assertTrue("START picked", Phone.waitScene(5, 3000));
    }

    @Test
    public void job04NewGameWithoutASaveStartsTheFirstLevel() throws Exception {
        // A null save means there is no saved game, so the path below starts a new one.
        assertNull(Phone.save());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScene(5, 3000));
        assertEquals("NEW GAME", Phone.focusedLabel());
        Phone.press(Phone.FIRE);
        // Scene 9 is the level loader and 10 is play; the longer timeout covers loading.
        assertTrue("level loader", Phone.waitScene(9, 5000));
        assertTrue("play", Phone.waitScene(10, 20000));
        // The level played first must be the first entry of levelIds.
        byte[] levels = (byte[]) Phone.get("StageConfig", "levelIds");
        assertEquals(levels[0], ((Integer) Phone.get("JourneyCanvas", "level")).intValue());
        assertSame(Phone.actor(1), Phone.hero());
        assertArrayEquals(new int[] {8, 8}, Phone.tile(Phone.hero()));
    }

    @Test
    public void job07OptionsCycleTheMusicVolumeAndGoBack() throws Exception {
        Phone.pick(1, 6);
        // LEFT is pressed at most four times, stopping at OFF, so the loop works whatever setting
        // an earlier run left.
        for (int i = 0; i < 4 && !Phone.focusedLabel().endsWith("OFF"); i++) Phone.press(Phone.LEFT);
        assertEquals("MUSIC: OFF", Phone.focusedLabel());
        assertEquals(false, Phone.get("MusicPlayer", "enabled"));
        String[] names = {"SMALL", "MEDIUM", "LARGE"};
        // Each RIGHT steps OFF, SMALL, MEDIUM, LARGE and back to OFF, with volumes 15, 30 and 60
        // for the three on settings.
        int[] volumes = {15, 30, 60};
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
            assertEquals("MUSIC: " + names[i], Phone.focusedLabel());
            assertEquals(true, Phone.get("MusicPlayer", "enabled"));
            assertEquals(volumes[i], Phone.get("MusicPlayer", "volume"));
        }
        Phone.press(Phone.RIGHT);
        assertEquals("MUSIC: OFF", Phone.focusedLabel());
        assertEquals(false, Phone.get("MusicPlayer", "enabled"));
        // The right soft key goes back to the main menu, which is scene 4.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScene(4, 3000));
    }

    @Test
    public void job08HelpPagesWithDownAndUp() throws Exception {
        // a line broken at its space, then a word wider than the box: the word is wrapped too
        String text = (String) Phone.get("MenuScreen3", "helpText");
        String word = "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
        // The help text is changed only while the screen builds its lines, then restored so later
        // jobs see the shipped text. The added part puts a line "a " before the long word.
        Phone.set("MenuScreen3", "helpText", text + "^a " + word);
        Phone.pick(3, 7);
        Phone.set("MenuScreen3", "helpText", text);
        Object help = Phone.activeScreen();
        List<String> lines = Arrays.asList((String[]) Phone.field(help, "lines"));
        // The lines after the last "a ", joined back together, must equal the word exactly, so
        // wrapping neither drops nor adds a character.
        assertEquals(word, String.join("", lines.subList(lines.lastIndexOf("a ") + 1, lines.size())));
        // visibleCount is the page size: DOWN scrolls by one whole page, and UP goes back to 0.
        int page = (Integer) Phone.field(help, "visibleCount");
        assertTrue("more than one page", ((String[]) Phone.field(help, "lines")).length > page);
        assertEquals(0, Phone.field(help, "scrollOffset"));
        Phone.press(Phone.DOWN);
        assertEquals(page, Phone.field(help, "scrollOffset"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.field(help, "scrollOffset"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScene(4, 3000));
    }

    @Test
    public void job09AboutShowsTheMidletVersion() throws Exception {
        Phone.pick(4, 8);
        String text = Arrays.toString((String[]) Phone.field(Phone.activeScreen(), "lines"));
        assertTrue(text, text.contains("Version " + Phone.VERSION));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScene(4, 3000));
    }

    @Test
    public void job10MoreGamesWarnsThenOpensTheLinkAndExits() throws Exception {
        // The right soft key on the warning goes back without opening the link.
        Phone.pick(2, 19);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the menu", Phone.waitScene(4, 3000));
        Phone.pick(2, 19);
        // lastRequest is cleared so that only a request made by this confirmation counts.
        Phone.lastRequest = null;
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Waits up to 100 × 50 ms = 5 s for the MIDlet to stop.
        for (int i = 0; i < 100 && Phone.running(); i++) Thread.sleep(50);
        assertFalse("MIDlet ended", Phone.running());
        assertNotNull("link opened", Phone.lastRequest);
        assertTrue(Phone.lastRequest, Phone.lastRequest.startsWith("http"));
    }

    @Test
    public void job11ExitAsksThenEndsTheMidlet() throws Exception {
        Phone.pick(5, 15);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the menu", Phone.waitScene(4, 3000));
        Phone.pick(5, 15);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && Phone.running(); i++) Thread.sleep(50);
        assertFalse("MIDlet ended", Phone.running());
    }

    /** Where each item the ring draws lands: "x,y" of its label. */
    static List<String> drawn(MenuRing ring) {
        // update runs before paint so the ring lays out its current window. Each recorded call
        // reads "clip x,y wxh", and the text from index 5 up to the next space is "x,y".
        ring.update();
        PackFontTest.Recorder g = new PackFontTest.Recorder();
        ring.paint(g);
        List<String> at = new ArrayList<String>();
        for (String call : g.calls) if (call.startsWith("clip")) at.add(call.substring(5, call.indexOf(' ', 5)));
        return at;
    }

    static MenuItem[] items(int count, BitmapFont font) {
        MenuItem[] items = new MenuItem[count];
        for (int i = 0; i < count; i++) {
            items[i] = new MenuItem();
            items[i].label = "A";
            items[i].normalFont = items[i].focusedFont = font;
            items[i].width = 10 + 2 * i; // item i is drawn at x = 4 - i in a ring 18 wide
            items[i].height = 10;
        }
        return items;
    }

    @Test
    public void listWindowFollowsTheFocusUpAndDown() throws Exception {
        byte[] widths = new byte[128];
        // Only 'A' has a width in the table, so every "A" label is 10 px wide.
        widths['A' - 32] = 10;
        put("mfont.chw", widths);
        BitmapFont font = new BitmapFont();
        // An anonymous Image of 10 by 9 serves as the font atlas; only its size is read.
        font.load("/mfont", new Image() {
            public int getWidth() { return 10; }
            public int getHeight() { return 9; }
        }, 1);
        MenuItem up = new MenuItem(), down = new MenuItem();
        up.height = 5;
        up.keyCodes[0] = Canvas.UP;
        down.keyCodes[0] = Canvas.DOWN;
        MenuItem[] items = items(5, font);
        MenuRing ring = new MenuRing();
        // The arguments are the items, the up and down buttons, and the number of rows shown.
        ring.setItems(items, up, down, 3); // three rows below the 5 px up button
        // Three DOWNs move the focus from item 0 to item 3. The window scrolls to keep it on the
        // last row, with items 1, 2 and 3 at y 5, 15 and 25.
        for (int i = 0; i < 3; i++) ring.keyToSlot(Canvas.DOWN);
        assertTrue(items[3].focused);
        assertEquals("items 1 to 3", Arrays.asList("3,5", "2,15", "1,25"), drawn(ring));
        // Two UPs bring the focus to item 1 on the top row, and the window scrolls back to items 0
        // to 2.
        ring.keyToSlot(Canvas.UP);
        ring.keyToSlot(Canvas.UP);
        assertTrue(items[1].focused);
        assertEquals("items 0 to 2", Arrays.asList("4,5", "3,15", "2,25"), drawn(ring));

        // Two items fit in three rows, so nothing scrolls, and UP from item 0 wraps to the last
        // item.
        MenuItem[] few = items(2, font);
        MenuRing two = new MenuRing();
        two.setItems(few, up, down, 3);
        two.keyToSlot(Canvas.UP);
        assertTrue("wrapped to the last item", few[1].focused);
        assertEquals("both shown", Arrays.asList("1,5", "0,15"), drawn(two));
    }

    @Test
    public void itemDrawsBothItsSprites() throws Exception {
        byte[] entry = PackFontTest.entry(new int[][][] {{{0}, {0, 0, 0, 0}}});
        // The pack has a count of 2 offsets: entry 0 starts at 0, and the closing offset is its
        // length.
        put("mpack", bytes(d -> { d.writeShort(2); d.writeInt(0); d.writeInt(entry.length); d.write(entry); }));
        TileMapLoader pack = new TileMapLoader("mpack");
        // Both players are requested before load, since only requested entries are read.
        AnimationPlayer first = pack.getFrame(0), second = pack.getFrame(0);
        pack.load();
        // Image 0 gets a 4 by 4 size after loading, so the frame has something to centre.
        pack.imageBank.images[0] = new Image() {
            public int getWidth() { return 4; }
            public int getHeight() { return 4; }
        };
        MenuItem item = new MenuItem();
        item.posX = 100;
        item.posY = 50;
        item.width = 40;
        item.height = 20;
        item.setSprites(new SpriteScreen(first), new SpriteScreen(second));
        PackFontTest.Recorder g = new PackFontTest.Recorder();
        item.paint(g);
        // The item is 40 by 20 at (100, 50). Centring a 4 by 4 image gives 100 + (40 - 4) / 2 =
        // 118 and 50 + (20 - 4) / 2 = 58.
        assertEquals("both centred on the item", Arrays.asList("image 118,58", "image 118,58"), g.calls);
    }
}
