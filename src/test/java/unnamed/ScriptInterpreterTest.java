/*
 * Runs hand-built functions on a ScriptInterpreter subclass to check arithmetic, comparisons,
 * jumps, globals, type checks on native arguments, return, bad opcodes and header loading. Opcodes
 * sit in the top byte of each int, as the constants show. Natives 60 to 62 are caught by Probe,
 * which records their arguments. Each function therefore ends by passing its results to one of
 * them, and run() compares that list. The functions are loaded into a new Probe before every test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Built.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The script interpreter's opcodes on built functions; natives 60-62 record their arguments. */
public class ScriptInterpreterTest {
    /**
     * Operator opcodes 3 to 14 shifted into the top byte; they take their operands from the stack.
     */
    static final int LT = 3 << 24, GT = 4 << 24, LE = 5 << 24, GE = 6 << 24, NE = 7 << 24, EQ = 8 << 24,
            ADD = 9 << 24, SUB = 10 << 24, MUL = 11 << 24, DIV = 12 << 24, NEG = 13 << 24, NOT = 14 << 24;

    static int str(int i) { return op(1, i); }
    static int get(int g) { return op(2, g); }
    static int set(int g) { return op(16, g); }

    /**
     * Records native calls instead of running them. The stack pointer is lowered first, so
     * argument indexes from 0 read the values just popped. Native 61 reads a string index, 62 a
     * number then a string index, and any other id reads argc numbers; nothing is pushed back.
     */
    static final class Probe extends ScriptInterpreter {
        final List<List<Integer>> calls = new ArrayList<List<Integer>>();

        protected void callNative(int id, int argc, int results) throws ScriptException {
            sp -= argc;
            List<Integer> args = new ArrayList<Integer>();
            if (id == 61) args.add(getStringIndex(0));
            else if (id == 62) { args.add((int) getNumber(0)); args.add(getStringIndex(1)); }
            else for (int i = 0; i < argc; i++) args.add((int) getNumber(i));
            calls.add(args);
        }
    }

    Probe vm;

    @Before
    public void load() throws Exception {
        vm = new Probe();
        vm.reset();
        vm.load(app("vmtest", new String[] {"hello"},
            // 0: arithmetic in 16 bits, mod with two results
            new int[] {num(7), num(3), SUB, num(-7), num(2), DIV, num(32767), num(1), ADD, num(-4), num(6), MUL,
                    num(5), NEG, num(0), NOT, num(3), NOT, num(17), num(5), call(1, 2, 2), call(60, 9, 0), RET},
            // 1: compares on (-1, 1) and (2, 2)
            new int[] {num(-1), num(1), LT, num(-1), num(1), GT, num(-1), num(1), LE, num(-1), num(1), GE,
                    num(-1), num(1), NE, num(-1), num(1), EQ, num(2), num(2), LT, num(2), num(2), LE, num(2), num(2), GE,
                    num(2), num(2), EQ, call(60, 10, 0), RET},
            // 2: g1 = 5+4+3+2+1 by a loop over g0, then the four conditional jumps
            new int[] {num(5), set(0), num(0), set(1),
                    get(0), op(19, 9),                         // 4: pop, leave the loop at zero (to 15)
                    get(1), get(0), ADD, set(1), get(0), num(1), SUB, set(0),
                    op(21, -11),                               // 14: back to 4
                    get(1),                                    // 15
                    num(1), op(20, 1), num(99),                // pop 1, jump over 99
                    num(0), op(22, 1), num(98),                // keep 0, jump over 98
                    num(7), op(23, 1), num(97),                // keep 7, jump over 97
                    num(0), op(20, 1), num(5),                 // pop 0, no jump
                    call(60, 4, 0), RET},
            // 3: a string kept in a global still reads as a string
            new int[] {str(173), set(300), get(300), call(61, 1, 0), RET},
            // 4, 5: a number where a string is wanted, and the reverse
            new int[] {num(5), call(61, 1, 0), RET},
            new int[] {str(1), call(60, 1, 0), RET},
            // 6: return ends the function; 7: unknown opcode
            new int[] {num(1), RET, num(2), num(3)},
            new int[] {num(1), 0x30000000, num(2)},
            // 8: a string as the second argument
            new int[] {num(5), str(173), call(62, 2, 0), RET}));
    }

    /**
     * Clears earlier records, then requires that the function emptied the stack and made exactly
     * one recorded native call, whose arguments are returned.
     */
    List<Integer> run(int f) throws Exception {
        vm.calls.clear();
        vm.execute(f);
        assertEquals("stack left after the last native", 0, vm.sp);
        assertEquals(1, vm.calls.size());
        return vm.calls.get(0);
    }

    @Test
    public void arithmeticStaysSigned16BitAndModPushesItsResults() throws Exception {
        // Traced: 7-3=4, -7/2=-3 truncating, 32767+1 wraps to -32768, -4*6=-24, NEG 5=-5, NOT 0=1,
        // NOT 3=0, then 0 and 2 are the two values native 1 leaves for (17, 5).
        assertEquals(Arrays.asList(4, -3, -32768, -24, -5, 1, 0, 0, 2), run(0));
    }

    @Test
    public void comparesAreSigned() throws Exception {
        // The pair (-1, 1) gives LT 1, GT 0, LE 1, GE 0, NE 1, EQ 0, so -1 counts as below 1; the
        // pair (2, 2) gives LT 0, LE 1, GE 1, EQ 1.
        assertEquals(Arrays.asList(1, 0, 1, 0, 1, 0, 0, 1, 1, 1), run(1));
    }

    @Test
    public void jumpsAndGlobalsRunALoop() throws Exception {
        // Jump offsets count from the next instruction: op 19 at index 5 with 9 lands on 15, and
        // op 21 at 14 with -11 lands on 4. The loop sums 5 to 1 into g1, giving 15. Op 20 pops and
        // jumps on nonzero, op 22 keeps the value and jumps on zero, and op 23 keeps it and jumps
        // on nonzero, leaving 15, 0, 7, 5.
        assertEquals(Arrays.asList(15, 0, 7, 5), run(2));
    }

    @Test
    public void nativeArgumentsKeepTheirTypeTag() throws Exception {
        // Function 3 stores string 173 in global 300 and reads it back; native 61 must still
        // receive it as a string index.
        assertEquals(Arrays.asList(173), run(3));
        assertEquals("hello", vm.getString(173));
        assertEquals(Arrays.asList(5, 173), run(8));
        // Functions 4 and 5 pass a number to a string reader and a string to a number reader; both
        // must raise ScriptException.
        for (int f = 4; f <= 5; f++) {
            try {
                vm.execute(f);
                fail("function " + f + " passed a wrong-typed argument");
            } catch (ScriptException expected) {
            }
        }
    }

    @Test
    public void returnStopsAndAnUnknownOpcodeThrows() throws Exception {
        // RET after the first push ends the function, so only 1 is left and sp is 1.
        vm.execute(6);
        assertEquals(1, vm.sp);
        try {
            vm.execute(7);
            fail("opcode 0x30 ran");
        } catch (ScriptException expected) {
        }
    }

    @Test
    public void aBadHeaderIsRefused() throws Exception {
        // After the magic come a string count of 173, a function count of 0 and a zero; the first
        // header differs in its magic, the second has no functions.
        String[] bad = {"PAPX" /* magic */, "PAPP" /* no functions */};
        for (int i = 0; i < bad.length; i++) {
            final String magic = bad[i];
            put("bad" + i + ".app1", bytes(d -> { d.writeBytes(magic); d.writeInt(173); d.writeInt(0); d.writeInt(0); }));
            try {
                new Probe().load("/bad" + i + ".app");
                fail(magic + " header loaded");
            } catch (IOException expected) {
            }
        }
    }
}
