/*
 * Runs a full-screen MIDP game canvas as a scene state machine. run() ticks at least every 50 ms,
 * updates menu screens and requests a repaint. paint() then does the per-scene work chosen by the
 * static scene field. setScene switches scenes, resets frameCounter and builds the matching menu
 * screen, while the two loaders spread resource setup over numbered frames behind a progress bar.
 * Sliding images and a random block wipe cover scene changes, progress is packed into saveData and
 * kept in a record store, and key events become action codes held in Settings.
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

/**
 * Most state is static, so helpers such as setScene and updateTransition can be called from other
 * classes without an instance; only gameState belongs to the canvas object.
 */
public final class JourneyCanvas extends Canvas implements Runnable {

	/**
	 * Record store that holds a single record, id 1, with the packed save written by saveProgress
	 * and read by loadProgress.
	 */
	private static final String SAVE_RECORD_NAME = "JTW.sav";

	/**
	 * Scene ids. The values 0, 2 and 4 have no constant here but are used as literal scenes in
	 * setScene, paint and the key handlers.
	 */
	private static final int SCENE_BUSY = 1;
	private static final int SCENE_SOUND_MENU = 3;
	private static final int SCENE_START_MENU = 5;
	private static final int SCENE_SETTINGS = 6;
	private static final int SCENE_TEXT_LIST = 7;
	private static final int SCENE_TEXT_SCROLL = 8;
	private static final int SCENE_LOADING = 9;
	public static final int SCENE_MAIN_GAME = 10;
	public static final int SCENE_PAUSE_MENU = 11;
	public static final int SCENE_DIALOG = 12;
	public static final int SCENE_GAME_OVER = 13;
	public static final int SCENE_CONGRATS = 14;
	public static final int SCENE_MENU_MODE = 15;
	public static final int SCENE_TRANSITION = 16;
	public static final int SCENE_OVERWRITE_PROMPT = 17;
	public static final int SCENE_BOOT = 18;
	public static final int SCENE_SPECIAL_MENU = 19;

	/**
	 * Save layout, 45 ints. 0-4 hold actor 1: flags, first action, tileX, tileY, direction.
	 * 5-8 hold actor 2: flags, tileX, tileY, direction. 9-14 hold actor 3: flags, tileX, tileY,
	 * direction, savedFlags, faction. 15-44 hold actor 3's 10x3 frame table row by row (15 + 30 = 45). A
	 * -2 at index 15 means actor 3 has no frame table.
	 */
	public static int[] saveData = new int[45];

	/**
	 * When true, loadStage skips restoring the three actors from saveData.
	 */
	public static boolean newGame = true;
	/**
	 * Set to true only after loadProgress has read the whole record.
	 */
	public static boolean saveLoaded = false;

	public static TileMapLoader resources;
	private static ActionDispatcher eventHandler;

	/**
	 * level is the stage id used in resource names such as "/<level>_0.map"; it is looked up from
	 * StageConfig.levelIds at levelIndex, and levelIndex is what the save stores.
	 */
	public static int level = 1;
	private static int levelIndex = 0;

	public GameEngine gameState;
	public static MenuScreen3 screen;
	public static BitmapFont textRenderer;

	/**
	 * transitionScene is where the busy loader goes once it finishes; transitionNextScene is
	 * entered once the slide-in covers the screen.
	 */
	private static int transitionScene;
	private static int transitionNextScene;
	/**
	 * transitionActive is true while images slide in; transitionDone makes updateTransition return
	 * at once after the slide-out has left the screen.
	 */
	private static boolean transitionActive;
	private static AnimationPlayer[] transitionImages;
	/**
	 * Left x of each of the two sliding images. They move 10 pixels per frame and are kept 230
	 * pixels apart.
	 */
	private static int[] transitionX;
	private static boolean transitionDone;

	/**
	 * Current scene id, read by paint, run and the key handlers to pick what each does.
	 */
	public static int scene;
	public static int previousScene;
	public static boolean bonusMode;

	/**
	 * Frames since the last setScene. paint increments it at the end of each call, and loader
	 * steps and timeouts are keyed to it.
	 */
	public static int frameCounter;
	/**
	 * Valid only during paint, which sets it and then nulls it. drawProgress, updateTransition and
	 * drawBlocks draw through it, so they must be called from paint.
	 */
	public static Graphics graphics;

	/**
	 * Text for the splash scene and the loaders; loadSystemInfo replaces both strings.
	 */
	private static String promptText = "\u63095\u952e\u7ee7\u7eed";
	private static String loadingText = "\u8bfb\u53d6\u4e2d...";

	private static Image introLogo;

	public static Image fontLarge;
	public static Image fontSmall;
	public static Image logoImage;
	private static Image splashImage;

	public static Random random;
	/**
	 * Block wipe state: a 15 by 20 grid of 16-pixel cells covering the 240 by 320 screen, the
	 * number of set cells, and gridPhase, which is 1 while filling and 0 while clearing.
	 */
	private static int cellWidth;
	private static int cellHeight;
	private static int filledCount;
	private static byte[] cellGrid;
	private static int gridPhase;

	public static boolean cheatActivated;
	/**
	 * Number of leading cheatCode entries matched so far.
	 */
	private static int cheatIndex;
	// Key codes that toggle the cheat flag when typed in order
	private static int[] cheatCode = new int[]{
			42,
			35,
			51,
			54,
			54,
			55,
			50,
			56,
			55,
			35
	};

	/**
	 * Loads fonts, images and the three frames used by transitions before any scene runs. Any
	 * failure is swallowed and leaves the later fields null. The canvas starts in SCENE_BOOT,
	 * whose paint step moves on to scene 0.
	 */
	public JourneyCanvas() {
		setFullScreenMode(true);
		random = new Random(System.currentTimeMillis());

		frameCounter = 0;
		scene = SCENE_BOOT;
		eventHandler = new ActionDispatcher(this);
		textRenderer = new BitmapFont();

		transitionImages = new AnimationPlayer[2];
		transitionImages[0] = null;
		transitionImages[1] = null;
		transitionX = new int[2];
		transitionDone = false;

		clearSaveData();

		try {
			resources = new TileMapLoader("a");
			loadSystemInfo();

			fontLarge = Image.createImage("/font_b.png");
			fontSmall = Image.createImage("/font_s.png");
			textRenderer.load("/font_s", fontSmall, 1);
			logoImage = Image.createImage("/logo.png");
			splashImage = Image.createImage("/splash.png");

			// Frames 146, 122 and 147 are the images updateTransition slides across the screen, so
			// they are fetched before any transition starts.
			resources.getFrame(146);
			resources.getFrame(122);
			resources.getFrame(147);
			resources.setBatchSize(1);
			resources.load();
			resources.computeBounds();

			System.gc();
			Thread.sleep(50L);

			setScene(SCENE_BOOT);
		} catch (Exception e) {
		}
	}

	/**
	 * Ends the application through the MIDlet's destroyApp, passing true.
	 */
	public static void exitGame() {
		try {
			GameMIDlet.instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the low 22 bits of the code choose the action. 16384 runs the current level's script,
	 * 32768 starts the level-complete scene and 65536 the game-over scene. Other codes are
	 * ignored.
	 */
	public static void dispatchEvent(Event event) {
		switch (event.code & 0x3fffff) {
		case 16384:
			// -1 in levelEventScripts means the level has no script.
			if (StageConfig.levelEventScripts[level - 1] != -1) {
				try {
					ScriptCommands.INSTANCE.execute(StageConfig.levelEventScripts[level - 1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 32768:
			setScene(SCENE_CONGRATS);
			break;
		case 65536:
			setScene(SCENE_GAME_OVER);
			break;
		}
	}

	/**
	 * Builds a level in steps, one for each matching frameCounter value, so the progress bar and
	 * transition are redrawn between heavy steps. paint calls it on every SCENE_LOADING frame
	 * after drawProgress(68). The last step runs at 66, and updateTransition enters
	 * SCENE_MAIN_GAME only once frameCounter reaches 68. Later steps depend on earlier ones; step
	 * 8, for example, uses the gameState made at step 6.
	 */
	private void loadStage() {
		try {
			if ((frameCounter & 1) == 0) {
				new StringBuffer().append(frameCounter).append(" Begin: ")
						.toString();
			}

			switch (frameCounter) {
			// Frees the previous level or the menu first, because releaseResources clears the
			// fonts and transition frames that are reloaded right after.
			case 2:
				MusicPlayer.stopAll();
				releaseResources();

				fontLarge = Image.createImage("/font_b.png");
				fontSmall = Image.createImage("/font_s.png");

				resources.getFrame(146);
				resources.getFrame(122);
				resources.getFrame(147);
				resources.setBatchSize(1);
				resources.load();
				resources.computeBounds();
				break;
			case 4:
				MapRenderer.createBuffer();
				break;
			case 6:
				StageConfig.initActions();
				gameState = new GameEngine();
				break;
			case 8: {
				// Each map file of the level gets its own layer, and layers with the same pattern
				// id share one tile image. Example: ids 5, 7, 5 load /t5.png and /t7.png, and the
				// third layer reuses the first image.
				for (int i = 0; i < MapRenderer.tileData.length; i++) {
					MapRenderer.tileData[i] = null;
				}
				int[] tileMapIds = new int[StageConfig.mapFiles[level].length];
				for (int tilePatternIdx = 0; tilePatternIdx < StageConfig.mapFiles[level]
						.length; tilePatternIdx++) {
					gameState.worldState.tileMap
							.load(StageConfig.mapFiles[level][tilePatternIdx]);

					gameState.camera.buildTileLayer(tilePatternIdx);

					int tilePatternId = MapRenderer
							.readResourceByte(StageConfig.mapFiles[level][tilePatternIdx]);

					int k;
					for (k = 0; k < tilePatternIdx; k++) {
						if (tilePatternId == tileMapIds[k]) {
							MapRenderer.tileImages[tilePatternIdx] = MapRenderer.tileImages[k];
							break;
						}
					}

					// k reaching tilePatternIdx means no earlier layer had this id, so a new image
					// is loaded.
					if (k == tilePatternIdx) {
						MapRenderer.tileImages[tilePatternIdx] = Image
								.createImage("/t" + tilePatternId + ".png");
					}
					tileMapIds[tilePatternIdx] = tilePatternId;
				}
				break;
			}
			case 10: {
				UnitController worldState = gameState.worldState;

				SpriteRegistry.clear();
				// The base map is loaded after the layer maps, so tileMap ends up holding it for
				// the rest of setup.
				worldState.tileMap.load("/" + level + "_0.map");
				System.gc();
				break;
			}
			case 12:
				gameState.camera.initObjects();
				break;
			case 16: {
				GameEngine engine = gameState;
				// When continuing a save, the three actors are restored from saveData. An actor
				// with flag bit 0 set becomes the focus; if several have it, the last one checked,
				// actor 3, wins. A saveData[1] of 0 means actor 1 gets no stored action.
				if (!newGame) {
					GameObject actor1;
					if ((actor1 = SpriteRegistry.get(1)) != null) {
						actor1.flags = saveData[0];
						if ((actor1.flags & 1) != 0) {
							SpriteRegistry.focusSprite = actor1;
						}
						if (saveData[1] != 0) {

							actor1.actions = new int[1];
							actor1.actions[0] = saveData[1];
						}
						engine.worldState.tileMap.moveActor(actor1,
								saveData[2], saveData[3]);
						actor1.direction = (byte) saveData[4];
					}

					GameObject actor2;
					if ((actor2 = SpriteRegistry.get(2)) != null) {
						actor2.flags = saveData[5];
						if ((actor2.flags & 1) != 0) {
							SpriteRegistry.focusSprite = actor2;
						}
						engine.worldState.tileMap.moveActor(actor2,
								saveData[6], saveData[7]);
						actor2.direction = (byte) saveData[8];
					}

					GameObject actor3;
					if ((actor3 = SpriteRegistry.get(3)) != null) {
						actor3.flags = saveData[9];
						if ((actor3.flags & 1) != 0) {
							SpriteRegistry.focusSprite = actor3;
						}
						engine.worldState.tileMap.moveActor(actor3,
								saveData[10], saveData[11]);
						actor3.direction = (byte) saveData[12];
						actor3.savedFlags = saveData[13];
						actor3.faction = saveData[14];
						// Rows are unpacked from index 15 + i*3 + j; for example, row 2, column 1
						// comes from index 22.
						if (saveData[15] == -2) {
							actor3.frameTable = null;
						} else {
							actor3.frameTable = new int[10][3];
							for (int i = 0; i < 10; i++) {
								for (int j = 0; j < 3; j++) {
									actor3.frameTable[i][j] = saveData[15 + i
											* 3 + j];
								}
							}
						}
						actor3.loadAnimations();
					}
				}

				// Camera setup needs a non-null focusSprite, set either during map setup or by the
				// restore above.
				engine.camera.initCamera();
				engine.camera.snapTo(SpriteRegistry.focusSprite.tileX,
						SpriteRegistry.focusSprite.tileY);
				engine.camera
						.setSpeedX(SpriteRegistry.focusSprite.moveSpeed);
				engine.camera
						.setSpeedY(SpriteRegistry.focusSprite.moveSpeed);
				StageController.setupGroups();
				StageController.resetTimers();

				// Fixed margins spanning 96 to 144 horizontally and 136 to 184 vertically.
				engine.marginLeft = 96;
				engine.marginRight = engine.marginLeft + 48;
				engine.marginTop = 136;
				engine.marginBottom = engine.marginTop + 48;

				System.gc();
				break;
			}
			case 18:
				gameState.camera.tilesetImage = Image
						.createImage("/t"
								+ MapRenderer.readResourceByte("/" + level
										+ "_0.map") + ".png");
				break;
			case 20:
				ScriptCommands.INSTANCE.load("/jtwgvm.app");
				break;
			case 22: {
				// Counts triggers whose script code has been read so far.
				int count = 0;
				for (int spriteIndex = 0; spriteIndex < SpriteRegistry.sprites.length; spriteIndex++) {
					if ((SpriteRegistry.sprites[spriteIndex] != null)
							&& (SpriteRegistry.sprites[spriteIndex].triggers != null)) {
						for (int itemIndex = 0; itemIndex < SpriteRegistry.sprites[spriteIndex].triggers.length; itemIndex++) {
							if (SpriteRegistry.sprites[spriteIndex].triggers[itemIndex] != null) {
								ScriptCommands.INSTANCE
										.readCode(SpriteRegistry.sprites[spriteIndex].triggers[itemIndex].script);
								count++;
								// Trigger codes are read for at most 115 triggers. The second check
								// below ends the outer sprite loop too.
								if (count >= 115) {
									break;
								}
							}
						}
					}
					if (count >= 115) {
						break;
					}
				}
				break;
			}
			case 24:
				// Fetches every frame this level lists, then the shared idle and walk frames.
				for (int i = 0; i < StageConfig.levelFrames[level].length; i++) {
					resources.getFrame(StageConfig.levelFrames[level][i]);
				}
				GameObject.idle = resources.getFrame(139);
				GameObject.walk = resources.getFrame(185);
				break;
			case 32:
				screen = new MenuScreen3(this);
				screen.loadSprites();
				break;
			case 34:
				MenuScreen3.initBorderFrames();
				break;
			case 36:
				MenuScreen3.bannerImage = resources.getFrame(297);
				DialogScreen.cursorAnim = resources.getFrame(138);
				break;
			case 38:
				// Batch size 10 here against 1 at step 2; bounds are then computed on each of the
				// ten even frames from 40 to 58.
				resources.setBatchSize(10);
				resources.load();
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
				CommandBuffer.instance.allocate();
				break;
			case 64:
				loadSystemInfo();
				break;
			case 66:
				// Runs after the camera was placed at step 16, so the zone lookup uses the final
				// camera position.
				gameState.loadLevel(level);

				MapRenderer.initAnimations();
				MapRenderer.findZoneAt(gameState.camera.cameraX,
						gameState.camera.cameraY);
				break;
			}

			if ((frameCounter & 1) == 0) {
				new StringBuffer().append(frameCounter).append(" End: ")
						.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
	}

	/**
	 * Drops the references held by the game, map, script, music, images and menu text so their
	 * memory can be reclaimed before a new load. Everything nulled here, including promptText and
	 * the label strings, comes back only through a later load step such as loadSystemInfo; any use
	 * in between sees null.
	 */
	private void releaseResources() {
		if ((gameState != null) && (gameState.camera != null)) {
			gameState.camera.release();
		}
		if ((gameState != null) && (gameState.worldState != null)
				&& (gameState.worldState.tileMap != null)) {
			TileMap tileMap;
			(tileMap = gameState.worldState.tileMap).cells = null;
			tileMap.cellFlags = null;
			tileMap.occupancy = null;
			tileMap.nextInCell = null;
			tileMap.links = null;
			tileMap.heads = null;
			// These arrays are static, so clearing them affects every TileMap.
			TileMap.roleIds = null;
			TileMap.xs = null;
			TileMap.ys = null;
		}
		if (ScriptCommands.INSTANCE != null) {
			ScriptCommands.INSTANCE.release();
		}
		if (CommandBuffer.instance != null) {
			CommandBuffer.instance.reset();
		}
		MusicPlayer.release();
		if (resources != null) {
			resources.releaseImages();
		}
		// Cleared so updateTransition fetches fresh frames after resources are reloaded.
		transitionImages[0] = null;
		transitionImages[1] = null;
		gameState = null;
		screen = null;
		fontLarge = null;
		fontSmall = null;
		logoImage = null;
		splashImage = null;

		MenuScreen3.overwriteProgressPrompt = null;
		MenuScreen3.returnToMenuPrompt = null;
		MenuScreen3.exitGamePrompt = null;
		MenuScreen3.soundPrompt = null;
		MenuScreen3.retryLabel = null;
		MenuScreen3.menuLabel = null;
		MenuScreen3.exitLabel = null;
		MenuScreen3.startLabel = null;
		MenuScreen3.optionsLabel = null;
		MenuScreen3.helpLabel = null;
		MenuScreen3.aboutLabel = null;
		MenuScreen3.continueLabel = null;
		MenuScreen3.newGameLabel = null;
		MenuScreen3.yesLabel = null;
		MenuScreen3.noLabel = null;
		MenuScreen3.offLabel = null;
		MenuScreen3.musicLabel = null;
		MenuScreen3.continueText = null;
		MenuScreen3.colonSymbol = null;
		MenuScreen3.smallLabel = null;
		MenuScreen3.mediumLabel = null;
		MenuScreen3.largeLabel = null;
		MenuScreen3.creditsText = null;
		MenuScreen3.helpText = null;
		promptText = null;

		StageConfig.characterNames[0] = null;
		StageConfig.characterNames[4] = null;
		StageConfig.characterNames[7] = null;
		StageConfig.characterNames[8] = null;
		StageConfig.characterNames[9] = null;
		StageConfig.characterNames[10] = null;
		StageConfig.characterNames[12] = null;
		StageConfig.characterNames[23] = null;
		StageConfig.characterNames[24] = null;
		StageConfig.characterNames[13] = null;
	}

	/**
	 * Clears the screen to black and draws a white bar, 2 pixels high at y 298, whose right edge
	 * grows from x 10 toward x 230 as frameCounter approaches total. Example: total 68 and
	 * frameCounter 34 give barWidth 120, so the bar is 110 pixels wide.
	 */
	private static void drawProgress(int total) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		int barWidth = 10 + 220 * frameCounter / total;

		graphics.setColor(16777215);
		graphics.fillRect(10, 298, barWidth - 10, 2);
	}

	/**
	 * Starts a slide-in. Image 0 begins at the right edge (x 240) and image 1 trails it at 470.
	 * The first argument is the scene entered when the slide covers the screen; the second is
	 * stored as transitionScene for the busy loader.
	 */
	public static void startTransition(int transitionNextScene, int transitionScene) {
		transitionActive = true;
		JourneyCanvas.transitionScene = transitionScene;
		JourneyCanvas.transitionNextScene = transitionNextScene;

		transitionX[0] = 240;
		transitionX[1] = 470;
		transitionDone = false;

		// Cleared so updateTransition picks the frames that suit the current scene.
		transitionImages[0] = null;
		transitionImages[1] = null;
	}

	/**
	 * Called once per frame from paint. It moves both images 10 pixels left, picks frames from the
	 * scene and transitionActive, changes scene when a slide ends, and draws the images. In the
	 * default case, setScene(transitionNextScene) happens once image 1 passes x 0; starting from
	 * 470, that takes 48 frames. Frame 147 then slides out until both images are more than 250
	 * pixels past the left edge, and transitionDone stops further work.
	 */
	public static void updateTransition() {
		if (transitionDone) {
			return;
		}

		transitionX[0] -= 10;
		transitionX[1] -= 10;

		switch (scene) {
		// Loading scenes loop frame 122 without end and leave only after their loader's last step:
		// frame 68 for SCENE_LOADING, 52 for SCENE_BUSY.
		case SCENE_LOADING:
		case SCENE_BUSY: {
			int triggered = 0;

			if (transitionImages[0] == null) {
				transitionImages[0] = resources.getFrame(122);
			}
			if (transitionImages[1] == null) {
				transitionImages[1] = resources.getFrame(122);
			}

			if (scene == SCENE_LOADING) {
				if (frameCounter >= 68) {
					triggered = 1;
					// Switches only when both images' right edges are on screen. The image further
					// left is cleared and moved behind the other, so a single image slides out.
					if ((transitionX[0] + 230 < 240)
							&& (transitionX[1] + 230 < 240)) {
						setScene(SCENE_MAIN_GAME);
						if (transitionX[0] < transitionX[1]) {
							transitionImages[0] = null;
							transitionX[0] = transitionX[1] + 230;
						} else {
							transitionImages[1] = null;
							transitionX[1] = transitionX[0] + 230;
						}
					}
				}
			} else if (frameCounter >= 52) {
				triggered = 1;
				if ((transitionX[0] + 230 < 240)
						&& (transitionX[1] + 230 < 240)) {
					setScene(transitionScene);
					if (transitionX[0] < transitionX[1]) {
						transitionImages[0] = null;
						transitionX[0] = transitionX[1] + 230;
					} else {
						transitionImages[1] = null;
						transitionX[1] = transitionX[0] + 230;
					}
				}
			}

			// While still loading, an image that has fully left the screen is moved just behind
			// the other, which keeps the strip continuous.
			if (triggered == 0) {
				if (transitionX[0] + 230 < 0) {
					transitionX[0] = transitionX[1] + 230;
				}
				if (transitionX[1] + 230 < 0) {
					transitionX[1] = transitionX[0] + 230;
				}
			}
			break;
		}
		default:
			if (transitionActive) {
				if (transitionImages[0] == null) {
					transitionImages[0] = resources.getFrame(146);
				}
				if (transitionImages[1] == null) {
					transitionImages[1] = resources.getFrame(122);
				}

				// Image 1 is past the left edge, so the screen is covered. Change scene, put image
				// 0 behind image 1 and begin the slide-out.
				if (transitionX[1] < 0) {
					setScene(transitionNextScene);
					transitionX[0] = transitionX[1] + 230;
					transitionImages[0] = null;
					transitionActive = false;
				}
			} else {
				if (transitionImages[0] == null) {
					transitionImages[0] = resources.getFrame(147);
				}
				if (transitionImages[1] == null) {
					transitionImages[1] = resources.getFrame(147);
				}

				if ((transitionX[0] + 250 < 0) && (transitionX[1] + 250 < 0)) {
					transitionDone = true;
					transitionImages[0] = null;
					transitionImages[1] = null;
				}
			}
			break;
		}

		if (transitionImages[0] != null)
			transitionImages[0].draw(graphics, transitionX[0], 0, 0);
		if (transitionImages[1] != null)
			transitionImages[1].draw(graphics, transitionX[1], 0, 0);

		// Drawn after the images so the loading text stays on top.
		if ((scene == SCENE_LOADING) || (scene == SCENE_BUSY)) {
			graphics.setClip(0, 0, 240, 320);
			textRenderer.drawText(graphics, loadingText,
					120, 150, 2);
		}
	}

	/**
	 * Records the previous scene and resets frameCounter, so per-scene timers and loader steps
	 * start at 0. For menu scenes it also installs a new screen object in screen.activeScreen,
	 * which needs screen to exist; the loaders create it. Scenes with no case, such as
	 * SCENE_LOADING and SCENE_MAIN_GAME, only change the id.
	 */
	public static void setScene(int scene) {
		frameCounter = 0;
		previousScene = JourneyCanvas.scene;
		JourneyCanvas.scene = scene;

		switch (scene) {
		case SCENE_SOUND_MENU:
			screen.activeScreen = new MenuScreen(screen);
			break;
		case 4:
			screen.activeScreen = new GameMenuScreen(screen);

			// Music starts for scene 4 only when arriving from SCENE_SOUND_MENU or the busy
			// loader.
			if ((previousScene == SCENE_SOUND_MENU) || (previousScene == SCENE_BUSY)) {
				MusicPlayer.playMidi(3, 1);
			}
			break;
		case SCENE_START_MENU:
			screen.activeScreen = new GameScreen(screen);
			break;
		case SCENE_SETTINGS:
			screen.activeScreen = new OptionsScreen(screen);
			break;
		case SCENE_TEXT_LIST:
			screen.activeScreen = new TextListScreen(screen);
			break;
		case SCENE_TEXT_SCROLL:
			screen.activeScreen = new TextScrollScreen(screen);
			break;
		case SCENE_PAUSE_MENU:
			screen.activeScreen = new MainMenuScreen3(screen);
			break;
		case SCENE_DIALOG:
			screen.activeScreen = new DialogScreen(screen);
			break;
		case SCENE_GAME_OVER:
			screen.activeScreen = new MainMenuScreen(screen);
			break;
		case SCENE_MENU_MODE:
			bonusMode = false;
			screen.activeScreen = new MenuScreen2(screen);
			break;
		case SCENE_TRANSITION:
			// Coming back from the pause menu keeps the partly filled grid so the wipe carries on;
			// from any other scene the grid is cleared and starts filling.
			if (previousScene != SCENE_PAUSE_MENU) {
				if (cellGrid == null) {
					cellGrid = new byte[300];
				}

				for (int i = 0; i < cellGrid.length; i++) {
					cellGrid[i] = 0;
				}

				filledCount = 0;
				gridPhase = 1;
				cellWidth = 16;
				cellHeight = 16;
			}

			break;
		case SCENE_OVERWRITE_PROMPT:
			screen.activeScreen = new MainMenuScreen2(screen);
			break;
		// bonusMode is what separates this entry from SCENE_MENU_MODE, since both use MenuScreen2.
		case SCENE_SPECIAL_MENU:
			bonusMode = true;
			MenuScreen2.mode = -1;
			screen.activeScreen = new MenuScreen2(screen);
			break;
		}
	}

	/**
	 * Reads UI strings from the /system resource in a fixed order, so the field order here must
	 * match the resource exactly; one string is read and discarded. On any error, the remaining
	 * fields keep their old values, which are null after releaseResources.
	 */
	private static void loadSystemInfo() {
		DataInputStream dis = null;
		try {
			MenuScreen3.overwriteProgressPrompt = (dis = new DataInputStream(
					"/system".getClass().getResourceAsStream("/system")))
					.readUTF();
			MenuScreen3.returnToMenuPrompt = dis.readUTF();
			MenuScreen3.exitGamePrompt = dis.readUTF();
			MenuScreen3.soundPrompt = dis.readUTF();
			// The first four prompts are upper-cased after they are read.
			MenuScreen3.overwriteProgressPrompt = MenuScreen3.overwriteProgressPrompt
					.toUpperCase();
			MenuScreen3.returnToMenuPrompt = MenuScreen3.returnToMenuPrompt
					.toUpperCase();
			MenuScreen3.exitGamePrompt = MenuScreen3.exitGamePrompt
					.toUpperCase();
			MenuScreen3.soundPrompt = MenuScreen3.soundPrompt.toUpperCase();

			MenuScreen3.retryLabel = dis.readUTF();
			MenuScreen3.menuLabel = dis.readUTF();
			MenuScreen3.exitLabel = dis.readUTF();
			MenuScreen3.startLabel = dis.readUTF();
			MenuScreen3.optionsLabel = dis.readUTF();
			MenuScreen3.helpLabel = dis.readUTF();
			MenuScreen3.aboutLabel = dis.readUTF();
			MenuScreen3.continueLabel = dis.readUTF();
			MenuScreen3.newGameLabel = dis.readUTF();
			MenuScreen3.yesLabel = dis.readUTF();
			MenuScreen3.noLabel = dis.readUTF();

			dis.readUTF();
			MenuScreen3.offLabel = dis.readUTF();
			MenuScreen3.musicLabel = dis.readUTF();

			MenuScreen3.continueText = dis.readUTF();
			MenuScreen3.colonSymbol = dis.readUTF();
			MenuScreen3.smallLabel = dis.readUTF();
			MenuScreen3.mediumLabel = dis.readUTF();
			MenuScreen3.largeLabel = dis.readUTF();

			MenuScreen3.creditsText = dis.readUTF();
			MenuScreen3.creditsText = "^Journey To The West^^^Version *^Sample Games^Copyright(c) 2008";
			// The '*' placeholder is replaced by appVersion, so "Version *" becomes "Version "
			// followed by appVersion.
			int versionPos = MenuScreen3.creditsText.indexOf('*');
			MenuScreen3.creditsText = MenuScreen3.creditsText.substring(0,
					versionPos)
					+ MenuScreen3.appVersion
					+ MenuScreen3.creditsText.substring(versionPos + 1);

			MenuScreen3.helpText = dis.readUTF();
			MenuScreen3.helpText = "Switch the character among of Mickey, Donald and Goofy, to use their own ability to complete the levels.^^Control^Move:Navigation Keys or 2,4,6,8^Switch:1,3^Attack:OK/5^Dialog & Unlock:OK/5^Qianli Eye:Right soft key^Transforming Ball:Right soft key^Pause:Left soft key";
			promptText = dis.readUTF();
			loadingText = dis.readUTF();

			// Only these ten slots of characterNames are filled, and releaseResources clears the
			// same ten.
			StageConfig.characterNames[0] = dis.readUTF();
			StageConfig.characterNames[4] = dis.readUTF();
			StageConfig.characterNames[7] = dis.readUTF();
			StageConfig.characterNames[8] = dis.readUTF();
			StageConfig.characterNames[9] = dis.readUTF();
			StageConfig.characterNames[10] = dis.readUTF();
			StageConfig.characterNames[12] = dis.readUTF();
			StageConfig.characterNames[23] = dis.readUTF();
			StageConfig.characterNames[24] = dis.readUTF();

			StageConfig.characterNames[13] = dis.readUTF();
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does each frame's per-scene work, including game logic for SCENE_MAIN_GAME and both loaders,
	 * then increments frameCounter and drops the Graphics reference.
	 */
	protected final void paint(Graphics graphics) {
		this.graphics = graphics;
		switch (scene) {
		case 0:
			if (introLogo == null) {
				try {
					introLogo = Image.createImage("/enorbus.png");
				} catch (Exception e) {
				}
				graphics.setClip(0, 0, 240, 320);
			}

			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);

			graphics.drawImage(introLogo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

			// Leaves the first screen after 80 frames, at least 4 seconds given run's 50 ms
			// minimum frame time, or as soon as action 1 is released.
			if ((frameCounter > 80) || (Settings.releasedAction == 1)) {
				introLogo = null;
				try {
					System.gc();
					Thread.sleep(50L);
				} catch (Exception e) {
				}

				// transitionDone is set so updateTransition draws nothing on the splash scene
				// until startTransition is called.
				transitionActive = false;
				transitionDone = true;
				setScene(2);
				Settings.releasedAction = 0;
			}
			break;
		case SCENE_BUSY:
			// Menu loader. It follows the same frame-stepped pattern as loadStage but builds the
			// backdrop map /0_0.map and the menu screen, and the transition moves on to
			// transitionScene once frameCounter reaches 52.
			drawProgress(52);
			updateTransition();
			try {
				if ((frameCounter & 1) == 0) {
					new StringBuffer().append(frameCounter).append(" Begin: ")
							.toString();
				}

				switch (frameCounter) {
				case 2:
					MusicPlayer.stopAll();
					releaseResources();

					fontLarge = Image.createImage("/font_b.png");
					fontSmall = Image.createImage("/font_s.png");

					logoImage = Image.createImage("/logo.png");

					resources.getFrame(146);
					resources.getFrame(122);
					resources.getFrame(147);
					resources.setBatchSize(1);
					resources.load();
					resources.computeBounds();
					break;
				case 4:
					MapRenderer.createBuffer();
					break;
				case 8:
					gameState = new GameEngine();
					gameState.worldState.tileMap.load("/0_0.map");
					break;
				case 10:
					gameState.camera.initCamera();
					break;
				case 12:
					gameState.camera.tilesetImage = Image
							.createImage("/t"
									+ MapRenderer.readResourceByte("/0_0.map")
									+ ".png");
					break;
				case 26:
					gameState.camera.initObjects();
					break;
				case 30:
					// Resets renderer zone state left by a previous level before the menu screen
					// is built.
					MapRenderer.animatedCount = 0;
					MapRenderer.activeZone = -1;
					MapRenderer.activeZoneLayer = -1;
					MapRenderer.drawTilesDirect = false;
					screen = new MenuScreen3(this);
					screen.loadSprites();
					break;
				case 32:
					MenuScreen3.initBorderFrames();
					break;
				case 34:
					MenuScreen3.bannerImage = resources.getFrame(297);
					MenuScreen3.cloudLayer = resources.getFrame(124);
					break;
				// No break here, so setting the batch size and reloading is followed by
				// computeBounds in the same frame.
				case 36:
					resources.setBatchSize(5);
					resources.load();
				case 38:
				case 40:
				case 42:
				case 44:
				case 46:
					resources.computeBounds();
					break;
				case 48:
					loadSystemInfo();
					break;
				case 50:
					// loadProgress runs after loadSystemInfo, so level and saveLoaded are set
					// before the loader hands over to the menus.
					loadProgress();
					break;
				}

				if ((frameCounter & 1) == 0) {
					new StringBuffer().append(frameCounter).append(" End: ")
							.toString();
				}

				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			graphics.drawImage(splashImage, (240 - splashImage.getWidth()) / 2,
					0, 0);

			graphics.drawImage(logoImage, 120, 10,
					Graphics.TOP | Graphics.HCENTER);
			// The prompt blinks: shown for 10 frames, then hidden for 10.
			if ((frameCounter % 20 < 10) && (!transitionActive)) {
				textRenderer.drawText(graphics, promptText,
						120, 280, 2);
			}

			// Releasing action 1 starts the slide to the busy loader, which then opens
			// SCENE_SOUND_MENU.
			if ((!transitionActive) && (Settings.releasedAction == 1)) {
				startTransition(SCENE_BUSY, SCENE_SOUND_MENU);
				Settings.releasedAction = 0;
			}

			updateTransition();
			break;
		case SCENE_SOUND_MENU:
		case 4:
		case SCENE_START_MENU:
		case SCENE_SETTINGS:
		case SCENE_TEXT_LIST:
		case SCENE_TEXT_SCROLL:
		case SCENE_PAUSE_MENU:
		case SCENE_DIALOG:
		case SCENE_GAME_OVER:
		case SCENE_MENU_MODE:
		case SCENE_OVERWRITE_PROMPT:
		case SCENE_SPECIAL_MENU:
			screen.paint(graphics);
			if ((scene != SCENE_DIALOG) && (scene != SCENE_MAIN_GAME)) {
				updateTransition();
			}
			// Dialogs skip the transition and update music instead.
			if (scene == SCENE_DIALOG) {
				MusicPlayer.update();
			}
			break;
		case SCENE_LOADING:
			drawProgress(68);
			updateTransition();
			loadStage();
			break;
		case SCENE_MAIN_GAME:
			// Game logic runs only while no slide-in is active; rendering continues during it.
			if (!transitionActive) {
				if ((Settings.lastAction == 7) && (cheatActivated)) {
					ActionDispatcher.enqueue(new Event(16809984, 0, 0, 0));
					Settings.lastAction = 0;
					gameState.state = 0;
				}

				gameState.update();
				eventHandler.processQueue();
			}
			gameState.render();

			// Releasing action 19 opens the pause menu. Music is updated only on frames that stay
			// in the game.
			if (Settings.releasedAction == 19) {
				setScene(SCENE_PAUSE_MENU);
				Settings.releasedAction = 0;
			} else {
				MusicPlayer.update();
			}
			break;
		case SCENE_CONGRATS:
			// Starts the slide to SCENE_LOADING once; updateTransition changes scene when the
			// slide covers the screen.
			if (!transitionActive) {
				startTransition(SCENE_LOADING, -1);
			}

			updateTransition();

			// Once the slide has switched scenes, the next entry of levelIds is saved with newGame
			// true, so the new level starts without restored positions. After the last entry, the
			// busy loader runs and then opens scene 4.
			if (scene != SCENE_CONGRATS) {
				if (levelIndex < StageConfig.levelIds.length - 1) {
					levelIndex++;
					level = StageConfig.levelIds[levelIndex];
					saveProgress(true);
				} else {
					transitionScene = 4;
					setScene(SCENE_BUSY);
				}
			}
			break;
		case SCENE_TRANSITION:
			// Advances the wipe, draws the game, then overlays the filled blocks.
			updateBlocks();
			gameState.render();
			drawBlocks();
			break;
		case SCENE_BOOT:
			// Collects garbage and pauses once before the first screen.
			try {
				System.gc();
				Thread.sleep(50L);
				setScene(0);
			} catch (Exception e) {
			}
			break;
		}

		// Incremented after the scene work, so a setScene during this frame leaves frameCounter at
		// 1 for the next one.
		frameCounter++;
		this.graphics = null;
	}

	// Fills (phase 1) or clears (phase 0) the screen block by block in random order
	private void updateBlocks() {
		// Each frame makes up to 50 attempts. Each attempt scans the grid row by row and changes
		// the first candidate cell that wins a 1-in-n draw, where n is the current candidate
		// count; if every draw fails, that attempt changes nothing.
		switch (gridPhase) {
		case 0:
			for (int attempt = 0; attempt < 50; attempt++) {
				int found = 0;
				for (int row = 0; row < 20; row++) {
					for (int col = 0; col < 15; col++) {
						if ((cellGrid[col + row * 15] != 0)
								&& (randomInRange(1, filledCount) == 1)) {
							cellGrid[col + row * 15] = 0;
							filledCount--;
							found = 1;
							break;
						}
					}
					if (found != 0) {
						break;
					}
				}
			}

			// Clearing is finished, so play continues in SCENE_MAIN_GAME.
			if (filledCount == 0) {
				setScene(SCENE_MAIN_GAME);
			}
			break;
		case 1:
			// remaining counts empty cells. At most 50 fills happen per frame, so covering all 300
			// cells takes at least 6 frames.
			int remaining = 300 - filledCount;
			for (int attempt = 0; attempt < 50; attempt++) {
				int placed = 0;
				for (int row = 0; row < 20; row++) {
					for (int col = 0; col < 15; col++) {
						if ((cellGrid[col + row * 15] == 0)
								&& (randomInRange(1, remaining) == 1)) {
							cellGrid[col + row * 15] = 1;
							filledCount++;
							remaining--;
							placed = 1;
							break;
						}
					}
					if (placed != 0) {
						break;
					}
				}
			}

			// Once the screen is covered, each non-zero camera event value A, B or C queues an
			// event with argument 7, 8 or 9. A second event is queued when the focused actor's id
			// is 1, 2 or 3 respectively. The queue and one game update then run under the covered
			// screen.
			if (remaining == 0) {
				if (gameState.camera.eventA != 0) {
					ActionDispatcher.enqueue(new Event(-2146435072, 7, 0,
							gameState.camera.eventA));

					if (SpriteRegistry.focusSprite.id == 1) {
						ActionDispatcher.enqueue(new Event(134742016,
								gameState.camera.eventA, 0, 0));
					}
				}
				if (gameState.camera.eventB != 0) {
					ActionDispatcher.enqueue(new Event(-2146435072, 8, 0,
							gameState.camera.eventB));

					if (SpriteRegistry.focusSprite.id == 2) {
						ActionDispatcher.enqueue(new Event(134742016,
								gameState.camera.eventB, 0, 0));
					}
				}
				if (gameState.camera.eventC != 0) {
					ActionDispatcher.enqueue(new Event(-2146435072, 9, 0,
							gameState.camera.eventC));

					if (SpriteRegistry.focusSprite.id == 3) {
						ActionDispatcher.enqueue(new Event(134742016,
								gameState.camera.eventC, 0, 0));
					}
				}

				eventHandler.processQueue();

				gameState.update();
				MapRenderer.findZoneAt(gameState.camera.cameraX,
						gameState.camera.cameraY);
				// Clearing starts on the next frame.
				gridPhase = 0;
				return;
			}
			break;
		}
	}

	/**
	 * Fills each set cell in black at column*16, row*16. For example, cell index 47 is column 2,
	 * row 3, drawn at (32, 48).
	 */
	private static void drawBlocks() {
		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		for (int row = 0; row < 20; row++) {
			for (int col = 0; col < 15; col++) {
				if (cellGrid[col + row * 15] != 0) {
					graphics.fillRect(col * cellWidth, row * cellHeight,
							cellWidth, cellHeight);
				}
			}
		}
	}

	/**
	 * Clears releasedAction and heldFrames so a new press starts fresh. Keys are ignored during
	 * the block wipe.
	 */
	public final void keyPressed(int keyCode) {
		Settings.releasedAction = 0;
		Settings.heldFrames = 0;

		if (scene == SCENE_TRANSITION) {
			return;
		}

		// Menu scenes send raw keys to the screen. Other scenes store the mapped action in
		// lastAction on press and in releasedAction on release.
		if ((scene == 4) || (scene == SCENE_PAUSE_MENU)
				|| (scene == SCENE_DIALOG) || (scene == SCENE_SOUND_MENU)
				|| (scene == SCENE_START_MENU) || (scene == SCENE_SETTINGS)
				|| (scene == SCENE_SPECIAL_MENU) || (scene == SCENE_TEXT_SCROLL)
				|| (scene == SCENE_TEXT_LIST) || (scene == SCENE_MENU_MODE)
				|| (scene == SCENE_OVERWRITE_PROMPT) || (scene == SCENE_GAME_OVER)) {
			screen.keyToSlot(keyCode);
		} else {
			Settings.lastAction = mapKeyCode(keyCode);
		}
	}

	/**
	 * Clears lastAction so run stops counting heldFrames. In menus the raw key goes to
	 * screen.keyToAction; elsewhere the mapped action is stored for paint to read.
	 */
	public final void keyReleased(int keyId) {
		Settings.lastAction = 0;

		if (scene == SCENE_TRANSITION) {
			return;
		}

		if ((scene == 4) || (scene == SCENE_PAUSE_MENU)
				|| (scene == SCENE_DIALOG) || (scene == SCENE_SOUND_MENU)
				|| (scene == SCENE_START_MENU) || (scene == SCENE_SETTINGS)
				|| (scene == SCENE_SPECIAL_MENU) || (scene == SCENE_TEXT_SCROLL)
				|| (scene == SCENE_TEXT_LIST) || (scene == SCENE_MENU_MODE)
				|| (scene == SCENE_OVERWRITE_PROMPT) || (scene == SCENE_GAME_OVER)) {
			screen.keyToAction(keyId);
			Settings.heldFrames = 0;
		} else {
			Settings.releasedAction = mapKeyCode(keyId);
		}
	}

	/**
	 * Game loop. Each pass counts held frames, updates menu screens when no slide-in is active,
	 * repaints synchronously through serviceRepaints, then sleeps so the pass takes at least 50
	 * ms. Non-menu scenes do their updates inside paint.
	 */
	public final void run() {
		long startMillis = 0L;
		long elapsedMillis = 0L;
		try {
			while (true) {
				startMillis = System.currentTimeMillis();

				// heldFrames counts frames while a key is held. Both key handlers reset it.
				if (Settings.lastAction != 0) {
					Settings.heldFrames += 1;
				}

				switch (scene) {
				case SCENE_SOUND_MENU:
				case 4:
				case SCENE_START_MENU:
				case SCENE_SETTINGS:
				case SCENE_TEXT_LIST:
				case SCENE_TEXT_SCROLL:
				case SCENE_PAUSE_MENU:
				case SCENE_DIALOG:
				case SCENE_GAME_OVER:
				case SCENE_MENU_MODE:
				case SCENE_OVERWRITE_PROMPT:
				case SCENE_SPECIAL_MENU:
					if (!transitionActive) {
						screen.update();
					}

					break;
				}
				repaint();
				serviceRepaints();
				elapsedMillis = System.currentTimeMillis() - startMillis;
				// Example: 20 ms of work leads to a 30 ms sleep, and work over 50 ms gets no
				// sleep.
				if (elapsedMillis < 50L)
					try {
						Thread.sleep(50L - elapsedMillis);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * When the canvas is hidden, music stops, and play or the block wipe moves to the pause menu.
	 */
	protected final void hideNotify() {
		MusicPlayer.stopAll();

		if ((scene == SCENE_MAIN_GAME) || (scene == SCENE_TRANSITION)) {
			setScene(SCENE_PAUSE_MENU);
		}
	}

	/**
	 * Resumes the tune held in MusicPlayer.pendingMidi.
	 */
	protected final void showNotify() {
		MusicPlayer.playMidi(MusicPlayer.pendingMidi, 1);
	}

	/**
	 * Copies the three actors into saveData using the layout above, then writes levelIndex, the
	 * newGame flag and the 45 ints as one record of 4 + 1 + 45*4 = 185 bytes. Actors missing from
	 * SpriteRegistry leave their slots unchanged, and storage errors are swallowed.
	 */
	public static void saveProgress(boolean newGame) {
		JourneyCanvas.newGame = newGame;

		GameObject actor1;
		if ((actor1 = SpriteRegistry.get(1)) != null) {
			saveData[0] = actor1.flags;
			if (actor1.actions != null) {
				saveData[1] = actor1.actions[0];
			} else {
				saveData[1] = 0;
			}

			// With newGame set, positions and directions are stored as -1. Actor 3's savedFlags, faction
			// and frame table keep whatever values saveData already held.
			if (newGame) {
				saveData[2] = -1;
				saveData[3] = -1;
				saveData[4] = -1;
			} else {
				saveData[2] = actor1.tileX;
				saveData[3] = actor1.tileY;
				saveData[4] = actor1.direction;
			}
		}

		GameObject actor2;
		if ((actor2 = SpriteRegistry.get(2)) != null) {
			saveData[5] = actor2.flags;

			if (newGame) {
				saveData[6] = -1;
				saveData[7] = -1;
				saveData[8] = -1;
			} else {
				saveData[6] = actor2.tileX;
				saveData[7] = actor2.tileY;
				saveData[8] = actor2.direction;
			}
		}

		GameObject actor3;
		if ((actor3 = SpriteRegistry.get(3)) != null) {
			saveData[9] = actor3.flags;

			if (newGame) {
				saveData[10] = -1;
				saveData[11] = -1;
				saveData[12] = -1;
			} else {
				saveData[10] = actor3.tileX;
				saveData[11] = actor3.tileY;
				saveData[12] = actor3.direction;
				saveData[13] = actor3.savedFlags;
				saveData[14] = actor3.faction;

				// A null table, or one starting with -2, is stored as the -2 marker. Null rows are
				// stored as three -1 values.
				if ((actor3.frameTable == null)
						|| (actor3.frameTable[0][0] == -2)) {
					saveData[15] = -2;
				} else {
					for (int i = 0; i < 10; i++) {
						if (actor3.frameTable[i] != null) {
							for (int j = 0; j < 3; j++) {
								saveData[(15 + i * 3 + j)] = actor3.frameTable[i][j];
							}
						} else {
							for (int j = 0; j < 3; j++) {
								saveData[(15 + i * 3 + j)] = -1;
							}
						}
					}
				}
			}
		}

		byte[] bytes = null;

		DataOutputStream dos = null;
		try {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				(dos = new DataOutputStream(baos)).writeInt(levelIndex);
				dos.writeBoolean(newGame);
				for (int i = 0; i < saveData.length; i++) {
					dos.writeInt(saveData[i]);
				}

				bytes = baos.toByteArray();
			} finally {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (bytes == null) {
			return;
		}

		RecordStore recordStore = null;
		try {
			// The first save adds the record, which becomes id 1 in an empty store. Later saves
			// overwrite record 1, which is the record readRecord reads.
			if ((recordStore = RecordStore.openRecordStore(SAVE_RECORD_NAME,
					true)).getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Reads the record written by saveProgress in the same field order. With no record, it returns
	 * with saveLoaded false and leaves level and saveData unchanged.
	 */
	private static void loadProgress() {
		saveLoaded = false;

		byte[] bytes;
		if ((bytes = readRecord(SAVE_RECORD_NAME)) == null) {
			return;
		}

		DataInputStream dis = null;
		try {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				levelIndex = (dis = new DataInputStream(bais)).readInt();
				// levelIndex from the record must be a valid index into StageConfig.levelIds.
				level = StageConfig.levelIds[levelIndex];
				newGame = dis.readBoolean();
				for (int i = 0; i < saveData.length; i++) {
					saveData[i] = dis.readInt();
				}

				saveLoaded = true;
			} finally {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts at the first entry of levelIds with a zeroed saveData.
	 */
	public static void resetGame() {
		newGame = true;
		levelIndex = 0;
		level = StageConfig.levelIds[levelIndex];
		clearSaveData();
	}

	/**
	 * Returns record 1 of the named store, or null if the store is absent or the read fails;
	 * opening with false does not create the store.
	 */
	private static byte[] readRecord(String recordName) {
		RecordStore recordStore = null;
		byte[] data = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			data = recordStore.getRecord(1);
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		return data;
	}

	/**
	 * Maps a key code to an action number. Some keys map directly; the rest go through
	 * getGameAction for FIRE and the four directions, and anything else gives 0, meaning no
	 * action. For example, a key whose game action is LEFT yields 5.
	 */
	private int mapKeyCode(int keyCode) {
		int action = 0;
		switch (keyCode) {
		case KEY_POUND:
			action = 17;
			break;
		case KEY_STAR:
			action = 18;
			break;
		case KEY_NUM0:
			action = 7;
			break;
		case KEY_NUM1:
			action = 8;
			break;
		case KEY_NUM3:
			action = 10;
			break;
		case KEY_NUM7:
			action = 14;
			break;
		// -6 and -7 map to 19, which opens the pause menu in the game, and to 20.
		case -6:
			action = 19;
			break;
		case -7:
			action = 20;
			break;

		// These codes fall through to getGameAction like any unlisted key.
		case -1:
		case -2:
		case -3:
		case -4:
		case -5:
		default:
			switch (getGameAction(keyCode)) {
			case FIRE:
				action = 1;
				break;
			case UP:
				action = 3;
				break;
			case DOWN:
				action = 6;
				break;
			case LEFT:
				action = 5;
				break;
			case RIGHT:
				action = 4;
				break;
			}
			break;
		}
		return action;
	}

	private static void clearSaveData() {
		for (int i = 0; i < saveData.length; i++) {
			saveData[i] = 0;
		}
	}

	/**
	 * Returns a value between min and max inclusive, swapping the bounds if they are given in
	 * reverse. Example: (3, 7) takes the absolute value of nextInt mod 5 and adds 3, giving a
	 * result from 3 to 7.
	 */
	public static int randomInRange(int min, int max) {
		if (max == min) {
			return min;
		}
		int minVal = min;
		int maxVal = max;
		int result;
		if (max < min) {
			result = minVal;
			minVal = maxVal;
			maxVal = result;
		}
		result = Math.abs(random.nextInt());
		result %= maxVal - minVal + 1;
		result += minVal;
		return result;
	}

	/**
	 * Advances through cheatCode one matching key at a time; completing all ten entries toggles
	 * cheatActivated and starts over. A wrong key resets the count to 0 and is not tested against
	 * the first entry.
	 */
	public static void checkCheatCode(int key) {
		if (key == cheatCode[cheatIndex]) {
			cheatIndex++;

			if (cheatIndex >= cheatCode.length) {
				cheatIndex = 0;
				cheatActivated = !cheatActivated;
			}
		} else {
			cheatIndex = 0;
		}
	}
}
