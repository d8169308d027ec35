/*
 * Loads a map resource into packed per-cell ints and keeps two indexes of placed objects in step
 * as objects are registered, moved and removed. load reads the header and sizes the cell arrays
 * and a grid of blocks 12 cells square, so it must run before any other method. readMap then fills
 * the ground, upper and flag layers, and readLayer gathers object placements into the static
 * roleIds, xs and ys. load reads each unit from role.bin and places it through placeActor and
 * register. Every move goes through unlink and link for the block list and through removeLink and
 * appendLink for the cell chain, which also rebuild the cell's flag byte. Key objects with ids 1
 * to 3 keep an occupancy count over the 3 by 3 blocks around them, and objects with flag 128 are
 * dropped from blocks whose count reaches zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one map's cells and two indexes of placed objects: a chain per cell through nextInCell and
 * a doubly linked list per block through links. Object ids 1 to 255 index both, and 0 marks an
 * empty slot or the end of a list.
 */
public final class TileMap {

    // per cell: bits 0-7 ground tile, 8-15 upper tile, 16-23 first object id, 24-31 cell flags
    public int[][] cells;
    /**
     * The flag byte each cell had when read from the map, kept so the top byte of cells can be
     * rebuilt after objects leave.
     */
    public byte[][] cellFlags;
    public int width;
    public int height;
    // number of nearby key objects (ids 1-3) per block
    public int[][] occupancy;
    // next object id sharing the same cell, indexed by object id
    public int[] nextInCell = new int[256];
    // links[0] previous and links[1] next object id in the same block
    public int[][] links = new int[2][256];
    // first object id per block
    public int[][] heads;
    /**
     * Divided by 16 in load, giving a block size of 12 cells per side.
     */
    private int viewSize = 192;
    private int gridCols;
    private int gridRows;
    /**
     * roleIds, xs and ys are filled by readLayer and used once by load. count says how many
     * entries are valid.
     */
    public static short[] roleIds;
    public static byte[] xs;
    public static byte[] ys;
    private int blockWidth;
    private int blockHeight;
    private static int count;

    /**
     * The arguments are ignored. cells, cellFlags, heads and occupancy are created by load.
     */
    public TileMap(int cols, int rows) {
    }

    public final void load(String path) {
        // Clears the id-indexed chains so that entries from a previously loaded map do not carry
        // over.
        for (int i = 0; i < 256; ++i) {
            this.nextInCell[i] = 0;
            this.links[0][i] = 0;
            this.links[1][i] = 0;
        }

        // Cleared so that units are placed only if readLayer finds a non-empty object layer during
        // this load.
        roleIds = null;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            // Header layout: 8 skipped bytes, width and height ints, two more ints, a type byte,
            // then 5 skipped bytes.
            stream.skipBytes(8);
            int mapWidth = stream.readInt();
            int mapHeight = stream.readInt();
            this.width = mapWidth;
            this.height = mapHeight;
            this.blockWidth = this.viewSize / 16;
            this.blockHeight = this.viewSize / 16;
            this.cells = new int[mapHeight][mapWidth];
            this.cellFlags = new byte[mapHeight][mapWidth];
            // Ceiling division, so a partial block at the edge still gets a grid slot: a width of
            // 30 gives (30 + 11) / 12 = 3 columns.
            this.gridCols = (this.cells[0].length + this.blockWidth - 1) / this.blockWidth;
            this.gridRows = (this.cells.length + this.blockHeight - 1) / this.blockHeight;
            this.heads = new int[this.gridRows][this.gridCols];
            this.occupancy = new int[this.gridRows][this.gridCols];
            stream.readInt();
            stream.readInt();
            byte mapType = stream.readByte();
            stream.skipBytes(1);
            stream.skipBytes(4);
            // Type 0 keeps every layer in this one stream.
            if (mapType == 0) {
                this.readMap(stream, false);
            } else {
                // the tile data lives in a separate map file named here
                byte[] nameBytes = new byte[stream.readInt()];
                stream.skip(4L);
                stream.read(nameBytes);
                stream.skip(4L);
                // The object layer is read from this stream before switching to the map file.
                // readMap is then passed true, so it skips the map file's own object section.
                this.readLayer(stream);
                stream.close();
                String mapName = new String(nameBytes);
                stream = new DataInputStream(this.getClass().getResourceAsStream("/" + mapName + ".map"));
                this.readMap(stream, true);
            }

            stream.close();
            System.gc();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (roleIds != null) {
                // nextIndex is the role record that the role.bin stream is positioned at. The file
                // starts with one int, which is read and not used.
                int nextIndex = 0;
                int total = count;
                GameObject unit = null;
                DataInputStream roles = new DataInputStream(this.getClass().getResourceAsStream("/role.bin"));
                roles.readInt();

                // place the units in ascending role order so role.bin is read forward only
                for (int placed = 0; placed < total; ++placed) {
                    // A selection pass finds the smallest remaining role, taking the first
                    // occurrence on ties. 32767, the largest short, marks entries that are already
                    // placed.
                    short lowest = 32767;
                    int lowestIndex = 0;

                    for (int i = 0; i < total; ++i) {
                        if (roleIds[i] < lowest) {
                            lowest = roleIds[i];
                            lowestIndex = i;
                        }
                    }

                    roleIds[lowestIndex] = 32767;
                    // For a role not yet read, the records in between are skipped, each led by its
                    // byte length. Then the current record's length is read past and the unit
                    // parsed. With nextIndex 0 and lowest 2, records 0 and 1 are skipped.
                    if (lowest >= nextIndex) {
                        for (int skip = nextIndex; skip < lowest; ++skip) {
                            roles.skipBytes(roles.readInt());
                        }

                        roles.readInt();
                        unit = EntityReader.readUnit(roles);
                        unit.loadAnimations();
                        nextIndex = lowest + 1;
                    } else {
                        // Roles come out in ascending order, so a lower value here can only be the
                        // role just read, and the last unit is copied instead of read again.
                        unit = unit.copy();
                    }

                    // Coordinates were stored as bytes, and & 255 recovers 0 to 255. register
                    // ignores the null that placeActor returns when SpriteRegistry.add gives slot
                    // 0.
                    this.register(placeActor(unit, xs[lowestIndex] & 255, ys[lowestIndex] & 255));
                }

                // The placement arrays serve only this one pass, so they are dropped afterwards.
                roleIds = null;
                xs = null;
                ys = null;
                roles.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions outside the map are ignored. When the move crosses into another block, the object
     * is relinked there. If it carries flag 128 and the target block's occupancy is 0 or less, it
     * is instead removed from the map and from the registry. The cell chain is updated on every
     * accepted move, even within one block.
     */
    public final void moveActor(GameObject actor, int x, int y) {
        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            if (actor == null) {
                return;
            }

            int oldCol = actor.tileX / this.blockWidth;
            int oldRow = actor.tileY / this.blockHeight;
            int newCol = x / this.blockWidth;
            int newRow = y / this.blockHeight;
            if (oldCol != newCol || oldRow != newRow) {
                if ((actor.flags & 128) != 0 && this.occupancy[newRow][newCol] <= 0) {
                    this.unregister(actor);
                    SpriteRegistry.remove(actor.id);
                    return;
                }

                this.unlink(actor.id, oldCol, oldRow);
                this.link(actor.id, newCol, newRow);
            }

            // This must run before tileX and tileY are overwritten, because removeLink finds the
            // old cell from them.
            this.removeLink(actor.id, actor.tileX, actor.tileY);
            this.appendLink(actor.id, x, y);
            actor.tileX = x;
            actor.tileY = y;
            // Keeping moveX and moveY equal to the tile makes restorePosition do nothing for this
            // actor until they diverge.
            actor.moveX = actor.tileX;
            actor.moveY = actor.tileY;
        }
    }

    /**
     * Reverses register using the actor's current tile, so tileX and tileY must still name the
     * cell it was registered at.
     */
    public final void unregister(GameObject actor) {
        if (actor == null) {
            return;
        }

        int col = actor.tileX / this.blockWidth;
        int row = actor.tileY / this.blockHeight;
        this.unlink(actor.id, col, row);
        this.removeLink(actor.id, actor.tileX, actor.tileY);
    }

    /**
     * Links the actor at the front of its block list and at the end of its cell chain, adding its
     * flags to the cell.
     */
    public final void register(GameObject actor) {
        if (actor == null) {
            return;
        }

        int col = actor.tileX / this.blockWidth;
        int row = actor.tileY / this.blockHeight;
        this.link(actor.id, col, row);
        this.appendLink(actor.id, actor.tileX, actor.tileY);
    }

    public final int firstObjectAt(int x, int y) {
        // Bits 16 to 23 hold the chain head. The result is 0 for empty cells and for positions
        // outside the map.
        return x < 0 || x >= this.width || y < 0 || y >= this.height ? 0 : this.cells[y][x] >>> 16 & 255;
    }

    public final int getHead(int col, int row) {
        // Returns 0 outside the grid, the same as for an empty block, so callers can walk
        // neighbouring blocks without a range check.
        return col >= 0 && col < this.gridCols && row >= 0 && row < this.gridRows ? this.heads[row][col] : 0;
    }

    public final int getNext(int id) {
        // 0 marks the end of a block list.
        return this.links[1][id];
    }

    public final int toBlockX(int x) {
        // Converts a cell to its block column, or -1 outside the map: x = 25 gives 25 / 12 = 2.
        return x >= 0 && x < this.width ? x / this.blockWidth : -1;
    }

    public final int toBlockY(int y) {
        return y >= 0 && y < this.height ? y / this.blockHeight : -1;
    }

    public final byte getLayer(int x, int y) {
        // The top byte as a signed byte, or -1 outside the map.
        return x < 0 || x >= this.width || y < 0 || y >= this.height ? -1 : (byte) (this.cells[y][x] >> 24);
    }

    public final void refreshActor(int x, int y, GameObject actor) {
        if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
            // This only ORs the actor's flag bits into the cell. Bits set here stay set until
            // removeLink or restorePosition rebuilds the byte.
            this.setFlags(x, y, actor.flags);
        }
    }

    /**
     * When an actor's tile differs from its moveX, moveY cell, the flag byte at moveX, moveY is
     * rebuilt. It starts from the stored cellFlags and adds the flags of each object still chained
     * there. moveX and moveY then catch up to the tile.
     */
    public final void restorePosition(GameObject actor) {
        if (actor != null && (actor.tileX != actor.moveX || actor.tileY != actor.moveY)) {
            int id = this.cells[actor.moveY][actor.moveX] >>> 16 & 255;
            this.cells[actor.moveY][actor.moveX] &= 16777215;
            this.cells[actor.moveY][actor.moveX] |= this.cellFlags[actor.moveY][actor.moveX] << 24;

            while (id != 0) {
                int flags = SpriteRegistry.get(id).flags;
                this.setFlags(actor.moveX, actor.moveY, flags);
                id = this.nextInCell[id];
            }

            actor.moveX = actor.tileX;
            actor.moveY = actor.tileY;
        }
    }

    /**
     * Adds one to each of the 3 by 3 blocks centred on the given block, clipped to the grid. break
     * is enough because the indices only grow past the far edge.
     */
    public final void addOccupancy(int blockX, int blockY) {
        for (int col = blockX - 1; col <= blockX + 1; ++col) {
            if (col >= 0) {
                if (col >= this.gridCols) {
                    break;
                }

                for (int row = blockY - 1; row <= blockY + 1; ++row) {
                    if (row >= 0) {
                        if (row >= this.gridRows) {
                            break;
                        }

                        ++this.occupancy[row][col];
                    }
                }
            }
        }
    }

    /**
     * Mirrors addOccupancy. Each block whose count drops to 0 or below is swept for flag-128
     * objects on every such decrement.
     */
    public final void removeOccupancy(int blockX, int blockY) {
        for (int col = blockX - 1; col <= blockX + 1; ++col) {
            if (col >= 0) {
                if (col >= this.gridCols) {
                    break;
                }

                for (int row = blockY - 1; row <= blockY + 1; ++row) {
                    if (row >= 0) {
                        if (row >= this.gridRows) {
                            break;
                        }

                        --this.occupancy[row][col];
                        if (this.occupancy[row][col] <= 0) {
                            // blocks no longer near a key object drop their removable objects
                            // the next id is read first, as unlinking a block's head clears its link
                            for (GameObject obj = SpriteRegistry.get(this.getHead(col, row)), next; obj != null; obj = next) {
                                next = SpriteRegistry.get(this.getNext(obj.id));
                                if ((obj.flags & 128) != 0) {
                                    this.unregister(obj);
                                    SpriteRegistry.remove(obj.id);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * In the head case, the next object becomes the head and its previous link is cleared. With a
     * single element the new head is 0, and the write lands in slot 0, which no object id uses.
     * Otherwise the neighbours are joined around id. Key ids 1 to 3 also release their occupancy,
     * which can remove objects nearby.
     */
    private void unlink(int id, int col, int row) {
        if (this.heads[row][col] == id) {
            this.heads[row][col] = this.links[1][id];
            this.links[1][id] = 0;
            this.links[0][this.heads[row][col]] = 0;
        } else {
            int prev = this.links[0][id];
            int next = this.links[1][id];
            this.links[1][prev] = next;
            this.links[0][next] = prev;
        }

        if (id == 1 || id == 2 || id == 3) {
            this.removeOccupancy(col, row);
        }

    }

    /**
     * Pushes id at the front of the block list, so the newest object in a block is visited first
     * by getHead and getNext.
     */
    private void link(int id, int col, int row) {
        if (this.heads[row][col] != 0) {
            this.links[0][id] = 0;
            this.links[1][id] = this.heads[row][col];
            this.links[0][this.heads[row][col]] = id;
            this.heads[row][col] = id;
        } else {
            this.heads[row][col] = id;
            this.links[0][id] = 0;
            this.links[1][id] = 0;
        }

        if (id == 1 || id == 2 || id == 3) {
            this.addOccupancy(col, row);
        }

    }

    /**
     * Appends at the tail of the cell chain, so objects in a cell keep their arrival order, then
     * ORs the object's flags into the cell's top byte. Ids of 0 or less are ignored.
     */
    private void appendLink(int id, int x, int y) {
        if (id <= 0) {
            return;
        }

        int current;
        if ((current = this.firstObjectAt(x, y)) == 0) {
            this.cells[y][x] |= id << 16;
        } else {
            int last = 0;
            for (; current != 0; current = this.nextInCell[current]) {
                last = current;
            }

            this.nextInCell[last] = id;
        }

        this.setFlags(x, y, SpriteRegistry.get(id).flags);
    }

    /**
     * Resets the top byte to the cell's stored flags before re-adding the flags of the remaining
     * objects, because OR-ed bits cannot be taken back one object at a time.
     */
    private void removeLink(int id, int x, int y) {
        if (id <= 0) {
            return;
        }

        int current;
        if ((current = this.firstObjectAt(x, y)) == 0) {
            return;
        }

        this.cells[y][x] &= 16777215;
        this.cells[y][x] |= this.cellFlags[y][x] << 24;
        // If id is the head, its next id is written into bits 16 to 23 and the walk below starts
        // from it. For chain 4, 7, 9 and id 7, the loop meets 4, sees its next is 7, links 4 to 9,
        // and applies only the flags of 4 and 9.
        if (current == id) {
            current = this.nextInCell[id];
            this.cells[y][x] &= -16711681;
            this.cells[y][x] |= current << 16;
            this.nextInCell[id] = 0;
        }

        // re-apply the flags of the remaining objects and unhook the removed one
        for (; current != 0; current = this.nextInCell[current]) {
            this.setFlags(x, y, SpriteRegistry.get(current).flags);
            if (this.nextInCell[current] == id) {
                this.nextInCell[current] = this.nextInCell[id];
                this.nextInCell[id] = 0;
            }
        }

    }

    /**
     * Copies five object flag bits into the cell's top byte: bit 17 to bit 26, bit 18 to 25, bit
     * 19 to 27, bit 20 to 28 and bit 9 to 24. It only ever sets bits.
     */
    void setFlags(int x, int y, int flags) {
        if ((flags & 131072) != 0) {
            this.cells[y][x] |= 67108864;
        }

        if ((flags & 262144) != 0) {
            this.cells[y][x] |= 33554432;
        }

        if ((flags & 524288) != 0) {
            this.cells[y][x] |= 134217728;
        }

        if ((flags & 1048576) != 0) {
            this.cells[y][x] |= 268435456;
        }

        if ((flags & 512) != 0) {
            this.cells[y][x] |= 16777216;
        }

    }

    /**
     * Adds the actor to SpriteRegistry and returns null if it gets slot 0. Otherwise every
     * position field starts at the given cell, faction and life are reset from their base values,
     * and one cooldown entry is made per action.
     */
    private static GameObject placeActor(GameObject actor, int x, int y) {
        int slot = SpriteRegistry.add(actor);
        if (slot == 0) {
            return null;
        }

        actor.tileX = x;
        actor.tileY = y;
        actor.placedX = x;
        actor.placedY = y;
        actor.homeX = x;
        actor.homeY = y;
        actor.moveX = x;
        actor.moveY = y;
        actor.faction = actor.baseFaction;
        actor.offsetX = 8;
        actor.offsetY = 8;
        actor.lastDirection = actor.direction;
        actor.life = actor.maxLife;
        if (actor.actions != null) {
            actor.actionCooldowns = new int[actor.actions.length];
            if (actor.actions.length > 1) {
                // sort the states by their sort order
                for (int i = 0; i < actor.actions.length; ++i) {
                    for (int k = i + 1; k < actor.actions.length; ++k) {
                        // An exchange sort, ascending by the slots value of each action's
                        // StageConfig entry.
                        if (StageConfig.actions[actor.actions[k]].slots < StageConfig.actions[actor.actions[i]].slots) {
                            int swap = actor.actions[i];
                            actor.actions[i] = actor.actions[k];
                            actor.actions[k] = swap;
                        }
                    }
                }
            }
        }

        return actor;
    }

    /**
     * Ground bytes, one per cell and row by row, go into bits 0 to 7, the upper layer into bits 8
     * to 15, and flags into bits 24 to 31 and cellFlags. Cells are only OR-ed into, which relies
     * on the zeroed arrays that load has just made.
     */
    private void readMap(DataInputStream stream, boolean external) {
        try {
            if (external) {
                stream.skipBytes(30);
            }

            stream.skipBytes(8);

            for (int row = 0; row < this.height; ++row) {
                for (int col = 0; col < this.width; ++col) {
                    this.cells[row][col] |= stream.read();
                }
            }

            stream.skipBytes(4);
            int size;
            // A section length counts the format byte, hence the decrement. A length of 0 or less
            // means an empty upper layer, and its 8 trailing bytes are skipped.
            if ((size = stream.readInt()) > 0) {
                --size;
                stream.skipBytes(4);
                byte format = stream.readByte();
                switch (format) {
                    case 0:
                        for (int row = 0; row < this.height; ++row) {
                            for (int col = 0; col < this.width; ++col) {
                                int value = stream.read();
                                this.cells[row][col] |= value << 8;
                            }
                        }
                        break;
                    case 1:
                        for (; size > 0; size -= 2) {
                            int value = stream.read();
                            // Sparse records of a value and a one-byte position, 2 bytes each. The
                            // position is a row-major index, so with width 20, position 45 is row
                            // 2, column 5.
                            int pos = stream.read();
                            int row = pos / this.width;
                            int col = pos % this.width;
                            this.cells[row][col] |= value << 8;
                        }
                        break;
                    // Format 2 records carry an unsigned short position after the value byte.
                    case 2:
                        for (; size > 0; size -= 3) {
                            int value = stream.read();
                            int pos = stream.readUnsignedShort();
                            int row = pos / this.width;
                            int col = pos % this.width;
                            this.cells[row][col] |= value << 8;
                        }
                        break;
                    default:
                        break;
                }

                stream.skipBytes(4);
            } else {
                stream.skipBytes(8);
            }

            if (external) {
                // The map file's own object section is skipped by its length plus 8, because the
                // placements were already read from the first stream. A single-file map reads it
                // here.
                stream.skipBytes(stream.readInt() + 8);
            } else {
                this.readLayer(stream);
            }

            int flagSize;
            if ((flagSize = stream.readInt()) > 0) {
                --flagSize;
                stream.skipBytes(4);
                byte format = stream.readByte();
                switch (format) {
                    case 0:
                        for (int row = 0; row < this.height; ++row) {
                            for (int col = 0; col < this.width; ++col) {
                                this.cellFlags[row][col] = stream.readByte();
                                // The signed byte shifted by 24 fills exactly the top byte, so
                                // sign extension adds no other bits: -1 gives only bits 24 to 31.
                                this.cells[row][col] |= this.cellFlags[row][col] << 24;
                            }
                        }
                        break;
                    case 1:
                        for (; flagSize > 0; flagSize -= 2) {
                            int value = stream.read();
                            int pos = stream.read();
                            int row = pos / this.width;
                            int col = pos % this.width;
                            this.cellFlags[row][col] = (byte) value;
                            this.cells[row][col] |= value << 24;
                        }
                        break;
                    case 2:
                        for (; flagSize > 0; flagSize -= 3) {
                            int value = stream.read();
                            int pos = stream.readUnsignedShort();
                            int row = pos / this.width;
                            int col = pos % this.width;
                            this.cellFlags[row][col] = (byte) value;
                            this.cells[row][col] |= value << 24;
                        }
                        break;
                    default:
                        break;
                }

                stream.skipBytes(4);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the object layer into roleIds, xs and ys. Stored ids are one-based, so 0 means no
     * object and the role index is id - 1. Formats 0 and 3 scan every cell with a byte or short
     * id. Formats 1 and 2 list records of 3 or 4 bytes, and that record size sets the array
     * length.
     */
    private void readLayer(DataInputStream stream) {
        try {
            int size;
            if ((size = stream.readInt()) > 0) {
                // The length counts the format byte: in format 1 a length of 13 leaves 12 bytes,
                // which gives arrays of 4 entries.
                --size;
                stream.skipBytes(4);
                byte format = stream.readByte();
                count = 0;
                switch (format) {
                    case 0:
                        roleIds = new short[this.width * this.height];
                        xs = new byte[this.width * this.height];
                        ys = new byte[this.width * this.height];

                        for (int row = 0; row < this.height; ++row) {
                            for (int col = 0; col < this.width; ++col) {
                                int id;
                                // A stored 0 gives -1 and is skipped, so only occupied cells are
                                // listed.
                                if ((id = stream.read() - 1) >= 0) {
                                    roleIds[count] = (short) id;
                                    xs[count] = (byte) col;
                                    ys[count] = (byte) row;
                                    ++count;
                                }
                            }
                        }
                        break;
                    case 1:
                        roleIds = new short[size / 3];
                        xs = new byte[size / 3];
                        ys = new byte[size / 3];

                        for (; size > 0; size -= 3) {
                            // Each record is a one-based short id followed by a byte position,
                            // split into row and column by the map width.
                            int id = stream.readShort() - 1;
                            int pos = stream.read();
                            int row = pos / this.width;
                            int col = pos % this.width;
                            roleIds[count] = (short) id;
                            xs[count] = (byte) col;
                            ys[count] = (byte) row;
                            ++count;
                        }
                        break;
                    case 2:
                        roleIds = new short[size / 4];
                        xs = new byte[size / 4];
                        ys = new byte[size / 4];

                        for (; size > 0; size -= 4) {
                            int id = stream.readShort() - 1;
                            int pos = stream.readUnsignedShort();
                            int row = pos / this.width;
                            int col = pos % this.width;
                            roleIds[count] = (short) id;
                            xs[count] = (byte) col;
                            ys[count] = (byte) row;
                            ++count;
                        }
                        break;
                    case 3:
                        roleIds = new short[this.width * this.height];
                        xs = new byte[this.width * this.height];
                        ys = new byte[this.width * this.height];

                        for (int row = 0; row < this.height; ++row) {
                            for (int col = 0; col < this.width; ++col) {
                                int id;
                                if ((id = stream.readShort() - 1) >= 0) {
                                    roleIds[count] = (short) id;
                                    xs[count] = (byte) col;
                                    ys[count] = (byte) row;
                                    ++count;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                stream.skipBytes(4);
                return;
            }

            // An empty section still has 8 bytes after its length, and they are skipped.
            stream.skipBytes(8);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
