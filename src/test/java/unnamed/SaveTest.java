/*
 * Drives the running game through Phone to check the save record: continuing a mid-level save, the
 * prompt before a new game replaces progress, the save written when a level is cleared, and
 * continuing after a reboot. Phone.save() gives the record as an int array. As the assertions read
 * it, index 0 is the level index, and index 1 is 0 for a save made mid-level and 1 for one made at
 * a level start. JUnit runs the jobs in name order, so they run by number, yet each test first
 * builds the state it depends on, such as clearing a level when no progress exists.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6, 17 and 19: progress saved in JTW.sav and played on from it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Current level id held by JourneyCanvas; it is compared with entries of levels(), not with
     * the level index.
     */
    static int level() throws Exception {
        return ((Integer) Phone.get("JourneyCanvas", "level")).intValue();
    }

    /**
     * Level ids in play order; a save's index 0 selects one of these, so levels()[save[0]] is the
     * level Continue must load.
     */
    static byte[] levels() throws Exception {
        return (byte[]) Phone.get("StageConfig", "levelIds");
    }

    /** Plays a level to its end: the save then holds the start of the next level. */
    static void clearALevel() throws Exception {
        Phone.levelStart();
        // On the last level, clearing would return to the menu instead of loading a next level, so
        // a new game is started from index 0 first.
        if ((Integer) Phone.get("JourneyCanvas", "levelIndex") == levels().length - 1) Phone.newGame();
        assertTrue("level cleared", Phone.holdUntil(Phone.RIGHT, 14, 8000));
        assertTrue(Phone.waitScene(10, 30000));
    }

    @Test
    public void job05ContinuePutsTheHeroesBackWhereTheyWereSaved() throws Exception {
        Phone.home();
        if (!(Boolean) Phone.get("JourneyCanvas", "cheatActivated")) Phone.type("*#3667287#");
        Phone.levelStart();
        Phone.hold(Phone.DOWN, 300);
        Thread.sleep(500);
        // Holding DOWN for 300 ms from the start tile (8, 8), where MakeData places the first
        // role, must move the hero exactly one tile to (8, 9).
        int[] place = Phone.tile(Phone.hero());
        assertArrayEquals("moved", new int[] {8, 9}, place);
        Phone.press('*');
        int[] save = Phone.save();
        // The '*' press must give a mid-level save, so index 1 is 0 rather than the level-start
        // value 1.
        assertEquals("saved mid-level", 0, save[1]);
        int saved = level();

        Phone.home();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScene(5, 3000));
        assertEquals("CONTINUE", Phone.focusedLabel());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScene(10, 30000));
        assertEquals(saved, level());
        // After continuing, actor 1 must stand on the tile the hero reached before saving.
        assertArrayEquals(place, Phone.tile(Phone.actor(1)));
    }

    @Test
    public void job06NewGameOverASaveAsksBeforeOverwriting() throws Exception {
        Phone.home();
        int[] before = Phone.save();
        // A missing save, or one at index 0 with the new-game flag, matches what a new game
        // writes, so a level is cleared first to make an overwrite detectable.
        if (before == null || (before[0] == 0 && before[1] == 1)) {
            clearALevel();
            Phone.home();
            before = Phone.save();
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScene(5, 3000));
        // The first pick then FIRE must come back without touching the save; the second pick
        // followed by pick(0, 9) must replace it with a fresh first-level record.
        Phone.pick(1, 17);
        Phone.press(Phone.FIRE);
        assertTrue("NO goes back", Phone.waitScene(5, 3000));
        assertArrayEquals("kept", before, Phone.save());
        Phone.pick(1, 17);
        Phone.pick(0, 9);
        int[] after = Phone.save();
        assertEquals("first level saved", 0, after[0]);
        assertEquals("as a new game", 1, after[1]);
        assertTrue(Phone.waitScene(10, 30000));
        assertEquals(levels()[0], level());
    }

    @Test
    public void job17ClearingALevelSavesAndLoadsTheNextAndTheLastEndsAtTheMenu() throws Exception {
        Phone.levelStart();
        int index = (Integer) Phone.get("JourneyCanvas", "levelIndex");
        if (index == levels().length - 1) {
            Phone.newGame();
            index = 0;
        }
        assertTrue("level cleared", Phone.holdUntil(Phone.RIGHT, 14, 8000));
        assertTrue(Phone.waitScene(10, 30000));
        assertEquals(levels()[index + 1], level());
        int[] save = Phone.save();
        assertEquals(index + 1, save[0]);
        assertEquals("saved at the level start", 1, save[1]);
        // Index 4 of a level-start save must be -1.
        assertEquals(-1, save[2 + 2]);

        Phone.set("JourneyCanvas", "levelIndex", levels().length - 1);   // as if the levels between were played
        assertTrue("last level cleared", Phone.holdUntil(Phone.RIGHT, 14, 8000));
        assertTrue("main menu", Phone.waitScene(4, 30000));
    }

    @Test
    public void job19ProgressSurvivesARestart() throws Exception {
        Phone.home();
        int[] save = Phone.save();
        // With progress at index 0 a new game would load the same level as a restored save, so a
        // level is cleared to move the index past 0.
        if (save == null || save[0] == 0) {
            clearALevel();
            save = Phone.save();
        }
        Phone.boot();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScene(5, 3000));
        assertEquals("CONTINUE", Phone.focusedLabel());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitScene(10, 30000));
        assertEquals(levels()[save[0]], level());
    }
}
