/*
 * Runs the game's main canvas: a frame loop paints and advances whichever numbered screen is
 * current, from startup and splash, through staged loading, into gameplay and scene screens. run()
 * ticks about every 50 ms; it calls gameState.onShow() on scene screens and then repaints. paint()
 * draws the screen, and for loading screens it also does one load step per frame, keyed on
 * frameCounter. changeState() is the only place screenId changes, and it resets frameCounter so
 * each staged loader starts again from step 0. Progress is kept in the static saveData array and a
 * single record in the device record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.GameMIDlet;

public final class Game extends Canvas implements Runnable {
    /**
     * Record store name that both saveProgress and readRecord use; only record 1 of it is ever
     * read or written.
     */
    private static String saveName = "JTW.sav";
    /**
     * Layout: [0..4] sprite 1 flags, actionIds[0], tileX, tileY and facing; [5..8] sprite 2 flags,
     * tileX, tileY and facing; [9..14] sprite 3 flags, tileX, tileY, facing, bits and stateCode;
     * [15..44] sprite 3 frameIndices as 10 rows of 3, or saveData[15] == -2 for none. 15 + 30 = 45
     * entries.
     */
    public static int[] saveData = new int[45];
    /**
     * Set true when the last save was taken at a stage start, with positions stored as -1. The
     * level loader restores sprite state from saveData only when this is false.
     */
    public static boolean progressValid = true;
    /**
     * Set true only after loadProgress has read a complete record.
     */
    public static boolean saveLoaded = false;
    public static ResourcePack resources;
    private static EventQueue events;
    /**
     * Level number used to build map and tile file names; it is always derived from
     * LevelTable.levelIds[stageIndex].
     */
    public static int currentLevel = 1;
    /**
     * Position in LevelTable.levelIds; this is what gets saved, and currentLevel is recomputed
     * from it.
     */
    private static int stageIndex = 0;
    public World world;
    /**
     * Starts true, as SoundManager.soundEnabled does, for the menu loader that runs before any
     * level load has stored the setting.
     */
    private boolean soundWasOn = true;
    public static GameSession gameState;
    public static TextRenderer textRenderer;
    /**
     * Screen that the menu loading screen (1) switches to when it finishes at step 50.
     */
    public static int nextScreen;
    /**
     * Current screen number; paint, run and the key handlers all switch on it.
     */
    public static int screenId;
    public static int prevScreenId;
    public static boolean linksEnabled;
    /**
     * Counts painted frames since the last changeState; the staged loaders and timers read it as
     * their step number.
     */
    private static int frameCounter;
    public static Graphics graphics;
    private static String pressKeyText = "\u63095\u952e\u7ee7\u7eed";
    private static Image introImage;
    public static Image logo;
    private static Image splash;
    public static Random random;
    /**
     * 16 px by 11 columns = 176 and 17 px by 12 rows = 204, so the mask cells tile the whole
     * 176x204 play area.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Number of mask cells currently set to 1, from 0 to 132.
     */
    private static int filledCells;
    // Screen transition mask: 11 columns by 12 rows
    private static byte[] maskCells;
    /**
     * 1 means cells are being covered and 0 means they are being uncovered; changeState(16) starts
     * at 1.
     */
    private static int transitionPhase;
    public static boolean cheatActive;
    /**
     * Number of keys of cheatCode matched so far in a row.
     */
    private static int cheatIndex;
    // Key sequence that toggles the cheat
    private static int[] cheatCode = {42, 35, 51, 54, 54, 55, 50, 56, 55, 35};

    /**
     * Sets up the canvas and shared helpers, loads the first resource pack, config and the two
     * title images, and starts at screen 18. Any failure during loading is swallowed, which leaves
     * whatever had been set up so far in place.
     */
    public Game() {
        this.setFullScreenMode(true);
        random = new Random(System.currentTimeMillis());
        frameCounter = 0;
        screenId = 18;
        events = new EventQueue(this);
        textRenderer = new TextRenderer();
        clearSaveData();
        try {
            resources = new ResourcePack("a");
            loadConfig();
            logo = Image.createImage("/logo.png");
            splash = Image.createImage("/splash.png");
            textRenderer.setColors(16774400, 2558001);
            resources.setBatchSize(1);
            resources.loadData();
            resources.computeBounds();
            System.gc();
            Thread.sleep(50L);
            changeState(18);
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Asks the MIDlet to destroy itself unconditionally; exceptions are only printed.
     */
    public static void exitApp() {
        try {
            GameMIDlet.instance.destroyApp(true);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Acts on the low 22 bits of the event type (4194303 is 2^22 - 1), so higher flag bits do not
     * affect which case matches. 32768 leads to screen 14, which advances the stage, and 65536
     * leads to the game-over scene; any other type is ignored here.
     */
    public static void dispatchEvent(GameEvent event) {
        switch (event.typeFlags & 4194303) {
            case 16384:
                // Indexed by currentLevel - 1, so level 1 uses entry 0; an entry of -1 means no
                // sound is played.
                if (LevelTable.downIndex[currentLevel - 1] != -1) {
                    try {
                        AppContext.INSTANCE.playSound(LevelTable.downIndex[currentLevel - 1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 32768:
                changeState(14);
                break;
            case 65536:
                changeState(13);
        }

    }

    /**
     * Loads a level one step per even frame while screen 9 is shown. paint calls this once per
     * frame and frameCounter then advances, so each case runs exactly once, and odd frames only
     * draw the loading bar. Step 66 ends the load by switching to gameplay screen 10; exceptions
     * abort only the current step.
     */
    private void loadStage() {
        try {
            if ((frameCounter & 1) == 0) {
                (new StringBuffer()).append(frameCounter).append(" Begin: ").toString();
            }

            // The label lets the nested loops in step 22 leave the whole switch at once.
            loading:
            switch (frameCounter) {
                // Frees the previous level first. Sound is switched off for the load and the old
                // setting is kept in soundWasOn; step 66 puts it back.
                case 2:
                    try {
                        SoundManager.stopAll();
                        this.releaseResources();
                        this.soundWasOn = SoundManager.soundEnabled;
                        SoundManager.soundEnabled = false;
                    } catch (Exception e) {
                    }
                    break;
                case 4:
                    Utils.createBuffer();
                    break;
                case 6:
                    LevelTable.initStages();
                    this.world = new World();
                    break;
                // Map file name is "/" + level + "_0.map", for example "/3_0.map" for level 3.
                case 10:
                    MapRegistry.reset();
                    this.world.world.map.loadMap((new StringBuffer()).append("/").append(currentLevel).append("_0.map").toString());
                    System.gc();
                    break;
                case 12:
                    this.world.camera.loadSprites();
                    break;
                // Needs the map and sprites from steps 10 and 12. When the save was taken
                // mid-stage (progressValid false), the three sprites are placed back from saveData
                // using the layout described on that field.
                case 16: {
                    World current = this.world;
                    if (!progressValid) {
                        Sprite first;
                        if ((first = MapRegistry.findSprite(1)) != null) {
                            first.flags = saveData[0];
                            if ((first.flags & 1) != 0) {
                                MapRegistry.active = first;
                            }
                            // Zero in slot 1 means no actionIds value was saved, so the array is left
                            // untouched.
                            if (saveData[1] != 0) {
                                first.actionIds = new int[]{saveData[1]};
                            }
                            current.world.map.placeSprite(first, saveData[2], saveData[3]);
                            first.facingDirection = (byte) saveData[4];
                        }

                        Sprite second;
                        if ((second = MapRegistry.findSprite(2)) != null) {
                            second.flags = saveData[5];
                            if ((second.flags & 1) != 0) {
                                MapRegistry.active = second;
                            }
                            current.world.map.placeSprite(second, saveData[6], saveData[7]);
                            second.facingDirection = (byte) saveData[8];
                        }

                        Sprite third;
                        if ((third = MapRegistry.findSprite(3)) != null) {
                            third.flags = saveData[9];
                            if ((third.flags & 1) != 0) {
                                MapRegistry.active = third;
                            }
                            current.world.map.placeSprite(third, saveData[10], saveData[11]);
                            third.facingDirection = (byte) saveData[12];
                            third.bits = saveData[13];
                            third.stateCode = saveData[14];
                            // -2 in slot 15 means the sprite had no frame table when saved, so the
                            // table is cleared rather than rebuilt from slots 15..44.
                            if (saveData[15] == -2) {
                                third.frameIndices = null;
                            } else {
                                third.frameIndices = new int[10][3];
                                for (int row = 0; row < 10; ++row) {
                                    for (int col = 0; col < 3; ++col) {
                                        third.frameIndices[row][col] = saveData[15 + row * 3 + col];
                                    }
                                }
                            }
                            third.applyFrames();
                        }
                    }

                    // MapRegistry.active must be set by now, from the map or from a restored flag
                    // with bit 1 set, or the centering below throws and the step is aborted.
                    current.camera.initMap();
                    current.camera.centerOn(MapRegistry.active.tileX, MapRegistry.active.tileY);
                    current.camera.setFocusLayer(MapRegistry.active.layer);
                    current.camera.setViewLayer(MapRegistry.active.layer);
                    AssetCache.clear();
                    // Sets a 48-px box for both axes: x from 64 to 112 and y from 78 to 126.
                    current.leftMargin = 64;
                    current.rightMargin = current.leftMargin + 48;
                    current.topMargin = 78;
                    current.bottomMargin = current.topMargin + 48;
                    System.gc();
                    break;
                }
                case 18:
                    // Tile image name comes from a header byte of the level's map, for example
                    // "/t" + 2 + ".png" when that byte is 2.
                    this.world.camera.tiles = Image.createImage((new StringBuffer()).append("/t").append(Utils.readHeaderByte((new StringBuffer()).append("/").append(currentLevel).append("_0.map").toString())).append(".png").toString());
                    break;
                case 20:
                    AppContext.INSTANCE.loadApp("/jtwgvm.app");
                    break;
                case 22: {
                    // Release at most 16 item images per frame
                    int released = 0;
                    for (int i = 0; i < MapRegistry.sprites.length; ++i) {
                        if (MapRegistry.sprites[i] != null && MapRegistry.sprites[i].items != null) {
                            for (int j = 0; j < MapRegistry.sprites[i].items.length; ++j) {
                                if (MapRegistry.sprites[i].items[j] != null) {
                                    AppContext.INSTANCE.releaseImage(MapRegistry.sprites[i].items[j].bits);
                                    if (++released >= 16) {
                                        // Leaves the whole switch, so the step ends after the 16th
                                        // image.
                                        break loading;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 24:
                    // Indexed by currentLevel directly, unlike downIndex above, which uses
                    // currentLevel - 1.
                    for (int i = 0; i < LevelTable.cardIds[currentLevel].length; ++i) {
                        resources.getTile(LevelTable.cardIds[currentLevel][i]);
                    }

                    Sprite.capturedMarker = resources.getTile(139);
                    Sprite.alertMarker = resources.getTile(185);
                    break;
                case 32:
                    (gameState = new GameSession(this)).init();
                    break;
                case 34:
                    GameSession.loadSpriteTable(true);
                    break;
                case 36:
                    // Level 12 does not load the battle cursor image.
                    if (currentLevel != 12) {
                        BattleScene.cursor = resources.getTile(138);
                    }
                    break;
                case 38:
                    // Reads the requested pack entries, their images split into ten batches;
                    // steps 40 through 58 then build one batch per even frame.
                    resources.setBatchSize(10);
                    resources.loadData();
                    break;
                case 40:
                case 42:
                case 44:
                case 46:
                case 48:
                case 50:
                case 52:
                case 54:
                case 56:
                case 58:
                    resources.computeBounds();
                    break;
                case 62:
                    MusicPlayer.instance.stop();
                    break;
                case 64:
                    loadConfig();
                    break;
                // Final step; the loading bar total of 68 is just past it.
                case 66:
                    SoundManager.soundEnabled = this.soundWasOn;
                    this.world.loadLevel(currentLevel);
                    changeState(10);
            }

            if ((frameCounter & 1) == 0) {
                (new StringBuffer()).append(frameCounter).append(" End: ").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * Drops references to the map arrays, app, music, resource pack, scene state, config strings
     * and title images so they can be garbage collected before the next load. Anything cleared
     * here must be rebuilt before use: the loaders reload the logo, the map and the config
     * strings.
     */
    private void releaseResources() {
        if (this.world != null && this.world.camera != null) {
            this.world.camera.releaseResources();
        }

        if (this.world != null && this.world.world != null && this.world.world.map != null) {
            TileLayer map = this.world.world.map;
            map.tiles = null;
            map.tileFlags = null;
            map.blockCounts = null;
            map.chainLinks = null;
            map.cellHeads = null;
            map.enterArgs = null;
            TileLayer.chainNext = null;
            TileLayer.patrolXs = null;
            TileLayer.patrolYs = null;
        }

        if (AppContext.INSTANCE != null) {
            AppContext.INSTANCE.reset();
        }

        if (MusicPlayer.instance != null) {
            MusicPlayer.instance.release();
        }

        SoundManager.pause();
        if (resources != null) {
            resources.clear();
        }

        // These config strings are read back by loadConfig at the end of each loader (step 64 of
        // level loading, step 48 of menu loading).
        this.world = null;
        gameState = null;
        logo = null;
        splash = null;
        GameSession.deviceVendor = null;
        GameSession.deviceModel = null;
        GameSession.deviceFirmware = null;
        GameSession.deviceProfile = null;
        GameSession.storageName = null;
        GameSession.storageVersion = null;
        GameSession.networkType = null;
        GameSession.languageCode = null;
        GameSession.regionCode = null;
        GameSession.buildTag = null;
        GameSession.buildDate = null;
        GameSession.buildOwner = null;
        GameSession.appId = null;
        GameSession.appName = null;
        GameSession.appChannel = null;
        GameSession.hostName = null;
        GameSession.hostPort = null;
        GameSession.hostPath = null;
        GameSession.shopUrl = null;
        GameSession.supportUrl = null;
        GameSession.contactUrl = null;
        GameSession.legalText = null;
        GameSession.aboutText = null;
        GameSession.controlsHelpText = null;
        pressKeyText = null;
        LevelTable.characterNames[0] = null;
        LevelTable.characterNames[4] = null;
        LevelTable.characterNames[7] = null;
        LevelTable.characterNames[8] = null;
        LevelTable.characterNames[9] = null;
        LevelTable.characterNames[10] = null;
        LevelTable.characterNames[12] = null;
        LevelTable.characterNames[23] = null;
        LevelTable.characterNames[24] = null;
        LevelTable.characterNames[13] = null;
    }

    /**
     * Clears the 176x204 area and draws a 2-px bar at y = 182 whose right end runs from x = 10 to
     * 166. For frameCounter 34 of 68: 10 + 156 * 34 / 68 = 88.
     */
    private static void drawLoadingBar(int totalFrames) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        int barEnd = 10 + (176 - 10 - 10) * frameCounter / totalFrames;
        graphics.setColor(16777215);
        graphics.fillRect(10, 172 + 10, barEnd - 10, 2);
    }

    /**
     * Records the previous screen, restarts frameCounter and, for scene screens, builds a new
     * scene object on gameState, which must already exist for those screens. Screens 9, 10 and 14
     * create no scene; they are driven directly by paint.
     */
    public static void changeState(int state) {
        frameCounter = 0;
        prevScreenId = screenId;
        screenId = state;
        switch (state) {
            case 3:
                gameState.currentScreen = new TitleScene(gameState);
                break;
            case 4:
                gameState.currentScreen = new IntroScene(gameState);
                // Intro music and the prerendered background are set up only when coming from the
                // title (3) or the menu loader (1).
                if (prevScreenId == 3 || prevScreenId == 1) {
                    SoundManager.playMusic(3, 1);
                    GameSession.paintBackground(Utils.bufferGraphics, 176);
                    gameState.host.world.camera.drawTiles(0, 0, 21, 25);
                }
                break;
            case 5:
                gameState.currentScreen = new MenuScene(gameState);
                break;
            case 6:
                gameState.currentScreen = new ShopScene(gameState);
                break;
            case 7:
                gameState.currentScreen = new StageScene(gameState);
            // Screen 7 deliberately falls through to this break after building its scene.
            case 9:
            case 10:
            case 14:
            default:
                break;
            case 8:
                gameState.currentScreen = new EndingScene(gameState);
                break;
            case 11:
                gameState.currentScreen = new HelpScene(gameState);
                break;
            case 12:
                gameState.currentScreen = new BattleScene(gameState);
                break;
            case 13:
                gameState.currentScreen = new GameOverScene(gameState);
                break;
            case 15:
                linksEnabled = false;
                gameState.currentScreen = new OptionsScene(gameState);
                break;
            case 16:
                // Coming back from screen 11 keeps the existing mask and phase, so an interrupted
                // transition carries on where it stopped.
                if (prevScreenId != 11) {
                    if (maskCells == null) {
                        maskCells = new byte[132];
                    }

                    for (int i = 0; i < maskCells.length; ++i) {
                        maskCells[i] = 0;
                    }

                    filledCells = 0;
                    transitionPhase = 1;
                    cellWidth = 16;
                    cellHeight = 17;
                }
                break;
            case 17:
                gameState.currentScreen = new CreditsScene(gameState);
                break;
            case 19:
                linksEnabled = true;
                OptionsScene.mode = -1;
                gameState.currentScreen = new OptionsScene(gameState);
        }

    }

    /**
     * Reads the "/system" resource as a fixed sequence of UTF strings, so the order of the reads
     * must match the file exactly. Two strings are read and discarded only to skip past them. On
     * any failure the remaining fields keep their old values, which may be null after
     * releaseResources.
     */
    private static void loadConfig() {
        DataInputStream in = null;

        try {
            in = new DataInputStream("/system".getClass().getResourceAsStream("/system"));
            GameSession.deviceVendor = in.readUTF();
            GameSession.deviceModel = in.readUTF();
            GameSession.deviceFirmware = in.readUTF();
            GameSession.deviceProfile = in.readUTF();
            // The four device fields are stored upper-cased.
            GameSession.deviceVendor = GameSession.deviceVendor.toUpperCase();
            GameSession.deviceModel = GameSession.deviceModel.toUpperCase();
            GameSession.deviceFirmware = GameSession.deviceFirmware.toUpperCase();
            GameSession.deviceProfile = GameSession.deviceProfile.toUpperCase();
            GameSession.storageName = in.readUTF();
            GameSession.storageVersion = in.readUTF();
            GameSession.networkType = in.readUTF();
            GameSession.languageCode = in.readUTF();
            GameSession.regionCode = in.readUTF();
            GameSession.buildTag = in.readUTF();
            GameSession.buildDate = in.readUTF();
            GameSession.buildOwner = in.readUTF();
            GameSession.appId = in.readUTF();
            GameSession.appName = in.readUTF();
            GameSession.appChannel = in.readUTF();
            // Value skipped to keep the reads aligned.
            in.readUTF();
            GameSession.hostName = in.readUTF();
            GameSession.hostPort = in.readUTF();
            GameSession.hostPath = in.readUTF();
            GameSession.shopUrl = in.readUTF();
            GameSession.supportUrl = in.readUTF();
            GameSession.contactUrl = in.readUTF();
            GameSession.legalText = in.readUTF();
            GameSession.aboutText = in.readUTF();
            GameSession.aboutText = "^Journey To The West^^^Version *^Acme Games^Copyright(c) 2008";
            // '*' marks where the version goes
            int versionPos = GameSession.aboutText.indexOf(42);
            // Replaces the '*' with appVersion, so "Version *" becomes "Version " followed by that
            // version.
            GameSession.aboutText = (new StringBuffer()).append(GameSession.aboutText.substring(0, versionPos)).append(GameSession.appVersion).append(GameSession.aboutText.substring(versionPos + 1)).toString();
            GameSession.controlsHelpText = in.readUTF();
            GameSession.controlsHelpText = "Switch the character among of Mickey, Donald and Goofy, to use their own ability to complete the levels.^^Control^Move:Navigation Keys or 2,4,6,8^Switch:1,3^Attack:OK/5^Dialog & Unlock:OK/5^Qianli Eye:Right soft key^Transforming Ball:Right soft key^Pause:Left soft key";
            pressKeyText = in.readUTF();
            in.readUTF();
            LevelTable.characterNames[0] = in.readUTF();
            LevelTable.characterNames[4] = in.readUTF();
            LevelTable.characterNames[7] = in.readUTF();
            LevelTable.characterNames[8] = in.readUTF();
            LevelTable.characterNames[9] = in.readUTF();
            LevelTable.characterNames[10] = in.readUTF();
            LevelTable.characterNames[12] = in.readUTF();
            LevelTable.characterNames[23] = in.readUTF();
            LevelTable.characterNames[24] = in.readUTF();
            LevelTable.characterNames[13] = in.readUTF();
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws one frame for the current screen, and for screens 1, 9, 14 and 16 also advances their
     * logic. The frame is framed by black bars and the screen is drawn at offset (16, 2) in a
     * 176x204 area. graphics is only valid during this call and is set to null at the end.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        // Black top strip, 2 px high across the full 208-px width, and left strip, 16 px wide.
        graphics.fillRect(0, 0, 176 + 16 + 16, 2);
        graphics.fillRect(0, 0, 16, 176 + 16 + 16);
        // From here on, screen code draws with (0, 0) at the top-left of the 176x204 area.
        graphics.translate(16, 2);
        switch (screenId) {
            case 0:
                if (introImage == null) {
                    try {
                        introImage = Image.createImage("/enorbus.png");
                    } catch (Exception e) {
                    }

                    g.setClip(0, 0, 176, 204);
                }

                g.setColor(16777215);
                g.fillRect(0, 0, 176, 204);
                g.drawImage(introImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                // Leaves the intro after 80 frames, about 4 s at the 50 ms tick, or on tap action
                // 1.
                if (frameCounter > 80 || KeyState.tapAction == 1) {
                    introImage = null;

                    try {
                        System.gc();
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }

                    changeState(2);
                    // Cleared after the state change so the same tap does not also skip the splash
                    // screen.
                    KeyState.tapAction = 0;
                }
                break;
            case 1:
                // Menu loader; it works like loadStage but with a 52-frame bar, loads map 0, and
                // ends at step 50.
                drawLoadingBar(52);

                try {
                    if ((frameCounter & 1) == 0) {
                        (new StringBuffer()).append(frameCounter).append(" Begin: ").toString();
                    }

                    switch (frameCounter) {
                        case 2:
                            SoundManager.stopAll();
                            this.releaseResources();
                            logo = Image.createImage("/logo.png");
                            break;
                        case 4:
                            Utils.createBuffer();
                            break;
                        case 8:
                            this.world = new World();
                            this.world.world.map.loadMap("/0_0.map");
                            break;
                        case 10:
                            this.world.camera.initMap();
                            break;
                        case 12:
                            this.world.camera.tiles = Image.createImage((new StringBuffer()).append("/t").append(Utils.readHeaderByte("/0_0.map")).append(".png").toString());
                            break;
                        case 26:
                            this.world.camera.loadSprites();
                            break;
                        case 30:
                            (gameState = new GameSession(this)).init();
                            break;
                        case 32:
                            GameSession.loadSpriteTable(false);
                            break;
                        case 34:
                            GameSession.cursorImage = resources.getTile(297);
                            break;
                        // Falls through on purpose, so the first of five image batches is built in
                        // the same frame the pack entries are read.
                        case 36:
                            resources.setBatchSize(5);
                            resources.loadData();
                        case 38:
                        case 40:
                        case 42:
                        case 44:
                        case 46:
                            resources.computeBounds();
                            break;
                        case 48:
                            loadConfig();
                            break;
                        // Loads the saved stage, if any, before leaving for nextScreen.
                        case 50:
                            loadProgress();
                            changeState(nextScreen);
                    }

                    if ((frameCounter & 1) == 0) {
                        (new StringBuffer()).append(frameCounter).append(" End: ").toString();
                    }

                    System.gc();
                } catch (Exception e) {
                }

                // Runs every frame of this screen and puts back the sound setting saved by the
                // level loader.
                SoundManager.soundEnabled = this.soundWasOn;
                break;
            case 2:
                g.drawImage(splash, (176 - splash.getWidth()) / 2, 0, 0);
                g.drawImage(logo, 88, 10, Graphics.TOP | Graphics.HCENTER);
                // Text is shown for 10 frames out of every 20, so it blinks about once a second.
                if (frameCounter % 20 < 10) {
                    textRenderer.drawOutlinedString(g, pressKeyText, 88, 144, 17);
                }

                // nextScreen is set after changeState(1) but in the same frame, well before loader
                // step 50 reads it.
                if (KeyState.tapAction == 1) {
                    changeState(1);
                    nextScreen = 3;
                    KeyState.tapAction = 0;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
            case 19:
                gameState.paint(g);
                if (screenId == 12) {
                    SoundManager.update();
                }
                break;
            case 9:
                // Level loader; the bar spans 68 frames.
                drawLoadingBar(68);
                this.loadStage();
                break;
            case 10:
                // With the cheat on, held action 7 (key 0 in toAction) queues an event and resets
                // the world mode; heldAction is cleared so it fires only once per press.
                if (KeyState.heldAction == 7 && cheatActive) {
                    EventQueue.enqueue(new GameEvent(16809984, 0, 0, 0));
                    KeyState.heldAction = 0;
                    this.world.mode = 0;
                }

                // Order matters: update can queue events, they are handled next, and the view is
                // then drawn from the result.
                this.world.update();
                events.processAll();
                this.world.updateView();
                if (KeyState.tapAction == 19) {
                    changeState(11);
                    KeyState.tapAction = 0;
                } else {
                    SoundManager.update();
                }
                break;
            case 14:
                // Starts the next stage: the stage index moves on, currentLevel is recomputed and
                // a stage-start save is written before loading. After the last entry of levelIds,
                // the game goes instead through menu loading to screen 4.
                changeState(9);
                if (screenId != 14) {
                    if (stageIndex < LevelTable.levelIds.length - 1) {
                        ++stageIndex;
                        currentLevel = LevelTable.levelIds[stageIndex];
                        saveProgress(true);
                    } else {
                        nextScreen = 4;
                        changeState(1);
                    }
                }
                break;
            case 16:
                this.updateBoard();
                this.world.updateView();
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(0);

                // Cell index is col + row * 11; for example col 3, row 2 is index 25, filled at x
                // = 48, y = 34.
                for (int row = 0; row < 12; ++row) {
                    for (int col = 0; col < 11; ++col) {
                        if (maskCells[col + row * 11] != 0) {
                            graphics.fillRect(col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                        }
                    }
                }
                break;
            case 18:
                try {
                    System.gc();
                    Thread.sleep(50L);
                    changeState(0);
                } catch (Exception e) {
                }
        }

        // Counts this frame. The translation is then undone to draw the right strip at x = 192 and
        // the bottom strip at y = 206, completing a 208x208 frame.
        ++frameCounter;
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setColor(0);
        graphics.fillRect(192, 0, 16, 176 + 16 + 16);
        graphics.fillRect(0, 206, 176 + 16 + 16, 2);
        graphics = null;
    }

    /**
     * Runs one frame of the screen transition. In phase 1 up to 23 cells per frame turn black
     * until all 132 are covered. The pending camera effects are then queued and applied while the
     * screen is hidden, and phase 0 clears up to 23 cells per frame. Once none are left, the game
     * returns to gameplay screen 10.
     */
    private void updateBoard() {
        switch (transitionPhase) {
            case 0:
                // Uncover random cells; leave the transition once all are clear
                for (int step = 0; step < 23; ++step) {
                    boolean changed = false;

                    for (int row = 0; row < 12; ++row) {
                        for (int col = 0; col < 11; ++col) {
                            // Each remaining cell is picked with chance 1/filledCells in scan
                            // order, and at most one cell changes per step, so a step can change
                            // nothing. With one cell left, randomRange(1, 1) is always 1 and it
                            // clears.
                            if (maskCells[col + row * 11] != 0 && randomRange(1, filledCells) == 1) {
                                maskCells[col + row * 11] = 0;
                                --filledCells;
                                changed = true;
                                break;
                            }
                        }

                        if (changed) {
                            break;
                        }
                    }
                }

                if (filledCells == 0) {
                    changeState(10);
                }
                break;
            case 1:
                // Cover random cells; once all are covered, apply the pending effects
                int remaining = 132 - filledCells;

                for (int step = 0; step < 23; ++step) {
                    boolean changed = false;

                    for (int row = 0; row < 12; ++row) {
                        for (int col = 0; col < 11; ++col) {
                            if (maskCells[col + row * 11] == 0 && randomRange(1, remaining) == 1) {
                                maskCells[col + row * 11] = 1;
                                ++filledCells;
                                --remaining;
                                changed = true;
                                break;
                            }
                        }

                        if (changed) {
                            break;
                        }
                    }
                }

                // Each nonzero effect argument queues an event with code 7, 8 or 9. A second event
                // is also queued when the matching sprite id (1, 2 or 3) is the active one.
                if (remaining == 0) {
                    if (this.world.camera.effectArg1 != 0) {
                        EventQueue.enqueue(new GameEvent(-2146435072, 7, 0, this.world.camera.effectArg1));
                        if (MapRegistry.active.id == 1) {
                            EventQueue.enqueue(new GameEvent(134742016, this.world.camera.effectArg1, 0, 0));
                        }
                    }

                    if (this.world.camera.effectArg2 != 0) {
                        EventQueue.enqueue(new GameEvent(-2146435072, 8, 0, this.world.camera.effectArg2));
                        if (MapRegistry.active.id == 2) {
                            EventQueue.enqueue(new GameEvent(134742016, this.world.camera.effectArg2, 0, 0));
                        }
                    }

                    if (this.world.camera.effectArg3 != 0) {
                        EventQueue.enqueue(new GameEvent(-2146435072, 9, 0, this.world.camera.effectArg3));
                        if (MapRegistry.active.id == 3) {
                            EventQueue.enqueue(new GameEvent(134742016, this.world.camera.effectArg3, 0, 0));
                        }
                    }

                    events.processAll();
                    this.world.update();
                    // Switching to phase 0 now starts uncovering on the next frame, over the
                    // updated world.
                    Utils.bufferReady = true;
                    transitionPhase = 0;
                }
        }

    }

    /**
     * Clears any pending tap and the hold count. Scene screens pass the key to gameState; play
     * screens record it as the held action. During the transition screen 16, keys do nothing
     * beyond this reset.
     */
    public final void keyPressed(int keyCode) {
        KeyState.tapAction = 0;
        KeyState.holdTicks = 0;

        if (screenId == 16) {
            return;
        }

        if (screenId == 4 || screenId == 11 || screenId == 12 || screenId == 3 || screenId == 5 || screenId == 6 || screenId == 19 || screenId == 8 || screenId == 7 || screenId == 15 || screenId == 17 || screenId == 13) {
            gameState.handleKey(keyCode);
        } else {
            KeyState.heldAction = this.toAction(keyCode);
        }

    }

    /**
     * A tap is recorded on release, not on press, and only on non-scene screens; scene screens get
     * the release through translateKey.
     */
    public final void keyReleased(int keyCode) {
        KeyState.heldAction = 0;

        if (screenId == 16) {
            return;
        }

        if (screenId == 4 || screenId == 11 || screenId == 12 || screenId == 3 || screenId == 5 || screenId == 6 || screenId == 8 || screenId == 7 || screenId == 19 || screenId == 15 || screenId == 17 || screenId == 13) {
            gameState.translateKey(keyCode);
            KeyState.holdTicks = 0;
        } else {
            KeyState.tapAction = this.toAction(keyCode);
        }
    }

    /**
     * Game loop, one tick about every 50 ms: holdTicks counts ticks while a key is held, and scene
     * screens update before the repaint. serviceRepaints blocks until paint has run, so logic and
     * drawing stay in step. Any exception other than an interrupted sleep ends the loop.
     */
    public final void run() {
        try {
            while (true) {
                long start = System.currentTimeMillis();
                if (KeyState.heldAction != 0) {
                    ++KeyState.holdTicks;
                }

                switch (screenId) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                        gameState.onShow();
                        break;
                    default:
                        break;
                }

                this.repaint();
                this.serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                // Sleeps only for what remains of the 50 ms; a slow frame is not made up.
                if (elapsed < 50L) {
                    try {
                        Thread.sleep(50L - elapsed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the canvas is hidden, all sound stops, and gameplay or a running transition switches to
     * screen 11, whose scene is HelpScene.
     */
    protected final void hideNotify() {
        SoundManager.stopAll();
        if (screenId == 10 || screenId == 16) {
            changeState(11);
        }

    }

    /**
     * Resumes the paused music only if sound is on; soundReady is set in every case.
     */
    protected final void showNotify() {
        if (SoundManager.soundEnabled) {
            SoundManager.playMusic(SoundManager.pausedMidi, 1);
        }

        GameSession.soundReady = true;
    }

    /**
     * Copies the three sprites into saveData using the layout described on that field, then writes
     * the whole save as record 1. With atStageStart, positions and facing are stored as -1, and
     * sprite 3's bits, state and frame table are not written. Failures in the record store are
     * swallowed.
     */
    public static void saveProgress(boolean atStageStart) {
        progressValid = atStageStart;
        Sprite first;
        if ((first = MapRegistry.findSprite(1)) != null) {
            saveData[0] = first.flags;
            if (first.actionIds != null) {
                saveData[1] = first.actionIds[0];
            } else {
                saveData[1] = 0;
            }

            if (atStageStart) {
                saveData[2] = -1;
                saveData[3] = -1;
                saveData[4] = -1;
            } else {
                saveData[2] = first.tileX;
                saveData[3] = first.tileY;
                saveData[4] = first.facingDirection;
            }
        }

        Sprite second;
        if ((second = MapRegistry.findSprite(2)) != null) {
            saveData[5] = second.flags;
            if (atStageStart) {
                saveData[6] = -1;
                saveData[7] = -1;
                saveData[8] = -1;
            } else {
                saveData[6] = second.tileX;
                saveData[7] = second.tileY;
                saveData[8] = second.facingDirection;
            }
        }

        Sprite third;
        if ((third = MapRegistry.findSprite(3)) != null) {
            saveData[9] = third.flags;
            if (atStageStart) {
                saveData[10] = -1;
                saveData[11] = -1;
                saveData[12] = -1;
            } else {
                saveData[10] = third.tileX;
                saveData[11] = third.tileY;
                saveData[12] = third.facingDirection;
                saveData[13] = third.bits;
                saveData[14] = third.stateCode;
                // A missing table, or a first entry of -2, is saved as the -2 marker in slot 15.
                if (third.frameIndices == null || third.frameIndices[0][0] == -2) {
                    saveData[15] = -2;
                } else {
                    for (int row = 0; row < 10; ++row) {
                        if (third.frameIndices[row] != null) {
                            for (int col = 0; col < 3; ++col) {
                                saveData[15 + row * 3 + col] = third.frameIndices[row][col];
                            }
                        } else {
                            for (int col = 0; col < 3; ++col) {
                                saveData[15 + row * 3 + col] = -1;
                            }
                        }
                    }
                }
            }
        }

        DataOutputStream out = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // Record format: int stageIndex, boolean atStageStart, then 45 ints, which is 4 + 1 +
            // 180 = 185 bytes.
            out.writeInt(stageIndex);
            out.writeBoolean(atStageStart);

            for (int i = 0; i < saveData.length; ++i) {
                out.writeInt(saveData[i]);
            }

            byte[] record = bytes.toByteArray();
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore(saveName, true);
                // The first record added to a record store gets id 1, which is why later saves
                // overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            } catch (Exception e) {
            } finally {
                // If opening failed, store is null and the resulting exception is swallowed here.
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the record written by saveProgress in the same field order. If no record exists, it
     * returns with saveLoaded false and the current values unchanged. A short or bad record can
     * leave saveData partly overwritten.
     */
    private static void loadProgress() {
        saveLoaded = false;
        byte[] record;
        if ((record = readRecord(saveName)) == null) {
            return;
        }
        DataInputStream in = null;

        try {
            in = new DataInputStream(new ByteArrayInputStream(record));
            stageIndex = in.readInt();
            // stageIndex must be within LevelTable.levelIds, or this throws before progressValid
            // and saveData are read.
            currentLevel = LevelTable.levelIds[stageIndex];
            progressValid = in.readBoolean();

            for (int i = 0; i < saveData.length; ++i) {
                saveData[i] = in.readInt();
            }

            saveLoaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes back to the first stage, marks progress as a stage start and zeroes saveData. Nothing
     * is written to the record store here.
     */
    public static void resetProgress() {
        progressValid = true;
        stageIndex = 0;
        currentLevel = LevelTable.levelIds[stageIndex];
        clearSaveData();
    }

    /**
     * Returns record 1 of the named store, or null if the store does not exist or the read fails.
     * The store is opened without create, so reading never creates it.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;

        try {
            return (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Maps a key to an action number. The keypad codes for 0, 1, 3, 7, '*' and '#' are checked
     * first. Otherwise the Canvas game action decides: UP gives 3, LEFT 5, RIGHT 4, DOWN 6 and
     * FIRE 1. Anything else gives 0, meaning no action.
     */
    private int toAction(int keyCode) {
        switch (keyCode) {
            case -7:
                return 20;
            case -6:
                return 19;
            case KEY_POUND:
                return 17;
            case KEY_STAR:
                return 18;
            case KEY_NUM0:
                return 7;
            case KEY_NUM1:
                return 8;
            case KEY_NUM3:
                return 10;
            case KEY_NUM7:
                return 14;
            default:
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        return 3;
                    case LEFT:
                        return 5;
                    case RIGHT:
                        return 4;
                    case DOWN:
                        return 6;
                    case FIRE:
                        return 1;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Zeroes all 45 slots.
     */
    private static void clearSaveData() {
        for (int i = 0; i < saveData.length; ++i) {
            saveData[i] = 0;
        }

    }

    /**
     * Returns a value between the two bounds, both included, whichever order they are given in.
     * For example randomRange(1, 3) is abs(nextInt()) % 3 + 1, giving 1, 2 or 3.
     */
    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        } else {
            if (high < low) {
                int swap = low;
                low = high;
                high = swap;
            }

            return Math.abs(random.nextInt()) % (high - low + 1) + low;
        }
    }

    /**
     * Advances through cheatCode one matching key at a time, and entering the whole sequence
     * toggles cheatActive. A wrong key resets the count to zero without being tried as the first
     * key, so entering the sequence twice turns the cheat back off.
     */
    public static void checkCheat(int keyCode) {
        if (keyCode == cheatCode[cheatIndex]) {
            ++cheatIndex;
            if (cheatIndex >= cheatCode.length) {
                cheatIndex = 0;
                cheatActive = !cheatActive;
            }
        } else {
            cheatIndex = 0;
        }

    }
}
