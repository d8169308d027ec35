/*
 * Holds one world entity: its tile position plus pixel offset, stats, faction, AI and path state,
 * triggers, and a grid of AnimationPlayers indexed by kind and facing. loadAnimations fills that
 * grid from frameTable, or from frameIndices when frameTable is absent or marked with -2, fetching
 * each player from the shared resources; currentAnimationFrame then picks the player for the
 * current kind and direction. copy makes a new object with its own frame, waypoint, action and
 * trigger arrays and freshly loaded players, so edits and playback on one object do not affect the
 * other.
 */
package unnamed;

/**
 * An object may point at its target and at its owner (the object that spawned or rides it).
 */
public final class GameObject
{
    public int id;
    public int savedFlags;
    public int flags;
    public int kind;
    /**
     * Rows of resource frame ids indexed by kind and then by facing column; -1 leaves a slot
     * empty, and a first entry of -2 makes loadAnimations use frameIndices instead.
     */
    public int[][] frameTable;
    public int[][] frameIndices;
    /**
     * Ten kind rows are allocated, so kind values reaching currentAnimationFrame must stay below
     * 10.
     */
    public AnimationPlayer[][] animations;
    public int[] actions;
    public int[] actionCooldowns;
    public int currentAction;
    public static AnimationPlayer idle;
    public static AnimationPlayer walk;
    public int pose;
    public int[][] waypoints;
    public int waypointIndex = 0;
    public boolean active = true;
    public int respawnRow;
    public int nameIndex = -1;
    public int ticksLeft;
    public int waitTicks;
    public int flashTicks;
    public int tileX;
    public int tileY;
    public int moveX;
    public int moveY;
    public int offsetX;
    public int offsetY;
    public int moveSpeed;
    public int placedX;
    public int placedY;
    public int homeX;
    public int homeY;
    public int life;
    public int maxLife;
    public int lifeRegen;
    public int power;
    public int linkedId;
    public GameObject target;
    public GameObject owner;
    public int[][] path;
    public int pathStep;
    public int aiMode;
    public FrameEntry[] triggers;
    public int faction;
    public int baseFaction;
    public int width;
    public int sightWidth;
    public int range;
    public int reach;
    public int weight;
    public int alertRadius;
    /**
     * Facing: 2 right, -2 left, -1 down (larger y), 1 up, as computeDirection assigns it.
     */
    public byte direction = -2;
    public byte lastDirection = -2;

    public GameObject()
    {
        frameIndices = new int[10][];
        animations = new AnimationPlayer[10][];
    }

    public final boolean hasMovementFlag()
    {
        // True when any of bits 0x2, 0x4 or 0x8 is set.
        if ((flags & 0xe) != 0) {
            return true;
        }
        return false;
    }

    public final int getPixelX()
    {
        // Tiles are 16 pixels wide: tileX 3 with offsetX 5 gives 53.
        return (tileX << 4) + offsetX;
    }

    public final int getPixelY()
    {
        return (tileY << 4) + offsetY;
    }

    public final int getShapeType()
    {
        // Bits are tested in this order, so flags holding both 0x20 and 0x80 give 1, not 16.
        if ((flags & 0x2000) != 0) return 8;
        if ((flags & 0x20) != 0) return 1;
        if ((flags & 0x80) != 0) return 16;
        if ((flags & 0x20000) != 0) return 7;
        return 5;
    }

    public final byte computeDirection(int tileX, int tileY)
    {
        // A target on the object's own tile keeps the current facing.
        byte dir = direction;
        // Horizontal difference wins over vertical: a tile one to the right and one below gives 2.
        if (tileX > this.tileX) {
            dir = 2;
        } else if (tileX < this.tileX) {
            dir = -2;
        } else if (tileY > this.tileY) {
            dir = -1;
        } else if (tileY < this.tileY) {
            dir = 1;
        }
        return dir;
    }

    public final AnimationPlayer currentAnimationFrame()
    {
        int dirRow = 0;
        // Left and right share column 2, down uses 1 and up 0; any other direction value falls
        // back to column 0.
        switch (direction) {
        case -2:
            dirRow = 2;
            break;
        case -1:
            dirRow = 1;
            break;
        case 1:
            dirRow = 0;
            break;
        case 2:
            dirRow = 2;
            break;
        }

        // Kinds 7 and 9 reuse the row-0 players.
        if (kind == 7 || kind == 9) {
            return animations[0][dirRow];
        }

        // Returns null when the kind row was never loaded; the column entry can also be null where
        // the table held -1.
        if (animations[kind] == null) return null;
        return animations[kind][dirRow];
    }

    public final GameObject copy()
    {
        GameObject obj = new GameObject();
        obj.alertRadius = this.alertRadius;

        // Each row gets a new array, so edits to the copy's frame ids leave the source untouched.
        if (frameIndices != null) {
            obj.frameIndices = new int[frameIndices.length][];
            for (int i = 0; i < frameIndices.length; i++) {
                if (frameIndices[i] != null) {
                    obj.frameIndices[i] = new int[frameIndices[i].length];
                    for (int j = 0; j < frameIndices[i].length; j++) {
                        obj.frameIndices[i][j] = frameIndices[i][j];
                    }
                }
            }
        }

        // frameTable is not copied, so the copy builds its players from frameIndices. Fresh
        // players keep their playback apart from the source. Fields such as id, savedFlags,
        // respawnRow, target and owner keep their defaults.
        obj.loadAnimations();
        obj.faction = faction;
        obj.power = power;
        obj.nameIndex = nameIndex;
        obj.weight = weight;
        obj.reach = reach;
        obj.range = range;
        obj.sightWidth = sightWidth;
        obj.lastDirection = lastDirection;
        obj.direction = direction;
        obj.life = life;
        obj.lifeRegen = lifeRegen;
        obj.maxLife = maxLife;
        obj.aiMode = aiMode;
        obj.pose = pose;
        obj.tileX = tileX;
        obj.tileY = tileY;
        obj.placedX = placedX;
        obj.placedY = placedY;
        obj.homeX = homeX;
        obj.homeY = homeY;
        obj.moveX = moveX;
        obj.moveY = moveY;
        obj.baseFaction = baseFaction;
        obj.faction = faction;
        obj.offsetX = offsetX;
        obj.offsetY = offsetY;

        if (waypoints != null) {
            obj.waypoints = new int[waypoints.length][];
            for (int i = 0; i < waypoints.length; i++) {
                if (waypoints[i] != null) {
                    obj.waypoints[i] = new int[waypoints[i].length];
                    for (int j = 0; j < waypoints[i].length; j++) {
                        obj.waypoints[i][j] = waypoints[i][j];
                    }
                }
            }
        }

        obj.baseFaction = baseFaction;
        obj.faction = faction;

        if (actions != null) {
            obj.actions = new int[actions.length];
            for (int i = 0; i < actions.length; i++) {
                obj.actions[i] = actions[i];
            }
        }

        if (actionCooldowns != null) {
            obj.actionCooldowns = new int[actionCooldowns.length];
            for (int i = 0; i < actionCooldowns.length; i++) {
                obj.actionCooldowns[i] = actionCooldowns[i];
            }
        }

        obj.kind = kind;
        obj.ticksLeft = ticksLeft;

        if (triggers != null) {
            obj.triggers = new FrameEntry[triggers.length];
            // Every trigger entry is a new FrameEntry, so its fields can change per copy; the
            // trigger and script values are assigned as they are.
            for (int i = 0; i < triggers.length; i++) {
                obj.triggers[i] = new FrameEntry();
                obj.triggers[i].trigger = triggers[i].trigger;
                obj.triggers[i].script = triggers[i].script;
            }
        }

        obj.moveSpeed = moveSpeed;
        obj.width = width;
        obj.flags = flags;

        return obj;
    }

    public final void loadAnimations()
    {
        int[][] table;
        // When frameTable is set, frameTable[0] must be non-null since its first entry is read.
        if (frameTable == null || frameTable[0][0] == -2) {
            table = frameIndices;
        } else {
            table = frameTable;
        }

        for (int i = 0; i < table.length; i++) {
            if (table[i] != null) {
                // Each call allocates new players for every non-null row, replacing earlier ones;
                // rows beyond the table stay as they were.
                animations[i] = new AnimationPlayer[table[i].length];
                for (int j = 0; j < table[i].length; j++) {
                    if (table[i][j] == -1) continue;

                    animations[i][j] = JourneyCanvas.resources.getFrame(table[i][j]);
                    // rows 6 and 8 play once instead of looping
                    if (i == 6 || i == 8) {
                        animations[i][j].loop = false;
                    }
                }
            }
        }
    }
}
