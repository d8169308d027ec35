/*
 * Loads a numbered set of palette-based PNG images from three resources and rebuilds each one as a
 * complete PNG byte stream in memory before decoding it. Callers mark the indices they want with
 * request, then call loadBatch repeatedly until it returns true. The first call of a load reads
 * every palette, every per-image header and the data offsets. Later calls continue reading image
 * data forward from where the previous call stopped. reset drops all images and any open stream,
 * and decoded images and their sizes stay in the protected arrays by index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageSetLoader
{
    /**
     * Decoded images by index; an entry is null until its image is loaded and again after reset,
     * while widths and heights fill in as each image is rebuilt.
     */
    protected Image[] images;
    protected short[] widths;
    protected short[] heights;
    /**
     * Number of images, taken from the leading short of the index resource.
     */
    private int count;
    /**
     * Images counted as done in the current load, compared against pendingCount to detect the end
     * of the load.
     */
    private int loadedCount;
    private String indexPath;
    private String dataPath;
    private String offsetPath;
    /**
     * Number of distinct indices marked since the last completed load or reset.
     */
    private int pendingCount;
    /**
     * Number of loadBatch calls a load is spread over, not images per call; the default of 1 loads
     * everything in one call.
     */
    private int batchSize;
    /**
     * Last image whose data has been read from dataStream; -1 means no load is under way.
     */
    private int currentIndex;
    private byte[] buffer;
    private DataInputStream indexStream;
    /**
     * Stream over the offset resource, which holds the offset table followed by the image data; it
     * stays open between loadBatch calls.
     */
    private DataInputStream dataStream;
    private boolean[] pending;
    /**
     * Per-palette transparency data, null for a palette whose stored extra size is zero.
     */
    private byte[][] extraData;
    private byte[][] paletteData;
    private byte[][] frameHeaders;
    private int[] offsets;
    private static final byte[] PNG_SIGNATURE = {
            (byte) 137, 80, 78, 71, 13, 10, 26, 10
    };
    /**
     * Size of the largest rebuilt file in the set; once computed it is kept for later loads by
     * this loader.
     */
    private int maxSize;

    // Writes a big-endian int.
    private static void writeInt(byte[] data, int offset, int value)
    {
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
    }

    /**
     * Reads only the leading image count from the index resource to size the per-image arrays; the
     * frame headers themselves are read later by loadBatch.
     */
    public ImageSetLoader(String indexFile, String dataFile, String offsetFile)
    {
        batchSize = 1;
        currentIndex = -1;
        indexPath = indexFile;
        dataPath = dataFile;
        offsetPath = offsetFile;
        try
        {
            String resourceName = new StringBuffer().append("/").append(indexPath).toString();
            indexStream = new DataInputStream(getClass().
                    getResourceAsStream(resourceName));
            count = indexStream.readShort();
            images = new Image[count];
            pending = new boolean[count];
            widths = new short[count];
            heights = new short[count];
            indexStream.close();
            indexStream = null;
        }
        catch (IOException error)
        {
            error.printStackTrace();
        }
    }

    /**
     * A repeated request for an index already marked leaves pendingCount unchanged.
     */
    public final void request(int index)
    {
        if (!pending[index])
        {
            pending[index] = true;
            pendingCount += 1;
        }
    }

    public final void reset()
    {
        for (int index = images.length - 1; index >= 0; index--)
        {
            images[index] = null;
            pending[index] = false;
        }
        currentIndex = -1;
        loadedCount = 0;
        pendingCount = 0;
        // A batch load in progress holds the data stream open; the next load opens a new one.
        try
        {
            if (dataStream != null)
            {
                dataStream.close();
            }
        }
        catch (IOException error)
        {
            error.printStackTrace();
        }
        dataStream = null;
    }

    /**
     * See batchSize: the value sets how many calls a load is split into.
     */
    public final void setBatchSize(int newBatchSize)
    {
        batchSize = newBatchSize;
    }

    /**
     * Returns true at once when nothing is outstanding; otherwise loads at most one batch and
     * returns true only once the last requested image is done, when all load-time tables are
     * released and the counters return to zero so a new round of requests can begin.
     */
    public final boolean loadBatch()
    {
        if (loadedCount < pendingCount)
        {
            boolean completed = false;
            try
            {
                // A currentIndex of -1 marks the start of a load, so the tables are built and the
                // data stream opened.
                if (currentIndex == -1)
                {
                    String resourceName = new StringBuffer().append("/").append(dataPath).toString();
                    DataInputStream paletteStream = new DataInputStream(getClass().
                            getResourceAsStream(resourceName));
                    // The palette resource holds a count, then for each palette a length-prefixed
                    // palette block and a length-prefixed extra block whose length may be zero.
                    int paletteCount = paletteStream.readShort();
                    paletteData = new byte[paletteCount][];
                    extraData = new byte[paletteCount][];
                    int paletteIndex = 0;
                    while (paletteIndex < paletteCount)
                    {
                        // Each palette block is the chunk data followed by its 4-byte CRC, which
                        // is why the chunk length written later subtracts 4.
                        paletteData[paletteIndex] = new byte[paletteStream.readShort()];
                        paletteStream.readFully(paletteData[paletteIndex]);
                        short extraSize = paletteStream.readShort();
                        if (extraSize > 0)
                        {
                            extraData[paletteIndex] = new byte[extraSize];
                            paletteStream.readFully(extraData[paletteIndex]);
                        }
                        paletteIndex++;
                    }
                    paletteStream.close();
                    System.gc();
                    Thread.sleep(50L);

                    String indexResource = new StringBuffer().append("/").append(indexPath).toString();
                    indexStream = new DataInputStream(getClass().
                            getResourceAsStream(indexResource));
                    int frameCount = indexStream.readShort();
                    // Each frame header is 11 bytes: width and height as big-endian shorts, a
                    // bit-depth byte, the precomputed 4-byte CRC of the header chunk, and a
                    // big-endian palette index.
                    frameHeaders = new byte[frameCount][11];
                    int frameIndex = 0;

                    while (frameIndex < frameCount)
                    {
                        indexStream.readFully(frameHeaders[frameIndex]);
                        frameIndex++;
                    }
                    indexStream.close();
                    indexStream = null;
                    System.gc();

                    String offsetResource = new StringBuffer().append("/").append(offsetPath).toString();
                    dataStream = new DataInputStream(getClass().
                            getResourceAsStream(offsetResource));
                    // The table needs at least frameCount + 1 entries, since each image's size is
                    // the next offset minus its own; once it is read the stream sits at the first
                    // image's data, which the later skips rely on.
                    offsets = new int[dataStream.readShort()];
                    int offsetIndex = 0;

                    while (offsetIndex < offsets.length)
                    {
                        offsets[offsetIndex] = dataStream.readInt();
                        offsetIndex++;
                    }
                    // Size the buffer for the largest rebuilt image of this set, with the
                    // transparency chunk's length, type and data where its palette has one.
                    if (maxSize == 0)
                    {
                        frameIndex = 0;
                        while (frameIndex < frameCount)
                        {
                            short headerPalette = (short) ((frameHeaders[frameIndex][9] & 0xFF) <<
                                    8 |
                                    frameHeaders[frameIndex][10] & 0xFF);
                            int imageSize = offsets[(frameIndex + 1)] - offsets[frameIndex];
                            // 61 is the fixed overhead: 8 signature bytes, 25 for the header chunk
                            // (length, type, 13 data bytes, CRC), 8 each for the length and type
                            // words of the palette and image-data chunks, and 12 for the closing
                            // chunk; a 52-byte palette block with no extra data and a 500-byte
                            // image give 613.
                            int totalSize =
                                    61 + paletteData[headerPalette].length + imageSize
                                    + (extraData[headerPalette] == null ? 0 : 8 + extraData[headerPalette].length);
                            if (totalSize > maxSize)
                            {
                                maxSize = totalSize;
                            }
                            frameIndex++;
                        }
                    }
                    // One buffer is reused for every image of the load.
                    buffer = new byte[maxSize];
                }
                int loadedInBatch = 0;
                // Images per call, rounded up so batchSize calls cover every pending one: 10
                // pending with batchSize 3 gives (10 + 2) / 3 = 4 per call; entries already loaded
                // count toward it too.
                int batchLimit = (pendingCount + batchSize - 1) / batchSize;
                int scanIndex = currentIndex + 1;
                // Scanning resumes just after the last image read, so the data stream is only ever
                // read forward.
                while (scanIndex < count)
                {
                    if (pending[scanIndex])
                    {
                        // An image still held from an earlier load counts as done without touching
                        // the stream, and currentIndex does not move, so the next skip is measured
                        // from the last image actually read.
                        if (images[scanIndex] != null)
                        {
                            pending[scanIndex] = false;
                            loadedInBatch++;
                            loadedCount++;
                        }
                        else
                        {
                            // The stream sits at the start of image currentIndex + 1, so it skips
                            // the bytes of the images in between; with offsets 0, 100, 250, a
                            // currentIndex of -1 and index 2, it skips 250 - 0 = 250 bytes.
                            if (scanIndex > currentIndex + 1)
                            {
                                int skipOffset = offsets[scanIndex] - offsets[(currentIndex + 1)];
                                dataStream.skipBytes(skipOffset);
                            }
                            currentIndex = scanIndex;
                            
                            short width = (short) ((frameHeaders[scanIndex][0] & 0xFF) << 8 | frameHeaders[scanIndex][1] & 0xFF);
                            
                            short height = (short) ((frameHeaders[scanIndex][2] & 0xFF) << 8 | frameHeaders[scanIndex][3] & 0xFF);
                            
                            widths[scanIndex] = width;
                            heights[scanIndex] = height;
                            byte bitDepth = frameHeaders[scanIndex][4];
                            
                            // The header CRC is stored ready-made and written back unchanged after
                            // the header fields.
                            int headerCrc = (frameHeaders[scanIndex][5] & 0xFF) << 24 | (frameHeaders[scanIndex][6] & 0xFF) << 16 | (frameHeaders[scanIndex][7] & 0xFF) << 8 | frameHeaders[scanIndex][8] & 0xFF;
                            
                            short paletteIndex = (short) ((frameHeaders[scanIndex][9] & 0xFF) << 8 | frameHeaders[scanIndex][10] & 0xFF);

                            // imageSize includes the 4-byte CRC that follows the compressed data,
                            // hence the chunk length imageSize - 4 below.
                            int imageSize = offsets[(scanIndex + 1)] - offsets[scanIndex];
                            // Rebuild a complete PNG file in the buffer.
                            int writePos = 0;
                            System.arraycopy(PNG_SIGNATURE, 0, buffer, writePos, 8);
                            writePos += 8;
                            // Header chunk: length 13, type word, width, height, bit depth, then
                            // colour type 3 (palette-indexed) and zero compression, filter and
                            // interlace bytes.
                            writeInt(buffer, writePos, 13);
                            writePos += 4;
                            writeInt(buffer, writePos, 1229472850);
                            writePos += 4;
                            writeInt(buffer, writePos, width);
                            writePos += 4;
                            writeInt(buffer, writePos, height);
                            writePos += 4;
                            buffer[writePos] = bitDepth;
                            writePos++;
                            buffer[writePos] = 3;
                            writePos++;
                            buffer[writePos] = 0;
                            writePos++;
                            buffer[writePos] = 0;
                            writePos++;
                            buffer[writePos] = 0;
                            writePos++;
                            writeInt(buffer, writePos, headerCrc);
                            writePos += 4;
                            // The palette chunk length leaves out the trailing CRC that the copied
                            // block carries.
                            writeInt(buffer, writePos, paletteData[paletteIndex].length - 4);
                            
                            writePos += 4;
                            writeInt(buffer, writePos, 1347179589);
                            writePos += 4;
                            
                            System.arraycopy(paletteData[paletteIndex], 0, buffer, writePos, paletteData[paletteIndex].length);
                            
                            writePos += paletteData[paletteIndex].length;
                            
                            if (extraData[paletteIndex] != null)
                            {
                                // The transparency chunk is written only for a palette with extra
                                // data, with the same length rule as the palette.
                                writeInt(buffer, writePos, extraData[paletteIndex].length - 4);
                                writePos += 4;
                                
                                writeInt(buffer, writePos, 1951551059);
                                writePos += 4;
                                
                                System.arraycopy(extraData[paletteIndex], 0, buffer, writePos, extraData[paletteIndex].length);
                                
                                writePos += extraData[paletteIndex].length;
                            }
                            writeInt(buffer, writePos, imageSize - 4);
                            writePos += 4;
                            writeInt(buffer, writePos, 1229209940);
                            writePos += 4;
                            
                            // Copies the image data and its CRC straight into the buffer, leaving
                            // the stream at the start of the next image.
                            dataStream.readFully(buffer, writePos, imageSize);
                            writePos += imageSize;
                            // Closing chunk of zero length, its type word and its fixed CRC.
                            writeInt(buffer, writePos, 0);
                            writePos += 4;
                            writeInt(buffer, writePos, 1229278788);
                            writePos += 4;
                            writeInt(buffer, writePos, -1371381630);
                            writePos += 4;
                            // Only the first writePos bytes are decoded, so leftover bytes from a
                            // larger earlier image further on in the buffer are ignored.
                            images[scanIndex] = Image.createImage(buffer, 0, writePos);
                            pending[scanIndex] = false;
                            loadedInBatch++;
                            loadedCount++;
                            // Either break leaves currentIndex at the image just read, where the
                            // next call resumes.
                            if (loadedCount >= pendingCount)
                            {
                                completed = true;
                                break;
                            }
                            if (loadedInBatch >= batchLimit) {
                                break;
                            }
                        }
                    }
                    scanIndex++;
                }
                // The last pending image may be one already loaded, which the scan does not stop at.
                completed = loadedCount >= pendingCount;
                // On completion everything used for reading is dropped, while images, widths and
                // heights are kept.
                if (completed)
                {
                    frameHeaders = null;
                    dataStream.close();
                    dataStream = null;
                    buffer = null;
                    paletteData = null;
                    extraData = null;
                    offsets = null;
                    currentIndex = -1;
                    loadedCount = 0;
                    pendingCount = 0;
                }
            }
            catch (Exception error)
            {
                error.printStackTrace();
            }
            System.gc();
            return completed;
        }
        // Nothing is outstanding, so the load counts as complete.
        return true;
    }
}
