/*
 * Holds the stats, position, movement data and animation set of one map unit. Position is a tile
 * plus a pixel offset, and facingDirection uses -2, -1, 1, 2 for the four sides. That facing,
 * together with type, selects a SpriteAnimation from a table that loadAnimations builds from
 * frameIndices or frameTable. copy builds a separate unit that does not share arrays or parts with
 * the original, and then reloads its animations.
 */
package unnamed;

/**
 * A map unit.
 */
public final class Unit {

    public static SpriteAnimation capturedMarker = null;
    public static SpriteAnimation alertMarker = null;

    public int slot;
    public int type;
    public int state;
    public int waypointIndex = 0;
    /**
     * Bit set tested by isSelectable and getBlockingFlags.
     */
    public int bits;
    public int[] actionIds;
    public int[] actionCooldowns;
    /**
     * Sprite ids per animation row; when null or starting with -2, frameTable is used instead.
     */
    public int[][] frameIndices;
    public int timer;
    public int flags;
    public int countdown;
    public Part[] items;
    public int gridX;
    public int gridY;

    public int tileX;
    public int tileY;

    public int offsetX;
    public int offsetY;

    public int speed;
    public int attackPower;
    public int defense;
    public int homeX;
    public int homeY;
    public int hitPoints;
    public int regenRate;
    public int maxHitPoints;
    public int linkedSlot;
    public int mana;
    public int aiMode;

    public int range;
    public int key = -1;
    public int alertRange;
    public int sightRange;
    public int sightWidth;
    public int respawnWave;

    public int rank;

    public int movePattern;
    public int power;
    public int pixelX;
    public int pixelY;
    public int[][] moveCosts;

    public boolean patrolForward = true;
    public int stunTimer;

    public int[][] waypoints;
    public int alertRadius;
    /**
     * Fallback sprite id table; animations is built with 10 rows, so neither table may have more
     * than 10 rows.
     */
    public int[][] frameTable = new int[10][];
    public SpriteAnimation[][] animations = new SpriteAnimation[10][];
    /**
     * -2 and 2 lie on the x axis and -1 and 1 on the y axis, as set by compareDirection.
     */
    public byte facingDirection = -2;
    public byte lastFacingDirection = -2;
    public Unit targetUnit;
    public Unit ownerUnit;

    public final boolean isSelectable() {
        // True when any of bits 0x2, 0x4 or 0x8 is set.
        if ((this.flags & 0xe) != 0) {
            return true;
        }

        return false;
    }

    public final int getPixelX() {
        // A tile is 8 pixels: tileX 3 with offsetX 2 gives pixel 26.
        return (this.tileX << 3) + this.offsetX;
    }

    public final int getPixelY() {
        return (this.tileY << 3) + this.offsetY;
    }

    public final int getBlockingFlags() {
        // The first matching bit wins, so a unit with both 0x2000 and 0x20 reports 8. Units with
        // none of the four bits report 5.
        if ((this.flags & 0x2000) != 0) {
            return 8;
        } else if ((this.flags & 0x20) != 0) {
            return 1;
        } else if ((this.flags & 0x80) != 0) {
            return 16;
        } else if ((this.flags & 0x20000) != 0) {
            return 7;
        }

        return 5;
    }

    public final byte compareDirection(int x, int y) {
        byte dir = this.facingDirection;
        // A horizontal difference takes precedence: a unit at (5,5) facing (7,9) gets 2. If the
        // target is on the unit's own tile, the current facing is returned.
        if (x > this.tileX) {
            dir = 2;
        } else if (x < this.tileX) {
            dir = -2;
        } else if (y > this.tileY) {
            dir = -1;
        } else if (y < this.tileY) {
            dir = 1;
        }
        return dir;
    }

    public final SpriteAnimation getAnimation() {
        int direction = 0;
        // Maps the facing to an animation column: 1 gives 0, -1 gives 1, and both -2 and 2 give 2,
        // so left and right share a column. Any other value falls back to 0.
        switch (this.facingDirection) {
        case -2:
            direction = 2;
            break;
        case -1:
            direction = 1;
            break;
        case 1:
            direction = 0;
            break;
        case 2:
            direction = 2;
            break;
        default:
            break;
        }

        // Types 7 and 9 borrow row 0; every other type uses its own row and returns null when that
        // row was never loaded.
        if (this.type != 7 && this.type != 9) {
            if (this.animations[this.type] == null) {
                return null;
            }
            return this.animations[this.type][direction];
        } else {
            return this.animations[0][direction];
        }
    }

    public final Unit copy() {
        Unit obj = new Unit();

        obj.alertRadius = this.alertRadius;
        if (this.frameTable != null) {
            obj.frameTable = new int[this.frameTable.length][];
            for (int i = 0; i < this.frameTable.length; i++) {
                if (this.frameTable[i] != null) {
                    obj.frameTable[i] = new int[this.frameTable[i].length];
                    for (int j = 0; j < this.frameTable[i].length; j++) {
                        obj.frameTable[i][j] = this.frameTable[i][j];
                    }
                }
            }
        }
        if (this.frameIndices != null) {
            obj.frameIndices = new int[this.frameIndices.length][];
            for (int i = 0; i < this.frameIndices.length; i++) {
                if (this.frameIndices[i] != null) {
                    obj.frameIndices[i] = new int[this.frameIndices[i].length];
                    System.arraycopy(this.frameIndices[i], 0, obj.frameIndices[i], 0, this.frameIndices[i].length);
                }
            }
        }
        // Must follow the copy of frameTable and frameIndices, since loadAnimations reads them;
        // the copy gets its own SpriteAnimation objects, so frame state is not shared.
        obj.loadAnimations();
        obj.gridX = this.gridX;
        obj.range = this.range;
        obj.key = this.key;
        obj.alertRange = this.alertRange;
        obj.sightRange = this.sightRange;
        obj.sightWidth = this.sightWidth;
        obj.respawnWave = this.respawnWave;
        obj.facingDirection = this.facingDirection;
        obj.lastFacingDirection = this.lastFacingDirection;
        obj.hitPoints = this.hitPoints;
        obj.maxHitPoints = this.maxHitPoints;
        obj.regenRate = this.regenRate;
        obj.rank = this.rank;
        obj.aiMode = this.aiMode;
        obj.tileX = this.tileX;
        obj.tileY = this.tileY;
        obj.attackPower = this.attackPower;
        obj.defense = this.defense;
        obj.homeX = this.homeX;
        obj.homeY = this.homeY;
        obj.pixelX = this.pixelX;
        obj.pixelY = this.pixelY;
        obj.gridY = this.gridY;
        obj.gridX = this.gridX;
        obj.offsetX = this.offsetX;
        obj.offsetY = this.offsetY;
        // Waypoints are copied row by row, so editing the copy's route leaves the original's
        // unchanged.
        if (this.waypoints != null) {
            obj.waypoints = new int[this.waypoints.length][];
            for (int i = 0; i < this.waypoints.length; i++) {
                if (this.waypoints[i] != null) {
                    obj.waypoints[i] = new int[this.waypoints[i].length];
                    for (int j = 0; j < this.waypoints[i].length; j++) {
                        obj.waypoints[i][j] = this.waypoints[i][j];
                    }
                }
            }
        }
        obj.gridY = this.gridY;
        obj.gridX = this.gridX;
        if (this.actionIds != null) {
            obj.actionIds = new int[this.actionIds.length];
            for (int i = 0; i < this.actionIds.length; i++) {
                obj.actionIds[i] = this.actionIds[i];
            }
        }
        if (this.actionCooldowns != null) {
            obj.actionCooldowns = new int[this.actionCooldowns.length];
            for (int i = 0; i < this.actionCooldowns.length; i++) {
                obj.actionCooldowns[i] = this.actionCooldowns[i];
            }
        }
        obj.type = this.type;
        
        obj.countdown = this.countdown;
        // Each part is rebuilt from its id and value; a null entry in items would throw here.
        if (this.items != null) {
            obj.items = new Part[this.items.length];
            for (int i = 0; i < this.items.length; i++) {
                Part source = this.items[i];
                Part part = new Part();
                part.id = source.id;
                part.value = source.value;
                obj.items[i] = part;
            }
        }
        // Fields not assigned here keep their defaults in the copy, among them slot, state, mana,
        // stunTimer, targetUnit and ownerUnit.
        obj.speed = this.speed;
        obj.timer = this.timer;
        obj.flags = this.flags;
        return obj;
    }

    public final void loadAnimations() {
        int[][] indices = this.frameIndices;

        // indices[0] must be non-null when frameIndices is set, since its first entry is read to
        // choose the table.
        if (indices == null || indices[0][0] == -2) {
            indices = this.frameTable;
        }

        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != null) {
                this.animations[i] = new SpriteAnimation[indices[i].length];
                for (int j = 0; j < indices[i].length; j++) {
                    // Entries of -1 leave a null animation in that slot.
                    if (indices[i][j] != -1) {
                        this.animations[i][j] = Game.resources.loadSprite(indices[i][j]);
                        // Rows 6 and 8 play once and stop instead of looping.
                        if (i == 6 || i == 8) {
                            this.animations[i][j].loop = false;
                        }
                    }
                }
            }
        }
    }
}
