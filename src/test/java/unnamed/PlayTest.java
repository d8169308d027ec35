/*
 * Drives the running MIDlet through Phone and reads the game's statics by reflection to check what
 * a player sees in play. The tests run in name order on one shared game. Each one begins with
 * Phone.home, levelStart or a scene check, so it can go on from wherever the test before it left
 * off.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12 to 16 and 18: playing a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static int level() throws Exception {
        return ((Integer) Phone.get("JourneyCanvas", "level")).intValue();
    }

    static boolean cheat() throws Exception {
        return (Boolean) Phone.get("JourneyCanvas", "cheatActivated");
    }

    static Object camera() throws Exception {
        return Phone.field(Phone.field(Phone.field(Phone.get("JourneyCanvas", "screen"), "gameContext"), "gameState"), "camera");
    }

    /** Black pixels in the top left corner, where the menu writes "Cheat mode enabled.". */
    static int cheatNotice() throws Exception {
        // Gives the game time to draw after the last key; the 120x16 corner is read from the
        // 240-pixel-wide frame as y * 240 + x.
        Thread.sleep(200);
        int[] frame = Phone.screen();
        int black = 0;
        for (int y = 0; y < 16; y++) for (int x = 0; x < 120; x++) if (frame[y * 240 + x] == 0) black++;
        return black;
    }

    @Test
    public void job12CheatCodeTogglesCheatModeAndZeroSkipsTheLevel() throws Exception {
        Phone.home();
        Phone.settle();
        // The code toggles, so if cheat mode was left on, typing it once turns it off and the test
        // starts from a known state.
        if (cheat()) Phone.type("*#3667287#");
        assertFalse(cheat());
        assertEquals("no notice", 0, cheatNotice());
        Phone.type("*#3667287#");
        assertTrue(cheat());
        assertTrue("notice drawn", cheatNotice() > 0);

        Phone.levelStart();
        byte[] levels = (byte[]) Phone.get("StageConfig", "levelIds");
        int index = (Integer) Phone.get("JourneyCanvas", "levelIndex");
        // Skipping from the last level leaves no levels[index + 1] to compare with, so a new game
        // goes back to index 0 and the skip lands on index 1.
        if (index == levels.length - 1) {
            Phone.newGame();
            index = 0;
        }
        // With cheat mode on, 0 clears the level: scene 14 shows first, then play resumes in scene
        // 10 on the next level id.
        Phone.press('0');
        assertTrue("level cleared", Phone.waitScene(14, 3000));
        assertTrue(Phone.waitScene(10, 30000));
        assertEquals(levels[index + 1], level());
    }

    @Test
    public void job13ArrowsMoveTheFocusedHeroAndTheCameraFollows() throws Exception {
        Phone.levelStart();
        Phone.settle();
        assertTrue("map and actors drawn", Phone.distinctColours(Phone.screen()) > 3);
        Phone.press('3');
        Object hero = Phone.hero();
        assertNotSame("3 switches the hero", Phone.actor(1), hero);
        Object camera = camera();
        int[] start = Phone.tile(hero);
        int cameraY = (Integer) Phone.field(camera, "cameraY");
        Phone.hold(Phone.DOWN, 2000);
        // Lets the last step finish before the tile is read; 2 s of DOWN must cover at least 4
        // tiles with x unchanged.
        Thread.sleep(500);
        int[] end = Phone.tile(hero);
        assertEquals(start[0], end[0]);
        assertTrue("moved down several tiles", end[1] >= start[1] + 4);
        assertTrue("camera followed", (Integer) Phone.field(camera, "cameraY") > cameraY);

        // A shake offset of -8 px (random 0 is the low end) lifts the view, so the picture moves down.
        int[] still = Phone.screen();
        Object random = Phone.get("JourneyCanvas", "random");
        Phone.set("JourneyCanvas", "random", new java.util.Random() { public int nextInt() { return 0; } });
        camera.getClass().getMethod("startShake", int.class, int.class, int.class).invoke(camera, -1, 0, 8);
        Thread.sleep(300);
        int[] shaken = Phone.screen();
        camera.getClass().getMethod("stopShake").invoke(camera);
        Phone.set("JourneyCanvas", "random", random);
        int same = 0;
        // Row r of the still frame should now be row r + 8. Rows 8 to 279 of the shaken frame are
        // compared, and more than 90% of those 272 * 240 = 65280 pixels must match.
        for (int i = 8 * 240; i < 280 * 240; i++) if (shaken[i] == still[i - 8 * 240]) same++;
        assertTrue("moved down 8 px: " + same, same > 272 * 240 * 9 / 10);
        Phone.press('1');
        assertSame("1 switches back", Phone.actor(1), Phone.hero());
    }

    @Test
    public void job14PauseMenuContinuesOpensOptionsAndLeavesForTheMainMenu() throws Exception {
        if (!Phone.running() || Phone.scene() != 10) Phone.levelStart();
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("paused", Phone.waitScene(11, 3000));
        // Item 0 continues play; after Phone.interrupt gives the display back, the game must be
        // paused in scene 11.
        Phone.pick(0, 10);
        Phone.interrupt();
        assertEquals("hiding the game pauses it", 11, Phone.scene());
        Phone.pick(1, 6);
        // Item 1 opens the options (scene 6); RIGHT on the focused music entry must change its
        // label.
        String music = Phone.focusedLabel();
        Phone.press(Phone.RIGHT);
        assertNotEquals("the music level steps after the level loader released the players", music, Phone.focusedLabel());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("options go back to the pause menu", Phone.waitScene(11, 3000));
        // Item 4 asks about exiting (mode -1) and item 3 about the main menu (mode 4). SOFT_RIGHT
        // backs out to the pause menu, and item 0 confirms through scene 1.
        Phone.pick(4, 15);
        assertEquals("exit asks", -1, Phone.get("MenuScreen2", "mode"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScene(11, 3000));
        Phone.pick(3, 15);
        assertEquals("main menu asks", 4, Phone.get("MenuScreen2", "mode"));
        Phone.pick(0, 1);
        assertTrue("main menu", Phone.waitScene(4, 20000));
    }

    @Test
    public void job15DialogShowsTheSpeakerPagesAndTellsTheSpeakerOnClosing() throws Exception {
        Phone.levelStart();
        Phone.hold(Phone.FIRE, 200);
        assertTrue("dialog", Phone.waitScene(12, 3000));
        // firstSpeaker indexes SpriteRegistry.sprites and the speaker's nameIndex indexes
        // StageConfig.characterNames, so the first page must begin with that name.
        Object speaker = Phone.actor((Integer) Phone.get("DialogScreen", "firstSpeaker"));
        String name = ((String[]) Phone.get("StageConfig", "characterNames"))[(Integer) Phone.field(speaker, "nameIndex")];
        String[][] pages = (String[][]) Phone.get("DialogScreen", "pages");
        assertTrue(pages[0][0], pages[0][0].startsWith(name));
        assertTrue("dialog box drawn", boxPixels() > 240 * 20);

        // A line broken at its space, then a word wider than the box: the word fills the second
        // line, so the next page resumes inside it and not at its start (3).
        int variant = (Integer) Phone.get("DialogScreen", "variantIndex");
        String said = pages[0][variant];
        pages[0][variant] = "ab mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
        // Gives the dialog time to lay out the changed line before resumeIndex is read.
        Thread.sleep(300);
        assertTrue("resumes inside the word", (Integer) Phone.get("DialogScreen", "resumeIndex") > 3);
        pages[0][variant] = said;
        Thread.sleep(300);

        // The speaker answers the closing event (0x00A00000) by ending the level.
        Class<?> entry = Phone.game("FrameEntry");
        // FrameEntry and the new array both come from the MIDlet's class loader, because the
        // triggers field accepts only that exact array type through Field.set.
        Object answer = entry.getDeclaredConstructor().newInstance();
        Phone.put(answer, "trigger", 0x00A00000);
        Phone.put(answer, "script", 17);
        Object[] items = (Object[]) Phone.field(speaker, "triggers");
        Object[] more = (Object[]) Array.newInstance(entry, items.length + 1);
        System.arraycopy(items, 0, more, 0, items.length);
        more[items.length] = answer;
        Phone.put(speaker, "triggers", more);

        // Presses FIRE at most 8 times while the dialog stays open. The count must reach the
        // number of pages before the added trigger ends the level (scene 14).
        int presses = 0;
        for (; presses < 8 && Phone.scene() == 12; presses++) {
            assertEquals("still the dialog", 12, Phone.scene());
            Phone.press(Phone.FIRE);
        }
        assertTrue("paged before closing", presses >= pages.length);
        assertTrue("the speaker was told", Phone.waitScene(14, 3000));
    }

    static int boxPixels() throws Exception {
        Phone.settle();
        int[] frame = Phone.screen();
        int box = 0;
        // Counts pixels of the box colour 0x3F1D01 in rows 260 to 319; job15 wants more than 240 *
        // 20 = 4800 of those 14400.
        for (int i = 260 * 240; i < frame.length; i++) if (frame[i] == 0x3F1D01) box++;
        return box;
    }

    @Test
    public void job16GameOverOffersRetryMenuAndExit() throws Exception {
        Phone.levelStart();
        assertTrue("game over", Phone.holdUntil(Phone.UP, 13, 20000));
        // In the game-over menu, item 1 asks about the menu (mode 4) and item 2 about exiting
        // (mode -1), with SOFT_RIGHT returning to scene 13. Item 0 retries through scene 9.
        Phone.pick(1, 15);
        assertEquals("menu asks", 4, Phone.get("MenuScreen2", "mode"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScene(13, 3000));
        Phone.pick(2, 15);
        assertEquals("exit asks", -1, Phone.get("MenuScreen2", "mode"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScene(13, 3000));
        Phone.pick(0, 9);
        assertTrue("retry plays", Phone.waitScene(10, 20000));
        assertArrayEquals("hero back at the start", new int[] {8, 8}, Phone.tile(Phone.hero()));
    }

    @Test
    public void job18BlockWipeCoversTheScreenAndMovesTheHeroes() throws Exception {
        Phone.levelStart();
        assertTrue("wipe", Phone.holdUntil(Phone.LEFT, 16, 8000));
        int covered = 0;
        // Samples a frame about every 10 ms during the wipe and keeps the largest black count,
        // which must exceed 38400, half of 240 * 320.
        while (Phone.scene() == 16) {
            int black = 0;
            for (int c : Phone.screen()) if (c == 0) black++;
            covered = Math.max(covered, black);
            Thread.sleep(10);
        }
        assertTrue("screen covered: " + covered, covered > 240 * 320 / 2);
        assertEquals("play goes on", 10, Phone.scene());
        assertArrayEquals(new int[] {20, 16}, Phone.tile(Phone.actor(1)));
        assertArrayEquals(new int[] {19, 16}, Phone.tile(Phone.actor(2)));
        assertArrayEquals(new int[] {21, 16}, Phone.tile(Phone.actor(3)));
        // Taking tiles as 16 px, tile (20,16) is map pixel (320,256); minus the camera offset it
        // must fall inside the 240x320 screen.
        int x = 20 * 16 - (Integer) Phone.field(camera(), "cameraX"), y = 16 * 16 - (Integer) Phone.field(camera(), "cameraY");
        assertTrue("camera on the hero", x >= 0 && x < 240 && y >= 0 && y < 320);
    }
}
