/*
 * Generates the game's run-time resources: an animation pack split over the files a, i, p and d,
 * two bitmap fonts with width tables, plain pictures and tile sheets, the system string table,
 * level maps, a role table, a two-file script program, and MIDI and WAV banks. Every binary is
 * built in memory by bytes(), which hands a DataOutputStream to a lambda, so multi-byte values are
 * big-endian unless reversed by hand. put() then writes the result under OUT. The pack stores PNG
 * pieces (sizes with IHDR CRCs, palettes, compressed pixels) in separate files instead of whole
 * images. main runs each writer once after creating the output folder.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the plain placeholder data the game reads at run time into src/main/resources.
 * Run from the repository root: java tools/MakeData.java
 */
public class MakeData {
    /**
     * Relative to the working directory, which is why the tool must run from the repository root.
     */
    static final Path OUT = Paths.get("src/main/resources");

    /**
     * Lets the writing lambdas throw IOException, which the java.util.function types do not allow.
     */
    interface Body { void write(DataOutputStream d) throws IOException; }

    /**
     * Flushing before toByteArray moves any buffered bytes into the array; each call returns a new
     * array.
     */
    static byte[] bytes(Body b) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        b.write(d);
        d.flush();
        return bo.toByteArray();
    }

    static void put(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    /**
     * The PNG CRC-32 covers the four type letters and the payload but not the length field; the
     * cast keeps the low 32 bits for writeInt.
     */
    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    /**
     * A Deflater without nowrap emits a zlib stream with header and checksum, as PNG IDAT data
     * needs; deflate is called until finished, so output longer than the 4096-byte buffer is
     * drained in pieces.
     */
    static byte[] zlib(byte[] raw) {
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) bo.write(buf, 0, z.deflate(buf));
        return bo.toByteArray();
    }

    // 8-bit palette indices -> PNG scanlines (filter 0)
    static byte[] scanlines(int w, int h, byte[] pix) {
        // Each row gains one leading filter byte of 0. For w = 4 and h = 2 the result has 10
        // bytes, with row 0's pixels at 1 to 4 and row 1's at 6 to 9; pix must hold at least w * h
        // bytes.
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) System.arraycopy(pix, y * w, raw, y * (w + 1) + 1, w);
        return raw;
    }

    static byte[] ihdr(int w, int h) throws IOException {
        // Bit depth 8, colour type 3 (palette), then compression, filter and interlace 0: the
        // 13-byte IHDR payload.
        return bytes(d -> { d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 3, 0, 0, 0}); });
    }

    static byte[] plte(int[] rgb) {
        byte[] p = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            // Three bytes per colour in red, green, blue order; bits above 24 are dropped by the
            // byte casts.
            p[3 * i] = (byte) (rgb[i] >> 16); p[3 * i + 1] = (byte) (rgb[i] >> 8); p[3 * i + 2] = (byte) rgb[i];
        }
        return p;
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        // Chunk layout: payload length, type, payload, then the CRC of type and payload.
        d.writeInt(crc(type, data));
    }

    /** An indexed-colour PNG; transparent >= 0 adds a tRNS chunk making that index clear. */
    static byte[] png(int w, int h, int[] rgb, byte[] pix, int transparent) throws IOException {
        return bytes(d -> {
            // The fixed eight-byte PNG signature.
            d.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
            chunk(d, "IHDR", ihdr(w, h));
            chunk(d, "PLTE", plte(rgb));
            if (transparent >= 0) {
                // tRNS lists one alpha per palette index up to the clear one; indexes before it
                // stay 255, so transparent = 0 gives the single byte 0.
                byte[] t = new byte[transparent + 1];
                java.util.Arrays.fill(t, (byte) 255);
                t[transparent] = 0;
                chunk(d, "tRNS", t);
            }
            chunk(d, "IDAT", zlib(scanlines(w, h, pix)));
            chunk(d, "IEND", new byte[0]);
        });
    }

    static byte[] plain(int w, int h, int rgb) throws IOException {
        // A one-colour palette with an all-zero pixel array, so every pixel takes index 0.
        return png(w, h, new int[] {rgb}, new byte[w * h], -1);
    }

    // ---------------------------------------------------------------- animation pack /a /i /p /d
    // Pieces: {width, height, colour}. Each piece is one plain colour.
    static final int[][] PIECES = {
        {16, 16, 0x808080},   // 0 default
        {230, 320, 0x203060}, // 1 transition panel (frames 122, 146, 147)
        {80, 20, 0x3F1D01},   // 2 hero panel (361, 482, 359)
        {16, 16, 0xC0C0C0},   // 3 button icon (304, 328, 237, 329)
        {6, 6, 0xE0C080},     // 4 border piece
        {240, 24, 0x3F1D01},  // 5 banner (297)
        {48, 12, 0xFFFFFF},   // 6 cloud (124)
        {8, 8, 0xFFE000},     // 7 marker / cursor
        {16, 16, 0xE02020},   // 8 hero A
        {16, 16, 0x2040E0},   // 9 hero B
        {16, 16, 0x20A020},   // 10 hero C
        {16, 16, 0xF0D000},   // 11 talking character
        {16, 16, 0x8020A0},   // 12 enemy
        {12, 12, 0xFFFFFF},   // 13 clear trigger
        {12, 12, 0x00E0E0},   // 14 wipe trigger
        {16, 16, 0x404040},   // 15 fallen unit
    };
    /**
     * Pack entries 0 to 499; FRAMES ids must stay below this.
     */
    static final int ENTRIES = 500;
    // Pack entries other than the default: {entry, piece, x, y, hold}
    static final int[][] FRAMES = {
        {122, 1, 0, 0, 0}, {146, 1, 0, 0, 0}, {147, 1, 0, 0, 0},
        {361, 2, 0, -20, 0}, {482, 2, 0, -20, 0}, {359, 2, 0, -20, 0},
        {304, 3, -18, -18, 0}, {328, 3, -18, -18, 0}, {237, 3, -18, -18, 0}, {329, 3, -18, -18, 0},
        {356, 4, 0, 0, 0}, {357, 4, 0, 0, 0}, {284, 4, 0, 0, 0}, {358, 4, 0, 0, 0}, {283, 4, 0, 0, 0}, {285, 4, 0, 0, 0},
        {297, 5, 0, 0, 0}, {124, 6, 0, 0, 0},
        {426, 7, 0, 0, 0}, {398, 7, 0, 0, 0}, {399, 7, 0, 0, 0}, {138, 7, -4, -4, 0}, {139, 7, -4, -8, 0}, {185, 7, -4, -8, 0},
        {490, 8, -8, -8, 4}, {491, 9, -8, -8, 4}, {492, 10, -8, -8, 4}, {493, 11, -8, -8, 4},
        {494, 12, -8, -8, 4}, {495, 13, -6, -6, 4}, {496, 14, -6, -6, 4}, {497, 15, -8, -8, 15},
    };

    /**
     * Writes the pack as four files: a holds frame bodies, i the piece sizes and IHDR CRCs, p the
     * palettes and d the compressed pixels.
     */
    static void pack() throws IOException {
        // Every entry starts as piece 0 drawn at (-8, -8) holding 0 ticks. FRAMES rows then
        // replace their own entries, so 490 becomes piece 8 at (-8, -8) held 4 ticks.
        int[][] entry = new int[ENTRIES][];
        for (int e = 0; e < ENTRIES; e++) entry[e] = new int[] {0, -8, -8, 0};
        for (int[] f : FRAMES) entry[f[0]] = new int[] {f[1], f[2], f[3], f[4]};
        byte[][] body = new byte[ENTRIES][];
        for (int e = 0; e < ENTRIES; e++) {
            int[] en = entry[e];
            // one frame (hold ticks) with one part: image, x, y, no flip
            body[e] = bytes(d -> { d.writeByte(1); d.writeByte(en[3]); d.writeByte(1);
                d.writeShort(en[0]); d.writeShort(en[1]); d.writeShort(en[2]); d.writeByte(0); });
        }
        put("a", bytes(d -> {
            // The offset table has one more slot than there are bodies, the last marking the end,
            // so the offsets run 0, 10, ..., 5000.
            d.writeShort(ENTRIES + 1);
            int off = 0;
            for (int e = 0; e <= ENTRIES; e++) { d.writeInt(off); if (e < ENTRIES) off += body[e].length; }
            for (byte[] b : body) d.write(b);
        }));
        int n = PIECES.length;
        // Filled inside the lambda that writes i, so that write must come before d, which reads
        // these arrays.
        byte[][] idat = new byte[n][];
        put("i", bytes(d -> {
            d.writeShort(n);
            for (int i = 0; i < n; i++) {
                int[] p = PIECES[i];
                // Per piece: width, height, bit depth 8, the CRC of the IHDR this size would have,
                // and the piece index.
                d.writeShort(p[0]); d.writeShort(p[1]); d.writeByte(8);
                d.writeInt(crc("IHDR", ihdr(p[0], p[1]))); d.writeShort(i);
                // An all-zero pixel array, so each piece is a solid block of its single palette
                // colour.
                byte[] z = zlib(scanlines(p[0], p[1], new byte[p[0] * p[1]]));
                idat[i] = bytes(o -> { o.write(z); o.writeInt(crc("IDAT", z)); });
            }
        }));
        // PLTE payload + CRC, then 0: no tRNS
        put("p", bytes(d -> {
            d.writeShort(n);
            for (int[] p : PIECES) {
                byte[] pl = plte(new int[] {p[2]});
                // The length counts the 3 palette bytes plus their 4-byte CRC, so it is always 7.
                d.writeShort(pl.length + 4); d.write(pl); d.writeInt(crc("PLTE", pl)); d.writeShort(0);
            }
        }));
        put("d", bytes(d -> {
            // Same offset layout as a: n + 1 offsets, the last at the end of the final compressed
            // block.
            d.writeShort(n + 1);
            int off = 0;
            for (int i = 0; i <= n; i++) { d.writeInt(off); if (i < n) off += idat[i].length; }
            for (byte[] b : idat) d.write(b);
        }));
    }

    // ---------------------------------------------------------------- fonts
    static Font loadFont(String file, int style, int size) {
        try {
            // The DejaVu path is fixed; if loading fails for any reason, such as a missing file,
            // the logical sans-serif font is used at the same style and size.
            return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + file)).deriveFont(style, (float) size);
        } catch (Exception e) {
            return new Font(Font.SANS_SERIF, style, size);
        }
    }

    /** One row of the glyphs 32..126, white with a black rim on a clear ground, and 128 widths. */
    static void font(String name, Font f) throws IOException {
        // A throwaway 1x1 image supplies the font metrics before the real image size is known.
        Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g0.setFont(f);
        FontMetrics fm = g0.getFontMetrics();
        byte[] widths = new byte[128];
        int total = 0;
        // Each width adds 2 pixels for a one-pixel rim on both sides. Only indexes 0 to 94
        // (characters 32 to 126) are set, and the other 33 stay 0; as bytes, widths must stay
        // below 128.
        for (int c = 32; c < 127; c++) { widths[c - 32] = (byte) (fm.charWidth(c) + 2); total += widths[c - 32]; }
        // The strip is as wide as all cells together, and one glyph height plus 2 for the top and
        // bottom rim.
        int w = total, h = fm.getAscent() + fm.getDescent() + 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setColor(java.awt.Color.WHITE);
        // Each glyph is drawn one pixel in from its cell's left and top, so its rim fits inside
        // the cell.
        for (int c = 32, x = 0; c < 127; x += widths[c - 32], c++) g.drawString(String.valueOf((char) c), x + 1, fm.getAscent() + 1);
        byte[] pix = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // A pixel whose blue channel is 128 or more counts as glyph and takes index 2
                // (white). Otherwise any glyph pixel among its eight neighbours makes it index 1
                // (black rim), and the rest stays 0.
                if ((img.getRGB(x, y) & 0xFF) >= 128) { pix[y * w + x] = 2; continue; }
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        if (x + dx >= 0 && x + dx < w && y + dy >= 0 && y + dy < h && (img.getRGB(x + dx, y + dy) & 0xFF) >= 128) pix[y * w + x] = 1;
            }
        // Palette index 0 is made clear by tRNS, so only glyph and rim pixels show.
        put(name + ".png", png(w, h, new int[] {0, 0x000000, 0xFFFFFF}, pix, 0));
        put(name + ".chw", widths);
    }

    // ---------------------------------------------------------------- plain pictures, tile sheets
    static void sheet(int id, int[] colours) throws IOException {
        // A 128 x 16 strip of eight 16-pixel tiles, each filled with its own palette index: pixel
        // i gets (i % 128) / 16, so column 37 is index 2. colours therefore needs eight entries.
        byte[] pix = new byte[128 * 16];
        for (int i = 0; i < pix.length; i++) pix[i] = (byte) ((i % 128) / 16);
        put("t" + id + ".png", png(128, 16, colours, pix, -1));
    }

    // ---------------------------------------------------------------- text
    static final String[] SYSTEM = {
        "Overwrite the saved progress?", "Return to the main menu?", "Exit the game?", "Enable sound?",
        "RETRY", "MENU", "EXIT", "START", "OPTIONS", "HELP", "ABOUT", "CONTINUE", "NEW GAME", "YES", "NO",
        "MORE GAMES", "OFF", "MUSIC", "CONTINUE", ": ", "SMALL", "MEDIUM", "LARGE",
        "About", "Help", "PRESS 5 TO CONTINUE", "LOADING...",
        // speaker names, into characterNames 0, 4, 7, 8, 9, 10, 12, 23, 24, 13
        "Earth God", "Nan", "Mickey", "Donald", "Goofy", "Monkey", "Liu Gang", "Wang Yuxiang", "Wang Wei", "Gong Zi",
    };

    // ---------------------------------------------------------------- maps and roles
    static final int W = 32, H = 24;
    // role index -> {x, y} on every level map
    static final int[][] PLACES = {{8, 8}, {6, 8}, {10, 8}, {8, 10}, {8, 4}, {12, 8}, {4, 8}};

    /** Type-0 map: header, base layer, empty upper layer, object layer (format 0), no flag layer. */
    static byte[] map(int w, int h, int sheet, byte[] tiles, byte[] objects) throws IOException {
        return bytes(d -> {
            d.write(new byte[8]); d.writeInt(w); d.writeInt(h); d.writeInt(16); d.writeInt(16);
            d.writeByte(0); d.writeByte(sheet); d.write(new byte[4]);
            d.write(new byte[8]); d.write(tiles); d.write(new byte[4]);
            d.writeInt(0); d.write(new byte[8]);
            if (objects == null) { d.writeInt(0); d.write(new byte[8]); }
            else { d.writeInt(1 + w * h); d.write(new byte[4]); d.writeByte(0); d.write(objects); d.write(new byte[4]); }
            d.writeInt(0);
        });
    }

    static byte[] checker(int w, int h, int a, int b) {
        byte[] t = new byte[w * h];
        // Alternates by the parity of column plus row: cell (0, 0) gets a, while (1, 0) and (0, 1)
        // get b.
        for (int i = 0; i < t.length; i++) t[i] = (byte) (((i % w) + (i / w)) % 2 == 0 ? a : b);
        return t;
    }

    // {flags, team, team2, nameIndex, direction, life, moveSpeed, attack (actions index or 0), entry, trigger, script}
    static final int[][] ROLES = {
        {0x2 | 0x1, 1, 1, 7, -1, 30, 4, 1, 490, 0, 0},                // hero A, the focus
        {0x4, 1, 1, 8, -1, 30, 4, 1, 491, 0, 0},                      // hero B
        {0x8, 1, 1, 9, -1, 30, 4, 1, 492, 0, 0},                      // hero C
        {0x1000 | 0x20000, 0, 0, 0, -1, 10, 4, 0, 493, 0x02000000, 16}, // talks: FIRE next to it
        {0x800 | 0x10 | 0x20000, 2, 2, -1, -1, 30, 4, 1, 494, 0, 0},  // enemy: strikes the tile below it
        {0, 0, 0, -1, -1, 10, 4, 0, 495, 0x10380000, 17},             // clear trigger: a hero stops on it
        {0, 0, 0, -1, -1, 10, 4, 0, 496, 0x10380000, 18},             // wipe trigger: a hero stops on it
    };

    // A defeated enemy comes back with StageConfig.respawnFrames[0]'s frames (GameEngine, kind 8), which
    // must be loaded with the level: its unused rows 5, 7 and 9 (kinds it never takes) request them.
    static final int[] RESPAWN = {270, 423, 419, 420, 344, 452, 454, 453, 494};

    static byte[] role(int[] r) throws IOException {
        return bytes(d -> {
            d.writeInt(0);                                     // alertRadius
            for (int row = 0; row < 10; row++) {               // frames per kind: up, down, side
                // Row 8 of every role with nonzero flags shows the fallen-unit entry 497; all
                // other rows repeat the role's own entry.
                int e = row == 8 && r[0] != 0 ? 497 : r[8];
                int[] ids = {e, e, e};
                // For roles with flag 0x800, rows 5, 7 and 9 take RESPAWN in threes: (row - 5) / 2
                // * 3 gives starts 0, 3 and 6.
                if ((r[0] & 0x800) != 0 && (row == 5 || row == 7 || row == 9))
                    ids = java.util.Arrays.copyOfRange(RESPAWN, (row - 5) / 2 * 3, (row - 5) / 2 * 3 + 3);
                for (int id : ids) d.writeInt(id);
            }
            // Only the first of these six ints carries a value, the team.
            for (int i = 0; i < 6; i++) d.writeInt(i == 0 ? r[1] : 0); // team, power, weight, reach, range, sightWidth
            d.writeByte(r[4]);                                 // direction
            d.writeInt(r[5]); d.writeInt(r[5]); d.writeInt(0);  // life, maxLife, lifeRegen
            d.writeInt(r[3]); d.writeInt(0); d.writeInt(0);     // nameIndex, aiMode, pose
            d.writeInt(0);                                     // no waypoints
            d.writeInt(r[0]); d.writeInt(r[2]); d.writeInt(0);  // flags, second team, kind
            // Attack is a counted list: one actions index when r[7] is nonzero, else an empty
            // list.
            if (r[7] != 0) { d.writeInt(1); d.writeInt(r[7]); } else d.writeInt(0); // attack
            d.writeInt(0); d.writeInt(0);                       // ticksLeft, respawnRow
            // Triggers form a counted list of (trigger, script function) pairs; the talking role
            // writes 1, 0x02000000, 16, tying it to dialog function 16.
            if (r[9] != 0) { d.writeInt(1); d.writeInt(r[9]); d.writeInt(r[10]); } else d.writeInt(0);
            d.writeInt(r[6]); d.writeInt(0);                    // moveSpeed (step and camera speed), width
        });
    }

    // ---------------------------------------------------------------- scripts
    static int push(int n) { return n & 0xFFFF; }
    static int str(int i) { return 0x01000000 | i; }
    /**
     * Opcode 0x11 with the native id in bits 16 to 23 and the argument count in bits 8 to 15.
     */
    static int call(int id, int argc) { return 0x11000000 | id << 16 | argc << 8; }
    static final int RET = 0x12000000;
    static final String[] LINES = {
        "Hello, travellers! Step on the white tile to finish this level.[Thank you!]",
    };

    static void scripts() throws IOException {
        int[][] f = new int[19][];
        // Functions 0 to 15 only return.
        for (int i = 0; i < 16; i++) f[i] = new int[] {RET};                // level-start functions 0..15
        // Strings 0 to 172 are empty, so 173 is the first entry of LINES.
        f[16] = new int[] {str(173), call(4, 1), RET};                      // dialog
        f[17] = new int[] {call(14, 0), RET};                               // level cleared
        f[18] = new int[] {push(20), push(16), push(19), push(16), push(21), push(16), call(5, 6), RET}; // block wipe
        // 173 empty strings followed by LINES, 174 in all.
        int strings = 173 + LINES.length;
        put("jtwgvm.app1", bytes(d -> {
            // Header: magic, string count, function count and a zero int, followed by one offset
            // per function.
            d.writeBytes("PAPP"); d.writeInt(strings); d.writeInt(f.length); d.writeInt(0);
            int off = 0;
            // Each function takes 4 + 4 * length bytes in app2, a length int plus its opcodes. The
            // sixteen {RET} functions take 8 each, so f[16] starts at 128, f[17] at 144 and f[18]
            // at 156.
            for (int[] fn : f) { d.writeInt(off); off += 4 + 4 * fn.length; }
            for (int i = 0; i < strings; i++) d.writeUTF(i < 173 ? "" : LINES[i - 173]);
        }));
        // Function bodies in order, each prefixed by its opcode count, matching the offsets in
        // app1.
        put("jtwgvm.app2", bytes(d -> { for (int[] fn : f) { d.writeInt(fn.length); for (int x : fn) d.writeInt(x); } }));
    }

    // ---------------------------------------------------------------- sounds
    static byte[] bank(byte[] item, int slots) throws IOException {
        return bytes(d -> {
            // There are slots + 1 offsets, each copy starting item.length after the one before;
            // the extra offset marks the end.
            d.writeShort(slots + 1);
            for (int i = 0; i <= slots; i++) d.writeInt(i * item.length);
            for (int i = 0; i < slots; i++) d.write(item);
        });
    }

    static byte[] midi() throws IOException {
        // At delta 0 a note-on for key 60 with velocity 64, 96 ticks later (0x60) a note-off, then
        // the end-of-track meta event.
        byte[] track = {0, (byte) 0x90, 60, 64, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        return bytes(d -> {
            // Format 0 header with one track and 96 ticks per quarter note.
            d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
            d.writeBytes("MTrk"); d.writeInt(track.length); d.write(track);
        });
    }

    static byte[] wav() throws IOException {
        // 800 unsigned 8-bit samples at 8000 Hz, a tenth of a second.
        int n = 800;
        return bytes(d -> {
            // WAV fields are little-endian, so each int and short is byte-reversed before
            // DataOutputStream writes it big-endian. The RIFF size is 36 + n: the rest of the
            // header after this field plus the data.
            d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + n)); d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16)); d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 1));
            // Sample rate and byte rate are both 8000 because each mono 8-bit sample is one byte.
            d.writeInt(Integer.reverseBytes(8000)); d.writeInt(Integer.reverseBytes(8000));
            d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data"); d.writeInt(Integer.reverseBytes(n));
            // 128 is the midpoint of unsigned 8-bit audio, so the clip is silent.
            for (int i = 0; i < n; i++) d.writeByte(128);
        });
    }

    public static void main(String[] args) throws Exception {
        // The output folder must exist before the first put.
        Files.createDirectories(OUT);
        pack();
        font("font_s", loadFont("DejaVuSans.ttf", Font.PLAIN, 11));
        font("font_b", loadFont("DejaVuSans-Bold.ttf", Font.BOLD, 13));
        put("enorbus.png", plain(120, 40, 0x204080));
        put("logo.png", plain(200, 60, 0xC04020));
        put("splash.png", plain(240, 320, 0x305070));
        sheet(0, new int[] {0x3A7A2A, 0x6A4A2A, 0, 0, 0, 0, 0, 0});
        sheet(1, new int[] {0x5A9A3A, 0x4E8A32, 0xB09060, 0x707070, 0, 0, 0, 0});
        sheet(2, new int[] {0x203040, 0x283848, 0, 0, 0, 0, 0, 0});
        put("system", bytes(d -> { for (String s : SYSTEM) d.writeUTF(s); }));
        // menu backdrop: sky (empty cells) over two rows of ground
        byte[] menu = new byte[15 * 20];
        // In the 15 x 20 grid, rows 0 to 15 stay 0, row 16 (indexes 240 to 254) gets tile 1 and
        // rows 17 to 19 get tile 2.
        for (int i = 15 * 16; i < menu.length; i++) menu[i] = (byte) (i < 15 * 17 ? 1 : 2);
        put("0_0.map", map(15, 20, 0, menu, null));
        byte[] objects = new byte[W * H];
        // Each cell holds role index + 1, so 0 means empty: role 0 at (8, 8) sets index 8 * 32 + 8
        // = 264 to 1.
        for (int r = 0; r < PLACES.length; r++) objects[PLACES[r][1] * W + PLACES[r][0]] = (byte) (r + 1);
        // Each listed level gets the same checkered map on sheet 1 with the same role layout.
        for (int level : new int[] {1, 3, 4, 13, 7, 10, 12}) put(level + "_0.map", map(W, H, 1, checker(W, H, 1, 2), objects));
        for (String bg : new String[] {"1_BG2", "10_0_BG"}) put(bg + ".map", map(20, 24, 2, checker(20, 24, 1, 2), null));
        // A role count, then each role's bytes prefixed by their length.
        put("role.bin", bytes(d -> { d.writeInt(ROLES.length); for (int[] r : ROLES) { byte[] b = role(r); d.writeInt(b.length); d.write(b); } }));
        scripts();
        // The bank m holds 12 copies of one MIDI clip and s holds 4 copies of one WAV clip.
        put("m", bank(midi(), 12));
        put("s", bank(wav(), 4));
    }
}
