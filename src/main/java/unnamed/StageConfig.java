/*
 * Builds the static lookup tables that the rest of the program reads by index, plus one table
 * builder and one bit query. viewBounds, scrollBounds, mapFiles and mapLayers are all 21 entries
 * long and have content only at indices 1, 6, 9 and 10, so an edit at one of those indices usually
 * needs matching edits in the others. initActions fills the actions table and must run before
 * anything reads it, because actions starts out null. isHostile answers bit tests against the
 * private allyMasks. selectedIndex and the non-final public arrays are mutable state shared by
 * every caller.
 */
package unnamed;

/**
 * Every member is static, so the class is one global set of tables. final on an array fixes only
 * the reference, not the elements, so even the final tables here can be changed at run time by any
 * caller, and every reader sees the change.
 */
public final class StageConfig {
    // 动作配置
    public static ScenarioEntry[] actions = null;//动作
    /**
     * Sixteen entries, with -1 filling each slot that has no value. At most set indices the
     * setupScripts value at the same index is one higher: 0/1, 2/3, 4/5, 8/9, 13/14 and 6/7. Index
     * 9 holds 11 here and -1 there.
     */
    public static final int[] initScripts = {0, -1, 2, 4, -1, -1, 8, -1, -1, 11, -1, 13, 6, -1, -1, -1};
    /**
     * Read alongside initScripts by position. A maintainer adding an entry here should check the
     * same index in initScripts and levelEventScripts.
     */
    public static final int[] setupScripts = {1, -1, 3, 5, -1, -1, 9, -1, -1, -1, -1, 14, 7, -1, -1, -1};
    /**
     * Seventeen entries, of which only indices 6 and 11 are set. At both, the value is one above
     * setupScripts at the same index (9 to 10, 14 to 15).
     */
    public static final int[] levelEventScripts = {-1, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, 15, -1, -1, -1, -1, -1};

    /**
     * Each byte is a bit mask read only by isHostile. -1 has every bit set, so index 0 never
     * reports a clear bit. The masks 3, 5 and 9 have bits {0,1}, {0,2} and {0,3} set.
     */
    private static byte[] allyMasks = new byte[] { -1, 3, 5, 9 };
    /*关卡ID*/
    public static final byte[] levelIds = {1, 3, 4, 13, 7, 10, 12};
    /*关卡帧*/
    public static final short[][] levelFrames = {
            new short[0],
            {31, 44 },
            {31, 95, 145, 144, 109, 21, 22, 59, 140, 87, 174, 101, 91, 218, 441, 478, 479, 278, 281, 477, 275, 279, 277, 437, 438, 435, 436, 336, 188 },
            {441, 218, 59, 140, 87, 174, 101, 91, 145, 144, 242, 415, 413, 411, 414, 412, 410, 243, 332, 333, 331, 330, 274, 273, 269, 268, 187 },
            {441, 44, 218, 59, 140, 87, 174, 101, 91, 145, 144, 362, 236, 235, 233, 232, 231, 230, 234, 447, 446, 470, 334, 337, 467, 459, 460, 266, 265, 272, 271, 188 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 44, 82, 81, 79, 80, 190, 152, 6, 143, 130, 7, 402, 189, 188, 187, 186, 226 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 190, 207, 6, 143, 130, 7, 402, 189, 188, 187, 186 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 229, 6, 143, 130, 7, 402, 77, 193 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 6, 143, 130, 7, 402, 323, 316, 488, 324, 134 },
            {31, 441, 145, 144, 226, 6, 143, 130, 7, 402, 35, 226 },
            {441, 145, 144, 6, 143, 130, 7, 402 },
            {31, 441, 145, 144, 82, 81, 79, 80, 226, 152, 481, 67, 69, 66, 64, 6, 143, 130, 7, 402, 139, 10, 11, 71, 73, 14, 13, 9, 84, 323, 316, 488, 324, 344, 452, 454, 453, 270, 423, 419, 420 },
            {31, 441, 145, 144, 6, 143, 130, 7, 402, 139, 82, 81, 79, 80, 10, 11, 71, 73, 14, 13, 9, 84, 344, 452, 454, 453, 270, 423, 419, 420 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 226, 481, 67, 69, 66, 64, 6, 143, 130, 7, 402, 139 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 226, 481, 67, 69, 66, 64, 6, 143, 130, 7, 402, 139, 59, 140, 87, 174, 101, 91, 191, 187, 186, 82, 81, 79, 80, 10, 11, 71, 73, 14, 13, 9, 84, 134 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 226, 481, 67, 69, 66, 64, 6, 143, 130, 7, 402, 139, 82, 81, 79, 80, 10, 11, 71, 73, 14, 13, 9, 84 },
            {31, 344, 452, 454, 453, 270, 423, 419, 420, 441, 145, 144, 226, 481, 67, 69, 66, 64, 6, 143, 130, 7, 402, 139, 82, 81, 79, 80, 10, 11, 71, 73, 14, 13, 9, 84, 59, 140, 87, 174, 101, 91, 134 },
            new short[0],
            new short[0],
            new short[0],
            new short[0]
    };
    /*选择关卡*/
    public static byte selectedIndex = 0;

    /**
     * Two groups, each pairing a row of one value repeated four times with a row of four different
     * values. For example, group 0 has 6 four times, then 143, 130, 7, 402. Both rows of each
     * group also occur in many levelFrames rows.
     */
    public static int[][][] mountFrames = {
            { {6, 6, 6, 6 }, {143, 130, 7, 402 } }, { {64, 64, 64, 64 }, {69, 66, 67, 481 } },
    };

    /*角色名*/
    public static String[] characterNames = {"土地", "刘奶奶", "曹奶奶", "马晓芸",
            "小楠", "刘爷爷", "李力", "米奇", "唐老鸭", "高飞",
            "小猴", "", "刘岗", "工子", "", "", "", "", "", "", "", "", "",
            "王玉香", "王威", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Farsee", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""};
    /**
     * Entries have different row counts (9, 2, 9 and 9), and rows are either null or four values.
     * Callers must therefore check the row index against each entry's length and check for null
     * before reading. The non-null values, such as 478, 479, 278, 281, also occur in levelFrames.
     */
    public static final int[][][] frameSets = {
            { {478, 479, 278, 281 }, {477, 275, 279, 277 }, null, null, null, null, {437, 438, 435, 436 }, null, {336, 336, 336, 336 } },
            { {362, 236, 235, 233 }, {232, 231, 230, 234 } },
            { {242, 415, 413, 411 }, {414, 412, 410, 243 }, {332, 333, 331, 330 }, {274, 273, 269, 268 }, null, null, null, null, {336, 336, 336, 336 } },
            { {441, 441, 441, 441 }, null, null, null, null, null, null, null, null }
    };
    /**
     * Twenty-one entries, of which only indices 2 and 3 are non-empty. Both read as groups of four
     * ending in 3, 0, the same tail every puzzleTiles row has: (0,2,3,0), (3,5,3,0) and (6,8,3,0),
     * with the first two values stepping by 3 from group to group.
     */
    public static final int[][] tileGroups = {
            new int[0],
            new int[0],
            {0, 2, 3, 0, 3, 5, 3, 0 },
            {6, 8, 3, 0 },
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0]
    };
    /**
     * Three entries, and only the first has rows: nine slots with two four-value rows followed by
     * nulls, the same nine-slot shape as frameSets entries 0, 2 and 3. The other two are empty
     * arrays rather than null, so a length check, not a null check, guards them.
     */
    public static final int[][][] respawnFrames = {
            { {270, 423, 419, 420 }, {344, 452, 454, 453 }, null, null, null, null, null, null, null },
            new int[0][], new int[0][]
    };
    /**
     * Fourteen non-final ints read as raw values. 25296901 appears at both index 1 and index 13.
     * Because the array is public and mutable, a write here is visible to every reader.
     */
    public static int[] flagSets = {131075, 25296901, 8519689, 33685507, 4325384, 2048, 4196352, 4325380, 25296900, 142737417, 302120963, 8192, 4325378, 25296901};
    private static int[][] reserve = null;
    /**
     * Ten slots, with rows only at 1 and 8, both the same four values, which also occur in
     * levelFrames. initActions gives this array to action entries by reference, so a write through
     * any entry's ids changes it for all of them.
     */
    private static int[][] primaryIds = {null, {323, 316, 488, 324 }, null, null, null, null, null, null, {323, 316, 488, 324 }, null};
    /**
     * Same ten-slot shape, with slots 1 and 8 each holding 39 four times. Entries 4 and 5 of
     * actions share this one array.
     */
    private static int[][] tileSpawnIds = {null, {39, 39, 39, 39 }, null, null, null, null, null, null, {39, 39, 39, 39 }, null};
    /**
     * Same ten-slot shape, but slots 1 and 8 differ here, and both rows also occur in levelFrames.
     * Every kind 1 action except entry 3 ends up pointing at this array.
     */
    private static int[][] secondaryIds = {null, {10, 11, 71, 73 }, null, null, null, null, null, null, {14, 13, 9, 84 }, null};
    /**
     * Seven values. The last six, 59 through 91, also occur together in the same order in several
     * levelFrames rows.
     */
    public static final int[] tileFrames = {211, 59, 140, 87, 174, 101, 91};

    /**
     * Nine rows of four, each ending 3, 0. The last three rows differ only in their first value
     * (22, 26, 30), which steps by 4. The trailing comma before the closing brace is legal Java
     * and adds no element.
     */
    public static final int[][] puzzleTiles = {{176, 51, 3, 0}, {193, 36, 3, 0}, {175, 42, 3, 0}, {174, 13, 3, 0}, {178, 13, 3, 0}, {176, 15, 3, 0}, {22, 8, 3, 0}, {26, 8, 3, 0}, {30, 8, 3, 0},};

    /**
     * A flat list read in triples. Across the list the third value of each triple never decreases,
     * running from 1 to 10, while the first two values stay between 8 and 21. For example, the
     * first triple is 8, 18, 1 and the last is 11, 15, 10. The length must stay a multiple of
     * three, or every later triple shifts.
     */
    public static int[] pulseRemovals = {8, 18, 1, 9, 18, 1, 21, 15, 1, 18, 8, 1, 8, 8, 2, 18, 20, 2, 19, 20, 2, 18, 19, 2, 14, 21, 3, 15,
                21, 3, 11, 9, 3, 10, 9, 3, 8, 20, 4, 9, 13, 4, 8, 15, 4, 20, 9, 4, 10, 12, 5, 13, 13, 5, 11, 14, 5, 13,
                14, 5, 12, 14, 5, 11, 16, 5, 18, 11, 6, 18, 12, 6, 20, 12, 6, 17, 12, 6, 19, 12, 6, 20, 11, 6, 16, 16,
                7, 15, 15, 7, 10, 19, 7, 17, 16, 7, 13, 19, 7, 20, 19, 7, 11, 10, 8, 15, 9, 8, 16, 8, 8, 15, 18, 8, 12,
                10, 8, 16, 9, 8, 15, 10, 8, 9, 11, 8, 19, 14, 9, 18, 13, 9, 10, 17, 9, 19, 18, 9, 18, 14, 9, 15, 12, 9,
                11, 17, 9, 17, 18, 9, 13, 16, 10, 13, 17, 10, 18, 17, 10, 15, 16, 10, 12, 17, 10, 14, 17, 10, 16, 11,
                10, 11, 15, 10};
    /**
     * Each non-empty entry holds four values per file listed in mapFiles at the same index. Index
     * 6 has two files and eight values; indices 1, 9 and 10 have one file and four values each.
     * Unused slots are empty arrays, not null.
     */
    public static int[][] viewBounds = {new int[0], {688, 880, 320, 320}, new int[0], new int[0], new int[0], new int[0],
                {528, 0, 512, 1280, 528, 1296, 512, 720}, new int[0], new int[0], {0, 0, 720, 960}, {0, 0, 720, 640},
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
    /**
     * Same layout as viewBounds. Indices 6 and 9 match it exactly, while 1 and 10 differ (index 10
     * ends in 656 here and 640 there), so editing one table does not update the other.
     */
    public static int[][] scrollBounds = {new int[0], {608, 192, 352, 480}, new int[0], new int[0], new int[0], new int[0],
                {528, 0, 512, 1280, 528, 1296, 512, 720}, new int[0], new int[0], {0, 0, 720, 960}, {0, 0, 720, 656},
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
    /**
     * Every path begins with '/'. Index 6 lists two files, the only entry with more than one, and
     * mapLayers and viewBounds at index 6 have two rows and two groups of four to match.
     */
    public static String[][] mapFiles = {new String[0], {"/1_BG2.map"}, new String[0], new String[0], new String[0], new String[0],
                {"/6_0_BG.map", "/6_0_BG1.map"}, new String[0], new String[0], {"/9_0_BG.map"}, {"/10_0_BG.map"},
                new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0],
                new String[0], new String[0], new String[0]};
    /**
     * One row per file in mapFiles at the same index, each row holding one value. At index 6 those
     * values are 0 and 1, equal to the row positions.
     */
    public static int[][][] mapLayers = {new int[0][], {{0}}, new int[0][], new int[0][], new int[0][], new int[0][], {{0}, {1}},
                new int[0][], new int[0][], {{0}}, {{0}}, new int[0][], new int[0][], new int[0][], new int[0][],
                new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][]};
    private static int[][] mapExtras = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0]};
    /**
     * Ten ints in strictly falling order, from 14437376 down to 11544322. The array is non-final,
     * so a change here reaches every reader.
     */
    public static int[] colors = {14437376, 14042627, 13648384, 13385987, 13188354, 12990722, 12661505, 12332289, 12003072, 11544322};
    /**
     * Non-empty only at indices 9 through 12, with lengths 16, 20, 36 and 4, all multiples of
     * four, so each can be walked four values at a time. For example, index 9 starts with 304,
     * 480, 64, 80. Indices 9 and 10 are also non-empty in viewBounds.
     */
    public static int[][] regionRects = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], {304, 480, 64, 80, 368, 432, 96, 96, 480, 368, 64, 80, 560, 0, 80, 128},
                {640, 480, 80, 96, 624, 576, 64, 48, 336, 512, 192, 128, 64, 96, 320, 112, 384, 64, 160, 144},
                {0, 0, 480, 64, 0, 64, 416, 80, 32, 144, 448, 80, 0, 256, 272, 32, 384, 240, 96, 32, 0, 304, 480, 32, 0,
                352, 480, 64, 0, 400, 480, 320, 0, 736, 480, 640}, {112, 112, 256, 256}, new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

    /**
     * 初始化动作配置
     */
    public static void initActions() {
        // A fresh array replaces any earlier one, so calling initActions again discards changes
        // made to old entries. Slot 0 and slots 49 through 99 are never assigned and stay null.
        actions = new ScenarioEntry[100];
        // The new array's elements already start null, so this step only keeps slot 0 visibly
        // empty and puts the first valid lookup at index 1.
        actions[0] = null;

        // Kind 0 entries set count, enabled, cost, chance and slots and leave ids null, unlike the
        // kind 1 and kind 2 entries below, which point ids at a shared table.
        actions[1] = new ScenarioEntry();
        actions[1].kind = 0;
        actions[1].count = 1;
        actions[1].enabled = 1;
        actions[1].cost = 10;
        actions[1].chance = 10;
        actions[1].slots = 2;
        actions[1].ids = null;

        actions[2] = new ScenarioEntry();
        actions[2].kind = 0;
        actions[2].count = 2;
        actions[2].enabled = 1;
        actions[2].cost = 100;
        actions[2].chance = 40;
        actions[2].slots = 2;
        actions[2].ids = null;

        actions[48] = new ScenarioEntry();
        actions[48].kind = 0;
        actions[48].count = 2;
        actions[48].enabled = 1;
        actions[48].cost = 200;
        actions[48].chance = 20;
        actions[48].slots = 2;
        actions[48].ids = null;

        actions[25] = new ScenarioEntry();
        actions[25].kind = 0;
        actions[25].count = 2;
        actions[25].enabled = 1;
        actions[25].cost = 200;
        actions[25].chance = 10;
        actions[25].slots = 2;
        actions[25].ids = null;

        // The only kind 3 entry, and the only entry that sets chance to 0.
        actions[6] = new ScenarioEntry();
        actions[6].kind = 3;
        actions[6].count = 3;
        actions[6].enabled = 1;
        actions[6].cost = 150;
        actions[6].chance = 0;
        actions[6].slots = 2;
        actions[6].ids = null;

        actions[10] = new ScenarioEntry();
        actions[10].kind = 0;
        actions[10].count = 3;
        actions[10].enabled = 1;
        actions[10].cost = 200;
        actions[10].chance = 50;
        actions[10].slots = 2;
        actions[10].ids = null;

        actions[7] = new ScenarioEntry();
        actions[7].kind = 0;
        actions[7].count = 3;
        actions[7].enabled = 1;
        actions[7].cost = 150;
        actions[7].chance = 20;
        actions[7].slots = 2;
        actions[7].ids = null;

        // From this entry through entry 14, count is 0. Among kind 0 entries, entry 16 has the
        // largest cost, 1100, against 10 to 250 for the rest.
        actions[8] = new ScenarioEntry();
        actions[8].kind = 0;
        actions[8].count = 0;
        actions[8].enabled = 1;
        actions[8].cost = 250;
        actions[8].chance = 70;
        actions[8].slots = 2;
        actions[8].ids = null;

        actions[16] = new ScenarioEntry();
        actions[16].kind = 0;
        actions[16].count = 0;
        actions[16].enabled = 1;
        actions[16].cost = 1100;
        actions[16].chance = 100;
        actions[16].slots = 2;
        actions[16].ids = null;

        actions[11] = new ScenarioEntry();
        actions[11].kind = 0;
        actions[11].count = 0;
        actions[11].enabled = 1;
        actions[11].cost = 50;
        actions[11].chance = 50;
        actions[11].slots = 2;
        actions[11].ids = null;

        actions[12] = new ScenarioEntry();
        actions[12].kind = 0;
        actions[12].count = 0;
        actions[12].enabled = 1;
        actions[12].cost = 50;
        actions[12].chance = 40;
        actions[12].slots = 2;
        actions[12].ids = null;

        actions[13] = new ScenarioEntry();
        actions[13].kind = 0;
        actions[13].count = 0;
        actions[13].enabled = 1;
        actions[13].cost = 50;
        actions[13].chance = 30;
        actions[13].slots = 2;
        actions[13].ids = null;

        actions[14] = new ScenarioEntry();
        actions[14].kind = 0;
        actions[14].count = 0;
        actions[14].enabled = 1;
        actions[14].cost = 250;
        actions[14].chance = 100;
        actions[14].slots = 2;
        actions[14].ids = null;

        // Kind 1 entries also set group. This one takes primaryIds with 5 slots, while the kind 1
        // entries built from entry 9 on use secondaryIds.
        actions[3] = new ScenarioEntry();
        actions[3].kind = 1;
        actions[3].group = 6;
        actions[3].count = 10;
        actions[3].enabled = 1;
        actions[3].cost = 100;
        actions[3].chance = 40;
        actions[3].slots = 5;
        actions[3].ids = primaryIds;

        actions[21] = new ScenarioEntry();
        actions[21].kind = 1;
        actions[21].group = 4;
        actions[21].count = 10;
        actions[21].enabled = 1;
        actions[21].cost = 200;
        actions[21].chance = 20;
        actions[21].slots = 5;
        actions[21].ids = primaryIds;

        // Kind 2 entries add delay and use tileSpawnIds. This one waits 20, while entry 4 below
        // uses 0.
        actions[5] = new ScenarioEntry();
        actions[5].kind = 2;
        actions[5].count = 2;
        actions[5].enabled = 1;
        actions[5].cost = 20;
        actions[5].chance = 30;
        actions[5].delay = 20;
        actions[5].slots = 4;
        actions[5].ids = tileSpawnIds;

        // Sets neither chance nor slots, so both keep whatever a fresh ScenarioEntry holds.
        // Readers should not assume the values other entries use.
        actions[4] = new ScenarioEntry();
        actions[4].kind = 2;
        actions[4].count = 0;
        actions[4].enabled = 1;
        actions[4].cost = 50;
        actions[4].delay = 0;
        actions[4].ids = tileSpawnIds;

        // From here to the end of the method every entry is kind 1 with ids set to secondaryIds,
        // group set to 2, 3, 4 or 6, and slots set to 2 or 4.
        actions[9] = new ScenarioEntry();
        actions[9].kind = 1;
        actions[9].group = 4;
        actions[9].count = 4;
        actions[9].enabled = 1;
        actions[9].cost = 100;
        actions[9].chance = 40;
        actions[9].slots = 4;
        actions[9].ids = secondaryIds;

        actions[15] = new ScenarioEntry();
        actions[15].kind = 1;
        actions[15].group = 2;
        actions[15].count = 10;
        actions[15].enabled = 1;
        actions[15].cost = 200;
        actions[15].chance = 50;
        actions[15].slots = 4;
        actions[15].ids = secondaryIds;

        actions[17] = new ScenarioEntry();
        actions[17].kind = 1;
        actions[17].group = 6;
        actions[17].count = 12;
        actions[17].enabled = 1;
        actions[17].cost = 600;
        actions[17].chance = 5;
        actions[17].slots = 4;
        actions[17].ids = secondaryIds;

        actions[18] = new ScenarioEntry();
        actions[18].kind = 1;
        actions[18].group = 4;
        actions[18].count = 4;
        actions[18].enabled = 1;
        actions[18].cost = 100;
        actions[18].chance = 10;
        actions[18].slots = 4;
        actions[18].ids = secondaryIds;

        actions[19] = new ScenarioEntry();
        actions[19].kind = 1;
        actions[19].group = 4;
        actions[19].count = 4;
        actions[19].enabled = 1;
        actions[19].cost = 100;
        actions[19].chance = 80;
        actions[19].slots = 4;
        actions[19].ids = secondaryIds;

        actions[20] = new ScenarioEntry();
        actions[20].kind = 1;
        actions[20].group = 4;
        actions[20].count = 4;
        actions[20].enabled = 1;
        actions[20].cost = 100;
        actions[20].chance = 30;
        actions[20].slots = 4;
        actions[20].ids = secondaryIds;

        actions[21] = new ScenarioEntry();
        actions[21].kind = 1;
        actions[21].group = 4;
        actions[21].count = 4;
        actions[21].enabled = 1;
        actions[21].cost = 100;
        actions[21].chance = 5;
        actions[21].slots = 4;
        actions[21].ids = secondaryIds;

        actions[22] = new ScenarioEntry();
        actions[22].kind = 1;
        actions[22].group = 6;
        actions[22].count = 10;
        actions[22].enabled = 1;
        actions[22].cost = 100;
        actions[22].chance = 10;
        actions[22].slots = 4;
        actions[22].ids = secondaryIds;

        // The highest cost in the table, 2100, almost twice entry 16's 1100.
        actions[23] = new ScenarioEntry();
        actions[23].kind = 1;
        actions[23].group = 6;
        actions[23].count = 15;
        actions[23].enabled = 1;
        actions[23].cost = 2100;
        actions[23].chance = 10;
        actions[23].slots = 4;
        actions[23].ids = secondaryIds;

        actions[24] = new ScenarioEntry();
        actions[24].kind = 1;
        actions[24].group = 4;
        actions[24].count = 10;
        actions[24].enabled = 1;
        actions[24].cost = 100;
        actions[24].chance = 20;
        actions[24].slots = 4;
        actions[24].ids = secondaryIds;

        actions[25] = new ScenarioEntry();
        actions[25].kind = 1;
        actions[25].group = 4;
        actions[25].count = 25;
        actions[25].enabled = 1;
        actions[25].cost = 200;
        actions[25].chance = 20;
        actions[25].slots = 4;
        actions[25].ids = secondaryIds;

        actions[26] = new ScenarioEntry();
        actions[26].kind = 1;
        actions[26].group = 4;
        actions[26].count = 3;
        actions[26].enabled = 1;
        actions[26].cost = 200;
        actions[26].chance = 20;
        actions[26].slots = 4;
        actions[26].ids = secondaryIds;

        actions[27] = new ScenarioEntry();
        actions[27].kind = 1;
        actions[27].group = 4;
        actions[27].count = 6;
        actions[27].enabled = 1;
        actions[27].cost = 200;
        actions[27].chance = 50;
        actions[27].slots = 2;
        actions[27].ids = secondaryIds;

        actions[28] = new ScenarioEntry();
        actions[28].kind = 1;
        actions[28].group = 4;
        actions[28].count = 11;
        actions[28].enabled = 1;
        actions[28].cost = 200;
        actions[28].chance = 30;
        actions[28].slots = 4;
        actions[28].ids = secondaryIds;

        actions[29] = new ScenarioEntry();
        actions[29].kind = 1;
        actions[29].group = 4;
        actions[29].count = 3;
        actions[29].enabled = 1;
        actions[29].cost = 200;
        actions[29].chance = 50;
        actions[29].slots = 4;
        actions[29].ids = secondaryIds;

        actions[30] = new ScenarioEntry();
        actions[30].kind = 1;
        actions[30].group = 4;
        actions[30].count = 3;
        actions[30].enabled = 1;
        actions[30].cost = 200;
        actions[30].chance = 90;
        actions[30].slots = 4;
        actions[30].ids = secondaryIds;

        // chance goes above 100 here (150), and entry 34 reaches 200, so nothing in this table
        // keeps chance at or below 100.
        actions[31] = new ScenarioEntry();
        actions[31].kind = 1;
        actions[31].group = 4;
        actions[31].count = 3;
        actions[31].enabled = 1;
        actions[31].cost = 200;
        actions[31].chance = 150;
        actions[31].slots = 4;
        actions[31].ids = secondaryIds;

        actions[32] = new ScenarioEntry();
        actions[32].kind = 1;
        actions[32].group = 4;
        actions[32].count = 3;
        actions[32].enabled = 1;
        actions[32].cost = 200;
        actions[32].chance = 60;
        actions[32].slots = 4;
        actions[32].ids = secondaryIds;

        actions[33] = new ScenarioEntry();
        actions[33].kind = 1;
        actions[33].group = 4;
        actions[33].count = 10;
        actions[33].enabled = 1;
        actions[33].cost = 200;
        actions[33].chance = 100;
        actions[33].slots = 4;
        actions[33].ids = secondaryIds;

        // Entries 34 through 45 all use group 2 with 2 slots and cost 200; only count and chance
        // vary among them.
        actions[34] = new ScenarioEntry();
        actions[34].kind = 1;
        actions[34].group = 2;
        actions[34].count = 6;
        actions[34].enabled = 1;
        actions[34].cost = 200;
        actions[34].chance = 200;
        actions[34].slots = 2;
        actions[34].ids = secondaryIds;

        actions[35] = new ScenarioEntry();
        actions[35].kind = 1;
        actions[35].group = 2;
        actions[35].count = 12;
        actions[35].enabled = 1;
        actions[35].cost = 200;
        actions[35].chance = 150;
        actions[35].slots = 2;
        actions[35].ids = secondaryIds;

        actions[36] = new ScenarioEntry();
        actions[36].kind = 1;
        actions[36].group = 2;
        actions[36].count = 12;
        actions[36].enabled = 1;
        actions[36].cost = 200;
        actions[36].chance = 100;
        actions[36].slots = 2;
        actions[36].ids = secondaryIds;

        actions[37] = new ScenarioEntry();
        actions[37].kind = 1;
        actions[37].group = 2;
        actions[37].count = 12;
        actions[37].enabled = 1;
        actions[37].cost = 200;
        actions[37].chance = 120;
        actions[37].slots = 2;
        actions[37].ids = secondaryIds;

        actions[38] = new ScenarioEntry();
        actions[38].kind = 1;
        actions[38].group = 2;
        actions[38].count = 5;
        actions[38].enabled = 1;
        actions[38].cost = 200;
        actions[38].chance = 120;
        actions[38].slots = 2;
        actions[38].ids = secondaryIds;

        actions[39] = new ScenarioEntry();
        actions[39].kind = 1;
        actions[39].group = 2;
        actions[39].count = 4;
        actions[39].enabled = 1;
        actions[39].cost = 200;
        actions[39].chance = 80;
        actions[39].slots = 2;
        actions[39].ids = secondaryIds;

        actions[40] = new ScenarioEntry();
        actions[40].kind = 1;
        actions[40].group = 2;
        actions[40].count = 9;
        actions[40].enabled = 1;
        actions[40].cost = 200;
        actions[40].chance = 40;
        actions[40].slots = 2;
        actions[40].ids = secondaryIds;

        actions[41] = new ScenarioEntry();
        actions[41].kind = 1;
        actions[41].group = 2;
        actions[41].count = 4;
        actions[41].enabled = 1;
        actions[41].cost = 200;
        actions[41].chance = 80;
        actions[41].slots = 2;
        actions[41].ids = secondaryIds;

        actions[42] = new ScenarioEntry();
        actions[42].kind = 1;
        actions[42].group = 2;
        actions[42].count = 4;
        actions[42].enabled = 1;
        actions[42].cost = 200;
        actions[42].chance = 120;
        actions[42].slots = 2;
        actions[42].ids = secondaryIds;

        actions[43] = new ScenarioEntry();
        actions[43].kind = 1;
        actions[43].group = 2;
        actions[43].count = 3;
        actions[43].enabled = 1;
        actions[43].cost = 200;
        actions[43].chance = 50;
        actions[43].slots = 2;
        actions[43].ids = secondaryIds;

        actions[44] = new ScenarioEntry();
        actions[44].kind = 1;
        actions[44].group = 2;
        actions[44].count = 8;
        actions[44].enabled = 1;
        actions[44].cost = 200;
        actions[44].chance = 120;
        actions[44].slots = 2;
        actions[44].ids = secondaryIds;

        actions[45] = new ScenarioEntry();
        actions[45].kind = 1;
        actions[45].group = 2;
        actions[45].count = 7;
        actions[45].enabled = 1;
        actions[45].cost = 200;
        actions[45].chance = 150;
        actions[45].slots = 2;
        actions[45].ids = secondaryIds;

        actions[46] = new ScenarioEntry();
        actions[46].kind = 1;
        actions[46].group = 3;
        actions[46].count = 9;
        actions[46].enabled = 1;
        actions[46].cost = 200;
        actions[46].chance = 80;
        actions[46].slots = 2;
        actions[46].ids = secondaryIds;

        // The last kind 1 entry, and the highest index, together with entry 48, that initActions
        // fills.
        actions[47] = new ScenarioEntry();
        actions[47].kind = 1;
        actions[47].group = 4;
        actions[47].count = 6;
        actions[47].enabled = 1;
        actions[47].cost = 200;
        actions[47].chance = 80;
        actions[47].slots = 2;
        actions[47].ids = secondaryIds;
    }

    // true when bit 'bit' of the mask at 'index' is clear
    public static boolean isHostile(int index, int bit) {
        // Both index and bit are checked against allyMasks.length, which is 4, so bit 4 or higher
        // returns false, just as a negative or out-of-range index does. Shift binds tighter than
        // &, so the test is mask & (1 << bit). For example, isHostile(1, 2) gives 3 & 4 = 0, so
        // true; isHostile(1, 0) gives 3 & 1 = 1, so false; index 0 masks -1 and is false for every
        // bit.
        return index >= 0 && bit >= 0 && index < allyMasks.length && bit < allyMasks.length ? (allyMasks[index] & 1 << bit) == 0 : false;
    }

}
