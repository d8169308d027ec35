/*
 * Draws a tile-map game view on a 240 by 320 screen and moves its camera over the map in 16-pixel
 * tiles. Camera calls such as centerOn, moveHorizontally and snapTo set targets or positions, and
 * updateScroll steps toward the targets each frame, stopping at tiles whose layer has bit 0x20 and
 * reporting the block under the view centre to the tile map. drawWorld draws a frame: drawScene
 * paints zone layers, blinking rectangles and the base map, either through a wrapping tile buffer
 * or straight to the screen as findZoneAt chooses, then static objects and nearby units are merged
 * by bottom y and drawn with their effects and a darkness mask. Static objects live in y-sorted
 * parallel arrays with a per-cell index grid that addObject, removeObject and the effect bursts
 * from onEvent keep in step. initCamera and initObjects must run before drawWorld, and
 * createBuffer before any buffered draw.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapRenderer
{	
	private UnitController unitController;
	private TileMap tileMap;
	/**
	 * Same array as SpriteRegistry.sprites, indexed by the unit numbers that the tile map's
	 * per-block lists return.
	 */
	private GameObject[] units;
	// camera vars
	public int cameraX;
	public int cameraY;
	/**
	 * Largest camera positions, the map size in pixels minus the 240 by 320 view; set by
	 * initCamera.
	 */
	private int maxCameraX;
	private int maxCameraY;
	/**
	 * Position the camera scrolls toward; updateScroll moves by at most speedX or speedY per call
	 * and may pull the target back at a blocking tile.
	 */
	private int targetX;
	private int targetY;
	private int speedX;
	private int speedY;
	/**
	 * Tiles drawn per frame when tiles go straight to the screen: 22 rows and 17 columns cover the
	 * 20 by 15 whole tiles in view plus those partly shown at the edges.
	 */
	private int viewTilesY;
	private int viewTilesX;
	/**
	 * Block under the view centre, from tileMap.toBlockX and toBlockY; drawWorld looks up units
	 * around it, using whatever updateScroll or snapTo last stored.
	 */
	private static int camTileX;
	private static int camTileY;
	/**
	 * Block last passed to addOccupancy, so the camera's occupancy is moved rather than added
	 * again when the centre changes block.
	 */
	private int lastTileX;
	private int lastTileY;
	/* sprites */
	public Image tilesetImage;
    /**
     * Static map objects in parallel arrays, x at the cell's left pixel and y at its bottom pixel
     * row, kept in non-decreasing y so the array order is also the drawing order.
     */
    public static short[] objectX;
    public static short[] objectY;
    public static AnimationPlayer[] objectSprites;
    /**
     * Number of used entries at the front of the object arrays.
     */
    public static int objectCount;
    /**
     * Object index per map cell, row-major with tileMap.width cells per row, or -1 for none;
     * addObject and removeObject renumber it whenever entries shift.
     */
    public static short[] objectGrid;
    /* draw vars */
	private int drawCount;
	/**
	 * Per drawOrder entry, 0 when it indexes the static object arrays and 1 when it indexes units.
	 */
	private byte[] drawFlags;
	private short[] drawOrder;
	/**
	 * One quarter of the darkness mask built in the constructor; drawWorld flips it into a full
	 * circle.
	 */
	private Image shadowImage;
	/**
	 * Side of that quarter in pixels; shadowRadius is the width of its soft edge.
	 */
	private static int shadowSize;
	private static int shadowRadius;
	/* ui vars */
	private static int[] uiSpriteIds = { 361, 482, 359 };
	private static AnimationPlayer[] uiSprites;
	/**
	 * Two icon pairs, one per panel that shows a button; the second icon of a pair is used while
	 * the linked unit has bit 1 set.
	 */
	private static int[][] buttonIconIds = { { 304, 328 }, { 237, 329 } };
	private static AnimationPlayer[][] buttonIcons; 
	/**
	 * Set by startFade and cleared only when a shrinking fade reaches zero; while set, the
	 * darkness mask is skipped.
	 */
	public static boolean transitioning;
	/**
	 * Height in pixels of the black bars at the top and bottom of the screen, 0 to 32.
	 */
	private static int fadeLevel;
	private static int fadeStep;
	/* tile buffer */
	private static int bufferWidth = 256;
	private static int bufferHeight = 336;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	/**
	 * When set, the next redrawDirty repaints every visible tile instead of only newly exposed
	 * rows and columns.
	 */
	private static boolean bufferDirty;
	/**
	 * Inclusive tile range held in the buffer after the last redrawDirty.
	 */
	private static int dirtyX0;
	private static int dirtyY0;
	private static int dirtyX1;
	private static int dirtyY1;
	/**
	 * Index of the view zone picked by findZoneAt, or -1.
	 */
	public static int activeZone;
	/**
	 * Layer the buffer draws from in zone mode, the zone's first entry in StageConfig.mapLayers,
	 * or -1.
	 */
	public static int activeZoneLayer;
	/**
	 * True when the base map goes through the tile buffer from tileMap.cells; false when it is
	 * drawn straight to the screen and the buffer, if used, holds the zone's first layer.
	 */
	public static boolean drawTilesDirect;
	/**
	 * Number of blinking rectangles, a quarter of the level's StageConfig.regionRects length.
	 */
	public static int animatedCount;
	/**
	 * Per rectangle, palette index in bits 0 to 6 and a downward direction in bit 7.
	 */
	private static byte[] animPhases;
	/* lightning points */
	private int[] boltPoints = new int[10];
	/* event data */
	public int eventA;
	public int eventB;
	public int eventC;
	/**
	 * Up to five effect groups, each a list of (x, y) cells holding an effect sprite;
	 * effectLengths holds how many cells of each list are live and effectCount how many groups
	 * are.
	 */
	private static short[][][] effectCells;
	private static int effectCount;
	/**
	 * A number per cell, set when its group is made and moved along with the cell when the list
	 * closes up.
	 */
	private static int[][] effectTimers;
	private static short[] effectLengths;
	/**
	 * Per layer, a row-major copy of a map, one short per cell: tile number plus one in the low
	 * byte and tile-map layer bits in the high byte, so bits 14 and 15 pick the flip.
	 */
	public static short[][] tileData;
	/**
	 * Width and height in tiles of each layer in tileData.
	 */
	private static short[] tileWidths;
	private static short[] tileHeights;
	public static Image[] tileImages;
	/* shake vars */
	private static int shakeAmountX;
	private static int shakeAmountY;
	/**
	 * Jitter frames left for a timed shake; not read while shakeForever is set.
	 */
	private static int shakeTime;
	private static boolean shaking;
	private static boolean shakeForever;
	/**
	 * Rest position each jittered frame starts from and that stopShake restores.
	 */
	private static int savedCameraX;
	private static int savedCameraY;
	
	/**
	 * Links to the controller's tile map, sizes the per-layer tables to the level's number of map
	 * files, and builds the darkness quarter.
	 */
	public MapRenderer(UnitController aController)
	{
		unitController = aController;
		tileMap = unitController.tileMap;
		units = SpriteRegistry.sprites;	
		
		// One table slot per map file of the current level; buildTileLayer fills a slot.
		int layerCount = StageConfig.mapFiles[JourneyCanvas.level].length;
		tileData = new short[layerCount][];
		tileImages = new Image[layerCount];
		tileWidths = new short[layerCount];
		tileHeights = new short[layerCount];
		
		shadowSize = 80;
		// With size 80 the soft edge is 26 px wide, so the fully clear part has radius 54.
		shadowRadius = 80 / 3;
		
		int[] buffer = new int[shadowSize * shadowSize];
		
		double d;
		
		// Builds an 80 by 80 ARGB image measured from its bottom-right corner: pixels within 54 px
		// are clear, from 54 to 80 px alpha rises linearly, and beyond 80 px they are opaque
		// black. At 67 px, d becomes -13 and alpha is 255 - 127 = 128. sx picks the row and sy the
		// column, which does not matter because the distance is symmetric.
		for (int sx = 0; sx < shadowSize; sx++)
		{
			int i = sx * shadowSize;
			for (int sy = 0; sy < shadowSize; sy++)
			{
				if ((d = Math.sqrt((shadowSize - sx) * (shadowSize - sx) + (shadowSize - sy) * (shadowSize - sy))) <= shadowSize - shadowRadius)												
					buffer[sy + i] = 0;
				else if ((d -= shadowSize) <= 0)														
					buffer[sy + i] = (255 - Math.abs((int) (d * 255 / shadowRadius))) << 24;
				else buffer[sy + i] = 0xff << 24;
			}
		}
		
		// true keeps the alpha channel, which the soft edge needs.
		shadowImage = Image.createRGBImage(buffer, shadowSize, shadowSize, true);
	}
	
	/**
	 * Drops the level's arrays and images. initCamera rebuilds the effect tables afterward because
	 * it tests effectCells for null, while object arrays return only through initObjects and the
	 * buffer through createBuffer.
	 */
	public final void release()
	{	
		tilesetImage = null;
		objectX = null;
		objectY = null;
		objectSprites = null;
		objectGrid = null;
		drawFlags = null;
		drawOrder = null;
		bufferImage = null;
		bufferGraphics = null;
		effectCells = null;
		effectTimers = null;
		effectLengths = null;
		tileData = null;
		tileWidths = null;
		tileHeights = null;
		tileImages = null;
	}
	
	/**
	 * Returns the unsigned byte at offset 25 of a resource, 0 to 255, or -1 when any step of
	 * opening, skipping or reading throws.
	 */
	public static int readResourceByte(String fileName)
	{		
		int retVal = -1;
		DataInputStream in;
		
		try {
			(in = new DataInputStream("".getClass().getResourceAsStream(fileName))).skipBytes(25);
			retVal = in.readByte() & 255;
			in.close();
		}
		catch (Exception ex) {
		}
		
		return retVal;
	}
	
	/**
	 * Runs once per frame: retires finished effect sprites, then moves the camera one step toward
	 * its target, and finally reports a change of centre block to the tile map.
	 */
	public final void updateScroll()
	{
		int i;
		int j;
		int i1;
		int j1;
		int ky;
		int lastRow;

		// A cell is dropped as soon as its sprite reports finished; the list is closed up in place
		// and j steps back so the entry moved into slot j is checked too.
		if (effectCount > 0)
		{						
			for (i = 0; i < effectCount; i++)
			{				
				for (j = 0; j < effectLengths[i]; j++)
				{					
					// Stored coordinates stay valid when addObject and removeObject renumber
					// objects; the grid gives the sprite's current index.
					if (objectSprites[objectGrid[effectCells[i][j][1] * tileMap.width + effectCells[i][j][0]]].finished)
					{
						// sprite finished, remove from list
						removeObject(effectCells[i][j][0], effectCells[i][j][1]);
						
						for (int k = j; k < effectLengths[i] - 1; k++)
						{
							effectCells[i][k] = effectCells[i][k + 1];
							effectTimers[i][k] = effectTimers[i][k + 1];
						}						
						
						effectLengths[i]--;
						j--;					
					}
				}
				
				// An emptied group is removed the same way, with i stepping back; a group that
				// placed no cells in onEvent goes here on the next call.
				if (effectLengths[i] <= 0)
				{
					for (j = i; j < effectCount - 1; j++)
					{
						effectCells[j] = effectCells[j + 1];
						effectTimers[j] = effectTimers[j + 1];
						effectLengths[j] = effectLengths[j + 1];
					}
					
					i--;
					effectCount--;
				}		
			}
		}
		
		/* camera scroll */
		i = 0;
		i1 = 0;
		
	    // The step is the remaining distance when that is under speedX, otherwise speedX toward
	    // the target; with speed 8 and 5 px left it is 5.
	    if ((cameraX != targetX) && (speedX != 0))
	    {
	      i = Math.abs(cameraX - targetX) < speedX ? targetX - cameraX : targetX > cameraX ? speedX : -speedX;
	      	      
	      // Blocking is tested only in the tile row of the view's top edge.
	      ky = cameraY >>> 4;
	      
	      // Moving right, every column from the one holding the right edge to the one it reaches
	      // is checked for layer bit 0x20; the first one cuts the step so the right edge stops at
	      // its left side, and the target moves there. From cameraX 100 with step 8 the edge at
	      // 340 stays in column 21; if it blocks, the step becomes 336 - 340 = -4.
	      if (i > 0)
	      {
	      	j = ((cameraX + 240) >>> 4);
	        j1 = ((cameraX + 240 + i) >>> 4);
	        
	        do if ((tileMap.getLayer(j, ky) & 0x20) != 0)  {
	            i = (j << 4) - (cameraX + 240);
	            targetX = (cameraX + i);
	            break;  }
	        while (++j <= j1);
	      }
	      else
	      {
	        // Moving left, columns are checked only when the left edge crosses into a new one; a
	        // blocking column stops the edge on its right side, at (j + 1) * 16.
	        j = cameraX >>> 4;
	        j1 = ((cameraX + i) >>> 4);
	        
	        if (j != j1)
	          do { if ((tileMap.getLayer(--j, ky) & 0x20) != 0)
	            {
	              i = (j + 1 << 4) - cameraX;
	              targetX = (cameraX + i);
	              break;
	            }}
	          while (j > j1);
	      }
	      cameraX += i;
	    }
	    
	    // Vertical movement works the same way, testing only the tile column of the view's left
	    // edge and stopping the bottom edge above, or the top edge below, a row with bit 0x20.
	    if ((cameraY != targetY) && (speedY != 0))
	    {
	      i1 = Math.abs(cameraY - targetY) < speedY ? targetY - cameraY : targetY > cameraY ? speedY : -speedY;
	      
	      j = cameraX >>> 4;
	      
	      if (i1 > 0)
	      {
	      	j1 = ((cameraY + 320) >>> 4);
	        lastRow = ((cameraY + 320 + i1) >>> 4);
	        
	        do { if ((tileMap.getLayer(j, j1) & 0x20) != 0)
            {
              i1 = (j1 << 4) - (cameraY + 320);
              targetY = (cameraY + i1);
	              break;
	            }
	          }
	          while (++j1 <= lastRow);
	      }
	      else
	      {
	        j1 = cameraY >>> 4;
	        lastRow = ((cameraY + i1) >>> 4);
	        
	        if (j1 != lastRow)
	          do { if ((tileMap.getLayer(j, --j1) & 0x20) != 0)
	            {
	              i1 = (j1 + 1 << 4) - cameraY;
	              targetY = (cameraY + i1);
	              break;
	            }}
	          while (j1 > lastRow);
	      }
	      cameraY += i1;
	    }
	    
	    // Only after a move, the block under the view centre, pixel (cameraX + 120, cameraY +
	    // 160), is looked up; on a change the new block is added before the old is removed, and
	    // lastTileX and lastTileY follow.
	    if ((i != 0) || (i1 != 0))
	    {
	      camTileX = tileMap.toBlockX(cameraX + 120 >> 4);
	      camTileY = tileMap.toBlockY(cameraY + 160 >> 4);
	      
	      if ((camTileX != lastTileX) || (camTileY != lastTileY))
	      {
	        tileMap.addOccupancy(camTileX, camTileY);
	        tileMap.removeOccupancy(lastTileX, lastTileY);
	        lastTileX = camTileX;
	        lastTileY = camTileY;
	      }
	    }
	}
	
	/**
	 * Sets targets that put (posX, posY) at the view centre, 120 px from the left and 160 px from
	 * the top; updateScroll then moves the camera there.
	 */
	public final void centerOn(int posX, int posY, int speedX, int speedY)
	{
		moveVertically(posY - 160 - cameraY, speedY);
		moveHorizontally(posX - 120 - cameraX, speedX);
	}
	
	/**
	 * Sets the vertical target relative to the current camera, clamped to 0 through maxCameraY,
	 * and the speed updateScroll steps by. A zero offset returns at once, keeping the old target
	 * and speed; a zero speed stores the target but updateScroll then skips this axis.
	 */
	public final void moveVertically(int offset, int speed)
	{
		if (offset == 0)
			return;
		
		targetY = offset + cameraY;
		
		if (targetY < 0)
			targetY = 0;
		else if (targetY > maxCameraY)
			targetY = maxCameraY;
		
		speedY = speed;
	}
	
	/**
	 * Horizontal twin of moveVertically, clamped to 0 through maxCameraX.
	 */
	public final void moveHorizontally(int offset, int speed)
	{
		if (offset == 0)
			return;
		
		targetX = offset + cameraX;
		
		if (targetX < 0)
			targetX = 0;		
		else if (targetX > maxCameraX)
			targetX = maxCameraX;
		
		speedX = speed;
	}
	
	/**
	 * Places the camera at once, with targets equal to position, so the cell is in view: on each
	 * axis it first looks toward the top-left for a blocking tile (layer bit 0x20) within 8
	 * columns or 10 rows, then toward the bottom-right. Cells off the map are ignored.
	 */
	public final void snapTo(int cellX, int cellY)
	{	
		if ((cellX < 0) || (cellX >= tileMap.width) || (cellY < 0) || (cellY >= tileMap.height))
			return;		
	
		boolean found = false;
		int i;
		int j;
		
		// Default place: the cell 8 columns from the left edge, 128 px in; cell 20 gives cameraX
		// 192.
		if ((i = cellX - 8) < 0)
			i = 0;

  		cameraX = (i << 4);
  		targetX = cameraX;
  		
  		// Scans from the cell leftward; a blocking column puts the left edge just right of it.
  		// Column 0 is reached only when the window was clamped at the map edge, and then the
  		// camera sits at 0.
  		for (j = cellX; j >= i; j--) {
  			if ((tileMap.getLayer(j, cellY) & 0x20) != 0)
  			{
  				found = true;
  				cameraX = (j + 1 << 4);
  				targetX = cameraX;
	    	    break;
	    	  }
	    	
    		  if (j == 0)
    		  {
    			  cameraX = 0;
    			  targetX = cameraX;
    			  found = true;
    		  }
    	}

    // Nothing found on the left: scans up to 8 columns right; a blocking column puts the view's
    // right edge on its left side, and reaching the last map column puts the camera at maxCameraX.
    // Otherwise the default stays.
    if (!found)
    {
      j = cellX;
      if ((i = cellX + 8) >= tileMap.width)
        i = tileMap.width - 1;
      
      for (; j <= i; j++)
      {
        if ((tileMap.getLayer(j, cellY) & 0x20) != 0)
        {
          cameraX = ((j << 4) - 240);
          targetX = cameraX;
          break;
        }
        if (j == tileMap.width - 1)
        {
          cameraX = maxCameraX;
          targetX = cameraX;
        }
      }
    }
    
    // Same steps vertically, with a 10-row window and the view's 320 px height.
    found = false;
    if ((i = cellY - 10) < 0)
      i = 0;
    cameraY = (i << 4);
    targetY = cameraY;
    
    for (j = cellY; j >= i; j--) {
    	if ((tileMap.getLayer(cellX, j) & 0x20) != 0)
    	{
    		found = true;
    		cameraY = (j + 1 << 4);
    		targetY = cameraY;
    		break;
    	}
    	
      	if (j == 0)
      	{
      		cameraY = 0;
      		targetY = cameraY;
      		found = true;
      	}
    }
    
    if (!found)
    {
      j = cellY;
      if ((i = cellY + 10) >= tileMap.height)
        i = tileMap.height - 1;
      
      for (; j <= i; j++)
      {
        if ((tileMap.getLayer(cellX, j) & 0x20) != 0)
        {
          cameraY = ((j << 4) - 320);
          targetY = cameraY;
          break;
        }
        if (j == tileMap.height - 1)
        {
          cameraY = maxCameraY;
          targetY = cameraY;
        }
      }
    }
    
    // Updates the camera's block as updateScroll does, whether or not the camera moved.
    camTileX = tileMap.toBlockX(cameraX + 120 >> 4);
    camTileY = tileMap.toBlockY(cameraY + 160 >> 4);
    if ((camTileX != lastTileX) || (camTileY != lastTileY))
    {
      tileMap.addOccupancy(camTileX, camTileY);
      tileMap.removeOccupancy(lastTileX, lastTileY);
      lastTileX = camTileX;
      lastTileY = camTileY;
    }
  }
	
	/**
	 * True once both axes reached their targets, including targets pulled back at blocking tiles.
	 */
	public final boolean isAtTarget()
	{
		return (cameraX == targetX) && (cameraY == targetY);
	}
	
	public final int getCameraX()
	{
		return cameraX;
	}
	
	public final int getCameraY()
	{
		return cameraY;
	}
	
	public final int getSpeedX()
	{
		return speedX;
	}
	
	public final int getSpeedY()
	{
		return speedY;
	}
	
	public final int setSpeedX(int val)
	{
		speedX = val;
		return val;
	}
	
	public final int setSpeedY(int val)
	{
		speedY = val;
		return val;
	}
	
	/**
	 * Resets the camera to the map's top-left and prepares per-level draw state; tileMap must
	 * already have its size. drawWorld needs drawFlags and drawOrder from here.
	 */
	public final void initCamera()
	{
		// A 30 by 40 tile map gives 480 - 240 = 240 and 640 - 320 = 320.
		maxCameraX = (tileMap.width << 4) - 240;
		maxCameraY = (tileMap.height << 4) - 320;
		
		cameraX = 0;
		targetX = 0;
		cameraY = 0;
		targetY = 0;

	    // Registers the starting block; nothing is removed here.
	    camTileX = tileMap.toBlockX(cameraX + 120 >> 4);
	    camTileY = tileMap.toBlockY(cameraY + 160 >> 4);
	    lastTileX = camTileX;
	    lastTileY = camTileY;
	    tileMap.addOccupancy(camTileX, camTileY);
	    
	    viewTilesX = 17;
	    viewTilesY = 22;
	    
	    // Room for 200 drawn entries per frame, static objects and units together.
	    drawFlags = new byte[200];
	    drawOrder = new short[200];
	    
	    // The effect tables are kept across calls and rebuilt only after release() nulls them;
	    // effectCount restarts at 0 either way.
	    if (effectCells == null)
	    {
	    	effectCells = new short[5][][];
	    	effectTimers = new int[5][];
	    	effectLengths = new short[5];	    	
	    }
	    
	    effectCount = 0;
	    
	    // Loads the panel sprites and the two button icon pairs in the index order drawUi uses.
	    uiSprites = new AnimationPlayer[uiSpriteIds.length];
	    
	    for (int i = 0; i < uiSpriteIds.length; i++)
	    	uiSprites[i] = JourneyCanvas.resources.getFrame(uiSpriteIds[i]);
	    
	    buttonIcons = new AnimationPlayer[buttonIconIds.length][];

	    buttonIcons[0] = new AnimationPlayer[2];
	    buttonIcons[0][0] = JourneyCanvas.resources.getFrame(buttonIconIds[0][0]);
	    buttonIcons[0][1] = JourneyCanvas.resources.getFrame(buttonIconIds[0][1]);
	    
	    buttonIcons[1] = new AnimationPlayer[2];
	    buttonIcons[1][0] = JourneyCanvas.resources.getFrame(buttonIconIds[1][0]);
	    buttonIcons[1][1] = JourneyCanvas.resources.getFrame(buttonIconIds[1][1]);

	    transitioning = false;
		fadeLevel = 0;
	}
	
	/**
	 * Draws the focused unit's panel along the bottom of the screen with a life bar. Focus ids 1
	 * to 3 pick panels 0 to 2; a focus of 4 or 5 is replaced by its owner first, and any other
	 * resulting id draws nothing.
	 */
	public static void drawUi()
	{
		GameObject object;
		int panel;
		
		if (((object = SpriteRegistry.focusSprite).id == 4) || (object.id == 5))
			object = object.owner;
		
		if (((panel = object.id - 1) >= 0) && (panel < 3))
		{
			uiSprites[panel].draw(JourneyCanvas.graphics, 0, 320, 0);
			
			JourneyCanvas.graphics.setColor(0x800000);
			JourneyCanvas.graphics.setClip(0, 0, 240, 320);						
			// A bar of up to 31 px scaled by life / maxLife: 10 of 20 gives 15 px. maxLife must not
			// be 0.
			JourneyCanvas.graphics.fillRect(40, 308, 31 * object.life / object.maxLife, 5);
			
			if (panel == 0)			
			{
				// Panel 0 shows a button only while the unit has flag 0x2000000, using the second
				// icon when unit 4 exists with bit 1 set; panel 2 does the same with flag
				// 0x8000000 and unit 5.
				if ((object.flags & 0x2000000) != 0)
				{
					GameObject object1 = SpriteRegistry.get(4); 					
					buttonIcons[0][((object1 != null) && ((object1.flags & 1) != 0)) ? 1 : 0].draw(JourneyCanvas.graphics, 240, 320, 0);
				}
			}
			else if (panel == 2)
			{								
				if ((object.flags & 0x8000000) != 0)
				{
					GameObject object1 = SpriteRegistry.get(5);
					buttonIcons[1][((object1 != null) && ((object1.flags & 1) != 0)) ? 1 : 0].draw(JourneyCanvas.graphics, 240, 320, 0);
				}
			}		
		}
	}	
	
	/**
	 * true makes updateFade grow the black bars by 4 px per call, false shrink them; either way
	 * transitioning is raised and DialogScreen.animTick restarts.
	 */
	public static void startFade(boolean fadeIn)
	{
		if (fadeIn)
		{
			fadeStep = 4;
			DialogScreen.animTick = 0;
		}
		else
		{
			fadeStep = -4;
			DialogScreen.animTick = 0;
		}
		
		transitioning = true;
	}
	
	/**
	 * Paints black bars over whatever is on screen. Growing stops at 32 px after 8 calls and
	 * leaves transitioning set; shrinking clears it when the bars reach 0.
	 */
	public static void updateFade()
	{
		fadeLevel += fadeStep;
		
		if (fadeStep > 0)
		{
			if (fadeLevel >= 32)
				fadeLevel = 32;
		}
		else if (fadeLevel <= 0)
		{
			fadeLevel = 0;
			transitioning = false;
		}
		
		JourneyCanvas.graphics.setClip(0, 0, 240, 320);
		JourneyCanvas.graphics.setColor(0x0);
		JourneyCanvas.graphics.fillRect(0, 0, 240, fadeLevel);
		JourneyCanvas.graphics.fillRect(0, 320 - fadeLevel, 240, fadeLevel);		
	}
	
	/**
	 * Allocates the wrapping tile cache, 16 tiles by 22. The view spans at most 16 columns and 21
	 * rows of tiles, so each visible tile has its own spot. Marks the cache for a full repaint.
	 */
	public static void createBuffer()
	{
		bufferWidth = 256;
		bufferHeight = 352;
		
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();		
		bufferDirty = true;
	}	
	
	/**
	 * Brings the buffer up to date for a view whose top-left is (aPosX, aPosY) in the coordinates
	 * of the buffered layer, then copies the view to the screen. After the first full paint only
	 * tiles that scroll into view are drawn.
	 */
	private void redrawDirty(int aPosX, int aPosY)
	{
		// Inclusive tile range of the view: at x 100 it is columns 6 to 21.
		int x0 = aPosX >> 4;
		int y0 = aPosY >> 4;
		int x1 = (aPosX + 240 - 1) >> 4;
		int y1 = (aPosY + 320 - 1) >> 4;
		int drawX0;
		int drawX1;
		int drawY0;
		int drawY1;
		
		if (bufferDirty)
		{
			bufferDirty = false;

			drawTileRange(x0, y0, x1, y1);
			dirtyX0 = x0;
			dirtyY0 = y0;
			dirtyX1 = x1;
			dirtyY1 = y1;
		}
		else
		{
			/* left-right */
			if ((dirtyX0 != x0) || (dirtyX1 != x1))
			{
				// A shift right draws from the column after the old range to the new right edge; a
				// shift left draws from the new left edge to the column before the old range. Rows
				// work the same way, and the corner where new rows and columns meet is drawn by
				// both passes.
				if ((dirtyX0 < x0) || (dirtyX1 < x1))
				{				
					drawX0 = dirtyX1 + 1;
					drawX1 = x1;
				}
				else
				{				
					drawX0 = x0;
					drawX1 = Math.min(dirtyX0 - 1, x1);
				}
			
				drawTileRange(drawX0, y0, drawX1, y1);
				dirtyX0 = x0;
				dirtyX1 = x1;
			}
			
			/* top-bottom */			
			if ((dirtyY0 != y0) || (dirtyY1 != y1))
			{
				if ((dirtyY0 < y0) || (dirtyY1 < y1))
				{	
					drawY0 = dirtyY1 + 1;
					drawY1 = y1;
				}
				else
				{				
					drawY0 = y0;
					drawY1 = Math.min(dirtyY0 - 1, y1);
				}
			
				drawTileRange(x0, drawY0, x1, drawY1);				
				dirtyY0 = y0;
				dirtyY1 = y1;
			}
		}		
		
		// The view's corners wrap into buffer space; when the far edge wraps below the near one
		// the view straddles the seam and is copied in parts, up to four. At aPosX 200, bx is 200
		// and bx1 is 440 % 256 = 184, so 56 px come from buffer x 200 and 184 px from buffer x 0,
		// placed at screen x 56.
		int bx = aPosX % bufferWidth;
		int by = aPosY % bufferHeight;
		int bx1 = (aPosX + 240) % bufferWidth;
		int by1 = (aPosY + 320) % bufferHeight;
		
		if (bx1 > bx)
		{			
			if (by1 > by)			
				blitBuffer(bx, by, 240, 320, 0, 0);	
			else
			{								
				blitBuffer(bx, by, 240, 320 - by1, 0, 0);
				blitBuffer(bx, 0, 240, by1, 0, 320 - by1);				
			}	
		}
		else
		{			
			if (by1 > by)
			{
				blitBuffer(bx, by, 240 - bx1, 320, 0, 0);
				blitBuffer(0, by, bx1, 320, 240 - bx1, 0);
			}
			else
			{				
				blitBuffer(bx, by, 240 - bx1, 320 - by1, 0, 0);				
				blitBuffer(bx, 0, 240 - bx1, by1, 0, 320 - by1);
				blitBuffer(0, by, bx1, 320 - by1, 240 - bx1, 0);				
				blitBuffer(0, 0, bx1, by1, 240 - bx1, 320 - by1);
			}	
		}
	}
	
	/**
	 * Paints tiles x0..x1 by y0..y1, inclusive, into the buffer at their wrapped positions, from
	 * tileMap.cells when drawTilesDirect is set or from the active zone layer otherwise.
	 */
	private void drawTileRange(int x0, int y0, int x1, int y1)
	{
		int i;
		int j;
		int bufferY = (y0 << 4) % bufferHeight;
		int bufferStartX = (x0 << 4) % bufferWidth;
		int bufferX;
		int transform;
		int u;
		int v;		
		
	    if (drawTilesDirect)
	    {
	    	for (i = y0; i <= y1; i++)
	    	{
	    		bufferX = bufferStartX;
	    		
	    		for (j = x0; j <= x1; j++)
	    		{
	    			// Cell layout: low byte is tile number plus one, 0 meaning empty; bit 31
	    			// mirrors, bit 30 rotates 180, and both together mirror and rotate.
	    			u = tileMap.cells[i][j];
	    			
	    			if ((v = u & 255) != 0)
	    			{
	    				v--;
	    			
	    				if ((u & 0xc0000000) == 0xc0000000)
	    					transform = Sprite.TRANS_MIRROR_ROT180;
	    				else if ((u & 0x80000000) != 0)
	    					transform = Sprite.TRANS_MIRROR;
	    				else if ((u & 0x40000000) != 0)
	    					transform = Sprite.TRANS_ROT180;
	    				else
	    					transform = Sprite.TRANS_NONE;
	    			
	    				// The tileset has 8 tiles per row: a low byte of 11 gives tile 10 at pixel
	    				// (32, 16). Plain tiles are drawn by clipping the whole tileset to the
	    				// cell, flipped ones through drawRegion.
	    				u = v % 8 << 4;
	    				v = v / 8 << 4;
	    			
	    				bufferGraphics.setClip(bufferX, bufferY, 16, 16);
	    			
	    				if (transform == Sprite.TRANS_NONE)
	    					bufferGraphics.drawImage(tilesetImage, bufferX - u, bufferY - v, 0);
	    				else
	    					bufferGraphics.drawRegion(tilesetImage, u, v, 16, 16, transform, bufferX, bufferY, 0);
	    			}
	    			// empty tile, clear its region			
	    			else
	    			{
		    			// Empty cells are filled black so no tile from an earlier use of this
		    			// buffer spot shows through.
		    			bufferGraphics.setColor(0);
		    			bufferGraphics.setClip(bufferX, bufferY, 16, 16);
		    			bufferGraphics.fillRect(bufferX, bufferY, 16, 16);	    	
	    			}	
	    			
	    			// Positions wrap at the buffer size, matching the modulo used when the buffer
	    			// is copied out.
	    			bufferX += 16;
			    	if (bufferX >= bufferWidth)
			    		bufferX -= bufferWidth;
	    		}
	    		
	    		bufferY += 16;
	    		if (bufferY >= bufferHeight)
	    			bufferY -= bufferHeight;
	    	}
	    }
	    else
	    {	    	
	    	// Zone layer cells are 16-bit, with the same low byte and flip bits 15 and 14; cells
	    	// past the end of the layer are skipped, and an empty cell draws nothing here.
	    	short[] tiles = tileData[activeZoneLayer];
	    	short w = tileWidths[activeZoneLayer];
	    	Image image = tileImages[activeZoneLayer];
	    	short cell;
	    	
	    	for (i = y0; i <= y1; i++)
	    	{
	    		bufferX = bufferStartX;
	    		
	    		for (j = x0; j <= x1; j++)
	    		{	    				    		
	    			if ((j + i * w) < tiles.length)
	    			{
	    				if (((cell = tiles[j + i * w]) & 255) != 0)
	    				{   			
	    			    	v = (cell & 255) - 1;
		    			
		    				if ((cell & 0xc000) == 0xc000)
		    					transform = Sprite.TRANS_MIRROR_ROT180;
		    				else if ((cell & 0x8000) != 0)
		    					transform = Sprite.TRANS_MIRROR;
		    				else if ((cell & 0x4000) != 0)
		    					transform = Sprite.TRANS_ROT180;
		    				else
		    					transform = Sprite.TRANS_NONE;
	    			
			    			u = v % 8 << 4;
		    				v = v / 8 << 4;
		    			
		    				bufferGraphics.setClip(bufferX, bufferY, 16, 16);
		    			
		    				if (transform == Sprite.TRANS_NONE)
		    					bufferGraphics.drawImage(image, bufferX - u, bufferY - v, 0);
		    				else
		    					bufferGraphics.drawRegion(image, u, v, 16, 16, transform, bufferX, bufferY, 0);	    				
	    				}
	    				
	    				bufferX += 16;
	    				if (bufferX >= bufferWidth)
	    					bufferX -= bufferWidth;
	    			}
	    		}
	    		
	    		bufferY += 16;
	    		if (bufferY >= bufferHeight)
	    			bufferY -= bufferHeight;
	    	}
	    }
	}
	
	/**
	 * Copies the buffer rectangle at (x, y) to screen position (x1, y1) by clipping to the target
	 * and drawing the whole buffer shifted by (x1 - x, y1 - y).
	 */
	private static void blitBuffer(int x, int y, int width, int height, int x1, int y1)
	{
		JourneyCanvas.graphics.setClip(x1, y1, width, height);
		JourneyCanvas.graphics.drawImage(bufferImage, x1 - x, y1 - y, 0); 
	}
	
	/**
	 * Chooses how drawScene draws tiles for a view at (aPosX, aPosY): the first
	 * StageConfig.viewBounds rectangle, in (x, y, w, h) groups, that overlaps the 240 by 320 view
	 * becomes the active zone, and its first map layer is buffered.
	 */
	public static void findZoneAt(int aPosX, int aPosY)
	{	
		int i;
		int ax;
		int ay;
		int aw;
		int ah;
		int[] rects = StageConfig.viewBounds[JourneyCanvas.level];
		
		activeZone = -1;
				
		if (rects != null && rects.length != 0)
		{
			for (i = 0; i < rects.length; i += 4)
			{
				ax = rects[i + 0];
				ay = rects[i + 1];
				aw = rects[i + 2];	
				ah = rects[i + 3];
			
				// The view's right and bottom edges touching the rectangle count as overlap; its
				// left and top edges touching do not.
				if ((aPosX < ax + aw) && (aPosX + 240 >= ax) && 
					(aPosY < ay + ah) && (aPosY + 320 >= ay))
				{
					activeZone = i / 4;
					break;
				}
			}
		}
			
		// Each change to the buffered source sets bufferDirty, since the buffer still holds tiles
		// of whatever it showed before.
		if (activeZone >= 0)
		{
			activeZoneLayer = StageConfig.mapLayers[JourneyCanvas.level][activeZone][0];
			drawTilesDirect = false;
			bufferDirty = true;
		}	
		else
		{
			activeZoneLayer = -1;
			
			// With blinking rectangles and no zone, the base map is drawn straight to the screen
			// each frame so its empty cells let the rectangles drawn under it show; the buffer
			// path paints empty cells black.
			if (animatedCount > 0)
				drawTilesDirect = false;
			else
			{
				drawTilesDirect = true;
				bufferDirty = true;
			}
		}
	}	
	
	/**
	 * Counts the level's blinking rectangles, groups of four in StageConfig.regionRects, and gives
	 * each a random start colour from the palette, moving upward.
	 */
	public static void initAnimations()
	{
		int[] blinks = StageConfig.regionRects[JourneyCanvas.level];
		
		animatedCount = 0;
		
		if (blinks != null && blinks.length != 0)
		{
			animatedCount = blinks.length / 4;
			animPhases = new byte[animatedCount];
		
			for (int i = 0; i < animatedCount; i++)
			{
				animPhases[i] = (byte) JourneyCanvas.randomInRange(0, StageConfig.colors.length - 1);
			}
		}
	}
	
	/**
	 * Draws the background for a view at map pixel (aPosX, aPosY), back to front: the active
	 * zone's layers with parallax, blinking rectangles, then the base map. The base map uses the
	 * buffer only when drawTilesDirect is set, which findZoneAt does only when nothing is drawn
	 * under it.
	 */
	public final void drawScene(int aPosX, int aPosY)
	{
		int i;
		int j;
		int k;
		int l;
		int cx;
		int rx;
		int cy;
		int ry;
		int ax;
		int ay;
		int aw;
		int ah;
		int x, y;
		int tx, ty;
		int index;
		
		if (activeZone >= 0)
		{		
			// Zone scroll rectangle from StageConfig.scrollBounds, in (x, y, w, h) groups; the
			// view is clamped into it before mapping to each layer.
			int length = StageConfig.mapLayers[JourneyCanvas.level][activeZone].length;
			int[] bounds = StageConfig.scrollBounds[JourneyCanvas.level];			
			index = activeZone << 2;
			
			ax = bounds[index + 0];
			ay = bounds[index + 1];
			aw = bounds[index + 2];
			ah = bounds[index + 3];
			x = aPosX;
			y = aPosY;			

			// keep camera inside zone
			if (x < ax)
				x = ax;
			else if ((x + 240) > (ax + aw))
				x = ax + aw - 240;
			
			if (y < ay)
				y = ay;
			else if ((y + 320) > (ay + ah))
				y = ay + ah - 320;		
			
			// Layer 0 of the zone goes through the buffer, since findZoneAt made it
			// activeZoneLayer; later layers are drawn straight over it, empty cells left
			// transparent.
			for (int f = 0; f < length; f++)
			{
				i = StageConfig.mapLayers[JourneyCanvas.level][activeZone][f];
				short[] tiles = tileData[i];

				// relative view position
				rx = ((x - ax) * (((tileWidths[i] << 4) - 240))) / (aw - 240);				
				ry = ((y - ay) * (((tileHeights[i] << 4) - 320))) / (ah - 320);
			
				// first is base layer
				if (f == 0)				
					redrawDirty(rx, ry);				            						
				else
				{				
					short v;
					int u;
					
					// visible tile range
    	       		if ((cx = rx >> 4) < 0)
        	       		cx = 0;

        	   		if ((cy = ry >> 4) < 0)
        	   			cy = 0;
        	   					            				            		
	           		// At most 17 columns and 22 rows from the first visible tile, cut at the
	           		// layer's size.
	           		if ((l = cx + viewTilesX) > tileWidths[i])
        	    	    l = tileWidths[i];	            			       		
    	       		if ((k = cy + viewTilesY) > tileHeights[i])
        	       		k = tileHeights[i];	       				                	            
                	
					short w = tileWidths[i];
					Image image = tileImages[i];
					short cell;            	
	            	
            		for (; cy < k; cy++)
            		{
            			ty = (cy << 4) - ry;
            			for (j = cx; j < l; j++)
            			{
            				tx = (j << 4) - rx;
            				// Same 16-bit cell layout as drawTileRange; plain tiles are drawn by
            				// clipping the tileset and skip drawRegion through continue.
            				if (((cell = tiles[j + cy * w]) & 255) != 0)
            				{
               	   			 	v = (short) ((cell & 255) - 1);

                		    	if ((cell & 0xc000) == 0xc000)
                    				u = Sprite.TRANS_MIRROR_ROT180;
                		    	else if ((cell & 0x8000) != 0)
                    				u = Sprite.TRANS_MIRROR;
                    		    else if ((cell & 0x4000) != 0)
                    				u = Sprite.TRANS_ROT180;
                    		    else
                    		    {
									JourneyCanvas.graphics.setClip(tx, ty, 16, 16);
									JourneyCanvas.graphics.drawImage(image, tx - (v % 8 << 4), ty - (v >> 3 << 4), Graphics.TOP | Graphics.LEFT);
                    		    	continue;
                    		    }									

    	               		    JourneyCanvas.graphics.setClip(tx, ty, 16, 16);
    	               		    JourneyCanvas.graphics.drawRegion(image, (v % 8 << 4), 
                                      						    (v >> 3 << 4), 16, 16, u, tx, ty, Graphics.TOP | Graphics.LEFT); 
                    		}
            			}
            		}
				}
			}
		}	
		
		/* blinking regions */
		if (animatedCount > 0)
		{
			JourneyCanvas.graphics.setClip(0, 0, 240, 320); 
			
			for (i = 0; i < animatedCount; i++)
			{
				index = i << 2;
				
				x = StageConfig.regionRects[JourneyCanvas.level][index + 0];
				y = StageConfig.regionRects[JourneyCanvas.level][index + 1];
				aw = StageConfig.regionRects[JourneyCanvas.level][index + 2];
				ah = StageConfig.regionRects[JourneyCanvas.level][index + 3];
								
				// Drawn and stepped only while the rectangle overlaps the view, so an off-screen
				// rectangle keeps its colour until it comes back.
				if (((x + aw) >= aPosX) && (x < aPosX + 240))
					if (((y + ah) >= aPosY) && (y < aPosY + 320))
					{					
						JourneyCanvas.graphics.setColor(StageConfig.colors[animPhases[i] & 127]);
						JourneyCanvas.graphics.fillRect(x - aPosX, y - aPosY, aw, ah);
						
						// step the color index, bouncing at the palette ends
						if ((JourneyCanvas.frameCounter % 8) == 0)
						{							
							int step = (animPhases[i] & 0x80) == 0x0 ? 1 : -1;
							k = (animPhases[i] & 127) + step;
							
							// we went below 0
							if (k <= 0)
							{
								k = 0;
								step = 1;
							}
							// above size of palette
							else if (k >= StageConfig.colors.length - 1)
							{
								k = StageConfig.colors.length - 1;
								step = -1;
							}
							
							// Bit 7 holds the direction and bits 0-6 hold the palette index: step &
							// 0x80 is 0x80 for -1 and 0 for 1. With a palette of 5 and phase 3
							// moving up, k reaches 4, turns, and 0x84 is stored. The palette can
							// therefore have at most 128 entries.
							animPhases[i] = (byte) ((step & 0x80) | k);
						}
					}
			}
		}
		
		// base layer
		if (drawTilesDirect)
			redrawDirty(aPosX, aPosY);
		else
		{	    
			// Straight-to-screen path: the tiles overlapping the view, up to 17 by 22, with empty
			// cells skipped so everything drawn earlier stays visible.
			int tile;
			
		    // calculate view tile coordinates
		    if ((cy = aPosY >> 4) < 0)
    		    cy = 0;

    		if ((cx = aPosX >> 4) < 0)
    			cx = 0;
    		
    		if ((k = cy + viewTilesY) > tileMap.height)
    			k = tileMap.height;
    		
    		if ((l = cx + viewTilesX) > tileMap.width)
    			l = tileMap.width;
		    
    		for (; cy < k; cy++)
    		{
    		  ay = (cy << 4) - aPosY;

    		  for (j = cx; j < l; j++)
    		  {
    		    ax = (j << 4) - aPosX;
    		    
    		    if ((i = (tile = tileMap.cells[cy][j]) & 255) != 0)
    		    {
    		    	i--;
		            rx = i % 8 << 4;
		            ry = i >> 3 << 4;
		            
		            if ((tile & 0xc0000000) == 0xc0000000)
		              i = Sprite.TRANS_MIRROR_ROT180;
		            else if ((tile & 0x80000000) != 0)
		              i = Sprite.TRANS_MIRROR;
		            else if ((tile & 0x40000000) != 0)
		              i = Sprite.TRANS_ROT180;
		            else {
		              JourneyCanvas.graphics.setClip(ax, ay, 16, 16);
		              JourneyCanvas.graphics.drawImage(tilesetImage, ax - rx, ay - ry, Graphics.TOP | Graphics.LEFT);
		              continue;
		            }
		            
		            JourneyCanvas.graphics.setClip(ax, ay, 16, 16);
		            JourneyCanvas.graphics.drawRegion(tilesetImage, rx, ry, 
		                                    16, 16, i, ax, ay, Graphics.TOP | Graphics.LEFT);
		          }
		        }
		    }
		}
	}
	
	/**
	 * Draws one frame at the current camera: applies shake, draws the background, merges visible
	 * static objects and nearby units into one list sorted by bottom y, draws it with per-kind
	 * effects, and ends with the darkness around the focus unit.
	 */
	public final void drawWorld()
	{
		// The camera is read before the shake below resets it, so this frame is drawn where the
		// last updateScroll left it.
		int ax = this.cameraX;
		int ay = this.cameraY;
		
		int x1;
		int y1;
		int j;
		int k;
		int unitIndex;
		int i2;
		int j1;
		int cx;
		int cy;
		int cellX;
		int cellY;
		short index = 0;
	    
		/* check for screen shake */
		if (shaking)
		{
			// A timed shake ends on the first frame that finds shakeTime below 0 but still jitters
			// on that frame, so a time of 2 gives 4 jittered frames.
			if (!shakeForever && (shakeTime < 0))
				shaking = false;

	        // Each frame the camera returns to the rest point and gets a random target up to the
	        // amplitude away, with speed equal to the distance, so the next updateScroll covers it
	        // in one step. A zero offset leaves that axis's previous target.
	        cx = JourneyCanvas.randomInRange(-shakeAmountX, shakeAmountX);
	        this.cameraX = savedCameraX;
	        moveHorizontally(cx, Math.abs(cx));
	        cy = JourneyCanvas.randomInRange(-shakeAmountY, shakeAmountY);
	        this.cameraY = savedCameraY;
	        moveVertically(cy, Math.abs(cy));
	        shakeTime--;
		}
		
		drawScene(ax, ay);		
		JourneyCanvas.graphics.setClip(0, 0, 240, 320);
		
		// units are looked up in the cells around the camera cell
		int minCellX = camTileX - 1;
		int minCellY = camTileY - 1;
		int maxCellX = camTileX + 1;
		int maxCellY = camTileY + 1;
		
		drawCount = 0;
		
	    // Static objects go in first, in array order and so already sorted by y; only those whose
	    // frame bounds overlap the view are kept.
	    for (j1 = 0; j1 < objectCount; j1++)
	    	if (!isOutsideView(TileMapLoader.bounds[objectSprites[j1].animIndex], objectX[j1], objectY[j1]))
	    		drawOrder[drawCount++] = (short) j1;	    

	    // all entries so far are static objects
	    drawFlags[0] = 0;
	    // Zeroes drawFlags up to drawCount by copying an ever-doubling prefix: for 5 entries,
	    // copies of 1, 2 and 1 bytes fill slot 1, slots 2 to 3, and slot 4.
	    for (k = 1; k < drawCount; k <<= 1)
	    {
	    	int n = k;
	    	if (k << 1 > drawCount)
	    		n = drawCount - k;
	    	System.arraycopy(drawFlags, 0, drawFlags, k, n);
	    }
		
		// Each block's unit list is walked with getHead and getNext until index 0.
		for (cellY = minCellY; cellY <= maxCellY; cellY++)
			for (cellX = minCellX; cellX <= maxCellX; cellX++)			
			{
				unitIndex = tileMap.getHead(cellX, cellY);
				
				while (unitIndex > 0)
				{
					GameObject gameObject = units[unitIndex];
					int currentY = (gameObject.tileY << 4) + gameObject.offsetY;
					AnimationPlayer animation;					

					// Units with no current frame are neither drawn nor checked.
					if ((animation = gameObject.currentAnimationFrame()) == null)
					{
						unitIndex = tileMap.getNext(unitIndex);
						continue;
					}
					
					/* check if out of view */
					if (isOutsideView(TileMapLoader.bounds[animation.animIndex], (gameObject.tileX << 4) + gameObject.offsetX, 
								currentY))
					{
						// A unit with flag 0x40 that leaves the view is taken out: its map
						// position is restored, it is unregistered from its block and dropped from
						// the registry.
						if ((gameObject.flags & 0x40) != 0)
						{
							tileMap.restorePosition(gameObject);
							tileMap.unregister(gameObject);
							SpriteRegistry.remove(gameObject.id);
						}
						
						unitIndex = tileMap.getNext(unitIndex);
						continue;
					}

					// binary search for the insert position, sorted by y
					for (i2 = 0, j1 = drawCount - 1; i2 <= j1;)
					{
					  // Entries compare by bottom y, tileY * 16 + offsetY for units and the stored
					  // y for static objects. The search ends with j1 on the last entry whose y is
					  // not above currentY, so a unit goes after entries with equal y.
					  cx = j1 + i2 >> 1;
					  if (drawFlags[cx] == 1)
					  {
					    gameObject = units[drawOrder[cx]];
					    j = (gameObject.tileY << 4) + gameObject.offsetY;
					  }
					  else
					  {
					    j = objectY[drawOrder[cx]];
					  }
					    
					  if (currentY < j)
					    j1 = cx - 1;
					  else {
					    i2 = cx + 1;
					  }
					}
					
					// Shifts the tail right by one and inserts the unit, flagged 1, at j1 + 1,
					// keeping the list sorted.
					j1++;
					for (k = drawCount - 1; k >= j1; k--)
					{
						drawFlags[k + 1] = drawFlags[k];
						drawOrder[k + 1] = drawOrder[k];
					}

					drawFlags[j1] = 1;
					drawOrder[j1] = (short) unitIndex;
					drawCount++;
					unitIndex = tileMap.getNext(unitIndex);
				}
			}
		
		// Back-to-front order: entries lower on the screen cover those above them.
		for (int z = 0; z < drawCount; z++)
			if (drawFlags[z] == 1)
			{
				GameObject object = units[drawOrder[z]];								
				
				// frame set and transform from the facing
				switch (object.direction)
				{
					// Directions 2 and -2 share frame set 2 and differ only in the last draw
					// argument.
					case 1: index = 0; k = 0; break;
					case -1: index = 1; k = 0; break;
					case 2: index = 2; k = 1; break;
					case -2: index = 2; k = 0; break;
				}
				
				AnimationPlayer frame = null;

				// Kinds 7 and 9 draw with set 0; other kinds use their own set, and a kind without
				// one is not drawn.
				if ((object.kind != 7) && (object.kind != 9)) 
				{					
					if (object.animations[object.kind] != null)
						frame = object.animations[object.kind][index];
				}
				else
					frame = object.animations[0][index];
				
				if (frame != null)
				{					
					x1 = ((object.tileX << 4) - ax) + object.offsetX;
					y1 = ((object.tileY << 4) - ay) + object.offsetY;
					
		        	/* check if blinking */
		            if ((object.flashTicks <= 0) || (object.flashTicks % 2 == 0))	            	
		            	frame.draw(JourneyCanvas.graphics, x1, y1, k);
		            
					// bounds[1] is the top offset of the frame's box, as isOutsideView reads it,
					// so the shared overlay sits 5 px above the frame.
					if ((object.kind == 7) && (GameObject.idle != null))
					{
						GameObject.idle.draw(JourneyCanvas.graphics, x1, 
								(y1 + (TileMapLoader.bounds[frame.animIndex][1]) - 5), 0);
					}
					else if (object.kind == 9)
					{
						JourneyCanvas.graphics.setClip(0, 0, 240, 320);					
						
						// Grows from 1 to 9 bolts as life falls from maxLife to 0. For maxLife 40 and
						// life 10, this is 30 * 8 / 40 + 1 = 7.
						int boltCount = (((object.maxLife - object.life) << 3) / object.maxLife) + 1;
						
						// Each bolt runs upward from a random point near the unit: y3 lies 3 to 17
						// px above y0, so n is 0 to 4, raised to at least 1, with 3 px per step.
						// From y0 100 to y3 88, n is 3 and the joints sit at y 97, 94 and 91, each
						// up to 3 px off x0.
						for (int h = 0; h < boltCount; h++)
						{
							int x0 = x1 + (JourneyCanvas.random.nextInt() % 8);
							int y0 = (y1 - 5) + (JourneyCanvas.random.nextInt() % 8);
							int y3 = y0 - 10 + (JourneyCanvas.random.nextInt() % 8);
							int x3 = x0;
							int step = 3;
							int color;
							int n;
							
							if (JourneyCanvas.random.nextInt() % 2 == 0)
								color = 0xac62ff;
							else
								color = 0xdfc3ff;
							
					  	    if (x0 == x3)
					  	    {
					  	    	if ((n = Math.abs(y0 - y3) / 3 - 1) > 10)
					  	    	{
					  	    		n = 10;
					  	    		step = (y3 - y0) / 11;
					  	    	}
					  	    	else if (y3 < y0)
					  	    		step = -3;
					  	            
					  	    	if (n <= 0)
					  	    		n = 1;
					  			
					  	    	for (int p = 0; p < n; p++)
					  	    	{
					  	    		boltPoints[p] = JourneyCanvas.random.nextInt() % 4 + x0;
					  	        }
					  	    	
					  	    	JourneyCanvas.graphics.setColor(color);
					  			// Lines go from the start to the first joint, joint to joint in
					  			// reverse order, then from the last joint to a point near (x0,
					  			// y3).
					  			JourneyCanvas.graphics.drawLine(x0, y0, boltPoints[0], y0 + step);
					  			
					  			for (int p = n - 2; p >= 0; p--)
					  				JourneyCanvas.graphics.drawLine(boltPoints[p + 1], y0 + (p + 2) * step, boltPoints[p], 
					  							y0 + (p + 1) * step);

					  			JourneyCanvas.graphics.drawLine(boltPoints[n - 1], y0 + n * step, x0 + (JourneyCanvas.random.nextInt() % 4), y3);				
							}                                                        			                                                                                                            
					  	    else if (y0 == y3)
					  	    {
					  	    	if ((n = Math.abs(x0 - x3) / 3 - 1) > 10)
					  	    	{
					  	    		n = 10;
					  	    		step = (x3 - x0) / 11;
					  	    	}
					  	    	else if (x3 < x0)
					  	    		step = -3;
					  	            
					  	    	if (n <= 0)
					  	    		n = 1;
					  			
					  	    	for (int p = 0; p < n; p++)
					  	    	{
					  	    		boltPoints[p] = JourneyCanvas.random.nextInt() % 4 + y0;
					  	        }
					  	    	
					  	    	JourneyCanvas.graphics.setColor(color);
					  			JourneyCanvas.graphics.drawLine(x0, y0, x0 + step, boltPoints[0]);

					  			for (int p = n - 2; p >= 0; p--)
					  				JourneyCanvas.graphics.drawLine(x0 + (p + 2) * step, boltPoints[p + 1], x0 + (p + 1) * step, 
					  							boltPoints[p]);

					  			JourneyCanvas.graphics.drawLine(x0 + n * step, boltPoints[n - 1], x3, y0 + (JourneyCanvas.random.nextInt() % 4));				
							}  
						}
					}
					else if ((object.kind == 6) && 
							(StageConfig.actions[object.currentAction].kind == 3))
					{
	        			int endX = x1;
	        			int endY = y1;

	        			if (object.target != null)
	        			{
	        				// The beam runs to the centre of the target's cell. Without one,
	        				// it runs range cells out in the facing direction.
	        				endX = ((object.target.tileX << 4) + 8) - ax; 
	        				endY = ((object.target.tileY << 4) + 8) - ay;
	        			}
	        			
	        	        int offset = JourneyCanvas.random.nextInt() % 8;
	        			
	        	        // Horizontal beams start 25 px to the side of the unit and run 16 px above
	        	        // the end point; vertical ones run along the end point's x, shifted 5 or
	        	        // -10 px. The far end moves by up to 7 px either way each frame. Without a
	        	        // target, facing 1 reaches count + 1 cells up and -1 reaches count - 1
	        	        // cells down.
	        	        switch (object.direction)
	        	        {
	        	        	case -2: 
	        	        		if (object.target == null) endX -= StageConfig.actions[object.currentAction].count << 4;
	        	        		endY -= 16;
	        	        		drawBolt((x1 - 25), endY, (endX + offset), endY, -3, 3);
	        	        		break;
	        	        	case -1:
	        	        		if (object.target == null) endY += (StageConfig.actions[object.currentAction].count - 1) << 4;
	        	        		drawBolt(endX + 5, y1 + 3, endX + 5, endY + offset, 3, 3);
	        	        		break;
        					case 1:
        						if (object.target == null) endY -= (StageConfig.actions[object.currentAction].count + 1) << 4;
        	        			drawBolt(endX - 10, y1 - 35, endX - 10, endY + offset, -3, 3);
        						break;
        					case 2:
        						if (object.target == null) endX += (StageConfig.actions[object.currentAction].count) << 4;
        						endY -= 16;
        						drawBolt((x1 + 25), endY, (endX + offset), endY, 3, 3);
        						break;
	        	        }
					}
					else if ((object.target != null) && ((object.flags & 0x10410) != 0) && (GameObject.walk != null))
					{
						GameObject.walk.draw(JourneyCanvas.graphics, x1, (y1 + 
								(TileMapLoader.bounds[frame.animIndex][1]) - 5), 0);
					}				   
				}
			}
			else
			{
				// Static object drawn at its map position minus the camera.
				index = drawOrder[z];
				objectSprites[index].draw(JourneyCanvas.graphics, objectX[index] - ax, objectY[index] - ay, 0);
			}
		
		/* darkness around the focus sprite */
		if ((SpriteRegistry.focusSprite.flags & 0x2000) != 0)
		{
			if (!transitioning)
			{
				JourneyCanvas.graphics.setColor(0);
				JourneyCanvas.graphics.setClip(0, 0, 240, 320);

				// The mask centre is 8 px above the unit's position. The quarter is drawn four
				// times, flipped, into a 160 by 160 square, leaving a clear circle of radius 54
				// that fades out by 80; the rest of the screen is blacked by left and right strips
				// and by top and bottom strips as wide as the square.
				int x = ((SpriteRegistry.focusSprite.tileX << 4) + SpriteRegistry.focusSprite.offsetX) - ax;
				int y = ((SpriteRegistry.focusSprite.tileY << 4) + SpriteRegistry.focusSprite.offsetY) - ay;
				int shadowLeft = x - shadowSize;
				int shadowTop = y - shadowSize - 8;
				int shadowRight = shadowLeft + (shadowSize << 1);
				int shadowBottom = shadowTop + (shadowSize << 1);				
					
				JourneyCanvas.graphics.drawImage(shadowImage, shadowLeft, shadowTop, 0);				
				JourneyCanvas.graphics.drawRegion(shadowImage, 0, 0, shadowSize, shadowSize, Sprite.TRANS_ROT180, x, y - 8, 0);
				JourneyCanvas.graphics.drawRegion(shadowImage, 0, 0, shadowSize, shadowSize, Sprite.TRANS_MIRROR, x, shadowTop, 0);				
				JourneyCanvas.graphics.drawRegion(shadowImage, 0, 0, shadowSize, shadowSize, Sprite.TRANS_MIRROR_ROT180, shadowLeft, y - 8, 0);
					
				if (shadowLeft > 0)
					JourneyCanvas.graphics.fillRect(0, 0, shadowLeft, 320);
				
				if ((240 - shadowRight) > 0)
					JourneyCanvas.graphics.fillRect(shadowRight, 0, 240 - shadowRight, 320);
				
				if (shadowTop > 0)
					JourneyCanvas.graphics.fillRect(shadowLeft, 0, shadowSize << 1, shadowTop);
					
				if ((320 - shadowBottom) > 0)
					JourneyCanvas.graphics.fillRect(shadowLeft, shadowBottom, shadowSize << 1, 320 - shadowBottom);
			}	
		}		
	}
	
	private void drawBolt(int x, int y, int x2, int y2, int spread, int altSpread)
	{
		int colorA = 0x9b51ef;

	    int colorB = 0xffff7f;

	    int nextX;
	    int nextY;
	    int k1;
	    int point;
	    int lastPoint;
	    int prevX;
	    int prevY;
	    int thickness = 2;
	    
	    if (x == x2)
	    {
	    	point = 0;	    	
	    	lastPoint = computeBoltPoints(y, y2, spread) - 1;	    	
	    	prevX = x;

	    	while (point < lastPoint) {
	    		k1 = JourneyCanvas.random.nextInt() % 3;
	    		nextX = (x + k1);
	    	    
	    		JourneyCanvas.graphics.setColor(colorB);
	    		JourneyCanvas.graphics.drawLine(prevX, boltPoints[point], nextX, boltPoints[(point + 1)]);
	    		JourneyCanvas.graphics.setColor(colorA);
	    		
	    		for (k1 = 1; k1 < thickness; k1++)
	    		{
	    			JourneyCanvas.graphics.drawLine(prevX + k1, boltPoints[point], nextX + k1, boltPoints[(point + 1)]);
	    			JourneyCanvas.graphics.drawLine(prevX - k1, boltPoints[point], nextX - k1, boltPoints[(point + 1)]);
	    		}
	    		
	    		point++;
	    		prevX = nextX;
	    	}
	    }
	    else if (y == y2)
	    {
	    	point = 0;
	    	lastPoint = computeBoltPoints(x, x2, spread) - 1;
	    	prevY = y;

	    	while (point < lastPoint) {
	    		k1 = JourneyCanvas.random.nextInt() % 3;
	    		nextY = (y + k1);	    		

	    	    JourneyCanvas.graphics.setColor(colorB);
	    	    JourneyCanvas.graphics.drawLine(boltPoints[point], prevY, boltPoints[(point + 1)], nextY);
	    	    JourneyCanvas.graphics.setColor(colorA);
	    	    
	    	    for (k1 = 1; k1 < thickness; k1++)
	    	    {
	    	    	JourneyCanvas.graphics.drawLine(boltPoints[point], prevY + k1, boltPoints[(point + 1)], nextY + k1);
	    	    	JourneyCanvas.graphics.drawLine(boltPoints[point], prevY - k1, boltPoints[(point + 1)], nextY - k1);
	    	    }
	    	    
	    	    point++;
	    	    prevY = nextY;
	    	}
	    }
	}
	
	/**
	 * Fills boltPoints with joints from start toward end, spread apart, and returns their count,
	 * the last being end. From 100 to 93 with spread -3 it gives 4 points: 100, 97, 94, 93. Over
	 * 10 points the count is capped and spacing becomes (end - start) / 9, so 100 to 40 gives 100,
	 * 94, ..., 52, 40. spread must be non-zero.
	 */
	private int computeBoltPoints(int start, int end, int spread)
	{
	    boltPoints[0] = start;	    
	    
	    // A negative quotient means spread points away from end; only start is stored and 0 is
	    // returned.
	    if ((end - start) / spread + 2 < 2)
	    	return 0;
	    
	    int stepCount = 1 + (end - start) / spread + 1;
	    
	    if (stepCount > 10)
	    {
	    	stepCount = 10;
	        boltPoints[9] = end;	   	    	
	    	spread = (end - start) / 9;	
	    }	
	    else {
	    	boltPoints[(stepCount - 1)] = end;
	    }
	    
	    int step = 1;
	    
	    while (step < stepCount - 1) {
	    	boltPoints[step] = (boltPoints[(step - 1)] + spread);
	    	step++;
	    }
	    
	    return stepCount;
	}	
	
	/**
	 * bounds holds left, top, right and bottom offsets from (x, y); returns true unless that box
	 * overlaps the 240 by 320 view at the current camera, with touching the view's left or top
	 * edge counting as overlap.
	 */
	private boolean isOutsideView(short[] bounds, int x, int y)
	{	
	  if (((bounds[2] + x) >= this.cameraX) && ((bounds[3] + y) >= this.cameraY)) {
	    if ((bounds[0] + x < this.cameraX + 240) && (bounds[1] + y < this.cameraY + 320)) {
	      return false;
	    }
	  }
	  
	  return true;
	}
	
	/**
	 * Advances each registered unit's animation, chosen by the same direction and kind rules
	 * drawWorld draws with, then the shared idle and walk overlays once per call however many
	 * units show them, then every static object sprite.
	 */
	public static void updateUnits()
	{
	    int i;
	    int frameIndex = 0;
	    boolean idle = false;
	    boolean walk = false;
	    int length = SpriteRegistry.sprites.length;
	    
	    for (i = 0; i < length; i++)
	    {
	    	GameObject gameObject;
	    
	    	if ((gameObject = SpriteRegistry.sprites[i]) == null) continue;
	    
	    	switch (gameObject.direction)
	    	{
		    	case 1: frameIndex = 0; break;
		    	case -1: frameIndex = 1; break;
		    	case 2: frameIndex = 2; break;
		    	case -2: frameIndex = 2; break;
	    	}
	    	
	    	AnimationPlayer animation = null;
	    	
	    	if ((gameObject.kind != 7) && (gameObject.kind != 9))
	    	{       				    	    	
	    		if (gameObject.animations[gameObject.kind] != null)
	    			animation = gameObject.animations[gameObject.kind][frameIndex];
	    	}
	    	else
	    		animation = gameObject.animations[0][frameIndex];
	    		    	
	    	if (animation != null)
	    	{	    		
	    		if (gameObject.kind == 7)
	    			idle = true;	    		
	    		else if ((gameObject.target != null) && ((gameObject.flags & 0x10410) != 0))
	    			walk = true;	    			
	    		
	    		animation.advance();	    		    		
	    	}	    
	    }
	    
	    if (idle && (GameObject.idle != null))
	    	GameObject.idle.advance();	    
	    if (walk && (GameObject.walk != null))
	    	GameObject.walk.advance();	    
	    
	    for (i = 0; i < objectCount; i++)
	    	objectSprites[i].advance();
	}
	
	/**
	 * Dispatches on the low 22 bits of code to effect bursts, dialogs, camera snaps, scene
	 * transitions and shakes; other codes do nothing.
	 */
	public final void onEvent(Event aEvent)
	{
		int sx;
		int sy;
		
		sx = aEvent.arg1 >>> 16;
		sy = aEvent.arg1 & 0xffff;
		
	  	// The low 22 bits select the event. arg1 packs a cell, with x in the high 16 bits and y
	  	// in the low 16.
	  	if ((aEvent.code & 4194303) == 2097152)
	  	{
	  		// At most 5 bursts at once; further events are dropped.
	  		if (effectCount >= 5) return;
	  		
	  		// A burst is a cross of sprite 39 around (sx, sy): arg2 packs the left and right arm
	  		// lengths and arg3 the up and down ones, 16 bits each.
	  		int left = aEvent.arg2 >>> 16;
	  		int right = aEvent.arg2 & 0xffff;
	  		int up = aEvent.arg3 >>> 16;
	  		int down = aEvent.arg3 & 0xffff;
	  		int index = 0;
	  		int timer;
	  		
	  		// Sized for every cell of the cross; cells off the map or already holding an object
	  		// are skipped, so index counts only placed sprites.
	  		effectCells[effectCount] = new short[left + 1 + right + up + down][2];
	  		effectTimers[effectCount] = new int[left + 1 + right + up + down];	  		
	  		
	  		// Sprites play once, forward; updateScroll removes each when it finishes.
	  		if (addObject(sx, sy, 39, false, true) >= 0)
	  		{
	  			effectCells[effectCount][0][0] = (short) sx;
	  			effectCells[effectCount][0][1] = (short) sy;
	  			// The centre gets 10 and each arm counts up from 11 outward; a right arm of 3 gets
	  			// 11, 12 and 13.
	  			effectTimers[effectCount][0] = 10;
	  			index++;
	  		}
	  		
	  		timer = 11;
	  		for (int k = 1; k <= left; k++)
	  		{
	  			if (addObject(sx - k, sy, 39, false, true) >= 0)
	  			{
  					effectCells[effectCount][index][0] = (short) (sx - k);
  					effectCells[effectCount][index][1] = (short) sy;
	  				effectTimers[effectCount][index] = timer++;
	  				index++;
	  			}
			}
	  		
	  		timer = 11;
	  		for (int k = 1; k <= right; k++)
	  		{
	  			if (addObject(sx + k, sy, 39, false, true) >= 0)
	  			{
  					effectCells[effectCount][index][0] = (short) (sx + k);
  					effectCells[effectCount][index][1] = (short) sy;
	  				effectTimers[effectCount][index] = timer++;
	  				index++;
	  			}
			}
	  		
	  		timer = 11;
	  		for (int k = 1; k <= up; k++)
	  		{
	  			if (addObject(sx, sy - k, 39, false, true) >= 0)
	  			{
  					effectCells[effectCount][index][0] = (short) sx;
  					effectCells[effectCount][index][1] = (short) (sy - k);
	  				effectTimers[effectCount][index] = timer++;
	  				index++;
	  			}
			}
	  		
	  		timer = 11;
	  		for (int k = 1; k <= down; k++)
	  		{
	  			if (addObject(sx, sy + k, 39, false, true) >= 0)
	  			{
	  				effectCells[effectCount][index][0] = (short) sx;
  					effectCells[effectCount][index][1] = (short) (sy + k);
  					effectTimers[effectCount][index] = timer++;
 					index++;
	  			}
			}
	  		
	  		effectLengths[effectCount] = (short) index;
			effectCount++;
		}
		else if ((aEvent.code & 4194303) == 131072)
		{
			// arg1 packs two speaker ids, firstSpeaker in the high half and secondSpeaker in the
			// low half, and arg2 selects the text. The second speaker returns to kind 0 and its
			// map position, and the first takes the negated direction of the second.
			JourneyCanvas.setScene(JourneyCanvas.SCENE_DIALOG);
			
			GameObject source;
			GameObject target;
			
			if ((source = SpriteRegistry.get(sy)) != null)
			{
				source.kind = 0;
				tileMap.restorePosition(source);
			}
			
			target = SpriteRegistry.get(sx);
			
			if ((source != null) && (target != null))
				target.direction = (byte) -source.direction;
			
			DialogScreen screen = (DialogScreen) JourneyCanvas.screen.activeScreen;
			String dialogText = ScriptCommands.INSTANCE.getString(aEvent.arg2);
			
			// dialog box at the bottom of the screen
			DialogScreen.maxLines = 2;
			screen.width = 240;
			// Height fits two lines plus 30 px; text starts 17 px in and 15 px down and may use
			// the width less 17 px on each side.
			screen.height = DialogScreen.maxLines * DialogScreen.lineHeight + 30;
			screen.posX = 0;
			screen.posY = 320 - screen.height;
			DialogScreen.firstSpeaker = sx;
			DialogScreen.secondSpeaker = sy;
			DialogScreen.textX = screen.posX + 17;
			DialogScreen.textY = screen.posY + 15;
			DialogScreen.maxLineWidth = screen.width - 34;
			screen.frame = new BorderFrame(screen.posX, screen.posY, screen.width, screen.height);
			DialogScreen.pageIndex = 0;
			DialogScreen.resumeIndex = -1;
			DialogScreen.textOffset = 0;
			screen.text = dialogText;
			
			String text = screen.text;
			int length;
			
			if ((length = text.length()) != 0)
			{
				// count pages, split at speaker marks
				int start = 0;
				int pageCount = 1;
				
				// Any of < > [ ] that is neither the first nor the last character ends a page,
				// unless at most one character lies between it and the previous mark, so
				// back-to-back marks add no empty page.
				for (int pos = 0; pos < length; pos++)
				{
					switch (text.charAt(pos))
					{
						case '<':
						case '>':
						case '[':
						case ']':
							if (pos != 0 && pos != length - 1)
							{
								if (pos - start <= 1)
								{
									start = pos + 1;
									break;
								}
								pageCount++;
								start = pos + 1;
							}
							break;
						default:
							break;
					}
				}
				
				// Each page has two text slots; '|' moves from the first to the second.
				DialogScreen.pages = new String[pageCount][2];
				DialogScreen.pageObjectIds = new int[pageCount];
				
				int choice = 0;
				int page = 0;
				int begin;
				
				// Text opening with '<' or '[' skips that mark through begin 1; the mark itself
				// then sets page 0 to firstSpeaker in the loop below.
				if (text.charAt(0) != '<' && text.charAt(0) != '[')
				{
					begin = 0;
					DialogScreen.pageObjectIds[0] = DialogScreen.firstSpeaker;
				}
				else
				{
					begin = 1;
					DialogScreen.pageObjectIds[0] = DialogScreen.secondSpeaker;
				}
				
				int pos;
				// Each mark closes the text since begin: '<' or '[' credits that piece to
				// firstSpeaker, '>' or ']' to secondSpeaker, and '|' keeps the speaker and moves
				// to the page's next slot while the others start a new page. Pieces of at most one
				// character are skipped. "Hi>Bye" makes "Hi" page 0 by secondSpeaker and "Bye"
				// page 1 by firstSpeaker.
				for (pos = 0; pos < length; pos++)
				{
					char ch;
					switch (ch = text.charAt(pos))
					{
						case '<':
						case '[':
							DialogScreen.pageObjectIds[page] = DialogScreen.firstSpeaker;
							// fall through
						case '>':
						case ']':
							if (ch == '>' || ch == ']')
								DialogScreen.pageObjectIds[page] = DialogScreen.secondSpeaker;
							// fall through
						case '|':
							if (pos != 0)
							{
								if (pos - begin <= 1)
									begin = pos + 1;
								else
								{
									GameObject speaker;
									
									// prefix the speaker's name when known
									if ((speaker = SpriteRegistry.get(DialogScreen.pageObjectIds[page])) != null && speaker.nameIndex >= 0
											&& StageConfig.characterNames[speaker.nameIndex].length() > 0)
										DialogScreen.pages[page][choice] = new StringBuffer().append(StageConfig.characterNames[speaker.nameIndex])
												.append(MenuScreen3.colonSymbol).append(text.substring(begin, pos)).toString();
									else
										DialogScreen.pages[page][choice] = text.substring(begin, pos);
									
									begin = pos + 1;
									
									if (ch == '|')
										choice++;
									else
									{
										choice = 0;
										page++;
									}
								}
							}
							break;
						default:
							break;
					}
				}
				
				// Text after the last mark becomes a final piece credited to firstSpeaker.
				if (begin < pos)
				{
					DialogScreen.pageObjectIds[page] = DialogScreen.firstSpeaker;
					GameObject speaker;
					
					if ((speaker = SpriteRegistry.get(DialogScreen.pageObjectIds[page])) != null && speaker.nameIndex >= 0
							&& StageConfig.characterNames[speaker.nameIndex].length() > 0)
						DialogScreen.pages[page][choice] = new StringBuffer().append(StageConfig.characterNames[speaker.nameIndex])
								.append(MenuScreen3.colonSymbol).append(text.substring(begin, pos)).toString();
					else
						DialogScreen.pages[page][choice] = text.substring(begin, pos);
				}
			}
			
			// Picks one of the two versions at random, falling back to the first when page 0 has
			// no second.
			DialogScreen.variantIndex = JourneyCanvas.randomInRange(0, 1);
			if (DialogScreen.pages[0][DialogScreen.variantIndex] == null)
				DialogScreen.variantIndex = 0;
			
			// A single menu item with key code 8, laid out over the whole dialog box.
			screen.items = new MenuItem[1];
			screen.items[0] = new MenuItem();
			screen.items[0].keyCodes[0] = 8;
			screen.menuRing = new MenuRing();
			screen.menuRing.parent = screen;
			screen.menuRing.posX = screen.posX;
			screen.menuRing.posY = screen.posY;
			screen.menuRing.width = screen.width;
			screen.menuRing.height = screen.height;
			screen.menuRing.setItems(screen.items, null, null, 1);
			screen.menuRing.setAnchor(10, 10);
			screen.menuRing.update();
		}
		else if ((aEvent.code & 4194303) == 524288)
		{
			// Moves the camera at once to the cell packed in arg1, by snapTo's rules.
			sx = aEvent.arg1 >>> 16;
			sy = aEvent.arg1 & 0xffff;
			snapTo(sx, sy);
		}
		else if ((aEvent.code & 4194303) == 262144)
		{
			// Keeps all three arguments in eventA to eventC before switching scene.
			eventA = aEvent.arg1;
			eventB = aEvent.arg2;
			eventC = aEvent.arg3;
			JourneyCanvas.setScene(JourneyCanvas.SCENE_TRANSITION);
		}
		else if ((aEvent.code & 4194303) == 65536)
			startShake(aEvent.arg1, aEvent.arg2 >>> 16, aEvent.arg2 & 0xffff);
	}

	/**
	 * Builds the static object list from the map: each cell whose second byte is non-zero gets a
	 * looping sprite of frame id - 1 at its left pixel and bottom row. Scanning rows from the top
	 * makes objectY non-decreasing, the order addObject and drawWorld rely on.
	 */
	public final void initObjects()
	{	    
		objectX = new short[800];
		objectY = new short[800];
		objectSprites = new AnimationPlayer[800];
	    objectGrid = new short[tileMap.width * tileMap.height];
	    int id;
	    
	    objectCount = 0;
	    
	    for (int y = 0; y < tileMap.height; y++)
	    	for (int x = 0; x < tileMap.width; x++)	    		
	    		objectGrid[y * tileMap.width + x] = (short) -1;
	    
	    for (int y = 0; y < tileMap.height; y++)
	    	for (int x = 0; x < tileMap.width; x++)
	    	{
	    		// object id sits in the second byte of the cell
	    		if ((id = tileMap.cells[y][x] >>> 8 & 255) != 0)
	    		{
	    			objectX[objectCount] = (short) (x << 4);	    			
	    			// Bottom pixel row of the cell: row 3 gives y 63.
	    			objectY[objectCount] = (short) ((y << 4) + 16 - 1);
	    			
	    			objectSprites[objectCount] = JourneyCanvas.resources.getFrame(id - 1);
	    			objectSprites[objectCount].loop = true;	    			
	    			objectGrid[y * tileMap.width + x] = (short) objectCount;
	    			objectCount++;
	    		}
	    	}
	}        
	
	/**
	 * Places sprite id at an empty map cell and returns its new index, or -1 when 799 objects
	 * exist, the cell is off the map, or it already holds an object. forward starts the sprite at
	 * frame 0, otherwise at its last frame.
	 */
	public final int addObject(int cellX, int cellY, int id, boolean loop, boolean forward)
	{	
	    if (objectCount >= 799) {
	      return -1;
	    }	    
	    
	    if ((cellX < 0) || (cellY < 0) || (cellX >= tileMap.width) || (cellY >= tileMap.height))
	    	return -1;	    
	    
	    int cellIndex = cellY * tileMap.width + cellX;

	    if (objectGrid[cellIndex] >= 0)
	      return -1;

	    int sortY = (cellY << 4) + 16 - 1;
	    int objectIndex;
		
	    // Inserts after every object with the same or smaller y, keeping the y order; entries from
	    // there on move up one slot.
	    for (objectIndex = 0; objectIndex < objectCount; objectIndex++) {
	    	if (sortY < objectY[objectIndex]) {
	  	    	break;
	    	}
   		}  	
	    
	    for (int currentIndex = objectCount - 1; currentIndex >= objectIndex; currentIndex--) {
	      objectX[(currentIndex + 1)] = objectX[currentIndex];
	      objectY[(currentIndex + 1)] = objectY[currentIndex];
	      objectSprites[(currentIndex + 1)] = objectSprites[currentIndex];
	    }
	    
	    objectX[objectIndex] = (short) (cellX << 4);
	    objectY[objectIndex] = (short) ((cellY << 4) + 16 - 1);
	    objectSprites[objectIndex] = JourneyCanvas.resources.getFrame(id);
	    objectSprites[objectIndex].loop = loop;
	    objectSprites[objectIndex].forward = forward;
	    
	    if (forward)
	    {
	    	objectSprites[objectIndex].setFrame(0);
	    }
	    else {
	    	objectSprites[objectIndex].setFrame(objectSprites[objectIndex].getFrameCount() - 1);
	    }
	    
	    // Grid entries at or above the insert point are bumped to follow their shifted objects;
	    // inserting at 3 with 5 objects turns 3 and 4 into 4 and 5. Empty cells, -1, are
	    // unaffected.
	    for (int index = 0; index < objectGrid.length; index++) {
	    	if (objectGrid[index] >= objectIndex)
	    		objectGrid[index]++;
	    }
	    
	    objectGrid[cellIndex] = (short) objectIndex;
	    objectCount += 1;	    
	    return objectIndex;
	}
	
	/**
	 * Removes the object at a cell, closing the gap in the arrays and lowering every grid entry
	 * above its index by one; a cell without a valid object is left alone. The cell must lie
	 * inside the map.
	 */
	public final void removeObject(int posX, int posY)
	{				
	    if (objectCount < 1) {
	      return;
	    }
	    
	    int index = posY * tileMap.width + posX;
	    short id;	    
	      
	    if ((id = objectGrid[index]) >= 0 && id < objectCount)
	    {
	      objectGrid[index] = (short) -1;
	      
	      for (int currentIndex = id; currentIndex < objectCount - 1; currentIndex++) {
	        objectX[currentIndex] = objectX[(currentIndex + 1)];
	        objectY[currentIndex] = objectY[(currentIndex + 1)];
	        objectSprites[currentIndex] = objectSprites[(currentIndex + 1)];
	      }
	      
	      for (int currentIndex = 0; currentIndex < objectGrid.length; currentIndex++) {
		      if (objectGrid[currentIndex] > id) {
		          objectGrid[currentIndex] -= 1;
		      }
	      }
	      
	      objectCount -= 1;
	      return;
	    }
	}
	
	/**
	 * Swaps the sprite at a cell for frame id in place, keeping position, order and grid; returns
	 * the index or -1 when the cell holds none.
	 */
	public final int replaceObject(int posX, int posY, int id, boolean loop, boolean forward)
	{		
	    if (objectCount < 1) {
	      return -1;
	    }
	    
	    int gridIndex = posY * tileMap.width + posX;
	    int objectIndex = objectGrid[gridIndex];
	    
	    if (objectIndex >= 0 && objectIndex < objectCount)
	    {
	      objectSprites[objectIndex] = JourneyCanvas.resources.getFrame(id);
	      objectSprites[objectIndex].loop = loop;
	      objectSprites[objectIndex].forward = forward;
	      
	      if (forward)
	      	objectSprites[objectIndex].setFrame(0);
	      else {
	        objectSprites[objectIndex].setFrame(objectSprites[objectIndex].getFrameCount() - 1);
	      }
	      return objectIndex;
	    }
	    
	    return -1;
	}
	
	/**
	 * Copies the current tile map into slot layerIndex as 16-bit cells: tileMap.getLayer gives the
	 * high byte and the cell's tile number the low byte, so layer bits 0x40 and 0x80 become the
	 * flip bits 0x4000 and 0x8000 that drawTileRange and drawScene read.
	 */
	public final void buildTileLayer(int layerIndex)
	{		
		tileData[layerIndex] = new short[tileMap.width * tileMap.height];
		tileWidths[layerIndex] = (short) tileMap.width;
		tileHeights[layerIndex] = (short) tileMap.height;

		for (int x = 0; x < tileMap.width; x++)
			for (int y = 0; y < tileMap.height; y++)
				tileData[layerIndex][x + y * tileMap.width] = (short) ((tileMap.getLayer(x, y) << 8) | 
																		(tileMap.cells[y][x] & 255));
	}
	
	/**
	 * Starts a shake around the current camera: time jittered frames as counted in drawWorld, a
	 * negative time for an endless shake, or 0 to stop. The rest point is saved even when
	 * stopping.
	 */
	public final void startShake(int time, int shakeAmountX, int shakeAmountY)
	{
		savedCameraX = cameraX;
		savedCameraY = cameraY;

		if (time == 0)
		{
			shaking = false;
			return;
		}
		
		if (time < 0)
			shakeForever = true;
		else
		{
			shakeForever = false;
			shakeTime = time;
		}
		
		shaking = true;
		// Qualified by class because the parameters share the fields' names.
		MapRenderer.shakeAmountX = shakeAmountX;
		MapRenderer.shakeAmountY = shakeAmountY;
	}
	
	/**
	 * Ends any shake and puts the camera back at the saved rest point.
	 */
	public final void stopShake()
	{
		cameraX = savedCameraX;
		cameraY = savedCameraY;	
		shaking = false;
		shakeForever = false;
	}
}
