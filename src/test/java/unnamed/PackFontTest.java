/*
 * Builds animation packs, image sheets and font width tables in memory, writes them with
 * Built.put, and reads them back through TileMapLoader, ImageSheet and BitmapFont. A pack starts
 * with a short offset count, then the offsets including a closing one, then the entries. Only the
 * entries requested with getFrame before load are read. Drawing is checked with Recorder, a
 * Graphics subclass that logs clip and image calls as text. MenuTest reuses both entry and
 * Recorder.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Built.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The animation pack (TileMapLoader, ImageSheet, AnimationPlayer) and BitmapFont glyph widths. */
public class PackFontTest {

    /** {hold, parts...} per frame; a part is {image, x, y, flip}. */
    static byte[] entry(int[][][] frames) throws Exception {
        // An entry is a frame-count byte, then for each frame a hold byte and a part-count byte,
        // then for each part three shorts (image, x, y) and a flip byte.
        return bytes(d -> {
            d.writeByte(frames.length);
            for (int[][] f : frames) {
                d.writeByte(f[0][0]);
                d.writeByte(f.length - 1);
                for (int p = 1; p < f.length; p++) {
                    d.writeShort(f[p][0]); d.writeShort(f[p][1]); d.writeShort(f[p][2]); d.writeByte(f[p][3]);
                }
            }
        });
    }

    @Test
    public void onlyRequestedEntriesAreReadAndFramesHoldTheirTicks() throws Exception {
        byte[][] entries = {
            entry(new int[][][] {{{0}, {0, 0, 0, 0}}}),
            entry(new int[][][] {{{0}, {1, -4, 5, 1}}, {{2}, {1, 0, 0, 0}}, {{1}, {1, 0, 0, 0}}}),
            entry(new int[][][] {{{9}, {2, 1, 1, 2}}, {{9}, {2, 1, 1, 2}}}),
            entry(new int[][][] {{{0}, {2, 7, -8, 3}, {3, 1, 2, 0}}, {{0}, {1, 0, 0, 0}}}),
        };
        put("tpack", bytes(d -> {
            // There is one more offset than there are entries, because a closing offset marks
            // where the last entry ends.
            d.writeShort(entries.length + 1);
            // The offsets begin at 1000 while the data follows the table directly, so the loader
            // must place entries relative to the first offset.
            int offset = 1000;
            for (byte[] e : entries) { d.writeInt(offset); offset += e.length; }
            d.writeInt(offset);
            for (byte[] e : entries) d.write(e);
        }));
        TileMapLoader pack = new TileMapLoader("tpack");
        // Entry 1 is requested twice, for two separate players, entry 3 once, and entries 0 and 2
        // never.
        AnimationPlayer once = pack.getFrame(1);
        AnimationPlayer looping = pack.getFrame(1);
        pack.getFrame(3);
        pack.load();
        // Entries that were never requested stay null after load.
        assertNull(pack.cellImageIds[0]);
        assertNull(pack.cellImageIds[2]);
        assertArrayEquals(new byte[] {0, 2, 1}, pack.holdTicks[1]);
        assertEquals(-4, pack.cellX[1][0][0]);
        assertEquals(5, pack.cellY[1][0][0]);
        // entry 3 is read after skipping entry 2
        assertArrayEquals(new short[] {2, 3}, pack.cellImageIds[3][0]);
        assertArrayEquals(new short[] {7, 1}, pack.cellX[3][0]);
        assertArrayEquals(new short[] {-8, 2}, pack.cellY[3][0]);
        assertArrayEquals(new byte[] {3, 0}, pack.cellFlags[3][0]);
        assertEquals(1, pack.cellImageIds[3][1].length);

        // holds 0, 2, 1: the last frame is reached on the 4th advance and done after 2 more
        once.loop = false;
        boolean[] last = new boolean[10], done = new boolean[10], wrapped = new boolean[10];
        for (int i = 0; i < 10; i++) {
            once.advance();
            looping.advance();
            last[i] = once.isLastFrame();
            done[i] = once.finished;
            wrapped[i] = looping.isLastFrame();
        }
        assertEquals(3, once.getFrameCount());
        // The looping player repeats every 6 advances: its last frame shows on advances 4 and 5,
        // then again on advance 10.
        assertArrayEquals(new boolean[] {false, false, false, true, true, true, true, true, true, true}, last);
        assertArrayEquals(new boolean[] {false, false, false, false, false, true, true, true, true, true}, done);
        assertArrayEquals("a looping player starts over at frame 0",
            new boolean[] {false, false, false, true, true, false, false, false, false, true}, wrapped);
        assertFalse(looping.finished);
    }

    /**
     * Computes the CRC over the chunk type and then its data, as PNG does, cast to the signed int
     * the sheet files store.
     */
    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes());
        c.update(data);
        return (int) c.getValue();
    }

    /** Writes the three files of an image sheet: frames {w, h, chunk}; chunk 0 is a palette, chunk 1 one with tRNS data. */
    static ImageSheet sheet(String name, int[][] frames) throws Exception {
        // Each sheet has three files. The i file holds each frame's size, bit depth, IHDR CRC and
        // palette chunk index; the p file holds the palette chunks; the d file holds the IDAT data
        // behind an offset table.
        byte[][] idat = new byte[frames.length][];
        put(name + "i", bytes(d -> {
            d.writeShort(frames.length);
            for (int i = 0; i < frames.length; i++) {
                int w = frames[i][0], h = frames[i][1];
                // The IHDR body is width, height, bit depth 8, colour type 3 and three zero bytes,
                // which gives an 8-bit paletted image.
                byte[] ihdr = bytes(o -> { o.writeInt(w); o.writeInt(h); o.write(new byte[] {8, 3, 0, 0, 0}); });
                d.writeShort(w); d.writeShort(h); d.writeByte(8); d.writeInt(crc("IHDR", ihdr)); d.writeShort(frames[i][2]);
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                DeflaterOutputStream out = new DeflaterOutputStream(z, new Deflater(0)); // stored: size grows with the frame
                // Each row is one filter byte plus w pixel bytes, all zero.
                out.write(new byte[h * (w + 1)]);
                out.close();
                idat[i] = bytes(o -> { o.write(z.toByteArray()); o.writeInt(crc("IDAT", z.toByteArray())); });
            }
        }));
        byte[] plte = {0, 0, 0}, trns = {0};
        put(name + "p", bytes(d -> {
            d.writeShort(2);
            // Each palette chunk is a short length of the PLTE bytes plus CRC (3 + 4 = 7), then a
            // short length of the tRNS part: 0 for none, or 1 + 4 = 5.
            d.writeShort(7); d.write(plte); d.writeInt(crc("PLTE", plte)); d.writeShort(0);
            d.writeShort(7); d.write(plte); d.writeInt(crc("PLTE", plte)); d.writeShort(5); d.write(trns); d.writeInt(crc("tRNS", trns));
        }));
        put(name + "d", bytes(d -> {
            d.writeShort(frames.length + 1);
            int offset = 0;
            // These offsets start at 0, and a closing offset follows the last frame.
            for (byte[] b : idat) { d.writeInt(offset); offset += b.length; }
            d.writeInt(offset);
            for (byte[] b : idat) d.write(b);
        }));
        return new ImageSheet(name + "i", name + "p", name + "d");
    }

    @Test
    public void aSheetBuildsEveryMarkedFrame() throws Exception {
        Phone.start(); // Image.createImage needs the emulator's device
        ImageSheet small = sheet("ts", new int[][] {{4, 4, 0}, {8, 8, 1}, {4, 4, 0}});
        small.markPending(1);
        // Frame 1, the 8 by 8 one, uses palette chunk 1, which holds the tRNS data.
        assertTrue("the largest frame has tRNS data", small.loadNextBatch());
        assertEquals(8, small.images[1].getWidth());

        small.markPending(0);
        small.markPending(1);
        assertTrue("done when the last one marked was already built", small.loadNextBatch());

        small.markPending(2);
        // reset falls between two marks of frame 2, and the frame must still be built from the
        // mark made after it.
        small.reset();
        small.markPending(2);
        small.loadNextBatch();
        assertNotNull("marked again after a reset", small.images[2]);

        // The second sheet's 16 by 16 frame is larger than any frame in the first sheet.
        ImageSheet large = sheet("tl", new int[][] {{16, 16, 0}});
        large.markPending(0);
        assertTrue("a later sheet with larger frames", large.loadNextBatch());
        assertEquals(16, large.images[0].getWidth());
    }

    static final class Recorder extends Graphics {
        final List<String> calls = new ArrayList<String>();
        /**
         * Clips 240 px wide, the screen width these tests draw to, are not logged, so only glyph
         * and label clips appear.
         */
        public void setClip(int x, int y, int w, int h) { if (w != 240) calls.add("clip " + x + "," + y + " " + w + "x" + h); }
        public void drawImage(Image image, int x, int y, int anchor) { calls.add("image " + x + "," + y); }
    }

    @Test
    public void glyphsAdvanceByTheirWidthsAndWrapOnTheAtlas() throws Exception {
        byte[] widths = new byte[128];
        // The table is indexed by character minus 32, so index 0 is the space.
        widths[0] = 3;          // ' '
        widths['A' - 32] = 10;
        widths['C' - 32] = 45;  // does not fit after 'A' on a 50 px atlas: row 1, x 0
        put("tfont.chw", widths);
        BitmapFont font = new BitmapFont();
        font.load("/tfont", new Image() {
            public int getWidth() { return 50; }
            public int getHeight() { return 24; } // two rows of 12 px
        }, 1);
        assertEquals(10 + 4 + 3 + 45 + 4, font.measureText("AB C\u00ff")); // width 0 and out of table: 4 px
        // With 12 px atlas rows, the spacing between lines is 13.
        assertEquals(13, font.lineSpacing);
        Recorder g = new Recorder();
        font.drawText(g, "AB C", 100, 20, 2); // centred on 100: starts at 100 - 62/2
        // Each glyph is a clip of its width at the pen, with the atlas drawn so the glyph's cell
        // lands inside the clip. 'A' sits at atlas x 3 after the 3 px space, so the atlas is drawn
        // at 69 - 3 = 66. 'C' is on row 1, so the atlas is drawn 12 px higher, at 21 - 12 = 9. The
        // space draws nothing.
        assertEquals(Arrays.asList(
            "clip 69,20 10x13", "image 66,21",    // 'A' at atlas x 3
            "clip 83,20 3x13", "image 83,21",     // after 'B', which draws nothing and advances 4
            "clip 86,20 45x13", "image 86,9"),    // 'C' at atlas row 1
            g.calls);
    }
}
