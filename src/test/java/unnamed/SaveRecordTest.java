/*
 * Calls the game classes directly to write and read the save record, after Phone.start has brought
 * up the emulator so that RecordStore works. Each test begins with no store and with the sprite
 * registry and game state reset, so nothing carries over between tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The "JTW.sav" record written by saveProgress and read by loadProgress (the MIDlet provides RMS only). */
public class SaveRecordTest {
    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
    }

    @Before
    public void empty() {
        // Deleting a store that does not exist throws; the exception is ignored because only the
        // store's absence matters.
        try {
            RecordStore.deleteRecordStore("JTW.sav");
        } catch (Exception none) {
        }
        SpriteRegistry.clear();
        JourneyCanvas.resetGame();
    }

    static void loadProgress() throws Exception {
        Method m = JourneyCanvas.class.getDeclaredMethod("loadProgress");
        m.setAccessible(true);
        m.invoke(null);
    }

    /**
     * Registers a GameObject with flags, tile and direction, and returns it so a test can set more
     * fields.
     */
    static GameObject hero(int flags, int x, int y, int direction) {
        GameObject o = new GameObject();
        o.flags = flags;
        o.tileX = x;
        o.tileY = y;
        o.direction = (byte) direction;
        SpriteRegistry.add(o);
        return o;
    }

    @Test
    public void progressReadsBackAsWritten() throws Exception {
        hero(0x3, 5, 6, 2).actions = new int[] {7};
        hero(0x4, 4, 9, -1);
        GameObject c = hero(0x8, 11, 2, 1);
        c.savedFlags = 3;
        c.faction = 2;
        c.frameTable = new int[10][];
        c.frameTable[0] = new int[] {40, 41, 42};
        c.frameTable[9] = new int[] {50, 51, 52};
        Field index = JourneyCanvas.class.getDeclaredField("levelIndex");
        index.setAccessible(true);
        index.setInt(null, 3);
        JourneyCanvas.saveProgress(true);
        JourneyCanvas.saveProgress(false); // overwrites record 1
        // A copy, so the later comparison with the loaded saveData does not compare an array with
        // itself.
        int[] saved = JourneyCanvas.saveData.clone();
        // After the level index 3, each object's tile and direction follow in the order added (5,
        // 6, 2; 4, 9, -1; 11, 2, 1). frameTable[9] of the third object lands at 42 to 44.
        assertArrayEquals(new int[] {3, 7, 5, 6, 2, 4, 4, 9, -1, 8, 11, 2, 1, 3, 2, 40, 41, 42, -1},
            Arrays.copyOf(saved, 19));
        assertArrayEquals(new int[] {50, 51, 52}, Arrays.copyOfRange(saved, 42, 45));

        JourneyCanvas.resetGame();
        loadProgress();
        assertTrue(JourneyCanvas.saveLoaded);
        // The second save, with false, is the one read back.
        assertFalse(JourneyCanvas.newGame);
        assertEquals(3, index.getInt(null));
        assertEquals(StageConfig.levelIds[3], JourneyCanvas.level);
        assertArrayEquals(saved, JourneyCanvas.saveData);
        RecordStore store = RecordStore.openRecordStore("JTW.sav", false);
        assertEquals(1, store.getNumRecords());
        // One record after two saves, 185 bytes long: an int level index, a boolean flag and 45
        // ints.
        assertEquals(4 + 1 + 45 * 4, store.getRecord(1).length);
        store.closeRecordStore();
    }

    @Test
    public void aMissingOrCutRecordIsNotLoaded() throws Exception {
        loadProgress();
        assertFalse("no store", JourneyCanvas.saveLoaded);
        JourneyCanvas.saveProgress(false);
        RecordStore store = RecordStore.openRecordStore("JTW.sav", false);
        // Keeps 100 of the 185 bytes; loading the short record must leave saveLoaded false.
        byte[] cut = Arrays.copyOf(store.getRecord(1), 100);
        store.setRecord(1, cut, 0, cut.length);
        store.closeRecordStore();
        loadProgress();
        assertFalse("cut record", JourneyCanvas.saveLoaded);
    }
}
