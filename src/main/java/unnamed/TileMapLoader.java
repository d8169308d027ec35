/*
 * Reads an animation resource in stages. The constructor reads only the entry count and sizes the
 * tables. getFrame marks an entry as wanted by giving it a bounds array and returns a player for
 * it. load then reads the frames and cells of the marked entries only, and queues their image ids
 * with imageBank. computeBounds fills each marked entry's bounding box once imageBank has loaded
 * images. An entry not marked by getFrame before load stays unread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMapLoader {
    
    private String resourcePath;
    
    protected ImageSheet imageBank;
    
    /**
     * Per entry and frame: the byte read just ahead of that frame's cell count.
     */
    protected byte[][] holdTicks;
    
    /**
     * This array and the three below it are indexed by entry, frame and cell: an image id into
     * imageBank.images, x and y offsets, and a flags byte.
     */
    protected short[][][] cellImageIds;
    
    protected short[][][] cellX;
    
    protected short[][][] cellY;
    
    protected byte[][][] cellFlags;
    
    /**
     * Static, so every loader shares it. A null entry is not wanted; otherwise it holds minX,
     * minY, maxX and maxY after computeBounds.
     */
    public static short[][] bounds;
    
    public TileMapLoader(String resourcePath) {
        this.resourcePath = resourcePath;
        
        imageBank = new ImageSheet("i", "p", "d");
        
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + this.resourcePath));
            
            // The header count is one larger than the number of entries, as load also reads, so
            // the tables get count - 1 slots.
            int count = stream.readShort() - 1;
            
            holdTicks = new byte[count][];
            cellImageIds = new short[count][][];
            cellX = new short[count][][];
            cellY = new short[count][][];
            cellFlags = new byte[count][][];
            
            bounds = new short[count][];
            
            stream.close();
        } catch (IOException e) {
            // On an IOException the trace is printed and the tables stay unset.
            e.printStackTrace();
        }
    }
    
    public final void load() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + this.resourcePath));
            
            int count = stream.readShort();
            // The header holds count offsets, one per entry and one more, so count - 1 entries are
            // read below.
            int[] offsets = new int[count];
            
            for (int i = 0; i < count; ++i) {
                offsets[i] = stream.readInt();
            }
            
            count--;
            
            int last = -1;
            for (int e = 0; e < count; ++e) {
                if (bounds[e] == null) {
                    continue;
                }
                
                // After reading entry last, the stream sits at the record for offsets[last + 1],
                // so skipping the difference reaches entry e. With entries 0 and 3 wanted, it
                // skips offsets[3] - offsets[1] bytes after reading 0; the next adjacent entry
                // needs no skip.
                if (e > last + 1) {
                    stream.skipBytes(offsets[e] - offsets[last + 1]);
                }
                
                last = e;
                
                // Frame and cell counts are read unsigned, from 0 to 255.
                int frameCount = stream.readByte() & 255;
                
                cellImageIds[e] = new short[frameCount][];
                cellX[e] = new short[frameCount][];
                cellY[e] = new short[frameCount][];
                cellFlags[e] = new byte[frameCount][];
                holdTicks[e] = new byte[frameCount];
                
                for (int o = 0; o < frameCount; ++o) {
                    holdTicks[e][o] = stream.readByte();
                    
                    int cellCount = stream.readByte() & 255;
                    
                    cellImageIds[e][o] = new short[cellCount];
                    cellX[e][o] = new short[cellCount];
                    cellY[e][o] = new short[cellCount];
                    cellFlags[e][o] = new byte[cellCount];
                    
                    for (int k = 0; k < cellCount; ++k) {
                        cellImageIds[e][o][k] = stream.readShort();
                        // Each id is queued with imageBank so that a later batch loads its image.
                        imageBank.markPending(cellImageIds[e][o][k]);
                        
                        cellX[e][o][k] = stream.readShort();
                        cellY[e][o][k] = stream.readShort();
                        cellFlags[e][o][k] = stream.readByte();
                    }
                }
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
    }
    
    public final void setBatchSize(int size) {
        imageBank.setBatchSize(size);
    }
    
    public final boolean computeBounds() {
        // Bounds need image sizes, so nothing is computed until loadNextBatch returns true, and
        // false is passed back to the caller.
        if (!imageBank.loadNextBatch()) {
            return false;
        }
        
        for (int i = bounds.length - 1; i >= 0; --i) {
            if (bounds[i] == null) {
                continue;
            }
            
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -2147483647;
            int maxY = -2147483647;
            
            // The box spans all frames and cells: the smallest x and y offsets give left and top,
            // and the largest offset plus image size gives right and bottom. Cells at x 0 with
            // width 10 and at x -4 with width 6 give minX -4 and maxX 10.
            for (int frame = cellImageIds[i].length - 1; frame >= 0; --frame) {
                if (cellImageIds[i][frame] == null) {
                    continue;
                }
                
                for (int cell = cellImageIds[i][frame].length - 1; cell >= 0; --cell) {
                    int width = imageBank.images[cellImageIds[i][frame][cell]].getWidth();
                    int height = imageBank.images[cellImageIds[i][frame][cell]].getHeight();
                    
                    if (cellX[i][frame][cell] < minX) {
                        minX = cellX[i][frame][cell];
                    }
                    
                    if (cellY[i][frame][cell] < minY) {
                        minY = cellY[i][frame][cell];
                    }
                    
                    int right;
                    if ((right = cellX[i][frame][cell] + width) > maxX) {
                        maxX = right;
                    }
                    int bottom;
                    if ((bottom = cellY[i][frame][cell] + height) > maxY) {
                        maxY = bottom;
                    }
                }
            }
            
            bounds[i][0] = (short)minX;
            bounds[i][1] = (short)minY;
            bounds[i][2] = (short)maxX;
            bounds[i][3] = (short)maxY;
        }
        
        return true;
    }
    
    public final AnimationPlayer getFrame(int index) {
        // The first call for an index creates its bounds, which is what makes load read that
        // entry.
        if (bounds[index] == null) {
            bounds[index] = new short[4];
        }
        return new AnimationPlayer(this, index);
    }
    
    public final void releaseImages() {
        // bounds is null until a loader has been constructed, so there is nothing to release.
        if (bounds == null) {
            return;
        }
        
        imageBank.reset();
    }
}
