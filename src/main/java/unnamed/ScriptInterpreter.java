/*
 * Runs compiled scripts on a small stack machine. load reads a header, function offsets and a
 * string table from the resource base + "1"; execute fetches one function's code from base + "2"
 * through readCode and runs it against the stack and globals arrays that reset creates, so reset
 * and load both come before execute. Each stack slot is an int whose top byte tags it (0 for a
 * number, 1 for a string index) and whose low 16 bits hold the value, read back as signed 16-bit.
 * Native calls take their arguments from the stack: ids 0 and 1 are built in and others go to
 * callNative, which a subclass can override, reading arguments with getNumber and getStringIndex.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ScriptInterpreter {

    /**
     * Base name kept from load so readCode can open the code resource.
     */
    private String resourceBase;
    /**
     * 512 global slots, addressed by the low 16 bits of the load and store opcodes.
     */
    private int[] globals;
    private String[] strings;
    /**
     * 64 slots; pushes and pops have no bounds check of their own.
     */
    private int[] stack;
    /**
     * Next free slot; while a native handler runs, after it subtracts argCount, it points at the
     * first argument.
     */
    public int sp;
    /**
     * Offset of each function as stored in the header; readCode skips relative to the first one.
     */
    private int[] funcOffsets;
    /**
     * Counts readCode calls and wraps back to 0 at 115.
     */
    private int callCount;
    private int funcCount;

    public final String getString(int index) {
        return this.strings[index];
    }

    // Reads argument index upward from sp, as getNumber does.
    public final int getStringIndex(int index) throws ScriptException {
        // 256*256*256 is tag 1 in the top byte; a number or any other tag throws, and the result
        // is the low 16 bits.
        if ((this.stack[index + this.sp] & 0xFF000000) != 256 * 256 * 256)
            throw new ScriptException(new StringBuffer().append("param").append(index).append(" should be string").toString());
        return this.stack[index + this.sp] & 0xFFFF;
    }

    /**
     * Accepts only tag 0 and returns the low 16 bits as signed, so a stored 0xFFFF gives -1.
     */
    public final short getNumber(int index) throws ScriptException {
        if ((this.stack[index + this.sp] & 0xFF000000) != 0)
            throw new ScriptException(new StringBuffer().append("param").append(index).append(" should be number").toString());
        return (short) this.stack[index + this.sp];
    }

    /**
     * Replaces globals and the stack with fresh zeroed arrays, so every global value is lost.
     */
    public final void reset() {
        this.globals = new int[512];
        this.stack = new int[64];
        this.sp = 0;
    }

    /**
     * Header: four magic bytes, string count, function count, an int that is read and skipped, one
     * int offset per function, then the strings in modified UTF-8. Throws IOException on wrong
     * magic or a function count of 0 or less.
     */
    public final void load(String base) throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(base).append("1").toString()));
        this.resourceBase = base;
        try {
            byte[] magic = new byte[4];
            in.read(magic);
            if (magic[0] != 'P' || magic[1] != 'A' || magic[2] != 'P' || magic[3] != 'P') {
                in.close();
                throw new IOException("Invalid app file format.");
            }
            int stringCount = in.readInt();
            this.funcCount = in.readInt();
            if (this.funcCount <= 0)
                throw new IOException("Invalid code segment - no functions.");
            in.readInt();
            this.callCount = 0;
            this.funcOffsets = new int[this.funcCount];
            for (int index = 0; index < this.funcCount; ++index)
                this.funcOffsets[index] = in.readInt();
            this.strings = new String[stringCount];
            for (int index = 0; index < stringCount; ++index)
                this.strings[index] = in.readUTF();
            // Fixed text then overwrites entries 0, 2, 28, 32, 52, 71, 84, 85, 88, 89, 99, 100,
            // 166 and 172, so the table must hold at least 173 strings.
            this.strings[0] = "[Goofy: Hey! Did you know we have less one chicken this morning?]";
            this.strings[2] = "[Donald: 6...]Goofy: 1, 2, 3... 6... I think there are two less! Yes, two! [Donald: ...]Mickey: ... [Donald: Quack, quack, quack Goofy even gets math wrong... quack, quack, quack...]Mickey: Stop making fun of Goofy. [Donald: What? Wait, there were 11 when I counted the day before... We lost five chickens in two days! Who did this?...]Mickey: Might be the weasels. They steal chickens for food. We can't just sit here and wait. It is time for action. [Donald: Yes, we can't let them get away with this! Make them return our 5 chickens!]Mickey: Let's go catch them now! [Donald: Yes! Quack, quack...]Goofy: Great!";
            this.strings[28] = " Demon King of Chaos: I didn't expect you to be able to find your way through here. But that's good, I can round up the whole gang now. Ha-ha! [Mickey: We'll destroy you and help the world in having one less bad demon!.]Demon King of Chaos: Fine. Come on. I'll start with that big-ear guy!";
            this.strings[32] = "Ox Demon King: Ha, there are actually people coming to knock on my door, a bunch of fool who are not afraid to die. Come get me.";
            this.strings[52] = "[Monkey: You have got the Golden Cudgel. Great! Good job! I'll teach you a couple of tricks as a reward. Your Golden Cudgel has powers, so I'll teach you how to transform demons.]Mickey: Okay. Although I'm just helping someone to get this cudgel, it is good to learn something.][Monkey: Good. Listen carefully. To transform a target, you need to get near it first. Press Confirm or 5 to use your magic. Remember, the transformation takes some time and you need to keep using your magic. That's it.]Mickey: That's all? [Monkey: Yes, that's all. I hope you understood what I said...]Mickey: Sure. Thanks... So what will this magic turn the enemy into? [Monkey: Well, give it a try. There are some pig-headed creatures ahead. They are the lackeys of the Demon King of Chaos. You have to go around them or destroy them. However you need to remember one thing: they will attack on their own.]Mickey: I should go back on the same road since this is too dangerous. [Monkey: Ha, you can't.]Mickey: Why not? [Monkey: Because I'll block it with rocks soon. With that I will accomplish my mission. Haha!]Mickey: ...! ...? ...?! [Monkey: See ya...]";
            this.strings[71] = "Mickey: There are a lot of pig-headed like creatures! They are blocking all the road entrances.";
            this.strings[84] = "Mickey: So the rumors are true. There are pig-headed creatures here! [Donald: But why did Nan disappear out of the blue?]Mickey: I have no idea. Maybe the creatures had him captured? Let's keep searching. [Donald: OK.]";
            this.strings[85] = "Mickey: There are so many pig-headed like creatures here which it'll be hard for the three of us to find him. Goofy, this is weird. You go back to the village and start checking things out. The two of us shall continue on to search for Nan. We'll discuss further when we return. Goofy: Sure. Be careful!";
            this.strings[88] = "[Mickey: You are right. I think we should go back to the village and meet Goofy before discussing where to search for Nan.]Donald: I agree! Let's leave this place quickly. It gives me the creeps.";
            this.strings[89] = "Donald: Oh! This thing doesn't move at all when it is being stepped on. [Mickey: Let's try with something heavier.]";
            this.strings[99]  = "Wang: Finally caught you, silly chicken! We'll have a good meal at home today. Thank you very much. You came all the way here and helped me find my chicken. Is there anything I can do for you? [Yes. Can you tell me about your village? It is a bit weird to me.]Wang: This is the Dead Fire Village. I heard from the elderly in this village that there used to be a creature living here. It looked like a child, so people called it the Red Child. [You mean there was a creature here...]Wang: Don't be afraid. This creature was taken in by the Buddha as his Fortune Child 500 years ago. [Oh, I see...]Wang: But someone saw some creatures recently. They looked scary. Take my advice and don't run around the place. Beware, they may get you. They'll eat you up. [Oh...]Wang: Ha-ha.";
            this.strings[100] = "Hey! I have never seen anyone like you. You scared me! Stay away from me. I'm enjoying the rustic scenery. Don't ruin my mood.";
            this.strings[166] = "Goofy: Hey, this is a dead end! [Deity of Earth: Goofy, don't panic.]Goofy: Deity of Earth?! Where are you? [Deity of Earth: I'm waiting for you beside the Quicksand River.]Goofy: ... [Deity of Earth: You are different now. You have powers.]Goofy: Powers? You mean I have become superman? [Deity of Earth: Almost.]Ha-ha, is this real? I won't be bullied by Donald anymore! [Deity of Earth: ...]Goofy: So what powers do I have? [Deity of Earth: You have incredible strength and will be able to mobilize big, heavy rocks. These rocks can no longer be a hindrance to you anymore.]Deity of Earth: Try it now. Push the rock in front of you.";
            this.strings[172] = "Donald: Ha! I'm actually real strong! I have never realized this. Great! Let's see what I'll do to that old man when I find him.";
        } finally {
            in.close();
            System.gc();
        }
    }

    /**
     * Opens the code resource fresh on each call and skips to the function: with offsets {100,
     * 160}, function 1 starts 60 bytes in. The data there is an int length n followed by n ints.
     */
    public final int[] readCode(int index) throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(this.resourceBase).append("2").toString()));
        try {
            in.skip(this.funcOffsets[index] - this.funcOffsets[0]);
            int codeLength;
            int[] code = new int[(codeLength = in.readInt()) + 1];
            int pos = 0;
            while (pos < codeLength) {
                code[pos] = in.readInt();
                ++pos;
            }
            // -1 marks the end of the function
            code[pos] = -1;
            if (++this.callCount >= 115)
                this.callCount = 0;
            return code;
        } finally {
            in.close();
            System.gc();
        }
    }

    /**
     * Runs until the -1 terminator or opcode 18. The opcode is instr >> 24, a signed shift, so a
     * top byte of 0x80 or more becomes negative and hits the unknown-opcode case. Jump offsets are
     * signed 16-bit and added after pc has moved on: a jump at index 5 with offset -3 goes to 3.
     */
    public final void execute(int funcIndex) throws IOException, ScriptException {
        int resultCount;
        int[] code;
        int nativeId;
        short left;
        short right;
        short value;
        int argCount;
        boolean ok = true;
        int pc = 0;
        int instr;
        for (code = this.readCode(funcIndex); code[pc] != -1 && ok; ) {
            instr = code[pc++];
            // opcode in the top byte, operand in the low 16 bits
            switch (instr >> 24) {
                case 0:
                    // The 16 bits are stored with no sign extension, so -1 is stored as 0xFFFF and
                    // only becomes -1 when read back as a short.
                    this.stack[this.sp++] = instr & 0xFFFF;
                    break;
                case 1:
                    this.stack[this.sp++] = (instr & 0xFFFF) | 0x01000000;
                    break;
                case 2:
                    // Copies the whole slot, tag included, so a global can hold a string index.
                    this.stack[this.sp++] = this.globals[instr & 0xFFFF];
                    break;
                case 3:
                    // Comparisons pop two values and push 1 or 0, comparing them as signed: a
                    // stored 0xFFFF is -1, so it is less than 1.
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = left < right ? 1 : 0;
                    --this.sp;
                    break;
                case 4:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = left > right ? 1 : 0;
                    --this.sp;
                    break;
                case 5:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = left <= right ? 1 : 0;
                    --this.sp;
                    break;
                case 6:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = left >= right ? 1 : 0;
                    --this.sp;
                    break;
                case 7:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = left != right ? 1 : 0;
                    --this.sp;
                    break;
                case 8:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = left == right ? 1 : 0;
                    --this.sp;
                    break;
                case 9:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    // Results are masked to 16 bits with tag 0: 32767 + 1 gives 0x8000, read back
                    // as -32768.
                    this.stack[this.sp - 2] = (left + right) & 0xFFFF;
                    --this.sp;
                    break;
                case 10:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = (left - right) & 0xFFFF;
                    --this.sp;
                    break;
                case 11:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 2] = (left * right) & 0xFFFF;
                    --this.sp;
                    break;
                case 12:
                    left = (short) this.stack[this.sp - 2];
                    right = (short) this.stack[this.sp - 1];
                    // Division truncates toward zero; a zero divisor throws ArithmeticException,
                    // which is not a ScriptException.
                    this.stack[this.sp - 2] = (left / right) & 0xFFFF;
                    --this.sp;
                    break;
                case 13:
                    value = (short) this.stack[this.sp - 1];
                    this.stack[this.sp - 1] = (-value) & 0xFFFF;
                    break;
                case 14:
                    value = (short) this.stack[this.sp - 1];
                    // Logical not: pushes 1 only for 0.
                    this.stack[this.sp - 1] = value == 0 ? 1 : 0;
                    break;
                case 15:
                    --this.sp;
                    break;
                case 16:
                    // Pops the top value into a global slot.
                    this.globals[instr & 0xFFFF] = this.stack[--this.sp];
                    break;
                case 17:
                    // Packs the native id in bits 16-23, the argument count in bits 8-15 and the
                    // result count in bits 0-7.
                    nativeId = instr >> 16 & 0xFF;
                    argCount = instr >> 8 & 0xFF;
                    resultCount = instr & 0xFF;
                    switch (nativeId) {
                        case 0:
                            // Prints the arguments concatenated, numbers as signed values and
                            // strings looked up by index, then pushes resultCount zeros.
                            this.sp -= argCount;
                            String output = "";
                            for (int j = 0; j < argCount; ++j) {
                                if ((this.stack[this.sp + j] & 0xFF000000) == 0)
                                    output = new StringBuffer().append(output).append((short) this.stack[this.sp + j]).toString();
                                else
                                    output = new StringBuffer().append(output).append(this.strings[this.stack[this.sp + j] & 0xFFFF]).toString();
                            }
                            System.out.println(output);
                            this.pushZeros(resultCount);
                            break;
                        case 1:
                            this.sp -= argCount;
                            if (argCount < 2) throw new ScriptException(new StringBuffer().append("Invalid param num for mod() - ").append(argCount).toString());
                            // Signed 16-bit operands and a masked result, as the other arithmetic.
                            // A zero divisor throws ArithmeticException.
                            this.pushValue(resultCount, ((short) this.stack[this.sp] % (short) this.stack[this.sp + 1]) & 0xFFFF);
                            break;
                        default:
                            // Any other id goes to the overridable callNative hook.
                            this.callNative(nativeId, argCount, resultCount);
                            break;
                    }
                    break;
                case 18:
                    ok = false;
                    break;
                case 19:
                    // Pops the condition and jumps if its low 16 bits are zero; opcode 20 jumps on
                    // nonzero.
                    if ((this.stack[--this.sp] & 0xFFFF) == 0) pc += (short) instr;
                    break;
                case 20:
                    if ((this.stack[--this.sp] & 0xFFFF) != 0) pc += (short) instr;
                    break;
                case 21:
                    pc += (short) instr;
                    break;
                case 22:
                    // Opcodes 22 and 23 test the top value without popping it, so it stays on the
                    // stack after the test.
                    if ((this.stack[this.sp - 1] & 0xFFFF) == 0) pc += (short) instr;
                    break;
                case 23:
                    if ((this.stack[this.sp - 1] & 0xFFFF) != 0) pc += (short) instr;
                    break;
                default:
                    throw new ScriptException(new StringBuffer().append("Unknown opcode - 0x").append(Integer.toHexString(instr)).toString());
            }
        }
    }

    /**
     * Built-ins 0 and 1 remove argCount arguments and push resultCount values; this default only
     * removes the arguments.
     */
    protected void callNative(int nativeId, int argCount, int resultCount) throws ScriptException {
        this.sp -= argCount;
    }

    private void pushZeros(int count) {
        while (count-- > 0)
            this.stack[this.sp++] = 0;
    }

    /**
     * Pushes count - 1 zeros and then value, so value ends up on top: count 3 leaves 0, 0, value.
     * A count of 0 or less pushes nothing.
     */
    public final void pushValue(int count, int value) {
        if (count > 0) {
            while (count-- > 1)
                this.stack[this.sp++] = 0;
            this.stack[this.sp++] = value;
        }
    }

    /**
     * Drops every array, so reset and load must run again before the next execute.
     */
    public final void release() {
        this.globals = null;
        this.strings = null;
        this.stack = null;
        this.funcOffsets = null;
    }
}
