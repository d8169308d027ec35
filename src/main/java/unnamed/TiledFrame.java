/*
 * Paints a border around the node's rectangle from shared SpriteAnimation pieces, where indices[i]
 * goes with tiles[i]. A single piece is drawn once at the origin. Eight pieces give edges and
 * corners, and nine also fill the middle by repeating the centre piece. Each edge repeats its
 * piece along the side, then draws one more flush with the far end, and the four corners are
 * painted through SpriteWidget children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TiledFrame extends LayoutNode
{

	/**
	 * Parallel to tiles: entry i is passed with tiles[i] to draw and anchorOffsets; paint does
	 * nothing when the lengths differ.
	 */
	public static int[] indices;
	/*
		0 1 2
		3 4 5
		6 7 8
	*/
	
	public static SpriteAnimation[] tiles;
	
	/** Creates a new instance of TiledFrame */
	public TiledFrame()
	{
		super();
	}

	public TiledFrame(int x, int y, int width, int height)
	{
		super( x, y, width, height );
	}
	
	
	
	public final void paint (Graphics g)
	{
		if (null == tiles || null == indices || tiles.length != indices.length)
			return;
		
		if (1 == tiles.length)
		{
			tiles[ 0 ].draw(g, x, y, indices[0] );
			return;
		}
		
		if (tiles.length < 8)
			return;
		
		// map lists the positions in tiles for the border roles top-left, top, top-right, left,
		// right, bottom-left, bottom and bottom-right, so eight and nine pieces share the drawing
		// code below.
		int[] map = new int[8];
		
		if (8 == tiles.length)
		{			
			for (int i = 0; i < 8; ++i)
				map[i] = i;
		}

		
		
		if (9 == tiles.length)
		{
			int[] bounds = tiles[4].getBounds( 0, 0 );
			// One extra column and row cover the remainder: width 50 with a 16 wide piece gives 4
			// columns at 0, 16, 32 and 48.
			int columns = width / bounds[2] + 1;
			int rows = height / bounds[3] + 1;
			
			for (int yi = 0; yi < rows; ++yi)
				for (int xi = 0; xi < columns; ++xi)
					tiles[ 4 ].draw(g, x + xi * bounds[2], y + yi * bounds[3], indices[4] );
			
			// skip the center tile in the mapping
			map[0] = 0;
			map[1] = 1;
			map[2] = 2;
			map[3] = 3;
			map[4] = 5;
			map[5] = 6;
			map[6] = 7;
			map[7] = 8;
		}

		
		// bounds[2] and bounds[3] act as the piece's width and height from here on.
		int[] bounds = tiles[ map[1] ].getBounds( 0, 0 );
		int count = width / bounds [2];
		int[] offs = LayoutNode.anchorOffsets( indices[ map[1] ], bounds );
		for (int i = 0; i < count; ++i)
		{
			tiles[ map[1] ].draw( g, x + i * bounds[2] + offs[0], y + offs[1], indices[ map[1] ] );
		}
		
		// This piece is aligned to the right edge to cover what count leaves: width 50 and a 16
		// wide piece give pieces at 0, 16, 32, then 34.
		tiles[ map[1] ].draw( g, x + width - bounds[2] + offs[0], y + offs[1], indices[ map[1] ] ); // right top tile
		

		bounds = tiles[ map[6] ].getBounds( 0, 0 );
		count = width / bounds [2];
		offs = LayoutNode.anchorOffsets( indices[ map[6] ], bounds );
		for (int i = 0; i < count; ++i)
		{
			// The bottom edge is placed height minus piece height below y.
			tiles[ map[6] ].draw( g, x + i * bounds[2] + offs[0], y + height - bounds[3] + offs[1], indices[ map[6] ] );
		}

		tiles[ map[6] ].draw(g, x + width - bounds[2] + offs[0], y + height - bounds[3] + offs[1], indices[map[6]] ); // right bottom tile

				
		
		bounds = tiles[ map[3] ].getBounds( 0, 0 );
		count = height / bounds [3];
		offs = LayoutNode.anchorOffsets( indices[ map[3] ], bounds );
		for (int i = 0; i < count; ++i)
		{
			tiles[ map[3] ].draw( g, x + offs[0], y + i * bounds[3] + offs[1], indices[ map[3] ] );
		}
		
		tiles[ map[3] ].draw( g, x + offs[0], y + height - bounds[3] + offs[1], indices[ map[3] ] ); // left bottom tile
		

		bounds = tiles[ map[4] ].getBounds( 0, 0 );
		count = height / bounds [3];
		offs = LayoutNode.anchorOffsets( indices[ map[4] ], bounds );
		for (int i = 0; i < count; ++i)
		{
			tiles[ map[4] ].draw( g, x + width - bounds[2] + offs[0], y + i * bounds[3] + offs[1], indices[ map[4] ] );
		}
		
		tiles[ map[4] ].draw( g, x + width - bounds[2] + offs[0], y + height - bounds[3] + offs[1], indices[ map[4] ] ); // right bottom tile
		
		// now four corners
		SpriteWidget topLeft = new SpriteWidget( tiles[ map[0] ] );
		SpriteWidget bottomLeft = new SpriteWidget( tiles[ map[5] ] );
		SpriteWidget topRight = new SpriteWidget( tiles[ map[2] ] );
		SpriteWidget bottomRight = new SpriteWidget( tiles[ map[7] ] );
		
		// Each corner widget gets this frame as its parent before paintAt is called with its fixed
		// arguments and the piece's index.
		topLeft.parent = this;
		bottomLeft.parent = this;
		topRight.parent = this;
		bottomRight.parent = this;
		
		topLeft.paintAt( g, 5, 5, indices[ map[0] ] );
		bottomLeft.paintAt( g, 6, 6, indices[ map[5] ] );
		topRight.paintAt( g, 9, 9, indices[ map[2] ] );
		bottomRight.paintAt( g, 10, 10, indices[ map[7] ] );
		
		return;
	}
}
