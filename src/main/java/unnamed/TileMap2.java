/*
 * Loads animation sequences from a binary resource in two passes. The constructor reads only the
 * entry count and sizes the per-sequence arrays. getTile marks a sequence as wanted by allocating
 * its bounds row, and loadData then reads frames and parts for the marked sequences only,
 * requesting each image id from the ImageSetLoader. computeBounds does nothing until loadBatch
 * succeeds, then fills each marked sequence's box from part offsets and image sizes. Arrays are
 * indexed [sequence][frame][part], and clear drops them and resets the loader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;


public final class TileMap2
{

	/**
	 * One signed byte per frame, indexed [sequence][frame], read just before that frame's part
	 * count.
	 */
	protected byte[][] holdTicks;


	/** Creates a new instance of TileMap2 */
	public TileMap2( String path )
	{
		this.resourceName = path;

		this.images = new ImageSetLoader("i", "p", "d");

		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream( this.getClass().getResourceAsStream( "/" +  this.resourceName ) );
			// The header holds one more offset than there are sequences, so a stored count of 5
			// gives 4 sequences; loadData subtracts one the same way.
			int len = dis.readShort() - 1;

			this.holdTicks = new byte[ len ][];
			this.imageIds = new short[ len ][][];
			this.xOffsets = new short[ len ][][];
			this.yOffsets = new short[ len ][][];
			this.flips = new byte[ len ][][];
			this.bounds = new short[ len ][];


			dis.close();

		} catch (IOException ioe) { ioe.printStackTrace(); }

	}

	public final void loadData()
	{
		// data

		try
		{
			DataInputStream dis = new DataInputStream( this.getClass().getResourceAsStream( "/" +  this.resourceName ) );

			int len = dis.readShort();

			int[] offsets = new int[ len ];

			for (int i = 0; i < len; ++ i)
			{
				offsets[i] = dis.readInt();
			}

			// last is the most recently read sequence; because each entry is read in full, the
			// stream then sits at the start of sequence last + 1.
			int last = -1;
			int entryCount = len - 1;

			// now read the requested animation entries

			for (int t = 0; t < entryCount; ++t)
			{
				if (null == this.bounds[t]) continue; // such part of the sequence is not interesting
				// now read for it
					
				// skip the data of parts that were not requested
				if (t > last + 1)
				{
					// Example: with sequences 0 and 3 wanted, after reading 0 the stream is at
					// offsets[1], so offsets[3] - offsets[1] bytes are skipped; the first skip
					// measures from offsets[0].
					dis.skipBytes( offsets[t] - offsets[last + 1] );
				}
				last = t;

				int frameCount = dis.readByte() & 0xff;
				this.imageIds[t] = new short[frameCount][];
				this.xOffsets[t] = new short[frameCount][];
				this.yOffsets[t] = new short[frameCount][];
				this.flips[t] = new byte[frameCount][];
				this.holdTicks[t] = new byte[frameCount];

				for (int tk = 0; tk < frameCount; ++tk)
				{
					this.holdTicks[t][tk] = dis.readByte();

					int partCount = dis.readByte() & 0xff;

					this.imageIds[t][tk] = new short[partCount];
					this.xOffsets[t][tk] = new short[partCount];
					this.yOffsets[t][tk] = new short[partCount];
					this.flips[t][tk] = new byte[partCount];


					for (int q = 0; q < partCount; ++q)
					{
						this.imageIds[t][tk][q] = dis.readShort();
										
						// Every image id is registered with the loader so that computeBounds can
						// later look up its size by the same id.
						this.images.request(this.imageIds[t][tk][q]);
						this.xOffsets[t][tk][q] = dis.readShort();
						this.yOffsets[t][tk][q] = dis.readShort();
						this.flips[t][tk][q] = dis.readByte();
					}
				}
			}

			dis.close();
		} catch (IOException ioe) { ioe.printStackTrace(); }

		System.gc();
	}

	protected ImageSetLoader images;
	protected short[][][] imageIds;
	protected short[][][] xOffsets;
	protected short[][][] yOffsets;
	protected byte[][][] flips;
	
	private String resourceName;


	/**
	 * Four values per sequence: minX, minY, maxX, maxY. A non-null row marks the sequence as
	 * wanted by loadData and computeBounds; the field is static, so this marking is shared by
	 * every instance.
	 */
	public static short[][] bounds;




	public final void setBatchSize( int size )
	{
		this.images.setBatchSize( size );
	}

	public final boolean computeBounds()
	{
		// While loadBatch returns false, false is returned and the bounds are left untouched.
		if (! this.images.loadBatch()) return false;

		for (int i = this.bounds.length - 1; i >= 0; --i)
		{
			if (null == this.bounds[i]) continue;

			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
			int maxX = - Integer.MAX_VALUE, maxY = - Integer.MAX_VALUE;

			for (int w = this.imageIds[i].length - 1; w >= 0; --w)
			{
				if (null != this.imageIds[i][w])
				{
					for (int e = this.imageIds[i][w].length - 1; e >= 0; --e)
					{
						int width = this.images.images[this.imageIds[i][w][e]].getWidth();
						int height = this.images.images[this.imageIds[i][w][e]].getHeight();

						if (this.xOffsets[i][w][e] < minX) minX = this.xOffsets[i][w][e];

						if (this.yOffsets[i][w][e] < minY) minY = this.yOffsets[i][w][e];

						// Right and bottom edges are offset plus image size; a part at x = -3 that
						// is 10 wide makes maxX at least 7.
						int t = this.xOffsets[i][w][e] + width;
						if (t > maxX) maxX = t;

						t = this.yOffsets[i][w][e] + height;
						if (t > maxY) maxY = t;
					}
				}
			}

			// Values are narrowed to short when stored.
			this.bounds[i][0] = (short) minX;
			this.bounds[i][1] = (short) minY;
			this.bounds[i][2] = (short) maxX;
			this.bounds[i][3] = (short) maxY;
		}

		return true;
	}


	public final SpriteAnimation getTile(int sequence)
	{
		// Allocating the row is what marks the sequence for loadData, so getTile must come before
		// loadData for that sequence's frames to be read.
		if (null == this.bounds[sequence]) this.bounds[sequence] = new short[4];

		return new SpriteAnimation(this, sequence);
	}

	public final void clear()
	{ if (null == bounds) return;
		// Every per-sequence row is released, bounds rows included, so sequences must be requested
		// again through getTile before another loadData.
		for (int i = this.bounds.length - 1; i >= 0; --i)
		{
			this.holdTicks[i] = null;
			this.imageIds[i] = null;
			this.xOffsets[i] = null;
			this.yOffsets[i] = null;
			this.flips[i] = null;
			this.bounds[i] = null;
		}
		this.images.reset();
	}

}
