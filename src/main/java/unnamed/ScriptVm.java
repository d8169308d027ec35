/*
 * Interprets a small stack-based bytecode read from a resource. load reads the header, the
 * function offset table and the string table; getFunctionCode fetches a function's words through a
 * 16-entry cache; execute runs them until a -1 word or a return. Stack slots and globals hold
 * 16-bit values whose top byte tags them as number (0) or string handle (0x01), so comparisons and
 * arithmetic cast to short to restore the sign. reset must run before execute, because load does
 * not allocate the stack or globals. Natives other than printf and mod go to the overridable
 * callNative, which can read its arguments through readStringArg and readNumberArg.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ScriptVm {
    private String resourcePath;
    /**
     * Holds 512 slots once reset runs. PUSH_GLOBAL and STORE_GLOBAL index it with an instruction's
     * low 16 bits, so only indexes 0 to 511 are usable.
     */
    private int[] globals;
    private String[] strings;
    /**
     * Holds 64 slots, and stackTop is the next free one, so the top value is stack[stackTop - 1].
     * Pushing past 64 or popping below 0 throws ArrayIndexOutOfBoundsException.
     */
    private int[] stack;
    public int stackTop;
    private int[] functionOffsets;
    /**
     * Holds 16 buffers of maxFunctionSize + 1 words each, parallel to cachedFunctionIds. cacheSlot
     * is the next buffer to overwrite, cycling from 0 to 15.
     */
    private int[][] functionCache;
    private int[] cachedFunctionIds;
    private int cacheSlot;
    private int functionCount;

    public final String getString(int handle) {
        return strings[handle];
    }

    /**
     * Argument n sits at stackTop + n, so this is read after stackTop has been lowered past the
     * arguments, which callNative does first. The top byte must be the string tag 0x01, and the
     * low 16 bits are the handle for getString.
     */
    public final int readStringArg(int n) throws ScriptException {
        if ((stack[stackTop + n] & 0xff000000) != 0x1000000) {
            throw new ScriptException("param" + n + " should be string");
        }
        return stack[stackTop + n] & 0xffff;
    }

    /**
     * Requires a zero top byte. The cast to short turns the stored 16 bits back into a signed
     * value, so 0xFFFE reads as -2.
     */
    public final short readNumberArg(int n) throws ScriptException {
        if ((stack[stackTop + n] & 0xff000000) != 0x0) {
            throw new ScriptException("param" + n + " should be number");
        }
        return (short)stack[stackTop + n];
    }

    /**
     * Replaces the globals and the stack with zeroed arrays, while strings, offsets and the
     * function cache are left as they are, so a loaded script can be rerun from a clean state.
     */
    public final void reset() {
        globals = new int[512];
        stack = new int[64];
        stackTop = 0;
    }

    public final void load(String resource) throws IOException {
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resource));
        // Kept because getFunctionCode reopens the same resource to read function bodies on demand
        // rather than holding them all in memory.
        this.resourcePath = resource;
        try {
            byte[] magic = new byte[4];
            // The four header bytes must match fixed values. A short read leaves zeros in the
            // array, which also fails the check.
            input.read(magic);
            if (magic[0] != 80 || magic[1] != 65 || magic[2] != 80 || magic[3] != 80) {
                input.close();
                throw new IOException("Invalid app file format.");
            }

            // After the magic come the string count, the function count, the largest function size
            // in words, one start offset per function, and then the strings in the modified UTF-8
            // form read by readUTF.
            int stringCount = input.readInt();
            functionCount = input.readInt();
            if (functionCount <= 0) {
                throw new IOException("Invalid code segment - no functions.");
            }

            int maxFunctionSize = input.readInt();

            // инициализация кэша функций
            functionCache = new int[16][];
            cachedFunctionIds = new int[16];
            cacheSlot = 0;
            for (int i = 0; i < 16; i++) {
                // The extra word leaves room for the -1 terminator that getFunctionCode appends
                // after even the longest function.
                functionCache[i] = new int[maxFunctionSize + 1];
                cachedFunctionIds[i] = -1;
            }

            functionOffsets = new int[functionCount];
            for (int i = 0; i < functionCount; i++) {
                // Offsets are byte positions from the start of the resource, because
                // getFunctionCode skips that many bytes from a freshly opened stream.
                functionOffsets[i] = input.readInt();
            }

            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = input.readUTF();
            }
            
// These assignments replace the strings read from the resource at those handles. The table must
// hold more than 38 entries or an assignment throws ArrayIndexOutOfBoundsException. Handles 15, 16
// and 24 keep the values read from the file.
strings[0]="Goofy: Oh no, we lost one of our chickens this morning! Did you know?";
strings[1]="[Mickey: Have you counted them yet?]Goofy: Yeah, I'm sure it was eight yesterday, but it is six now.";
strings[2]="[Donald: Six?]Goofy: One, two, threei\u00adsix, yes, we lost two. Yes, it's two![Donald: \u00a1\u00ad]Mickey: Oh\u00a1\u00ad[Donald: Goofy, you can\u2019t even count properly! Ha ha ha!]Mickey: It's not funny. We had eleven chickens the day before yesterday.[Donald & Goofy: It means\u00a1\u00ad]Mickey: Yes, it means we have lost five in two days.[Goofy: Oh, it's bad news!]Donald: It's bad news indeed! We must catch the thief or we'll lose more chickens.[Mickey:I think the thief hides in that cave in the forest.]Goofy: So, we should search the cave first, all right?[Mickey & Donald: Clever!]Goofy: But we have never been inside before . .  I mean we don't know\u2026 maybe some monsters live in it.[Donald: Monsters? Ha ha ha!  I\u2019m not afraid of monsters! If they have stolen our chickens, they will have to deal with me!]Mickey: Let's go!";
strings[3]="Deity of Earth: Goofy, I have separated you three. You must conquer each of your tests in order to reunite. Where you stand is called The LiuSha River. You need to get the Yueya Shovel under the river before I get your partners back.[Goofy:Well, I'm still a little confused but I will do what I can to pass the test.]Deity of Earth: All right. Get your weapon and come back to me!";
strings[4]="Deity of Earth: Your partners have been separated by me to finish their personal tests. Your test is to fetch your Nine-toothed Rake back from The YunZhan Cave. After you have finished, come back and I will take you to your friends.[Donald:Ok, I hope you will honor  your words.]Deity of Earth: Of course!";
strings[5]="Deity of Earth: Congratulations! You all passed the test. Now the real adventure begins-the Lost Temple, find a way to overcome your challenge, good luck!";
strings[6]="Deity of Earth: Mickey, Donald and Goofy, this is the place where The Beelzebub lives. He is the first strong enemy you will fight. You can't hurt him directly. I will guide you on how to defeat it. You need to step on the switches and then lead him to the trap. The fire from the trap will destroy him. I hope you can do it!";
strings[7]="Beelzebub: I did not think you would dare to come here. But it's all right. I can catch all of you together now. Haha![Mickey: Today I will defeat you for the people here.]Beelzebub: Well, all right! I shall catch the Big Ear first!";
strings[8]="Deity of Earth: I knew you could win the battle. It's time to leave, stand on the transmission door and it will take you to next area.";
strings[9]="Deity of Earth: This is the Fire Mountain. The underground fire can burn everything. You three have to pass this area carefully. Go ahead.";
strings[10]="Buffalo Demon King: Haha, I\u2019m surprised that the three of you dare to venture to my kingdom, I will beat you all at once.";
strings[11]="Goofy: Mickey, you can delay him with the Dozing Worm. We will attack him with the fireball that belches from the dragon.";
strings[12]="Donald: Mickey, be careful! Go for it!";
strings[13]="Donald: Haha...... I didn\u2019t believe we can beat him. Haha [Mickey: He won't do any more harm.]";
strings[14]="Deity of Earth: You defeated the Buffalo Demon King! Great! With your power, I think you can overcome more powerful enemies. Let's go to the next area.";
strings[17]="[Mickey: This is the cave.]Goofy: I have a weird feeling.[Mickey: Don't be afraid, we'll stay together. Let's get in.]";
strings[18]="[Goofy: Oh, the door is opening by itself!]Donald: You can\u2019t scare us with that trick, we will catch you, chicken thief.[Mickey: Pay attention, we are coming in.]";
strings[19]="Donald: There is nothing here but this box.[Mickey: Look! There is a letter.]Donald: A letter? The letter from the thief? Let\u2019s read it.";
strings[20]="[Many years ago, we started our journey. At the beginning, we didn't know the significance of it. The Fortune's Wheel gathered us, the chosen ones, to help the master obtain the sacred scroll from the west. In our mission, we had encountered monsters, demons and fallen gods. We overcame fear, greed, suspicion and misapprehension. The hardships and dangers didn't stop us, we had completed the mission and our fate.[We know five hundred years later, you will open this letter, and become the chosen ones. However, this time it's not for the sacred scroll. Go to the west to find your Power, it's a long journey, but it's your fate. -Sun Wukong, Piggie, Monk Sha]]Goofy: The letter says we are the chosen ones?[Mickey: I don't know.]Donald: No, no, no, forget it, it\u2019s just a joke, our purpose is to find the thief and catch it.[Mickey: Listen!]";
strings[21]="Mickey: Something is in the box!";
strings[22]="Deity of Earth: Be calm!";
strings[23]="Mickey: Who are you?[Deity of Earth: I'm the deity of this ground, I've been waiting here for you.]Mickey: For us?[Deity of Earth: Yes, I came here to help you start your journey.]Mickey: Wait, you mean what the letter said is true? We are the chosen ones?[ Deity of Earth: Yes, and now, you'll begin your first mission. Let's go!]";
strings[25]="Goofy: I don't think that there is way to reach into the water. There are so many stones here, I hope they won't block our way.";
strings[26]="Get into the whirlpool and find the Yueya Shovel.";
strings[27]="Deity of Earth: You've found the Yueya Shovel. You\u2019re now prepared for the challenge.";
strings[28]="Liusha River'is written on the stone slab.";
strings[29]="Goofy: The way out here is blocked. So I need to find another way.";
strings[30]="[When you overcome the three dragon pillars challenge,  you can then obtain this Yueya Shovel.]";
strings[31]="Get into the Yunjian Hole, find it and come back to me.";
strings[32]="[Donald: Old guy, what you need is here. Please help me find my friends now.]Deity of Earth: Haha, alright.";
strings[33]="Donald: What? You dare to deceive me, old guy? Why did you put a stone in my way?[Deity of Earth: Haha, I\u2019m here to inform you about your super-abilities.]Donald: Are you treating me like a child? I have no super-ability.[ Deity of Earth: Yes, you didn't have any abilities before. But you do now. Just pull the stone on the right and you will see. Walk near to the stone and you can pull and push it freely.]Donald: Really? Such a big stone? Pull and push it freely?[ Deity of Earth: I will wait for you at the entrance of the hole.]Donald: Hey, how could you just leave me here alone? Old guy! Old guy!...... I have to find the way out myself.";
strings[34]="Donald: Maybe this is what the old guy wanted. I'll give it to him quickly. So he can help me find Mickey and Goofy.";
strings[35]="Goofy: It's a dead end here.[ Deity of Earth: Goofy, don't worry.]Goofy: Deity of Earth, where are you?[ Deity of Earth: I am near Liusha River waiting for you.]Goofy:...... [Deity of Earth: You are different from before. You have extra power now.]Goofy: Extra power? You mean I am similar to superman.[ Deity of Earth: Almost.]Haha, is this true? Donald won't tease me again. [Deity of Earth:...... ]Goofy: What extra power do I have?[[ Deity of Earth: You can move big stones, they won't stand in your way again.] Deity of Earth: Try it, pull the stones there.";
strings[36]="Goofy: Ha! I can move such a heavy stone. I will give my two friends a surprise.[ Deity of Earth: ...... , Maybe...... , but before that you need to move these big stones away and get to the edge of Liusha River to find me.]Goofy:Ok!";
strings[37]="Donald: This is the stone the old guy spoke about. I'll have a try now.";
strings[38]="Donald: Haha! Didn\u2019t know I have such strength. It's so good! I'll find the old guy!";
        } finally {
            input.close();
        }
    }

    /**
     * A hit is found by scanning cachedFunctionIds. When the id is absent, the index runs past 15
     * and the resulting ArrayIndexOutOfBoundsException is caught as the miss path. Unused slots
     * hold -1, so a lookup of a real id never matches them.
     */
    public final int[] getFunctionCode(int functionId) throws IOException {
        int[] code;
        try {
            int i = 0;
            while (cachedFunctionIds[i] != functionId) {
                ++i;
            }
            return functionCache[i];
        } catch (Exception ex) {
            // On a miss the function is read into the buffer at cacheSlot in round-robin order, so
            // after 16 distinct loads the next one replaces slot 0. The buffer is reused rather
            // than reallocated, so a caller still holding the evicted function's array sees its
            // contents change.
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            try {
                input.skip(functionOffsets[functionId]);
                // The body starts with its length in words, followed by that many 32-bit
                // instruction words. codeLength must not exceed the header's maxFunctionSize, or
                // the writes throw ArrayIndexOutOfBoundsException.
                int codeLength = input.readInt();
                for (int i = 0; i < codeLength; i++) {
                    functionCache[cacheSlot][i] = input.readInt();
                }
                // This -1 is what stops execute's loop at the end of the function.
                functionCache[cacheSlot][codeLength] = -1;
                cachedFunctionIds[cacheSlot] = functionId;
                code = functionCache[cacheSlot]; // выполняется перед finally
                cacheSlot++;
                if (cacheSlot >= 16) {
                    cacheSlot = 0;
                }
            } finally {
                input.close();
            }
            return code;
        }
    }

    /**
     * Runs one function from its first word. Each word has the opcode in its top byte and an
     * operand below it: a 16-bit value for pushes, globals and jumps, or id, argument-count and
     * result-count bytes for CALL_NATIVE. stackTop is shared across calls, so values a function
     * leaves on the stack remain for its caller.
     */
    public final void execute(int functionId) throws IOException, ScriptException {
        int[] code = getFunctionCode(functionId);
        int pc = 0;
        boolean running = true;

        // The loop ends at the -1 terminator or after RET. A jump that lands outside the buffer
        // throws ArrayIndexOutOfBoundsException.
        while (code[pc] != -1 && running) {
            int instruction = code[pc++];
            switch (instruction >> 24) {
                case 0x0: // PUSH_NUM
                    // Only the low 16 bits are kept and the top byte stays 0, which tags a number,
                    // so 0xFFFF later reads as -1.
                    stack[stackTop++] = instruction & 0xFFFF;
                    break;
                case 0x1: // PUSH_STR
                    // Tags the slot with 0x01 in the top byte so readStringArg and printf treat
                    // the low 16 bits as a string handle.
                    stack[stackTop++] = 0x1000000 | (instruction & 0xFFFF);
                    break;
                case 0x2: // PUSH_GLOBAL
                    stack[stackTop++] = globals[instruction & 0xFFFF];
                    break;
                case 0x3: // CMP_LT
                {
                    // Each comparison pops two values and replaces the lower one with 1 or 0. The
                    // short casts make 0xFFFF compare as -1, so 0xFFFF < 1 gives 1.
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs < rhs) ? 1 : 0;
                    stackTop--;
                    break;
                }
                case 0x4: // CMP_GT
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs > rhs) ? 1 : 0;
                    stackTop--;
                    break;
                }
                case 0x5: // CMP_LE
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs <= rhs) ? 1 : 0;
                    stackTop--;
                    break;
                }
                case 0x6: // CMP_GE
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs >= rhs) ? 1 : 0;
                    stackTop--;
                    break;
                }
                case 0x7: // CMP_NEQ
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs != rhs) ? 1 : 0;
                    stackTop--;
                    break;
                }
                case 0x8: // CMP_EQ
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs == rhs) ? 1 : 0;
                    stackTop--;
                    break;
                }
                case 0x9: // ADD
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    // Results are masked back to 16 bits, so they wrap: 0x7FFF + 1 gives 0x8000,
                    // which later reads as -32768.
                    stack[stackTop - 2] = (lhs + rhs) & 0xFFFF;
                    stackTop--;
                    break;
                }
                case 0xA: // SUB
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs - rhs) & 0xFFFF;
                    stackTop--;
                    break;
                }
                case 0xB: // MUL
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    stack[stackTop - 2] = (lhs * rhs) & 0xFFFF;
                    stackTop--;
                    break;
                }
                case 0xC: // DIV
                {
                    short lhs = (short) stack[stackTop - 2];
                    short rhs = (short) stack[stackTop - 1];
                    // Integer division truncates toward zero, so -7 / 2 gives -3, stored as
                    // 0xFFFD. A zero divisor throws ArithmeticException out of execute.
                    stack[stackTop - 2] = (lhs / rhs) & 0xFFFF;
                    stackTop--;
                    break;
                }
                case 0xD: // NEG
                {
                    short value = (short) stack[stackTop - 1];
                    // Negation is masked too: 5 becomes 0xFFFB, and -32768 stays 0x8000.
                    stack[stackTop - 1] = -value & 0xFFFF;
                    break;
                }
                case 0xE: // NOT
                {
                    short value = (short) stack[stackTop - 1];
                    // Any non-zero 16-bit value gives 0, and only 0 gives 1.
                    stack[stackTop - 1] = (value == 0) ? 1 : 0;
                    break;
                }
                case 0xF: // POP
                    stackTop--;
                    break;
                case 0x10: // STORE_GLOBAL
                    // Pops the whole slot with its tag, so a global can hold a string handle as
                    // well as a number.
                    globals[instruction & 0xFFFF] = stack[--stackTop];
                    break;
                case 0x11: { // CALL_NATIVE
                    // Example: 0x11020301 calls native 2 with 3 arguments and 1 result.
                    int nativeId = (instruction >> 16) & 0xFF;
                    int argCount = (instruction >> 8) & 0xFF;
                    int resultCount = instruction & 0xFF;
                    switch (nativeId) {
                        case 0: { // printf
                            // Lowering stackTop first leaves the arguments readable at stackTop +
                            // i, and any results pushed afterwards overwrite them.
                            stackTop -= argCount;
                            String buffer = "";
                            for (int i = 0; i < argCount; i++) {
                                // A zero top byte prints the value as a signed short, and any
                                // other tag is taken as a string handle.
                                if ((stack[stackTop + i] & 0xFF000000) == 0) {
                                    buffer = new StringBuffer().append(buffer)
                                        .append((short)stack[stackTop + i]).toString();
                                } else {
                                    buffer = new StringBuffer().append(buffer)
                                        .append(strings[stack[stackTop + i] & 0xFFFF]).toString();
                                }
                            }
                            System.out.println(buffer);
                            // printf produces no value, so each requested result slot is filled
                            // with 0 to keep the stack depth the bytecode expects.
                            reserve(resultCount);
                            break;
                        }
                        case 1: { // mod
                            stackTop -= argCount;
                            // The count is checked only after stackTop has been lowered. Arguments
                            // beyond the first two are dropped.
                            if (argCount < 2) {
                                throw new ScriptException(new StringBuffer().append("Invalid param num for mod() - ")
                                    .append(argCount).toString());
                            }
                            // Java % keeps the sign of the dividend, so mod(-7, 3) pushes -1 as
                            // 0xFFFF. A zero divisor throws ArithmeticException.
                            push(resultCount, ((short) stack[stackTop] % (short) stack[stackTop + 1]) & 0xFFFF);
                            break;
                        }
                        default: {
                            // Native ids 2 to 255 end up here. An override must leave argCount
                            // slots removed and resultCount slots pushed.
                            callNative(nativeId, argCount, resultCount);
                            break;
                        }
                    }
                    break;
                }
                case 0x12: // RET
                    // RET only stops this loop, and whatever the function left on the stack stays
                    // there.
                    running = false;
                    break;
                // Pops the condition and, if its low 16 bits are zero, adds the instruction's
                // signed low 16 bits to pc. pc already points past the jump, so an offset of -1
                // lands back on the jump itself.
                case 0x13: { // JZ
                    stackTop--;
                    // Only the low 16 bits are tested, so a string handle of 0 also counts as
                    // zero.
                    if ((stack[stackTop] & 0xFFFF) == 0) {
                        pc += (short) instruction;
                    }
                    break;
                }
                case 0x14: { // JNZ
                    stackTop--;
                    if ((stack[stackTop] & 0xFFFF) != 0) {
                        pc += (short) instruction;
                    }
                    break;
                }
                case 0x15: // JMP
                    pc += (short) instruction;
                    break;
                // The PEEK variants test the top value without popping it, so it stays on the
                // stack for the code after the branch.
                case 0x16: { // JZ_PEEK
                    if ((stack[stackTop - 1] & 0xFFFF) == 0) {
                        pc += (short) instruction;
                    }
                    break;
                }
                case 0x17: { // JNZ_PEEK
                    if ((stack[stackTop - 1] & 0xFFFF) != 0) {
                        pc += (short) instruction;
                    }
                    break;
                }
                default:
                    // Opcodes 0x18 and up, and words with a negative top byte other than the -1
                    // terminator, end execution with ScriptException.
                    throw new ScriptException(
                        new StringBuffer()
                            .append("Unknown opcode - 0x")
                            .append(Integer.toHexString(instruction))
                            .toString()
                    );
            }
        }
    }

    protected void callNative(int nativeId, int argCount, int resultCount) throws ScriptException {
        stackTop -= argCount;
    }

    /**
     * Pushes slots zeros; printf uses it for results it has no value for.
     */
    private void reserve(int slots) {
        while (slots-- > 0) {
            stack[stackTop++] = 0;
        }
    }

    /**
     * Pushes slots - 1 zeros and then value, so value ends on top; with slots 0, nothing is pushed
     * and value is dropped. Example: push(3, 7) leaves 0, 0, 7.
     */
    public final void push(int slots, int value) {
        if (slots > 0) {
            while (slots-- > 1) {
                stack[stackTop++] = 0;
            }
            stack[stackTop++] = value;
        }
    }

    /**
     * Drops every array so they can be collected, while resourcePath and functionCount remain.
     * load and reset must both run again before execute.
     */
    public final void unload() {
        globals = null;
        strings = null;
        stack = null;
        functionOffsets = null;
        if (functionCache != null) {
            for (int i = 0; i < functionCache.length; i++) {
                functionCache[i] = null;
            }
            functionCache = null;
        }
        cachedFunctionIds = null;
    }
}
