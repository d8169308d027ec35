package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class handles the drawing.
// Part of the redraw is capable of just rendering the part that changed since
// the last time it was called, which saves a few cpu cycles.
// This class is also in charge of mostly scrolling the map around.
public final class MapView {

	private GameEngine engine;
	private TileMap map;
	private Unit[] units;

	// top left corner of the view, in map pixels
	public int scrollX, scrollY;
	// max position of the scroll
	private int maxScrollX, maxScrollY;
	// destination of the scroll
	private int targetScrollX, targetScrollY;
	// scrolling speed
	private int speedX, speedY;

	private static int tileX, tileY; // map cell at the centre of the view
	private int lastTileX, lastTileY;

	public Image tiles;

	public static short[] spriteX, spriteY;
	public static SpriteAnimation[] spriteImages;
	public static int spriteCount;
	// index in the sprite tables for each map cell, -1 if not in use
	public static short[] spriteIndex;

	// results of the culling of non-visible sprites in the sort function
	private int visibleCount;
	private byte[] sortKeys;

	private short[] visibleIndex;

	// indices for the images in the hud
	private static int[] iconIds = {361, 482, 359};
	private static SpriteAnimation[] iconImages;

	private static SpriteAnimation[][] buttonImages;

	public static boolean fadeActive;
	private static int fadeLevel, fadeStep;

	private static int bufferWidth = 256, bufferHeight = 336;
	private static Image bufferImage;
	public static Graphics bufferGraphics;

	// when set, the whole visible area is drawn into the buffer on the next render
	public static boolean bufferReady;
	// tile bounds of the area currently held in the buffer, which is used
	// as a wrapping window over the map
	private static int dirtyMinX, dirtyMinY, dirtyMaxX, dirtyMaxY;

	// attacks and spells that have area of effects have a sequence of
	// coordinates to animate the sprites

	// points of the jagged lines
	private int[] wavePoints = new int[10];

	// timer value stored for each point of a region
	private static int[][] regionTimers;
	private static short[][][] regionPoints;
	// how many coordinates in each sequence
	private static short[] regionLengths;
	// how many sequences we have
	private static int regionCount;

	// values stored by the effect event
	public int effectArg1, effectArg2, effectArg3;

	// when false, the screen shakes only for shakeTicks frames
	private static boolean shakeForever;
	private static boolean shaking;

	private static int shakeRangeX, shakeRangeY, shakeTicks;

	private static int savedScrollX, savedScrollY;

	public MapView(GameEngine engine) {
		this.engine = engine;
		this.map = this.engine.map;
		this.units = ObjectTable.objects;
	}

	public final void releaseResources() {
		tiles = null;
		spriteX = null;
		spriteY = null;
		spriteImages = null;
		spriteIndex = null;
		sortKeys = null;
		visibleIndex = null;
		bufferImage = null;
		bufferGraphics = null;

		regionPoints = null;
		regionTimers = null;
		regionLengths = null;
	}

	public static int readHeaderByte(String resourcePath) {
		int value = -1;
		try {
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
			stream.skipBytes(25);
			value = stream.readByte() & 0xFF;
			stream.close();
		} catch (Exception ex) {

		}
		return value;
	}

	public final void update() {
		// remove finished sprites from the active regions
		if (regionCount > 0) {
			for (int i = 0; i < regionCount; ++i) {
				for (int j = 0; j < regionLengths[i]; ++j) {
					short k = spriteIndex[regionPoints[i][j][1] * map.width + regionPoints[i][j][0]];

					if (spriteImages[k].finished) {
						// sprite has marked itself for deletion

						// delete the sprite
						short x = regionPoints[i][j][0], y = regionPoints[i][j][1];
						if (spriteCount >= 1) {
							int m = y * map.width + x;
							// get the index for this sprite from the sprite index
							short n;
							if ((n = spriteIndex[m]) >= 0 && n < spriteCount) {
								spriteIndex[m] = -1;
								// shift all sprites to the left
								for (int p = n; p < spriteCount - 1; ++p) {
									spriteX[p] = spriteX[p + 1];
									spriteY[p] = spriteY[p + 1];
									spriteImages[p] = spriteImages[p + 1];
								}
								// shift all indices to the left
								for (int z = 0; z < spriteIndex.length; ++z) {
									if (spriteIndex[z] > n) spriteIndex[z]--;
								}

								--spriteCount;
							}
						}

						// remove the element
						for (int q = j; q < regionLengths[i] - 1; ++q) {
							regionPoints[i][q] = regionPoints[i][q + 1];
							regionTimers[i][q] = regionTimers[i][q + 1];
						}
						--regionLengths[i];

						--j;
					}
				}

				// drop regions that have no points left
				if (regionLengths[i] <= 0) {
					for (int j = i; j < regionCount - 1; ++j) {
						regionPoints[j] = regionPoints[j + 1];
						regionTimers[j] = regionTimers[j + 1];
						regionLengths[j] = regionLengths[j + 1];
					}
					--i;
					--regionCount;
				}
			}
		}

		int k = 0, l = 0;

		// smoothly scroll x coordinate
		if (scrollX != targetScrollX && speedX != 0) {
			// calculate how far should we move
			if (Math.abs(scrollX - targetScrollX) < speedX) {
				k = targetScrollX - scrollX;
			} else if (targetScrollX > scrollX) {
				k = speedX;
			} else {
				k = -speedX;
			}

			// stop the view at the first door tile (flag 0x20) that
			// its leading edge would pass
			int tileY = scrollY >>> 3;
			if (k > 0) {
				int startTileX = (scrollX + 176) >>> 3;
				int endTileX = (scrollX + 176 + k) >>> 3;
				for (int x = startTileX; x <= endTileX; ++x) {
					if ((map.getTileFlag(x, tileY) & 0x20) != 0) {
						k = (x << 3) - (scrollX + 176);
						targetScrollX = scrollX + k;
						break;
					}
				}
			} else {
				int startTileX = scrollX >>> 3;
				int endTileX = (scrollX + k) >>> 3;
				if (startTileX != endTileX) {
					for (int x = startTileX - 1; x >= endTileX; --x) {
						if ((map.getTileFlag(x, tileY) & 0x20) != 0) {
							k = ((x + 1) << 3) - scrollX;
							targetScrollX = scrollX + k;
							break;
						}
					}
				}
			}

			scrollX += k;
		}

		// smoothly scroll y coordinate
		if (scrollY != targetScrollY && speedY != 0) {
			// calculate how far should we move
			if (Math.abs(scrollY - targetScrollY) < speedY) {
				l = targetScrollY - scrollY;
			} else if (targetScrollY > scrollY) {
				l = speedY;
			} else {
				l = -speedY;
			}

			int tileX = scrollX >>> 3;
			if (l > 0) {
				int startTileY = (scrollY + 204) >>> 3;
				int endTileY = (scrollY + 204 + l) >>> 3;
				for (int y = startTileY; y <= endTileY; ++y) {
					if ((map.getTileFlag(tileX, y) & 0x20) != 0) {
						l = (y << 3) - (scrollY + 204);
						targetScrollY = scrollY + l;
						break;
					}
				}
			} else {
				int startTileY = scrollY >>> 3;
				int endTileY = (scrollY + l) >>> 3;
				if (startTileY != endTileY) {
					for (int y = startTileY - 1; y >= endTileY; --y) {
						if ((map.getTileFlag(tileX, y) & 0x20) != 0) {
							l = ((y + 1) << 3) - scrollY;
							targetScrollY = scrollY + l;
							break;
						}
					}
				}
			}

			scrollY += l;
		}

		if (k != 0 || l != 0) {
			// (88, 102) is the center of the screen
			this.tileX = this.map.cellColumnOf((scrollX + 88) >> 3);
			this.tileY = this.map.cellRowOf((scrollY + 102) >> 3);

			if (this.tileX != this.lastTileX || this.tileY != this.lastTileY) {
				this.map.blockArea(this.tileX, this.tileY);
				this.map.unblockArea(this.lastTileX, this.lastTileY);
				this.lastTileX = this.tileX;
				this.lastTileY = this.tileY;
			}
		}
	}

	// scroll x and y smoothly to center this point
	public final void centerOn(int centerX, int centerY, int hSpeed, int vSpeed) {
		setVerticalTarget(centerY - 102 - scrollY, vSpeed);
		setHorizontalTarget(centerX - 88 - scrollX, hSpeed);
	}

	public final void setVerticalTarget(int offset, int speed) {
		if (offset == 0) return;
		// scroll up or down
		targetScrollY = scrollY + offset;

		// ensure we do not scroll out of bounds
		if (targetScrollY < 0) targetScrollY = 0;
		else if (targetScrollY > maxScrollY) targetScrollY = maxScrollY;

		speedY = speed;
	}

	public final void setHorizontalTarget(int offset, int speed) {
		if (offset == 0) return;
		targetScrollX = scrollX + offset;

		// ensure we do not scroll out of bounds
		if (targetScrollX < 0) targetScrollX = 0;
		else if (targetScrollX > maxScrollX) targetScrollX = maxScrollX;

		speedX = speed;
	}

	public final void focusTile(int tileX, int tileY) {
		// only accept values that fall in the boundaries of the map
		if (tileX < 0 || tileX >= this.map.width || tileY < 0 || tileY >= this.map.height) {
			return;
		}

		int x, y;
		boolean flag;

		// center the camera on the tile

		x = tileX - (176 >> 3) / 2;
		if (x < 0) x = 0;
		this.scrollX = x << 3;
		this.targetScrollX = this.scrollX;
		flag = false;

		for (int i = tileX; i >= x; --i) {
			if ((map.getTileFlag(i, tileY) & 32) != 0) {
				// stop early if we hit a door tile
				this.scrollX = (i + 1) << 3;
				this.targetScrollX = this.scrollX;
				flag = true;
				break;
			}

			// do not center if we hit the end of the tile map
			if (i != 0) {
				continue;
			}

			this.scrollX = 0;
			this.targetScrollX = this.scrollX;
			flag = true;
		}

		if (!flag) {
			x = tileX + (176 >> 3) / 2;
			if (x >= map.width) {
				x = map.width - 1;
			}
			for (int k = tileX; k <= x; ++k) {
				if ((map.getTileFlag(k, tileY) & 32) != 0) {
					this.scrollX = (k << 3) - 176;
					this.targetScrollX = this.scrollX;
					break;
				}

				if (k == map.width - 1) {
					this.scrollX = this.maxScrollX;
					this.targetScrollX = this.scrollX;
				}
			}
		}

		y = tileY - 13;
		if (y < 0) y = 0;
		this.scrollY = y << 3;
		this.targetScrollY = this.scrollY;
		flag = false;

		for (int j = tileY; j >= y; --j) {
			if ((map.getTileFlag(tileX, j) & 32) != 0) {
				this.scrollY = (j + 1) << 3;
				this.targetScrollY = this.scrollY;
				flag = true;
				break;
			}

			if (j != 0) {
				continue;
			}

			this.scrollY = 0;
			this.targetScrollY = this.scrollY;
			flag = true;
		}

		if (!flag) {
			y = tileY + 13;
			if (y >= map.height) {
				y = map.height - 1;
			}
			for (int l = tileY; l <= y; ++l) {
				if ((map.getTileFlag(tileX, l) & 32) != 0) {
					this.scrollY = (l << 3) - 204;
					this.targetScrollY = this.scrollY;
					break;
				}

				if (l == map.height - 1) {
					this.scrollY = this.maxScrollY;
					this.targetScrollY = this.scrollY;
				}
			}
		}

		this.tileX = this.map.cellColumnOf((this.scrollX + 88) >> 3);
		this.tileY = this.map.cellRowOf((this.scrollY + 102) >> 3);

		if (this.tileX == this.lastTileX && this.tileY == this.lastTileY) {
			return;
		}

		this.map.blockArea(this.tileX, this.tileY);
		this.map.unblockArea(this.lastTileX, this.lastTileY);
		this.lastTileX = this.tileX;
		this.lastTileY = this.tileY;
	}

	// returns true if we have finished moving
	public final boolean isAtTarget() {
		return scrollX == targetScrollX && scrollY == targetScrollY;
	}

	public final int getScrollX() {
		return scrollX;
	}

	public final int getScrollY() {
		return scrollY;
	}

	public final int getSpeedX() {
		return speedX;
	}

	public final int getSpeedY() {
		return speedY;
	}

	public final int setSpeedX(int a) {
		return speedX = a;
	}

	public final int setSpeedY(int a) {
		return speedY = a;
	}

	// initializes the view for a newly loaded map
	public final void initMap() {
		// largest scroll positions that keep the view inside the map
		maxScrollX = (map.width << 3) - 176;
		maxScrollY = (map.height << 3) - 204;

		scrollX = scrollY = 0;
		targetScrollX = targetScrollY = 0;
		tileX = map.cellColumnOf((scrollX + 88) >> 3);
		tileY = map.cellRowOf((scrollY + 102) >> 3);
		lastTileX = tileX;
		lastTileY = tileY;
		map.blockArea(tileX, tileY);

		sortKeys = new byte[200];
		visibleIndex = new short[200];

		// allocate space for the map regions
		if (regionPoints == null) {
			// at most 5 regions at a time
			regionPoints = new short[5][][];
			regionTimers = new int[5][];
			regionLengths = new short[5];
		}
		regionCount = 0;

		iconImages = new SpriteAnimation[iconIds.length];

		for (int a = 0; a < iconIds.length; ++a) {
			iconImages[a] = Game.spriteLoader.createAnimation(iconIds[a]);
		}

		buttonImages = new SpriteAnimation[1][1];
		buttonImages[0][0] = Game.spriteLoader.createAnimation(304);

		fadeActive = false;
		fadeLevel = 0;
	}

	// draw the icon and hp bar of the current unit
	public static void drawHud() {
		Unit unit;
		int slot;
		// slots 4 and 5 show the unit they are linked to
		if ((unit = ObjectTable.current).slot == 4 || unit.slot == 5) {
			unit = unit.ownerUnit;
		}

		slot = unit.slot - 1;
		// hud slot bounds
		if (slot < 0 || slot >= 3) {
			return;
		}

		Game.graphics.setClip(0, 183, 176, 16);
		iconImages[slot].draw(Game.graphics, 0, 199, 0);

		// hp bar
		Game.graphics.setColor(8388608);
		Game.graphics.setClip(0, 0, 176, 204);
		// 26 pixels is the maximum length of the bar, multiply it by relative hp.
		Game.graphics.fillRect(20, 194, 26 * unit.hitPoints / unit.maxHitPoints, 5);
		// hp bar border
		Game.graphics.setColor(13150509);
		Game.graphics.drawRect(20, 194, 26, 5);

		// draw the button for the linked units
		if (slot == 0) {
			if ((unit.flags & 0x2000000) == 0) {
				return;
			}

			Unit assistChar = ObjectTable.get(4);
			if (assistChar != null && (assistChar.flags & 1) != 0) {
				// highlighted while unit 4 has flag 1 set
				Game.graphics.setColor(0xFF4B21);
			} else {
				Game.graphics.setColor(0x800000);
			}

			Game.graphics.fillRect(157, 189, 13, 11);
			buttonImages[0][0].draw(Game.graphics, 176, 204, 0);
		} else if (slot == 2) {
			if ((unit.flags & 0x8000000) == 0) {
				return;
			}

			Unit charB = ObjectTable.get(5);
			if (charB != null && (charB.flags & 1) != 0) {
				// highlighted while unit 5 has flag 1 set
				Game.graphics.setColor(0xB08F91);
			} else {
				Game.graphics.setColor(0xA3847D);
			}

			Game.graphics.fillRect(157, 189, 13, 11);
			buttonImages[0][0].draw(Game.graphics, 176, 204, 0);
		}
	}

	public static void startFade(boolean flag) {
		if (flag) {
			fadeStep = 2;
			DialogScreen.counter = 0;
		} else {
			fadeStep = -2;
			DialogScreen.counter = 0;
		}
		fadeActive = true;
	}

	// advance the fade and draw the black bars
	public static void updateFade() {
		fadeLevel += fadeStep;

		// cinematic black bars
		if (fadeStep > 0) {
			if (fadeLevel >= 16) {
				fadeLevel = 16;
			}
		} else if (fadeLevel <= 0) {
			fadeLevel = 0;
			fadeActive = false;
		}

		Game.graphics.setClip(0, 0, 176, 204);
		Game.graphics.setColor(0);
		Game.graphics.fillRect(0, 0, 176, fadeLevel);
		Game.graphics.fillRect(0, 204 - fadeLevel, 176, fadeLevel);
	}

	public static void createBuffer() {
		// the screen size plus a margin for the partially visible tiles
		bufferWidth = 184;
		bufferHeight = 216;
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		bufferReady = true;
	}

	public final void drawTiles(int startTileX, int startTileY, int endTileX, int endTileY) {
		// store the position of the buffer to draw at (might wrap around)
		int bufferPosX, bufferPosY;
		int cell, tileId;

		// initial position
		bufferPosY = (startTileY << 3) % bufferHeight;
		bufferPosX = (startTileX << 3) % bufferWidth;

		// loop through each tile from start to end
		// drawing them on the buffer
		for (int row = startTileY; row <= endTileY; ++row) {
			int saveX = bufferPosX;
			for (int col = startTileX; col <= endTileX; ++col) {
				// skip cells outside the map
				if (row >= map.tiles.length || col >= map.tiles[0].length) {
					continue;
				}

				cell = map.tiles[row][col];
				// draw tiles
				if ((tileId = cell & 255) != 0) {
					// we stored the index plus 1 !

					int rotation;

					// the top two bits select the transform
					if ((cell & 0xC0000000) == 0xC0000000) {
						// flip vertically
						rotation = TRANS_MIRROR_ROT180;
					} else if ((cell & 0x80000000) != 0) {
						// flip horizontally
						rotation = TRANS_MIRROR;
					} else if ((cell & 0x40000000) != 0) {
						// rotate 180
						rotation = TRANS_ROT180;
					} else {
						// no flipping
						rotation = TRANS_NONE;
					}

					--tileId;
					// the tileset png is 8 tiles wide
					int x = (tileId % 8) << 3;
					int y = (tileId / 8) << 3;

					bufferGraphics.setClip(bufferPosX, bufferPosY, 8, 8);

					if (rotation == TRANS_NONE) {
						// draw the whole tileset clipped to the tile
						bufferGraphics.drawImage(tiles, bufferPosX - x, bufferPosY - y, 0);
					} else {
						bufferGraphics.drawRegion(tiles, x, y, 8, 8, rotation, bufferPosX, bufferPosY, 0);
					}
				} else {
					// cells with no tile id are rendered as black
					// instead of being left untouched
					bufferGraphics.setColor(0);
					bufferGraphics.setClip(bufferPosX, bufferPosY, 8, 8);
					bufferGraphics.fillRect(bufferPosX, bufferPosY, 8, 8);
				}

				// move to the next tile
				bufferPosX += 8;
				// wrap around if we reach the end
				if (bufferPosX >= bufferWidth) {
					bufferPosX -= bufferWidth;
				}
			}

			// move to the next row
			bufferPosY += 8;
			// wrap around if we reach the end
			if (bufferPosY >= bufferHeight) {
				bufferPosY -= bufferHeight;
			}

			// go back to the starting column
			bufferPosX = saveX;
		}
	}

	public static void drawBuffer(int seamLeft, int seamTop, int srcWidth, int srcHeight, int destX, int destY) {
		// limit the drawing to the destination rectangle
		Game.graphics.setClip(destX, destY, srcWidth, srcHeight);
		// shift the buffer so that (seamLeft, seamTop) lands at (destX, destY)
		Game.graphics.drawImage(bufferImage, destX - seamLeft, destY - seamTop, 0);
	}

	// draws the map and sprites
	public final void render() {
		// used to distinguish the unit entity and sprite entity values
		// in the sort
		final byte SORT_CONTROL = 0;
		final byte SORT_UNIT = 1;

		int i, j, k, l, saveX = 0;

		int saveScrollX = this.scrollX, saveScrollY = this.scrollY;

		// perform camera shaking when a state has been activated
		if (MapView.shaking) {
			if (!MapView.shakeForever && MapView.shakeTicks < 0) {
				MapView.shaking = false;
			}
			j = Game.randomInRange(-MapView.shakeRangeX, MapView.shakeRangeX);
			this.scrollX = MapView.savedScrollX;
			this.setHorizontalTarget(j, Math.abs(j));
			k = Game.randomInRange(-MapView.shakeRangeY, MapView.shakeRangeY);
			this.scrollY = MapView.savedScrollY;
			this.setVerticalTarget(k, Math.abs(k));
			MapView.shakeTicks--;
		}

		// tile coordinates of the visible area
		int upperLeftX = saveScrollX >> 3, upperLeftY = saveScrollY >> 3;
		int lowerRightX = (saveScrollX + 176 - 1) >> 3;
		int lowerRightY = (saveScrollY + 204 - 1) >> 3;

		if (bufferReady == true) {
			// put all tiles in the buffer
			bufferReady = false;
			drawTiles(upperLeftX, upperLeftY, lowerRightX, lowerRightY);
			// fill in the bounds
			dirtyMinX = upperLeftX;
			dirtyMinY = upperLeftY;
			dirtyMaxX = lowerRightX;
			dirtyMaxY = lowerRightY;
		} else {
			// check for scrolling, draw the tiles if the view has changed
			// from last redraw
			if (dirtyMinX != upperLeftX || dirtyMaxX != lowerRightX) {
				int startX, endX;
				if (dirtyMinX >= upperLeftX && dirtyMaxX >= lowerRightX) {
					startX = upperLeftX;
					endX = Math.min(dirtyMinX - 1, lowerRightX);
				} else {
					startX = dirtyMaxX + 1;
					endX = lowerRightX;
				}
				// draw the newly exposed columns on the buffer
				drawTiles(startX, upperLeftY, endX, lowerRightY);
				// update the buffered bounds
				dirtyMinX = upperLeftX;
				dirtyMaxX = lowerRightX;
			}

			if (dirtyMinY != upperLeftY || dirtyMaxY != lowerRightY) {
				int startY, endY;
				if (dirtyMinY >= upperLeftY && dirtyMaxY >= lowerRightY) {
					startY = upperLeftY;
					endY = Math.min(dirtyMinY - 1, lowerRightY);
				} else {
					startY = dirtyMaxY + 1;
					endY = lowerRightY;
				}
				drawTiles(upperLeftX, startY, lowerRightX, endY);
				dirtyMinY = upperLeftY;
				dirtyMaxY = lowerRightY;
			}
		}

		// position of the view inside the wrapping buffer
		i = saveScrollX % bufferWidth;
		j = saveScrollY % bufferHeight;
		k = (saveScrollX + 176) % bufferWidth;
		l = (saveScrollY + 204) % bufferHeight;

		// draw the buffer
		if (k > i) {
			if (l > j) {
				// the buffer has not yet wrapped vertically
				drawBuffer(i, j, 176, 204, 0, 0);
			} else {
				// the buffer wrapped around vertically
				drawBuffer(i, j, 176, 204 - l, 0, 0);
				drawBuffer(i, 0, 176, l, 0, 204 - l);
			}
		} else {
			if (l > j) {
				// the buffer wrapped around horizontally
				drawBuffer(i, j, 176 - k, 204, 0, 0);
				drawBuffer(0, j, k, 204, 176 - k, 0);
			} else {
				// the buffer wrapped around both vertically and horizontally
				drawBuffer(i, j, 176 - k, 204 - l, 0, 0);
				drawBuffer(i, 0, 176 - k, l, 0, 204 - l);
				drawBuffer(0, j, k, 204 - l, 176 - k, 0);
				drawBuffer(0, 0, k, l, 176 - k, 204 - l);
			}
		}

		// bounds for the actors in the 3x3 cell grid that have to be drawn
		Game.graphics.setClip(0, 0, 176, 204);
		int minX = tileX - 1, minY = tileY - 1, maxX = tileX + 1, maxY = tileY + 1;

		// sort the sprite table by y coordinate bottom bound
		// each unit or map sprite has a corresponding element that shows
		// where to look for it
		// Culled the sprites that will not be drawn
		visibleCount = 0;
		for (int i1 = 0; i1 < spriteCount; ++i1) {
			if (!isOffscreen(TileMap2.bounds[spriteImages[i1].sequence], spriteX[i1], spriteY[i1])) {
				// add it to the sorted table
				visibleIndex[visibleCount++] = (short) i1;
			}
		}

		// mark all collected entries as map sprites, filling the keys
		// by copying blocks of doubling size
		sortKeys[0] = SORT_CONTROL;
		for (k = 1; k < visibleCount; k <<= 1) {
			j = k;
			if ((k << 1) > visibleCount) {
				j = visibleCount - k;
			}
			System.arraycopy(sortKeys, 0, sortKeys, k, j);
		}

		for (int y = minY; y <= maxY; ++y) {
			for (int x = minX; x <= maxX; ++x) {
				// get an index pointing to the  beginning of the linked list
				// of units in this cell
				int linkNext = this.map.getCellHead(x, y);
				while (linkNext > 0) {
					Unit unit = units[linkNext];
					// compute sorting coordinate where the actor appears to be
					int sortY = (unit.tileY << 3) + unit.offsetY;

					SpriteAnimation animation;
					if ((animation = unit.getAnimation()) == null) {
						// for empty sprites
						linkNext = this.map.getNextLink(linkNext);
						continue;
					}

					// check if it's on screen
					if (!isOffscreen(TileMap2.bounds[animation.sequence], (unit.tileX << 3) + unit.offsetX, sortY)) {
						// Binary search for the insertion point
						int low = 0;
						int high = visibleCount - 1;
						while (low <= high) {
							int mid = high + low >> 1;
							int midY;
							if (sortKeys[mid] == SORT_UNIT) {
								Unit other = units[visibleIndex[mid]];
								midY = (other.tileY << 3) + other.offsetY;
							} else {
								midY = spriteY[visibleIndex[mid]];
							}

							if (sortY < midY) {
								high = mid - 1; // target is in left half
							} else {
								low = mid + 1; // target is in right half
							}
						}

						low = high + 1; // the point on the sorted list where the element will be inserted

						// shift current element to the right to make room
						for (k = visibleCount - 1; k >= low; --k) {
							sortKeys[k + 1] = sortKeys[k];
							visibleIndex[k + 1] = visibleIndex[k];
						}

						// now add the element to the array at the determined insert point
						sortKeys[low] = SORT_UNIT;
						visibleIndex[low] = (short) linkNext;
						++visibleCount;
					} else {
						// units with flag 0x40 are removed once they are off screen
						if ((unit.flags & 0x40) != 0) {
							this.map.resetObjectPosition(unit);
							this.map.removeObject(unit);
							ObjectTable.remove(unit.slot);
						}
					}

					// go to the next unit in the list
					linkNext = this.map.getNextLink(linkNext);
				}
			}
		}

		{
			// draw the elements of the range in the sorted array

			short dirIndex = 0;
			for (int i3 = 0; i3 < visibleCount; ++i3) {
				// draw the units
				if (sortKeys[i3] == SORT_UNIT) {
					Unit unit = units[visibleIndex[i3]];

					// animation index and transform for the facing direction
					switch (unit.facingDirection) {
						case DIR_LEFT:
							dirIndex = 2;
							k = 0;
							break;

						case DIR_DOWN:
							dirIndex = 1;
							k = 0;
							break;

						case DIR_UP:
							dirIndex = 0;
							k = 0;
							break;

						case DIR_RIGHT:
							dirIndex = 2;
							k = 1;
							break;
					}

					SpriteAnimation frame;
					// types 7 and 9 use the animations of type 0
					if (unit.type != 7 && unit.type != 9) {
						frame = (unit.animations[unit.type] == null) ? null : unit.animations[unit.type][dirIndex];
					} else {
						frame = unit.animations[0][dirIndex];
					}

					if (frame != null) {
						j = (unit.tileX << 3) - saveScrollX + unit.offsetX;
						l = (unit.tileY << 3) - saveScrollY + unit.offsetY;

						// blinking animation on the unit while stunned
						// do not draw every other frame
						if (unit.stunTimer <= 0 || unit.stunTimer % 2 == 0) {
							// animation for the unit
							frame.draw(Game.graphics, j, l, k);
						}

						// special marks
						if (unit.type == 7 && Unit.unitSprite != null) {
							// marker for type 7 units
							Unit.unitSprite.draw(Game.graphics, j, l + TileMap2.bounds[frame.sequence][1] - 5, TRANS_NONE);
						} else if (unit.type == 9) {
							// lightning bolts, more of them the more hit points are lost
							Game.graphics.setClip(0, 0, 176, 204);
							int boltCount = ((unit.maxHitPoints - unit.hitPoints) << 3) / unit.maxHitPoints + 1;
							for (int k3 = 0; k3 < boltCount; ++k3) {
								// start point and end height of the bolt
								saveX = j + Game.random.nextInt() % 8;
								int saveY = l - 5 + Game.random.nextInt() % 8;
								int endY = saveY - 10 + Game.random.nextInt() % 8;
								// step between the segments
								int step = 3, end = endY;
								// start and end coordinates
								int k1 = saveX, x = saveX, y = saveY;

								// one of two colors
								int color;
								if (Game.random.nextInt() % 2 == 0) {
									color = 0xAC62FF;
								} else {
									color = 0xDFC3FF;
								}

								if (k1 == saveX) {
									// vertical bolt
									int dy = Math.abs(y - end);

									int pointCount = dy / 3 - 1;
									if (pointCount > 10) {
										pointCount = 10;
										step = (end - y) / 11;
									} else {
										if (end < y) {
											step = -3;
										}
									}

									if (pointCount <= 0) {
										pointCount = 1;
									}

									for (int p = 0; p < pointCount; ++p) {
										wavePoints[p] = (Game.random.nextInt() % 4) + k1;
									}

									Game.graphics.setColor(color);
									Game.graphics.drawLine(k1, y, wavePoints[0], y + step);
									for (int i9 = pointCount - 2; i9 >= 0; --i9) {
										Game.graphics.drawLine(wavePoints[i9 + 1], y + (i9 + 2) * step, wavePoints[i9], y + (i9 + 1) * step);
									}
									Game.graphics.drawLine(wavePoints[pointCount - 1], y + pointCount * step, x + Game.random.nextInt() % 4, end);
								} else if (y == end) {
									// horizontal bolt
									int dx = Math.abs(k1 - x);
									int pointCount = dx / 3 - 1;
									if (pointCount > 10) {
										pointCount = 10;
										step = (x - k1) / 11;
									} else {
										if (x < k1) {
											step = -3;
										}
									}

									if (pointCount <= 0) {
										pointCount = 1;
									}

									for (int k9 = 0; k9 < pointCount; ++k9) {
										wavePoints[k9] = (Game.random.nextInt() % 4) + y;
									}

									Game.graphics.setColor(color);
									Game.graphics.drawLine(k1, y, k1 + step, wavePoints[0]);
									for (int l9 = pointCount - 2; l9 >= 0; --l9) {
										Game.graphics.drawLine(k1 + (l9 + 2) * step, wavePoints[l9 + 1], k1 + (l9 + 1) * step, wavePoints[l9]);
									}
									Game.graphics.drawLine(k1 + pointCount * step, wavePoints[pointCount - 1], x, y + Game.random.nextInt() % 4);
								}
							}
						} else if (unit.type == 6 && StageConfig.actions[unit.state].kind == 3) {
							// jagged beam towards the linked unit, or size tiles ahead

							int x1, y1;

							x1 = j;
							y1 = l;

							if (unit.targetUnit != null) {
								x1 = (unit.targetUnit.tileX << 3) + 4 - saveScrollX;
								y1 = (unit.targetUnit.tileY << 3) + 4 - saveScrollY;
							}

							saveX = Game.random.nextInt() % 8;
							switch (unit.facingDirection) {
								case DIR_LEFT:
									if (unit.targetUnit == null) {
										x1 -= (StageConfig.actions[unit.state].size << 3);
									}
									y1 -= 9;
									drawJaggedLine(j - 14, y1, x1 + saveX, y1, -3, 3);
									break;

								case DIR_DOWN:
									if (unit.targetUnit == null) {
										y1 += (StageConfig.actions[unit.state].size - 1 << 3);
									}
									x1 += 2;
									drawJaggedLine(x1, l, x1, y1 + saveX, 3, 3);
									break;

								case DIR_UP:
									if (unit.targetUnit == null) {
										y1 -= (StageConfig.actions[unit.state].size + 1 << 3);
									}
									x1 -= 4;
									drawJaggedLine(x1, l - 17, x1, y1 + saveX, -3, 3);
									break;

								case DIR_RIGHT:
									if (unit.targetUnit == null) {
										x1 += (StageConfig.actions[unit.state].size << 3);
									}
									y1 -= 9;
									drawJaggedLine(j + 13, y1, x1 + saveX, y1, 3, 3);
									break;
							}
						} else if (unit.targetUnit != null) {

							if ((unit.flags & 0x10410) != 0 && Unit.unitSprite1 != null) {
								// marker for linked units with any of the flags 0x10410
								Unit.unitSprite1.draw(Game.graphics, j, l + TileMap2.bounds[frame.sequence][1] - 5, TRANS_NONE);
							}
						}
					}
				} else {
					// draw the map sprites
					dirIndex = visibleIndex[i3];
					spriteImages[dirIndex].draw(Game.graphics, spriteX[dirIndex] - saveScrollX, spriteY[dirIndex] - saveScrollY, 0);
				}
			}
		}
	}

	private void drawJaggedLine(int startX, int startY, int endX, int endY, int deltaX, int deltaY) {

		// random offset range for the points across the line
		final short jitter = 3;
		// the outline is drawn this many pixels minus one to each side
		final short thickness = 2;

		int prevCoord = 0;

		int nextX = 0, nextY = 0;

		// outline and core colors
		int outlineColor = 10179055;
		int coreColor = 16777087;

		if (startX == endX) {

			// the spacing of the points comes from deltaX in both directions
			int pointCount = this.computeWaypoints(startY, endY, deltaX);

			int lastPoint = pointCount - 1;

			prevCoord = startX;

			for (int j = 0; j < lastPoint; ++j) {

				nextX = startX + (Game.random.nextInt() % jitter);

				Game.graphics.setColor(coreColor);
				Game.graphics.drawLine(prevCoord, wavePoints[j], nextX, wavePoints[j + 1]);

				if (thickness > 0) {
					Game.graphics.setColor(outlineColor);
				}

				for (int l = 1; l < thickness; ++l) {
					Game.graphics.drawLine(prevCoord + l, wavePoints[j], nextX + l, wavePoints[j + 1]);
					Game.graphics.drawLine(prevCoord - l, wavePoints[j], nextX - l, wavePoints[j + 1]);
				}

				prevCoord = nextX;

			}
		} else if (startY == endY) {

			int pointCount = this.computeWaypoints(startX, endX, deltaX);

			int lastPoint = pointCount - 1;

			prevCoord = startY;

			for (int k1 = 0; k1 < lastPoint; ++k1) {

				nextY = startY + (Game.random.nextInt() % jitter);

				Game.graphics.setColor(coreColor);
				Game.graphics.drawLine(wavePoints[k1], prevCoord, wavePoints[k1 + 1], nextY);

				if (thickness > 0) {
					Game.graphics.setColor(outlineColor);
				}

				for (int i2 = 1; i2 < thickness; ++i2) {
					Game.graphics.drawLine(wavePoints[k1], prevCoord + i2, wavePoints[k1 + 1], nextY + i2);

					Game.graphics.drawLine(wavePoints[k1], prevCoord - i2, wavePoints[k1 + 1], nextY - i2);

				}
				prevCoord = nextY;

			}

		}

	}

	// fills wavePoints with evenly spaced points from start to end,
	// at most 10, and returns how many were written
	private int computeWaypoints(int start, int end, int interval) {

		int waypointsCount;

		this.wavePoints[0] = start;

		if ((waypointsCount = (end - start) / interval + 2) < 2) {
			return 0;
		}

		int delta = interval;

		if (waypointsCount > 10) {
			waypointsCount = 10;
			wavePoints[9] = end;
			delta = (end - start) / 9;
		} else {
			wavePoints[waypointsCount - 1] = end;
		}
		for (int k = 1; k < waypointsCount - 1; ++k) {
			wavePoints[k] = wavePoints[k - 1] + delta;
		}

		return waypointsCount;

	}

	// Checks the bounding box of the given sprite against the current window
	private boolean isOffscreen(short[] bound, int x, int y) {
		return bound[2] + x < this.scrollX || bound[3] + y < this.scrollY || bound[0] + x >= this.scrollX + 176
				|| bound[1] + y >= this.scrollY + 204;
	}

	public static void refreshSprites() {

		short side = 0;
		int markerUsed = 0;
		int linkMarkerUsed = 0;

		int n = ObjectTable.objects.length;

		// refresh units
		for (int i = 0; i < n; ++i) {

			Unit unit = ObjectTable.objects[i];

			if (unit == null) {
				continue;
			}

			switch (unit.facingDirection) {
				case DIR_LEFT:
					side = 2;
					break;

				case DIR_DOWN:
					side = 1;
					break;

				case DIR_UP:
					side = 0;
					break;

				case DIR_RIGHT:
					side = 2;
					break;
			}

			SpriteAnimation currentFrame;

			// types 7 and 9 use the animations of type 0
			if (unit.type == 7 || unit.type == 9) {
				currentFrame = unit.animations[0][side];
			}

			else {
				currentFrame = (unit.animations[unit.type] == null) ? null : unit.animations[unit.type][side];
			}

			if (currentFrame != null) {

				if (unit.type == 7) {
					markerUsed = 1;
				} else if (unit.targetUnit != null && (unit.flags & 0x10410) != 0) {
					linkMarkerUsed = 1;
				}

				currentFrame.advance();
			}

		}

		// advance the markers that are in use
		if (markerUsed != 0 && Unit.unitSprite != null) {
			Unit.unitSprite.advance();
		}
		if (linkMarkerUsed != 0 && Unit.unitSprite1 != null) {
			Unit.unitSprite1.advance();
		}

		// update the other sprites
		n = spriteCount;
		for (int i = 0; i < n; ++i) {
			spriteImages[i].advance();
		}

	}

	public final void handleEvent(GameEvent event) {

		int x = event.valueA >>> 16, y = event.valueA & 0xFFFF;
		int upCount, leftCount, rightCount, downCount;

		// set map regions
		if ((event.kind & 0x3FFFFF) == 0x200000) {

			int index;

			if (regionCount >= 5) {
				// too many regions are active
				return;
			}

			// point counts to the left, right, up and down of the origin
			leftCount = event.valueB >>> 16;
			rightCount = event.valueB & 0xFFFF;
			upCount = event.valueC >>> 16;
			downCount = event.valueC & 0xFFFF;

			regionPoints[regionCount] = new short[leftCount + 1 + rightCount + upCount + downCount][2];
			regionTimers[regionCount] = new int[leftCount + 1 + rightCount + upCount + downCount];

			index = 0;

			// the point of origin
			if (this.addSprite(x, y, 39, false, true) >= 0) {
				regionPoints[regionCount][index][0] = (short) x;
				regionPoints[regionCount][index][1] = (short) y;
				regionTimers[regionCount][index] = 10;
				// move to the next element
				index = index + 1;
			}

			// timer values count up from 11 in each direction
			int timer = 11;

			// add a sprite for each point and record its coordinates
			for (int z = 1; z <= leftCount; ++z) {
				// points to the left of the origin
				if (this.addSprite(x - z, y, 39, false, true) >= 0) {
					regionPoints[regionCount][index][0] = (short) (x - z);
					regionPoints[regionCount][index][1] = (short) y;
					regionTimers[regionCount][index] = timer;
					timer = timer + 1;
					index = index + 1;
				}
			}

			// points to the right of the origin
			timer = 11;
			for (int l2 = 1; l2 <= rightCount; ++l2) {
				if (this.addSprite(x + l2, y, 39, false, true) >= 0) {
					regionPoints[regionCount][index][0] = (short) (x + l2);
					regionPoints[regionCount][index][1] = (short) y;
					regionTimers[regionCount][index] = timer;
					timer = timer + 1;
					index = index + 1;
				}
			}

			// points above the origin
			timer = 11;
			for (int l2 = 1; l2 <= upCount; ++l2) {
				if (this.addSprite(x, y - l2, 39, false, true) >= 0) {
					regionPoints[regionCount][index][0] = (short) x;
					regionPoints[regionCount][index][1] = (short) (y - l2);
					regionTimers[regionCount][index] = timer;
					timer = timer + 1;
					index = index + 1;
				}
			}

			// points below the origin
			timer = 11;
			for (int l2 = 1; l2 <= downCount; ++l2) {
				if (this.addSprite(x, y + l2, 39, false, true) >= 0) {
					regionPoints[regionCount][index][0] = (short) x;
					regionPoints[regionCount][index][1] = (short) (y + l2);
					regionTimers[regionCount][index] = timer;
					timer = timer + 1;
					index = index + 1;
				}
			}

			// associate the number of points in the sequence with the map region
			regionLengths[regionCount] = (short) index;

			++regionCount;

		} else if ((event.kind & 0x3FFFFF) == 0x20000) {
			// display dialogue boxes

			Game.playSound(12);

			Unit source;
			if ((source = ObjectTable.get(y)) != null) {
				source.type = 0;
				this.map.resetObjectPosition(source);
			}

			Unit target = ObjectTable.get(x);

			// the speakers face each other
			if (source != null && target != null) {
				target.facingDirection = (byte) -source.facingDirection;
			}

			DialogScreen dialog = (DialogScreen) Game.host.currentScreen;

			dialog.open(x, y, CommandInterpreter.INSTANCE.getString(event.valueB));

		}

		// scroll view to the coordinates
		else if ((event.kind & 0x3FFFFF) == 0x80000) {
			this.focusTile(x, y);
		}

		else if ((event.kind & 0x3FFFFF) == 0x40000) {

			this.effectArg1 = event.valueA;
			this.effectArg2 = event.valueB;
			this.effectArg3 = event.valueC;

			Game.playSound(16);

		}

		// initiate screen shake
		else if ((event.kind & 0x3FFFFF) == 0x10000) {
			startShake(event.valueA, event.valueB >>> 16, event.valueB & 0xFFFF);
		}

	}

	public final void loadSprites() {
		spriteX = new short[800];
		spriteY = new short[800];
		spriteImages = new SpriteAnimation[800];
		spriteIndex = new short[this.map.width * this.map.height];

		spriteCount = 0;
		for (int i = 0; i < this.map.height; ++i) {
			for (int j = 0; j < this.map.width; ++j) {
				this.spriteIndex[i * this.map.width + j] = -1;
			}

		}

		// add the tiles that have sprites on them
		for (int row = 0; row < this.map.height; ++row) {
			for (int col = 0; col < this.map.width; ++col) {
				// the second byte of a cell holds the sprite id plus 1
				int id;
				if (col >= 0 && col < this.map.width && row >= 0 && row < this.map.height) {
					id = this.map.tiles[row][col] >>> 8 & 0xFF;
				} else {
					id = 0;
				}

				if (id != 0) {
					spriteX[spriteCount] = (short) (col << 3);
					spriteY[spriteCount] = (short) ((row << 3) + 8 - 1);
					spriteImages[spriteCount] = Game.spriteLoader.createAnimation(id - 1);
					spriteImages[spriteCount].loop = true;
					spriteIndex[row * this.map.width + col] = (short) spriteCount;
					++spriteCount;
				}

			}
		}
	}

	// add a sprite to the list
	public final int addSprite(int x, int y, int id, boolean loop, boolean autoStart) {
		if (spriteCount >= 799) {
			return -1;
		}

		// reject coordinates outside the map
		if (x < 0 || y < 0 || x >= this.map.width || y >= this.map.height) {
			return -1;
		}

		// prevent placing more than one sprite on a tile
		int i = 0, j;
		if (this.spriteIndex[(y * this.map.width) + x] >= 0) {
			return -1;
		}

		// Calculate the positions for the new element in the sprite table
		j = (y << 3) + 8 - 1;

		// find the first spot in the list where the sprite's y value is greater
		while (i < spriteCount && j >= spriteY[i]) {
			++i;
		}

		// move the sprites out of the way, shift all elements in the table
		// from the insertion point to the end of table one forward
		for (int k = spriteCount - 1; k >= i; --k) {
			this.spriteX[k + 1] = this.spriteX[k];
			this.spriteY[k + 1] = this.spriteY[k];
			this.spriteImages[k + 1] = this.spriteImages[k];
		}

		// add the sprite to the array
		this.spriteX[i] = (short) (x << 3);
		this.spriteY[i] = (short) ((y << 3) + 8 - 1);
		this.spriteImages[i] = Game.spriteLoader.createAnimation(id);
		this.spriteImages[i].loop = loop;
		this.spriteImages[i].forward = autoStart;

		if (autoStart) {
			this.spriteImages[i].setFrame(0);
		} else {
			this.spriteImages[i].setFrame(this.spriteImages[i].getFrameCount() - 1);
		}

		// shift the sprite index values to account for the new element
		for (int z = 0; z < this.spriteIndex.length; ++z) {
			if (this.spriteIndex[z] >= i) {
				this.spriteIndex[z] = (short) (this.spriteIndex[z] + 1);
			}
		}
		this.spriteIndex[(y * this.map.width) + x] = (short) i;

		++spriteCount;
		return i;
	}

	// replace the sprite
	public final int replaceSprite(int x, int y, int id, boolean loop, boolean autoStart) {
		if (spriteCount < 1) {
			return -1;
		}

		// get the sprite at the coordinates
		int i = (y * this.map.width) + x;

		short j;
		if ((j = this.spriteIndex[i]) < 0 || j >= spriteCount) {
			return -1; // no sprite found
		}
		this.spriteImages[j] = Game.spriteLoader.createAnimation(id);
		this.spriteImages[j].loop = loop;
		this.spriteImages[j].forward = autoStart;
		if (autoStart) {
			this.spriteImages[j].setFrame(0);
		} else {
			this.spriteImages[j].setFrame(this.spriteImages[j].getFrameCount() - 1);
		}
		return j;
	}

	// f0 is duration, negative for endless shaking, 0 stops it
	// f1 is strength in the x axis
	// f2 is strength in the y axis
	public final void startShake(int f0, int f1, int f2) {
		MapView.savedScrollX = this.scrollX;
		MapView.savedScrollY = this.scrollY;

		if (f0 == 0) {
			MapView.shaking = false;
			return;
		}

		if (f0 < 0) {
			MapView.shakeForever = true;
		} else {
			MapView.shakeForever = false;
			MapView.shakeTicks = f0;
		}

		f0 = f1 >> 1;
		f1 = f2 >> 1;
		MapView.shaking = true;
		MapView.shakeRangeX = f0;
		MapView.shakeRangeY = f1;
	}

	// restore the map view to the position before shaking
	public final void restoreScroll() {
		this.scrollX = MapView.savedScrollX;
		this.scrollY = MapView.savedScrollY;
		MapView.shaking = false;
		MapView.shakeForever = false;
	}

	// transform values for Graphics.drawRegion
	private static final int TRANS_NONE = 0;
	private static final int TRANS_MIRROR_ROT180 = 1;
	private static final int TRANS_MIRROR = 2;
	private static final int TRANS_ROT180 = 3;

	// facing directions of the units
	private static final int DIR_LEFT = -2;

	private static final int DIR_DOWN = -1;

	private static final int DIR_UP = 1;

	private static final int DIR_RIGHT = 2;

}
