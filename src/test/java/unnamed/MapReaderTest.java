/*
 * Writes map files in every layer format with Built.put, loads them through TileMap.load, and
 * checks base cells, the upper byte, cell flags and the objects built from the shipped role file.
 * A map has a header, a base layer of one byte per cell, then upper, object and flag layers, each
 * with its own format byte. Formats 0 and 3 store every cell as bytes or shorts; formats 1 and 2
 * store value and position pairs with byte or short positions. The same fixtures go through every
 * format so that check can compare one result. The file also covers SpriteRegistry id reuse,
 * dropping removable objects from a block, and the field order EntityReader.readUnit expects.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Built.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** TileMap.load on every layer format (objects come from the shipped /role.bin), its block lists, SpriteRegistry ids, and EntityReader. */
public class MapReaderTest {
    /**
     * 20 by 15 gives 300 cells, indexed row-major as y * W + x.
     */
    static final int W = 20, H = 15;
    // cell -> value, all below 256 so the byte-position format reaches them
    static final int[][] UPPER = {{43, 5}, {215, 7}};
    static final int[][] OBJECTS = {{43, 4}, {27, 4}, {85, 3}}; // cell, role (role 4 twice: the copy path)
    /**
     * 0x81 has its top bit set and reads back as a negative byte, which is why check compares it
     * against (byte) f[1].
     */
    static final int[][] FLAGS = {{44, 0x10}, {100, 0x81}};

    @Before
    public void reset() {
        // Fresh resources and actions, plus an empty registry, so ids handed out in one test do
        // not carry into the next.
        JourneyCanvas.resources = new TileMapLoader("a");
        StageConfig.initActions();
        SpriteRegistry.clear();
    }

    /** Writes the layer: int size, 4 bytes, format, data, 4 bytes. */
    static void layer(DataOutputStream d, int format, int[][] entries, boolean objects) throws IOException {
        byte[] data = bytes(o -> {
            // Formats 0 and 3 write every cell, with zero where there is no entry. Object values
            // are stored as role + 1, so role 0 is still distinct from an empty cell's 0.
            if (format == 0 || format == 3) {
                int[] all = new int[W * H];
                for (int[] e : entries) all[e[0]] = e[1] + (objects ? 1 : 0);
                for (int v : all) { if (format == 3) o.writeShort(v); else o.writeByte(v); }
            } else for (int[] e : entries) {
                if (objects) o.writeShort(e[1] + 1); else o.writeByte(e[1]);
                if (format == 1) o.writeByte(e[0]); else o.writeShort(e[0]);
            }
        });
        // The size counts the format byte plus the data, but not the ints written before and after
        // them.
        d.writeInt(1 + data.length); d.writeInt(0); d.writeByte(format); d.write(data); d.writeInt(0);
    }

    static void header(DataOutputStream d, int type, int w, int h) throws IOException {
        // The header is 8 blank bytes, width, height, two ints of 16, the map type (0 here for a
        // full map, 1 for one that names another file), a 1 byte and 4 blank bytes.
        d.write(new byte[8]); d.writeInt(w); d.writeInt(h); d.writeInt(16); d.writeInt(16);
        d.writeByte(type); d.writeByte(1); d.write(new byte[4]);
    }

    /**
     * base shifts the base-layer pattern, so a test can tell which file's base cells were loaded.
     */
    static byte[] map(int upperFormat, int objectFormat, int[][] objects, int flagFormat, int base) throws IOException {
        return bytes(d -> {
            header(d, 0, W, H);
            d.write(new byte[8]);
            // Base cell i holds (i + base) % 3, for example 0, 1, 2, 0 with base 0, or 1, 2, 0, 1
            // with base 1.
            for (int i = 0; i < W * H; i++) d.writeByte((i + base) % 3);
            d.write(new byte[4]);
            layer(d, upperFormat, UPPER, false);
            layer(d, objectFormat, objects, true);
            layer(d, flagFormat, FLAGS, false);
        });
    }

    /**
     * role.bin starts with an int, followed by one record per role, each prefixed by its byte
     * length. Skipping `role` records reaches the wanted one, whose length is read and dropped
     * before readUnit.
     */
    static int roleFlags(int role) throws IOException {
        DataInputStream in = new DataInputStream(MapReaderTest.class.getResourceAsStream("/role.bin"));
        in.readInt();
        for (int i = 0; i < role; i++) in.skipBytes(in.readInt());
        in.readInt();
        return EntityReader.readUnit(in).flags;
    }

    /**
     * A cell int keeps the base value in its low byte and the upper-layer value in the next byte.
     * Flags are checked both in cellFlags, indexed [y][x], and through getLayer, which takes x
     * before y.
     */
    void check(TileMap m, String what, int base) throws IOException {
        for (int i = 0; i < W * H; i++) assertEquals(what + " base " + i, (i + base) % 3, m.cells[i / W][i % W] & 0xFF);
        for (int[] u : UPPER) assertEquals(what + " upper " + u[0], u[1], m.cells[u[0] / W][u[0] % W] >> 8 & 0xFF);
        for (int[] f : FLAGS) {
            assertEquals(what + " flag " + f[0], (byte) f[1], m.cellFlags[f[0] / W][f[0] % W]);
            assertEquals(what + " flag bits " + f[0], f[1], m.getLayer(f[0] % W, f[0] / W) & 0xFF);
        }
        int[] ids = new int[OBJECTS.length];
        for (int k = 0; k < OBJECTS.length; k++) {
            int x = OBJECTS[k][0] % W, y = OBJECTS[k][0] / W;
            // Each id is kept so the two role-4 objects can be told apart after the loop.
            GameObject o = SpriteRegistry.get(ids[k] = m.firstObjectAt(x, y));
            assertNotNull(what + " object at " + OBJECTS[k][0], o);
            assertEquals(what + " role at " + OBJECTS[k][0], roleFlags(OBJECTS[k][1]), o.flags);
            assertEquals(x, o.tileX);
            assertEquals(y, o.tileY);
        }
        assertNotEquals("a repeated role is a second object", ids[0], ids[1]);
    }

    @Test
    public void everyLayerFormatLoadsTheSameCells() throws Exception {
        // Each triple gives the {upper, objects, flags} formats; the last one mixes formats 0, 3
        // and 2 in one file.
        int[][] formats = {{0, 0, 0}, {1, 1, 1}, {2, 2, 2}, {0, 3, 2}};
        for (int[] f : formats) {
            SpriteRegistry.clear();
            TileMap m = new TileMap(0, 0);
            m.load(put("fmt.map", map(f[0], f[1], OBJECTS, f[2], 0)));
            check(m, "formats " + Arrays.toString(f), 0);
        }
    }

    @Test
    public void aNamedMapTakesItsObjectsHereAndItsOtherLayersFromTheNamedFile() throws Exception {
        // The named file has its base shifted by 1 and an object of its own at cell 200, which is
        // tile (0,10).
        put("tbase.map", map(1, 1, new int[][] {{200, 3}}, 2, 1));
        TileMap m = new TileMap(0, 0);
        m.load(put("touter.map", bytes(d -> {
            header(d, 1, W, H);
            // The outer map names the file with a 5-byte string inside the same int size, 4 bytes,
            // data, 4 bytes frame a layer uses.
            d.writeInt(5); d.writeInt(0); d.writeBytes("tbase"); d.writeInt(0);
            layer(d, 2, OBJECTS, true);
        })));
        check(m, "named", 1);
        assertEquals("objects of the named file are not read", 0, m.firstObjectAt(0, 10));
    }

    @Test
    public void aFreedIdIsHandedOutOnceAndAReservedSlotStaysReserved() {
        // Flag 0x2 marks a key object, which takes id 1.
        GameObject hero = new GameObject();
        hero.flags = 0x2;
        assertEquals(1, SpriteRegistry.add(hero));
        int id = SpriteRegistry.add(new GameObject());
        // id is removed twice, yet the three adds must return id and then two new ids. That means
        // it was freed only once, and reserved id 1 is never handed back.
        SpriteRegistry.remove(1);
        SpriteRegistry.remove(id);
        SpriteRegistry.remove(id);
        int[] ids = new int[3];
        for (int i = 0; i < ids.length; i++) ids[i] = SpriteRegistry.add(new GameObject());
        assertArrayEquals(new int[] {id, id + 1, id + 2}, ids);
    }

    @Test
    public void format2PositionsReachCellsPast32767() throws Exception {
        // 200 * 200 - 1 = 39999 is past 32767, so the format 2 position short has to be read as
        // unsigned to reach the last cell.
        int w = 200, h = 200, last = w * h - 1;
        TileMap m = new TileMap(0, 0);
        m.load(put("big.map", bytes(d -> {
            header(d, 0, w, h);
            d.write(new byte[8]); d.write(new byte[w * h]); d.write(new byte[4]);
            layer(d, 2, new int[][] {{last, 5}}, false);
            layer(d, 2, new int[][] {{last, 3}}, true);
            layer(d, 2, new int[][] {{last, 0x10}}, false);
        })));
        assertEquals(5, m.cells[h - 1][w - 1] >> 8 & 0xFF);
        assertEquals(0x10, m.cellFlags[h - 1][w - 1]);
        assertNotNull("object on the last cell", SpriteRegistry.get(m.firstObjectAt(w - 1, h - 1)));
    }

    @Test
    public void aBlockFarFromEveryKeyObjectDropsAllItsRemovableObjects() throws Exception {
        TileMap m = new TileMap(0, 0);
        m.load(put("fmt.map", map(0, 0, new int[0][], 0, 0)));
        GameObject key = new GameObject(), a = new GameObject(), b = new GameObject();
        key.flags = 0x2; // id 1
        // a and b carry flag 128, which this test treats as removable.
        a.flags = b.flags = 128;
        a.tileX = 14; b.tileX = 15; a.tileY = b.tileY = 14; // both in block (1, 1), b at its head
        for (GameObject o : new GameObject[] {key, a, b}) { SpriteRegistry.add(o); m.register(o); }
        // Unregistering the only key object leaves block (1,1) far from every key, so both
        // removable objects should leave the registry and the block's head becomes 0.
        m.unregister(key);
        assertNull(SpriteRegistry.get(a.id));
        assertNull(SpriteRegistry.get(b.id));
        assertEquals(0, m.getHead(1, 1));
    }

    @Test
    public void entityReaderReadsTheRoleRecordInOrder() throws Exception {
        byte[] record = bytes(d -> {
            d.writeInt(77);
            for (int row = 0; row < 10; row++) {
                if (row == 1) { d.writeInt(-2); continue; } // absent row: one int only
                for (int j = 0; j < 3; j++) d.writeInt(100 + 10 * row + j);
            }
            for (int i = 1; i <= 6; i++) d.writeInt(i);       // faction power weight reach range sightWidth
            d.writeByte(-1);                                   // direction
            for (int i = 7; i <= 12; i++) d.writeInt(i);      // life maxLife lifeRegen nameIndex aiMode pose
            // Two waypoints: the count, then x and y of each.
            d.writeInt(2); d.writeInt(21); d.writeInt(22); d.writeInt(23); d.writeInt(24);
            d.writeInt(0x1234); d.writeInt(13); d.writeInt(5); // flags baseFaction kind
            // One action: the count, then its index.
            d.writeInt(1); d.writeInt(15);
            d.writeInt(16); d.writeInt(17);                    // ticksLeft respawnRow
            // Two triggers: the count, then the trigger value and script function of each.
            d.writeInt(2); d.writeInt(0x02000000); d.writeInt(16); d.writeInt(0x10380000); d.writeInt(17);
            d.writeInt(18); d.writeInt(19);                    // moveSpeed width
        });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        GameObject u = EntityReader.readUnit(in);
        // readUnit must consume the record exactly, leaving no byte behind.
        assertEquals(0, in.available());
        assertArrayEquals(new int[] {77, 1, 2, 3, 4, 5, 6, -1, 7, 8, 9, 10, 11, 12, 0x1234, 13, 5, 16, 17, 18, 19},
            new int[] {u.alertRadius, u.faction, u.power, u.weight, u.reach, u.range, u.sightWidth, u.direction, u.life, u.maxLife,
                u.lifeRegen, u.nameIndex, u.aiMode, u.pose, u.flags, u.baseFaction, u.kind, u.ticksLeft, u.respawnRow, u.moveSpeed, u.width});
        assertArrayEquals(new int[] {100, 101, 102}, u.frameIndices[0]);
        assertNull(u.frameIndices[1]);
        assertArrayEquals(new int[] {190, 191, 192}, u.frameIndices[9]);
        assertArrayEquals(new int[][] {{21, 22}, {23, 24}}, u.waypoints);
        assertArrayEquals(new int[] {15}, u.actions);
        assertEquals(0x10380000, u.triggers[1].trigger);
        assertEquals(17, u.triggers[1].script);
        // A record cut 4 bytes short makes readUnit return null instead of throwing.
        assertNull("a cut record", EntityReader.readUnit(new DataInputStream(
            new ByteArrayInputStream(Arrays.copyOf(record, record.length - 4)))));
    }
}
