package unnamed;

public final class StageConfig {
    // 关卡配置
    public static ScenarioEntry[] stages = null;//关卡
    public static final int[] leftIndex = {0, -1, 2, 4, -1, -1, 8, -1, -1, 11, -1, 13, 6, -1, -1, -1};
    public static final int[] rightIndex = {1, -1, 3, 5, -1, -1, 9, -1, -1, -1, -1, 14, 7, -1, -1, -1};
    public static final int[] upIndex = {-1, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, 15, -1, -1, -1, -1, -1};

    private static byte[] allyMasks = new byte[] { -1, 3, 5, 9 };
    /*关卡ID*/
    public static final byte[] levelIds = {1, 3, 4, 13, 7, 10, 12};
    /*关卡卡片*/
    public static final short[][] cardIds = {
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

    public static int[][][] spawnRules = {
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
    public static final int[][][] waveRows = {
            { {478, 479, 278, 281 }, {477, 275, 279, 277 }, null, null, null, null, {437, 438, 435, 436 }, null, {336, 336, 336, 336 } },
            { {362, 236, 235, 233 }, {232, 231, 230, 234 } },
            { {242, 415, 413, 411 }, {414, 412, 410, 243 }, {332, 333, 331, 330 }, {274, 273, 269, 268 }, null, null, null, null, {336, 336, 336, 336 } },
            { {441, 441, 441, 441 }, null, null, null, null, null, null, null, null }
    };
    public static final int[][] spawnLists = {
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
    public static final int[][][] bossWaves = {
            { {270, 423, 419, 420 }, {344, 452, 454, 453 }, null, null, null, null, null, null, null },
            new int[0][], new int[0][]
    };
    public static int[] tileFlags = {131075, 25296901, 8519689, 33685507, 4325384, 2048, 4196352, 4325380, 25296900, 142737417, 302120963, 8192, 4325378, 25296901};
    private static int[][] reserve = null;
    private static int[][] primaryIds = {null, {323, 316, 488, 324 }, null, null, null, null, null, null, {323, 316, 488, 324 }, null};
    private static int[][] tierCosts = {null, {39, 39, 39, 39 }, null, null, null, null, null, null, {39, 39, 39, 39 }, null};
    private static int[][] secondaryIds = {null, {10, 11, 71, 73 }, null, null, null, null, null, null, {14, 13, 9, 84 }, null};
    public static final int[] cardOrder = {211, 59, 140, 87, 174, 101, 91};

    public static final int[][] gridBounds = {{176, 51, 3, 0}, {193, 36, 3, 0}, {175, 42, 3, 0}, {174, 13, 3, 0}, {178, 13, 3, 0}, {176, 15, 3, 0}, {22, 8, 3, 0}, {26, 8, 3, 0}, {30, 8, 3, 0},};

    public static int[] tilePlacements = {8, 18, 1, 9, 18, 1, 21, 15, 1, 18, 8, 1, 8, 8, 2, 18, 20, 2, 19, 20, 2, 18, 19, 2, 14, 21, 3, 15,
                21, 3, 11, 9, 3, 10, 9, 3, 8, 20, 4, 9, 13, 4, 8, 15, 4, 20, 9, 4, 10, 12, 5, 13, 13, 5, 11, 14, 5, 13,
                14, 5, 12, 14, 5, 11, 16, 5, 18, 11, 6, 18, 12, 6, 20, 12, 6, 17, 12, 6, 19, 12, 6, 20, 11, 6, 16, 16,
                7, 15, 15, 7, 10, 19, 7, 17, 16, 7, 13, 19, 7, 20, 19, 7, 11, 10, 8, 15, 9, 8, 16, 8, 8, 15, 18, 8, 12,
                10, 8, 16, 9, 8, 15, 10, 8, 9, 11, 8, 19, 14, 9, 18, 13, 9, 10, 17, 9, 19, 18, 9, 18, 14, 9, 15, 12, 9,
                11, 17, 9, 17, 18, 9, 13, 16, 10, 13, 17, 10, 18, 17, 10, 15, 16, 10, 12, 17, 10, 14, 17, 10, 16, 11,
                10, 11, 15, 10};
    public static int[][] viewBounds = {new int[0], {688, 880, 320, 320}, new int[0], new int[0], new int[0], new int[0],
                {528, 0, 512, 1280, 528, 1296, 512, 720}, new int[0], new int[0], {0, 0, 720, 960}, {0, 0, 720, 640},
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
    public static int[][] scrollBounds = {new int[0], {608, 192, 352, 480}, new int[0], new int[0], new int[0], new int[0],
                {528, 0, 512, 1280, 528, 1296, 512, 720}, new int[0], new int[0], {0, 0, 720, 960}, {0, 0, 720, 656},
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
    public static String[][] mapFiles = {new String[0], {"/1_BG2.map"}, new String[0], new String[0], new String[0], new String[0],
                {"/6_0_BG.map", "/6_0_BG1.map"}, new String[0], new String[0], {"/9_0_BG.map"}, {"/10_0_BG.map"},
                new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[0],
                new String[0], new String[0], new String[0]};
    public static int[][][] mapLayers = {new int[0][], {{0}}, new int[0][], new int[0][], new int[0][], new int[0][], {{0}, {1}},
                new int[0][], new int[0][], {{0}}, {{0}}, new int[0][], new int[0][], new int[0][], new int[0][],
                new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][]};
    private static int[][] mapExtras = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0]};
    public static int[] colors = {14437376, 14042627, 13648384, 13385987, 13188354, 12990722, 12661505, 12332289, 12003072, 11544322};
    public static int[][] regionRects = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], {304, 480, 64, 80, 368, 432, 96, 96, 480, 368, 64, 80, 560, 0, 80, 128},
                {640, 480, 80, 96, 624, 576, 64, 48, 336, 512, 192, 128, 64, 96, 320, 112, 384, 64, 160, 144},
                {0, 0, 480, 64, 0, 64, 416, 80, 32, 144, 448, 80, 0, 256, 272, 32, 384, 240, 96, 32, 0, 304, 480, 32, 0,
                352, 480, 64, 0, 400, 480, 320, 0, 736, 480, 640}, {112, 112, 256, 256}, new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

    /**
     * 初始化关卡配置
     */
    public static void initStages() {
        stages = new ScenarioEntry[100];
        stages[0] = null;

        stages[1] = new ScenarioEntry();
        stages[1].kind = 0;
        stages[1].count = 1;
        stages[1].enabled = 1;
        stages[1].cost = 10;
        stages[1].chance = 10;
        stages[1].slots = 2;
        stages[1].ids = null;

        stages[2] = new ScenarioEntry();
        stages[2].kind = 0;
        stages[2].count = 2;
        stages[2].enabled = 1;
        stages[2].cost = 100;
        stages[2].chance = 40;
        stages[2].slots = 2;
        stages[2].ids = null;

        stages[48] = new ScenarioEntry();
        stages[48].kind = 0;
        stages[48].count = 2;
        stages[48].enabled = 1;
        stages[48].cost = 200;
        stages[48].chance = 20;
        stages[48].slots = 2;
        stages[48].ids = null;

        stages[25] = new ScenarioEntry();
        stages[25].kind = 0;
        stages[25].count = 2;
        stages[25].enabled = 1;
        stages[25].cost = 200;
        stages[25].chance = 10;
        stages[25].slots = 2;
        stages[25].ids = null;

        stages[6] = new ScenarioEntry();
        stages[6].kind = 3;
        stages[6].count = 3;
        stages[6].enabled = 1;
        stages[6].cost = 150;
        stages[6].chance = 0;
        stages[6].slots = 2;
        stages[6].ids = null;

        stages[10] = new ScenarioEntry();
        stages[10].kind = 0;
        stages[10].count = 3;
        stages[10].enabled = 1;
        stages[10].cost = 200;
        stages[10].chance = 50;
        stages[10].slots = 2;
        stages[10].ids = null;

        stages[7] = new ScenarioEntry();
        stages[7].kind = 0;
        stages[7].count = 3;
        stages[7].enabled = 1;
        stages[7].cost = 150;
        stages[7].chance = 20;
        stages[7].slots = 2;
        stages[7].ids = null;

        stages[8] = new ScenarioEntry();
        stages[8].kind = 0;
        stages[8].count = 0;
        stages[8].enabled = 1;
        stages[8].cost = 250;
        stages[8].chance = 70;
        stages[8].slots = 2;
        stages[8].ids = null;

        stages[16] = new ScenarioEntry();
        stages[16].kind = 0;
        stages[16].count = 0;
        stages[16].enabled = 1;
        stages[16].cost = 1100;
        stages[16].chance = 100;
        stages[16].slots = 2;
        stages[16].ids = null;

        stages[11] = new ScenarioEntry();
        stages[11].kind = 0;
        stages[11].count = 0;
        stages[11].enabled = 1;
        stages[11].cost = 50;
        stages[11].chance = 50;
        stages[11].slots = 2;
        stages[11].ids = null;

        stages[12] = new ScenarioEntry();
        stages[12].kind = 0;
        stages[12].count = 0;
        stages[12].enabled = 1;
        stages[12].cost = 50;
        stages[12].chance = 40;
        stages[12].slots = 2;
        stages[12].ids = null;

        stages[13] = new ScenarioEntry();
        stages[13].kind = 0;
        stages[13].count = 0;
        stages[13].enabled = 1;
        stages[13].cost = 50;
        stages[13].chance = 30;
        stages[13].slots = 2;
        stages[13].ids = null;

        stages[14] = new ScenarioEntry();
        stages[14].kind = 0;
        stages[14].count = 0;
        stages[14].enabled = 1;
        stages[14].cost = 250;
        stages[14].chance = 100;
        stages[14].slots = 2;
        stages[14].ids = null;

        stages[3] = new ScenarioEntry();
        stages[3].kind = 1;
        stages[3].group = 6;
        stages[3].count = 10;
        stages[3].enabled = 1;
        stages[3].cost = 100;
        stages[3].chance = 40;
        stages[3].slots = 5;
        stages[3].ids = primaryIds;

        stages[21] = new ScenarioEntry();
        stages[21].kind = 1;
        stages[21].group = 4;
        stages[21].count = 10;
        stages[21].enabled = 1;
        stages[21].cost = 200;
        stages[21].chance = 20;
        stages[21].slots = 5;
        stages[21].ids = primaryIds;

        stages[5] = new ScenarioEntry();
        stages[5].kind = 2;
        stages[5].count = 2;
        stages[5].enabled = 1;
        stages[5].cost = 20;
        stages[5].chance = 30;
        stages[5].delay = 20;
        stages[5].slots = 4;
        stages[5].ids = tierCosts;

        stages[4] = new ScenarioEntry();
        stages[4].kind = 2;
        stages[4].count = 0;
        stages[4].enabled = 1;
        stages[4].cost = 50;
        stages[4].delay = 0;
        stages[4].ids = tierCosts;

        stages[9] = new ScenarioEntry();
        stages[9].kind = 1;
        stages[9].group = 4;
        stages[9].count = 4;
        stages[9].enabled = 1;
        stages[9].cost = 100;
        stages[9].chance = 40;
        stages[9].slots = 4;
        stages[9].ids = secondaryIds;

        stages[15] = new ScenarioEntry();
        stages[15].kind = 1;
        stages[15].group = 2;
        stages[15].count = 10;
        stages[15].enabled = 1;
        stages[15].cost = 200;
        stages[15].chance = 50;
        stages[15].slots = 4;
        stages[15].ids = secondaryIds;

        stages[17] = new ScenarioEntry();
        stages[17].kind = 1;
        stages[17].group = 6;
        stages[17].count = 12;
        stages[17].enabled = 1;
        stages[17].cost = 600;
        stages[17].chance = 5;
        stages[17].slots = 4;
        stages[17].ids = secondaryIds;

        stages[18] = new ScenarioEntry();
        stages[18].kind = 1;
        stages[18].group = 4;
        stages[18].count = 4;
        stages[18].enabled = 1;
        stages[18].cost = 100;
        stages[18].chance = 10;
        stages[18].slots = 4;
        stages[18].ids = secondaryIds;

        stages[19] = new ScenarioEntry();
        stages[19].kind = 1;
        stages[19].group = 4;
        stages[19].count = 4;
        stages[19].enabled = 1;
        stages[19].cost = 100;
        stages[19].chance = 80;
        stages[19].slots = 4;
        stages[19].ids = secondaryIds;

        stages[20] = new ScenarioEntry();
        stages[20].kind = 1;
        stages[20].group = 4;
        stages[20].count = 4;
        stages[20].enabled = 1;
        stages[20].cost = 100;
        stages[20].chance = 30;
        stages[20].slots = 4;
        stages[20].ids = secondaryIds;

        stages[21] = new ScenarioEntry();
        stages[21].kind = 1;
        stages[21].group = 4;
        stages[21].count = 4;
        stages[21].enabled = 1;
        stages[21].cost = 100;
        stages[21].chance = 5;
        stages[21].slots = 4;
        stages[21].ids = secondaryIds;

        stages[22] = new ScenarioEntry();
        stages[22].kind = 1;
        stages[22].group = 6;
        stages[22].count = 10;
        stages[22].enabled = 1;
        stages[22].cost = 100;
        stages[22].chance = 10;
        stages[22].slots = 4;
        stages[22].ids = secondaryIds;

        stages[23] = new ScenarioEntry();
        stages[23].kind = 1;
        stages[23].group = 6;
        stages[23].count = 15;
        stages[23].enabled = 1;
        stages[23].cost = 2100;
        stages[23].chance = 10;
        stages[23].slots = 4;
        stages[23].ids = secondaryIds;

        stages[24] = new ScenarioEntry();
        stages[24].kind = 1;
        stages[24].group = 4;
        stages[24].count = 10;
        stages[24].enabled = 1;
        stages[24].cost = 100;
        stages[24].chance = 20;
        stages[24].slots = 4;
        stages[24].ids = secondaryIds;

        stages[25] = new ScenarioEntry();
        stages[25].kind = 1;
        stages[25].group = 4;
        stages[25].count = 25;
        stages[25].enabled = 1;
        stages[25].cost = 200;
        stages[25].chance = 20;
        stages[25].slots = 4;
        stages[25].ids = secondaryIds;

        stages[26] = new ScenarioEntry();
        stages[26].kind = 1;
        stages[26].group = 4;
        stages[26].count = 3;
        stages[26].enabled = 1;
        stages[26].cost = 200;
        stages[26].chance = 20;
        stages[26].slots = 4;
        stages[26].ids = secondaryIds;

        stages[27] = new ScenarioEntry();
        stages[27].kind = 1;
        stages[27].group = 4;
        stages[27].count = 6;
        stages[27].enabled = 1;
        stages[27].cost = 200;
        stages[27].chance = 50;
        stages[27].slots = 2;
        stages[27].ids = secondaryIds;

        stages[28] = new ScenarioEntry();
        stages[28].kind = 1;
        stages[28].group = 4;
        stages[28].count = 11;
        stages[28].enabled = 1;
        stages[28].cost = 200;
        stages[28].chance = 30;
        stages[28].slots = 4;
        stages[28].ids = secondaryIds;

        stages[29] = new ScenarioEntry();
        stages[29].kind = 1;
        stages[29].group = 4;
        stages[29].count = 3;
        stages[29].enabled = 1;
        stages[29].cost = 200;
        stages[29].chance = 50;
        stages[29].slots = 4;
        stages[29].ids = secondaryIds;

        stages[30] = new ScenarioEntry();
        stages[30].kind = 1;
        stages[30].group = 4;
        stages[30].count = 3;
        stages[30].enabled = 1;
        stages[30].cost = 200;
        stages[30].chance = 90;
        stages[30].slots = 4;
        stages[30].ids = secondaryIds;

        stages[31] = new ScenarioEntry();
        stages[31].kind = 1;
        stages[31].group = 4;
        stages[31].count = 3;
        stages[31].enabled = 1;
        stages[31].cost = 200;
        stages[31].chance = 150;
        stages[31].slots = 4;
        stages[31].ids = secondaryIds;

        stages[32] = new ScenarioEntry();
        stages[32].kind = 1;
        stages[32].group = 4;
        stages[32].count = 3;
        stages[32].enabled = 1;
        stages[32].cost = 200;
        stages[32].chance = 60;
        stages[32].slots = 4;
        stages[32].ids = secondaryIds;

        stages[33] = new ScenarioEntry();
        stages[33].kind = 1;
        stages[33].group = 4;
        stages[33].count = 10;
        stages[33].enabled = 1;
        stages[33].cost = 200;
        stages[33].chance = 100;
        stages[33].slots = 4;
        stages[33].ids = secondaryIds;

        stages[34] = new ScenarioEntry();
        stages[34].kind = 1;
        stages[34].group = 2;
        stages[34].count = 6;
        stages[34].enabled = 1;
        stages[34].cost = 200;
        stages[34].chance = 200;
        stages[34].slots = 2;
        stages[34].ids = secondaryIds;

        stages[35] = new ScenarioEntry();
        stages[35].kind = 1;
        stages[35].group = 2;
        stages[35].count = 12;
        stages[35].enabled = 1;
        stages[35].cost = 200;
        stages[35].chance = 150;
        stages[35].slots = 2;
        stages[35].ids = secondaryIds;

        stages[36] = new ScenarioEntry();
        stages[36].kind = 1;
        stages[36].group = 2;
        stages[36].count = 12;
        stages[36].enabled = 1;
        stages[36].cost = 200;
        stages[36].chance = 100;
        stages[36].slots = 2;
        stages[36].ids = secondaryIds;

        stages[37] = new ScenarioEntry();
        stages[37].kind = 1;
        stages[37].group = 2;
        stages[37].count = 12;
        stages[37].enabled = 1;
        stages[37].cost = 200;
        stages[37].chance = 120;
        stages[37].slots = 2;
        stages[37].ids = secondaryIds;

        stages[38] = new ScenarioEntry();
        stages[38].kind = 1;
        stages[38].group = 2;
        stages[38].count = 5;
        stages[38].enabled = 1;
        stages[38].cost = 200;
        stages[38].chance = 120;
        stages[38].slots = 2;
        stages[38].ids = secondaryIds;

        stages[39] = new ScenarioEntry();
        stages[39].kind = 1;
        stages[39].group = 2;
        stages[39].count = 4;
        stages[39].enabled = 1;
        stages[39].cost = 200;
        stages[39].chance = 80;
        stages[39].slots = 2;
        stages[39].ids = secondaryIds;

        stages[40] = new ScenarioEntry();
        stages[40].kind = 1;
        stages[40].group = 2;
        stages[40].count = 9;
        stages[40].enabled = 1;
        stages[40].cost = 200;
        stages[40].chance = 40;
        stages[40].slots = 2;
        stages[40].ids = secondaryIds;

        stages[41] = new ScenarioEntry();
        stages[41].kind = 1;
        stages[41].group = 2;
        stages[41].count = 4;
        stages[41].enabled = 1;
        stages[41].cost = 200;
        stages[41].chance = 80;
        stages[41].slots = 2;
        stages[41].ids = secondaryIds;

        stages[42] = new ScenarioEntry();
        stages[42].kind = 1;
        stages[42].group = 2;
        stages[42].count = 4;
        stages[42].enabled = 1;
        stages[42].cost = 200;
        stages[42].chance = 120;
        stages[42].slots = 2;
        stages[42].ids = secondaryIds;

        stages[43] = new ScenarioEntry();
        stages[43].kind = 1;
        stages[43].group = 2;
        stages[43].count = 3;
        stages[43].enabled = 1;
        stages[43].cost = 200;
        stages[43].chance = 50;
        stages[43].slots = 2;
        stages[43].ids = secondaryIds;

        stages[44] = new ScenarioEntry();
        stages[44].kind = 1;
        stages[44].group = 2;
        stages[44].count = 8;
        stages[44].enabled = 1;
        stages[44].cost = 200;
        stages[44].chance = 120;
        stages[44].slots = 2;
        stages[44].ids = secondaryIds;

        stages[45] = new ScenarioEntry();
        stages[45].kind = 1;
        stages[45].group = 2;
        stages[45].count = 7;
        stages[45].enabled = 1;
        stages[45].cost = 200;
        stages[45].chance = 150;
        stages[45].slots = 2;
        stages[45].ids = secondaryIds;

        stages[46] = new ScenarioEntry();
        stages[46].kind = 1;
        stages[46].group = 3;
        stages[46].count = 9;
        stages[46].enabled = 1;
        stages[46].cost = 200;
        stages[46].chance = 80;
        stages[46].slots = 2;
        stages[46].ids = secondaryIds;

        stages[47] = new ScenarioEntry();
        stages[47].kind = 1;
        stages[47].group = 4;
        stages[47].count = 6;
        stages[47].enabled = 1;
        stages[47].cost = 200;
        stages[47].chance = 80;
        stages[47].slots = 2;
        stages[47].ids = secondaryIds;
    }

    // true when bit 'bit' of the mask at 'index' is clear
    public static boolean isHostile(int index, int bit) {
        return index >= 0 && bit >= 0 && index < allyMasks.length && bit < allyMasks.length ? (allyMasks[index] & 1 << bit) == 0 : false;
    }

}
