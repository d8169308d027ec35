/*
 * Checks, through ScriptCommands and EventDispatcher, that script natives queue the expected
 * events and that dispatching an event runs the right trigger of a unit. load() installs a small
 * built program before every test. In it, functions 0 to 3 each post one event through native 8
 * carrying 100 to 103, function 4 calls a run of event-posting natives, and function 6 fails.
 * Results are read straight from ActionDispatcher's static queue and queueSize fields by
 * reflection, so each test zeroes queueSize before it runs scripts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Built.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Natives of ScriptCommands post their events; EventDispatcher picks the trigger an event runs. */
public class ScriptEventsTest {
    /**
     * Function 6 hands native 4 a number where it expects a string, so running it throws.
     */
    static final int BAD = 6;

    @Before
    public void load() throws Exception {
        new EventDispatcher(new TileMap(0, 0)); // resets the shared interpreter
        ScriptCommands.INSTANCE.load(app("natives", new String[] {"line"},
            post(100), post(101), post(102), post(103),
            // 4: the natives that post events
            new int[] {op(1, 173), call(4, 1, 0),
                    num(20), num(16), num(19), num(16), num(21), num(16), call(5, 6, 0),
                    num(4), num(7), call(6, 2, 0),
                    num(2), num(3), num(4), num(-1), num(1), num(-2), num(0), num(5), call(7, 8, 0),
                    num(1), num(2), call(9, 2, 0), num(3), num(4), call(10, 2, 0), num(5), num(6), call(11, 2, 0),
                    num(3), num(3), call(13, 2, 1), call(8, 1, 0),
                    call(14, 0, 0), call(15, 0, 0), call(36, 0, 0),
                    num(1), num(2), num(3), call(40, 3, 0), RET},
            new int[0],
            new int[] {num(5), call(4, 1, 0), RET})); // 6: a number where native 4 wants a string
        // The queue is static, so events left by an earlier test are discarded here.
        setQueueSize(0);
    }

    /**
     * Native 8 with one argument n queues an event whose arg1 is n (code 0x04100000 in the table
     * below), so arg1 100 to 103 shows which of functions 0 to 3 ran.
     */
    static int[] post(int n) { return new int[] {num(n), call(8, 1, 0), RET}; }

    /**
     * Opens a private field of ActionDispatcher; the fields used are static, so get and set pass
     * null as the receiver.
     */
    static Field field(String name) throws Exception {
        Field f = ActionDispatcher.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void setQueueSize(int n) throws Exception { field("queueSize").setInt(null, n); }

    /**
     * Copies only the first queueSize slots, because later slots may hold events from before the
     * reset.
     */
    static Event[] queued() throws Exception {
        Event[] q = new Event[field("queueSize").getInt(null)];
        System.arraycopy((Event[]) field("queue").get(null), 0, q, 0, q.length);
        return q;
    }

    @Test
    public void nativesPostTheirEventCodesAndPackedArguments() throws Exception {
        // Native 4 packs these into its first argument, 3 << 16 | 9 = 0x30009, with 173, its
        // string index, as the second.
        ScriptCommands.baseX = 3;
        ScriptCommands.baseY = 9;
        ScriptCommands.INSTANCE.execute(4);
        // A zero stack pointer shows that each native popped its arguments and that the value
        // native 13 leaves for (3, 3) was taken by the native 8 after it.
        assertEquals("natives pop their arguments", 0, ScriptCommands.INSTANCE.sp);
        int[][] want = { // code, arg1, arg2
            {0x08020000, 3 << 16 | 9, 173},
            {0x08040000, 20 << 16 | 16, 19 << 16 | 16},
            {0x08080000, 4 << 16 | 7},
            {0x04010000, 0x02830401, 0x01020085},
            {0x04080000, 1, 2}, {0x04040000, 3, 4}, {0x04020000, 5, 6},
            {0x04100000, 3},
            {0x01008000}, {0x01010000}, {0x00400000},
            {0x08010000, 1, 2 << 16 | 3},
        };
        Event[] got = queued();
        assertEquals(want.length, got.length);
        for (int i = 0; i < want.length; i++) {
            int[] e = {got[i].code, got[i].arg1, got[i].arg2};
            // Only the fields listed for each event are compared, so for an argument-less code
            // such as 0x01008000 arg1 and arg2 go unchecked.
            for (int k = 0; k < want[i].length; k++) assertEquals("event " + i + " field " + k, want[i][k], e[k]);
        }
        // Native 5 takes three (x, y) pairs; the third lands in arg3 as 21 << 16 | 16.
        assertEquals("native 5 third pair", 21 << 16 | 16, got[1].arg3);
    }

    /**
     * Takes (trigger mask, function) pairs, so unit(0x02000000, 0) gives one trigger running
     * function 0; id 42 is what dispatch must copy into baseX.
     */
    static GameObject unit(int... triggerScript) {
        GameObject u = new GameObject();
        u.id = 42;
        u.triggers = new FrameEntry[triggerScript.length / 2];
        for (int i = 0; i < u.triggers.length; i++) {
            u.triggers[i] = new FrameEntry();
            u.triggers[i].trigger = triggerScript[2 * i];
            u.triggers[i].script = triggerScript[2 * i + 1];
        }
        return u;
    }

    @Test
    public void aTriggerRunsWhenStateMatchesAndMasksShareABitOrAreBothZero() throws Exception {
        // With state 0x02000000 and code 0x02000002, trigger 0x02000006 comes before 0x02000002
        // and both share bit 1, so only function 1 runs and posts 101; code 0x02000008 shares no
        // bit with any trigger, so nothing runs.
        GameObject u = unit(0x02000000, 0, 0x02000006, 1, 0x02000002, 2, 0x10000001, 3);
        int[][] cases = { // state, event code, function that runs (-1 none)
            {0x02000000, 0x02000000, 100},
            {0x02000000, 0x02000004, 101},
            {0x02000000, 0x02000002, 101}, // the first matching trigger only
            {0x02000000, 0x02000008, -1},
            {0x10000000, 0x10000001, 103},
            {0x10000000, 0x10000000, -1},  // mask 0 matches only a trigger mask 0
            {0x00800000, 0x00800006, -1},  // state differs
        };
        EventDispatcher events = new EventDispatcher(new TileMap(0, 0));
        for (int[] c : cases) {
            // Queue and baseX are reset for each case, so a hit is proven by this dispatch alone
            // and baseX 42 shows the unit was handed to the script.
            setQueueSize(0);
            ScriptCommands.baseX = 0;
            boolean ran = events.dispatch(new Event(c[1], 0, 0, 0), c[0], u);
            Event[] got = queued();
            String what = Integer.toHexString(c[1]);
            assertEquals(what, c[2] >= 0, ran);
            assertEquals(what, c[2] >= 0 ? 1 : 0, got.length);
            if (ran) {
                assertEquals(what, c[2], got[0].arg1);
                assertEquals("scripts see the unit as baseX", 42, ScriptCommands.baseX);
            }
        }
    }

    @Test
    public void aFailingTriggerScriptLetsTheNextMatchRun() throws Exception {
        GameObject u = unit(0x02000000, BAD, 0x02000000, 1);
        // Trigger function 6 throws, yet dispatch must return true because the second trigger then
        // runs function 1, posting 101.
        assertTrue(new EventDispatcher(new TileMap(0, 0)).dispatch(new Event(0x02000000, 0, 0, 0), 0x02000000, u));
        assertEquals(101, queued()[0].arg1);
    }
}
