/*
 * Rebuilds images from a packed form: per-frame header fields, shared chunk data and a stream of
 * per-frame data bytes. Each image is assembled into a PNG byte layout in one reused buffer and
 * passed to Image.createImage. The constructor reads only the frame count, to size the arrays.
 * Callers mark wanted indices with markPending, may set a batch size, then call loadNextBatch
 * until it returns true. reset drops any requests still open but keeps the images already built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageSheet {
   protected Image[] images;
   private byte[][] frameTable; // 11 bytes: w(2)+h(2)+bitDepth(1)+ihdrCrc(4)+chunkIdx(2)
   private byte[] buffer;
   /**
    * Computed on this sheet's first load only and then kept for its later loads.
    */
   private int maxBufferSize = 0;
   private static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private String headerPath;
   private String chunkPath;
   private String offsetPath;
   /**
    * Flags the indices requested since the last reset or finished load. pendingCount counts the
    * distinct flagged indices, and loadedCount counts how many of them have been handled so far.
    */
   private boolean[] pending;
   private int pendingCount;
   private int loadedCount;
   private int batchSize = 1;
   /**
    * Index of the last image built from dataStream in this load, or -1 before the first one; the
    * stream then sits at the start of image currentIndex + 1.
    */
   private int currentIndex = -1;
   private int imageCount;
   private byte[][] chunkData;
   private byte[][] extraData;
   private int[] offsets;
   private DataInputStream headerStream;
   private DataInputStream dataStream;
   protected short[] widths;
   protected short[] heights;

   public ImageSheet(String headerPath, String chunkPath, String offsetPath) {
      this.headerPath = headerPath;
      this.chunkPath = chunkPath;
      this.offsetPath = offsetPath;

      try {
         // The header resource starts with a short count. Only that count is read here; the frame
         // entries after it are read by loadNextBatch.
         this.headerStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(headerPath).toString()));
         this.imageCount = this.headerStream.readShort();
         this.images = new Image[this.imageCount];
         this.pending = new boolean[this.imageCount];
         this.widths = new short[this.imageCount];
         this.heights = new short[this.imageCount];
         this.headerStream.close();
         this.headerStream = null;
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void markPending(int index) {
      // A repeated mark is ignored, so marking an index twice still counts as one request. An
      // index outside 0..imageCount-1 throws.
      if(!this.pending[index]) {
         this.pending[index] = true;
         ++this.pendingCount;
      }

   }

   /**
    * Closes any open data stream and clears every request and the load position. Images, widths,
    * heights and maxBufferSize are left as they are, so images already built stay available.
    */
   public final void reset() {
      if(this.dataStream != null) {
         try {
            this.dataStream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
         this.dataStream = null;
      }
      this.currentIndex = -1;
      this.loadedCount = 0;
      this.pendingCount = 0;
      this.pending = new boolean[this.imageCount];
   }

   /**
    * Must be positive, since loadNextBatch divides by it; larger values spread one load over more
    * calls.
    */
   public final void setBatchSize(int size) {
      this.batchSize = size;
   }

   /**
    * Returns true once every marked image is loaded. Each call builds up to ceil(pendingCount /
    * batchSize) new images and resumes after currentIndex on the next call. Streams, tables and
    * buffer are released in the call that reaches the last one.
    */
   public final boolean loadNextBatch() {
      if(this.loadedCount >= this.pendingCount) {
         return true;
      } else {
         boolean finished = false;

         try {
            // Runs while currentIndex is -1, that is on a load's first call and until an image has
            // been built. It reads the chunk, header and offset resources; later calls reuse those
            // tables and the open data stream.
            if(this.currentIndex == -1) {
               // Load chunks into memory
               DataInputStream chunkStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.chunkPath).toString()));
               short chunkCount = chunkStream.readShort();
               this.chunkData = new byte[chunkCount][];
               this.extraData = new byte[chunkCount][];

               short len;
               for(int i = 0; i < chunkCount; ++i) {
                  // Each chunk record is a short length followed by its bytes, then a short length
                  // for optional extra bytes. A length of zero or less leaves extraData[i] null.
                  this.chunkData[i] = new byte[chunkStream.readShort()];
                  chunkStream.readFully(this.chunkData[i]);
                  if((len = chunkStream.readShort()) > 0) {
                     this.extraData[i] = new byte[len];
                     chunkStream.readFully(this.extraData[i]);
                  }
               }

               chunkStream.close();
               System.gc();
               Thread.sleep(50L);

               // Load frame table
               this.headerStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.headerPath).toString()));
               short frameCount = this.headerStream.readShort();
               // Every frame entry is 11 bytes, read right after the same count the constructor
               // read.
               frameTable = new byte[frameCount][11];

               for(int i = 0; i < frameCount; ++i) {
                  this.headerStream.readFully(frameTable[i]);
               }

               this.headerStream.close();
               this.headerStream = null;
               System.gc();

               // Load offsets
               this.dataStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.offsetPath).toString()));
               this.offsets = new int[this.dataStream.readShort()];

               int idx;
               for(idx = 0; idx < this.offsets.length; ++idx) {
                  this.offsets[idx] = this.dataStream.readInt();
               }

               if(maxBufferSize == 0) {
                  for(idx = 0; idx < frameCount; ++idx) {
                     short chunkIdx = (short)((frameTable[idx][9] & 255) << 8 | frameTable[idx][10] & 255);
                     // offsets needs one more entry than there are frames, since each frame's size
                     // is the gap to the next offset.
                     int dataSize = this.offsets[idx + 1] - this.offsets[idx];
                     // 61 bytes of fixed PNG overhead: 8 signature, 25 for the 13-byte header
                     // chunk with its length, type and CRC, 8 for the length and type of the next
                     // chunk, 8 for the length and type of the data chunk, and 12 for the empty
                     // end chunk. Example: a 52-byte chunk with 300 data bytes needs 413 bytes.
                     // Extra data adds its own chunk: 8 for its length and type, then the data.
                     int total = 61 + this.chunkData[chunkIdx].length + dataSize;
                     if(this.extraData[chunkIdx] != null) {
                        total += 8 + this.extraData[chunkIdx].length;
                     }
                     if(total > maxBufferSize) {
                        maxBufferSize = total;
                     }
                  }
               }

               // Sized for the largest frame, so one buffer serves every image in the sheet.
               this.buffer = new byte[maxBufferSize];
            }

            // Process pending images
            int processed = 0;
            // Ceiling division. Example: 10 pending with batchSize 3 gives (10 + 2) / 3 = 4, so
            // builds of 4, 4 and 2 images finish the load in three calls.
            int maxPerBatch = (this.pendingCount + this.batchSize - 1) / this.batchSize;

            for(int i = this.currentIndex + 1; i < this.imageCount; ++i) {
               if(this.pending[i]) {
                  // Already loaded: just clear the request
                  if(this.images[i] != null) {
                     // currentIndex is not moved here, so the skip before the next built image
                     // also passes over this image's bytes in the stream.
                     this.pending[i] = false;
                     ++processed;
                     // It can be the last one requested, which finishes the load as well.
                     finished = ++this.loadedCount >= this.pendingCount;
                  } else {
                     // Skip ahead if we jumped forward
                     if(i > this.currentIndex + 1) {
                        // Skips the bytes of images that were not requested, from the stream
                        // position up to image i. Example: offsets 0, 100, 250 with only image 1
                        // pending on the first call skips 100 bytes.
                        this.dataStream.skipBytes(this.offsets[i] - this.offsets[this.currentIndex + 1]);
                     }
                     this.currentIndex = i;
                     // Build PNG in buffer
                     short width = (short)((frameTable[i][0] & 255) << 8 | frameTable[i][1] & 255);
                     short height = (short)((frameTable[i][2] & 255) << 8 | frameTable[i][3] & 255);
                     this.widths[i] = width;
                     this.heights[i] = height;
                     byte bitDepth = frameTable[i][4];
                     int headerCrc = (frameTable[i][5] & 255) << 24 | (frameTable[i][6] & 255) << 16 | (frameTable[i][7] & 255) << 8 | frameTable[i][8] & 255;
                     short chunkIdx = (short)((frameTable[i][9] & 255) << 8 | frameTable[i][10] & 255);
                     int pngDataLen = this.offsets[i + 1] - this.offsets[i];
                     // The bytes follow the PNG layout: each chunk is a 4-byte length, a 4-byte
                     // type, its data, and 4 more bytes after the data that the length does not
                     // count.
                     System.arraycopy(PNG_SIGNATURE, 0, this.buffer, 0, 8);
                     int len = 8;
                     int chunkType = 1229472850;
                     // A header chunk with 13 data bytes: width and height as 4-byte values,
                     // bitDepth from the frame entry and four fixed bytes. Its CRC is taken from
                     // the frame entry rather than computed here.
                     writeInt(this.buffer, len, 13);
                     len += 4;
                     writeInt(this.buffer, len, chunkType);
                     len += 4;
                     writeInt(this.buffer, len, width);
                     len += 4;
                     writeInt(this.buffer, len, height);
                     len += 4;
                     this.buffer[len++] = bitDepth;
                     this.buffer[len++] = 3;
                     this.buffer[len++] = 0;
                     this.buffer[len++] = 0;
                     this.buffer[len++] = 0;
                     writeInt(this.buffer, len, headerCrc);
                     len += 4;
                     // The stored chunk bytes include their 4 trailing CRC bytes, so the declared
                     // length is 4 less than the array. The same holds for the extra data and for
                     // each image's data.
                     writeInt(this.buffer, len, this.chunkData[chunkIdx].length - 4);
                     len += 4;
                     chunkType = 1347179589;
                     writeInt(this.buffer, len, chunkType);
                     len += 4;
                     System.arraycopy(this.chunkData[chunkIdx], 0, this.buffer, len, this.chunkData[chunkIdx].length);
                     len += this.chunkData[chunkIdx].length;
                     if(this.extraData[chunkIdx] != null) {
                        writeInt(this.buffer, len, this.extraData[chunkIdx].length - 4);
                        len += 4;
                        chunkType = 1951551059;
                        writeInt(this.buffer, len, chunkType);
                        len += 4;
                        System.arraycopy(this.extraData[chunkIdx], 0, this.buffer, len, this.extraData[chunkIdx].length);
                        len += this.extraData[chunkIdx].length;
                     }

                     // The image's own bytes from the stream become the data chunk and are read
                     // straight into the buffer after its length and type.
                     writeInt(this.buffer, len, pngDataLen - 4);
                     len += 4;
                     chunkType = 1229209940;
                     writeInt(this.buffer, len, chunkType);
                     len += 4;
                     this.dataStream.readFully(this.buffer, len, pngDataLen);
                     len += pngDataLen;
                     // An empty end chunk: length 0, its type and a fixed 4-byte value, which make
                     // up the 12 end bytes counted in the size estimate.
                     writeInt(this.buffer, len, 0);
                     len += 4;
                     chunkType = 1229278788;
                     writeInt(this.buffer, len, chunkType);
                     len += 4;
                     chunkType = -1371381630;
                     writeInt(this.buffer, len, chunkType);
                     len += 4;
                     // Only the first len bytes are decoded, so bytes left in the buffer from a
                     // larger earlier image have no effect.
                     this.images[i] = Image.createImage(this.buffer, 0, len);
                     this.pending[i] = false;
                     ++processed;
                     ++this.loadedCount;
                     // Reaching the last request ends the load in this call. Otherwise the loop
                     // stops after maxPerBatch images, and the next call resumes after
                     // currentIndex.
                     if(this.loadedCount >= this.pendingCount) {
                        finished = true;
                        break;
                     }

                     if(processed >= maxPerBatch) {
                        break;
                     }
                  }
               }
            }

            // Drops the per-load tables and the stream and zeroes the counters, so the next marks
            // start a new load that reads the resources again.
            if(finished) {
               frameTable = null;
               this.dataStream.close();
               this.dataStream = null;
               this.buffer = null;
               this.chunkData = null;
               this.extraData = null;
               this.offsets = null;
               this.currentIndex = -1;
               this.loadedCount = 0;
               this.pendingCount = 0;
            }
         } catch (Exception e) {
            // Any failure is printed, and the method returns the finished flag as it stood at that
            // point.
            e.printStackTrace();
         }

         System.gc();
         return finished;
      }
   }

   /**
    * Writes value big-endian, high byte first, into buf[offset] through buf[offset + 3], as the
    * PNG layout needs for lengths, types and sizes.
    */
   private static void writeInt(byte[] buf, int offset, int value) {
      buf[offset++] = (byte)(value >> 24);
      buf[offset++] = (byte)(value >> 16);
      buf[offset++] = (byte)(value >> 8);
      buf[offset] = (byte)value;
   }
}
