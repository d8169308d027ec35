/*
 * Runs one AI tick for a unit. Flag bits on the unit pick exactly one behaviour: a countdown that
 * fires an event, random wandering, a leash check that emits events, cooldown-driven actions, or
 * the aiMode state machine (0 idle, 1 chase, 2 return, 3 wait). Moves are queued through
 * GameEngine.queueAction with direction codes 1 up, -1 down, -2 left and 2 right. Actions are
 * posted as GameEvents on EventQueue. Tile occupancy is read as a chain: getTileValue gives the
 * first object slot on a tile, chainNext links the rest, and slot 0 ends it.
 */
package unnamed;

public final class UnitBrain {
    /**
     * Supplies tile flags, the head slot of each tile's occupant chain, and the chainNext links
     * that every scan here walks.
     */
    private TileMap map;

    public UnitBrain(TileMap map) {
        this.map = map;
    }

    /**
     * The flag tests run in a fixed order and the first match returns, so a unit with several of
     * these bits only ever gets the first behaviour. Types 7 and 8 are skipped entirely, and type
     * 8 is also excluded as a target and as an ally.
     */
    public final void updateUnit(Unit unit) {
        if (unit == null || unit.type == 8 || unit.type == 7) {
            return;
        }
        if ((unit.flags & 256) != 0) {
            // Once countdown reaches zero, the 0x40000000 event is queued on this call and on each
            // later call, because countdown keeps falling and is not reset here.
            unit.countdown--;
            if (unit.countdown > 0) {
                return;
            }
            EventQueue.enqueue(new GameEvent(0x40000000, unit.slot, 0, 0));
            return;
        }
        if ((unit.flags & 96) != 0) {
            // Random-walk mover
            unit.countdown--;
            // Countdown is floored at 0, so later code can test it against zero.
            if (unit.countdown < 0) {
                unit.countdown = 0;
            }
            if (unit.type != 0) {
                return;
            }
            int weightUp = 0;
            int weightDown = 0;
            int weightLeft = 0;
            int weightRight = 0;
            int openSides = 0;
            int occupiedSides = 0;
            // A side is open when its tile has flag bit 1 clear. openSides and occupiedSides use
            // bit 1 for up, 2 for down, 4 for left and 8 for right. An open side counts as
            // occupied when isBlocked finds a selectable object on it.
            if ((this.map.getTileFlag(unit.tileX, unit.tileY - 1) & 1) == 0) {
                openSides = 1;
                weightUp = 25;
                if (this.isBlocked(unit.tileX, unit.tileY - 1)) {
                    occupiedSides = 1;
                }
            }
            if ((this.map.getTileFlag(unit.tileX, unit.tileY + 1) & 1) == 0) {
                openSides |= 2;
                weightDown = 25;
                if (this.isBlocked(unit.tileX, unit.tileY + 1)) {
                    occupiedSides |= 2;
                }
            }
            if ((this.map.getTileFlag(unit.tileX - 1, unit.tileY) & 1) == 0) {
                openSides |= 4;
                weightLeft = 25;
                if (this.isBlocked(unit.tileX - 1, unit.tileY)) {
                    occupiedSides |= 4;
                }
            }
            if ((this.map.getTileFlag(unit.tileX + 1, unit.tileY) & 1) == 0) {
                openSides |= 8;
                weightRight = 25;
                if (this.isBlocked(unit.tileX + 1, unit.tileY)) {
                    occupiedSides |= 8;
                }
            }
            if (openSides == 0) {
                return;
            }
            // Example: with up occupied (1) and down free (2), the unit queues -1 and steps away
            // downward. With up occupied and only left free, no opposite pair matches, so it picks
            // randomly among the free sides only.
            int freeSides = openSides & ~occupiedSides;
            if (freeSides != 0 && occupiedSides != 0) {
                // Move away from an occupied side when the opposite side is free
                if ((occupiedSides & 1) != 0 && (freeSides & 2) != 0) {
                    GameEngine.queueAction(unit, (byte) -1);
                } else if ((occupiedSides & 2) != 0 && (freeSides & 1) != 0) {
                    GameEngine.queueAction(unit, (byte) 1);
                } else if ((occupiedSides & 4) != 0 && (freeSides & 8) != 0) {
                    GameEngine.queueAction(unit, (byte) 2);
                } else if ((occupiedSides & 8) != 0 && (freeSides & 4) != 0) {
                    GameEngine.queueAction(unit, (byte) -2);
                } else {
                    weightUp = weightDown = weightLeft = weightRight = 0;
                    if ((freeSides & 1) != 0) {
                        weightUp = 25;
                    }
                    if ((freeSides & 2) != 0) {
                        weightDown = 25;
                    }
                    if ((freeSides & 4) != 0) {
                        weightLeft = 25;
                    }
                    if ((freeSides & 8) != 0) {
                        weightRight = 25;
                    }
                    GameEngine.queueAction(unit, randomDirection(weightUp, weightDown, weightLeft, weightRight));
                }
                unit.countdown = Game.randomInt(10, 50);
                return;
            }
            // This point is reached when no side is occupied, or when every open side is occupied.
            // In the second case the weights still cover all open sides. Sharing the current tile
            // with another object forces a move at once, whatever the countdown.
            boolean sharesTile = false;
            int slot = this.map.getTileValue(unit.tileX, unit.tileY);
            while (slot != 0) {
                if (slot != unit.slot) {
                    sharesTile = true;
                    break;
                }
                slot = this.map.chainNext[slot];
            }
            if (unit.countdown != 0 && !sharesTile) {
                return;
            }
            unit.countdown = Game.randomInt(10, 50);
            GameEngine.queueAction(unit, randomDirection(weightUp, weightDown, weightLeft, weightRight));
            return;
        }
        if ((unit.flags & 128) != 0) {
            // A unit past its leash is set to type 8 and taken off the map. Otherwise it posts two
            // events, the first packing its slot into the high 16 bits alongside its facing
            // direction.
            if (isOutOfLeash(unit)) {
                unit.type = 8;
                this.map.resetObjectPosition(unit);
                return;
            }
            EventQueue.enqueue(new GameEvent(0x80200000, unit.slot << 16, unit.facingDirection, 0));
            EventQueue.enqueue(new GameEvent(0x40000000, unit.slot, 0, 0));
            return;
        }
        if ((unit.flags & 2048) != 0) {
            // Only the first ready action fires per call, and its cooldown is reloaded from
            // StageConfig. Cooldowns are only read here, never decremented. Kinds other than 0 and
            // 1 still set state and cooldown but queue no event.
            if (unit.actionIds == null || (unit.flags & 4194304) != 0) {
                return;
            }
            // Use the first action whose cooldown has run out
            for (int actionIndex = 0; actionIndex < unit.actionCooldowns.length; actionIndex++) {
                if (unit.actionCooldowns[actionIndex] <= 0) {
                    ScenarioEntry entry = StageConfig.actions[unit.actionIds[actionIndex]];
                    switch (entry.kind) {
                        case 0:
                            EventQueue.enqueue(new GameEvent(0x40000000, unit.slot, unit.actionIds[actionIndex], 0));
                            break;
                        case 1:
                            // The tile is packed as tileX << 16 | tileY, so tile (3, 7) becomes
                            // 196608 + 7 = 196615.
                            EventQueue.enqueue(new GameEvent(0x40000000, unit.slot, unit.actionIds[actionIndex], unit.tileX << 16 | unit.tileY));
                            break;
                    }
                    unit.state = unit.actionIds[actionIndex];
                    unit.actionCooldowns[actionIndex] = StageConfig.actions[unit.actionIds[actionIndex]].cooldown;
                    return;
                }
            }
            return;
        }
        // A type 9 unit never searches for targets; it only spreads a target it already holds.
        if (unit.type == 9) {
            if (unit.targetUnit != null) {
                this.alertNearby(unit);
            }
            return;
        }
        // Only units with at least one bit of 0x19410 set run the aiMode state machine.
        if ((unit.flags & 0x19410) == 0) {
            return;
        }
        switch (unit.aiMode) {
            // Idle: look for a target, otherwise follow the waypoint list
            case 0:
                // Faction 0 units do not search while idle. In this file, findTarget is how an
                // idle unit enters chase mode, because it calls setChaseTarget for every
                // acceptable candidate it finds.
                if (unit.faction != 0) {
                    unit.targetUnit = this.findTarget(unit, unit.sightRange, false);
                }
                if (unit.targetUnit != null) {
                    this.alertNearby(unit);
                    return;
                }
                // Advance the waypoint index once the current waypoint is reached
                if (unit.movePattern == 4 && unit.tileX == (unit.waypoints[unit.waypointIndex][0] & 255) && unit.tileY == (unit.waypoints[unit.waypointIndex][1] & 255)) {
                    if (unit.type == 0) {
                        if (unit.patrolForward) {
                            unit.waypointIndex++;
                            if (unit.waypointIndex == unit.waypoints.length) {
                                unit.waypointIndex = 0;
                            }
                        } else {
                            unit.waypointIndex--;
                            if (unit.waypointIndex < 0) {
                                unit.waypointIndex = unit.waypoints.length - 1;
                            }
                        }
                        GameEngine.queueAction(unit, unit.compareDirection(unit.waypoints[unit.waypointIndex][0] & 255, unit.waypoints[unit.waypointIndex][1] & 255));
                    }
                    return;
                }
                // Out of leash range — return to anchor position
                if ((unit.flags & 4096) == 0 && isOutOfLeash(unit)) {
                    setReturning(unit);
                    return;
                }
                // A non-zero movePattern keeps walking in the current facing; pattern 0 stands
                // still.
                if (unit.movePattern != 0) {
                    GameEngine.queueAction(unit, unit.facingDirection);
                    return;
                }
                return;
            // Chasing targetUnit
            case 1:
                if (isOutOfLeash(unit) || unit.targetUnit == null || unit.targetUnit.type == 8) {
                    setReturning(unit);
                    return;
                }
                // The target is re-picked with a square alertRange search when it is no longer
                // hostile or when flag 1024 is clear. findTarget keeps the current target if it is
                // still in range and visible.
                if (!StageConfig.isHostile(unit.faction, unit.targetUnit.faction) || (unit.flags & 1024) == 0) {
                    unit.targetUnit = this.findTarget(unit, unit.alertRange, true);
                }
                if (unit.targetUnit == null) {
                    setWaiting(unit);
                    return;
                }
                this.alertNearby(unit);
                if (unit.actionIds != null) {
                    boolean acted = false;
                    for (int actionIndex = 0; actionIndex < unit.actionCooldowns.length; actionIndex++) {
                        if (unit.actionCooldowns[actionIndex] <= 0) {
                            ScenarioEntry entry = StageConfig.actions[unit.actionIds[actionIndex]];
                            // bounds holds x, y, width and height of the action's reach, padded
                            // per action. The target must lie inside this half-open box.
                            int[] bounds = ObjectTable.getBounds(unit, entry.boundsPadX, entry.boundsPadY);
                            if (unit.targetUnit.tileX >= bounds[0] && unit.targetUnit.tileX < bounds[0] + bounds[2]
                                    && unit.targetUnit.tileY >= bounds[1] && unit.targetUnit.tileY < bounds[1] + bounds[3]) {
                                // Kinds 0 and 3 carry no position, kind 1 carries the unit's own
                                // tile, and kind 2 the target's tile.
                                switch (entry.kind) {
                                    case 0:
                                    case 3:
                                        EventQueue.enqueue(new GameEvent(0x40000000, unit.slot, unit.actionIds[actionIndex], 0));
                                        break;
                                    case 1:
                                        EventQueue.enqueue(new GameEvent(0x40000000, unit.slot, unit.actionIds[actionIndex], unit.tileX << 16 | unit.tileY));
                                        break;
                                    case 2:
                                        EventQueue.enqueue(new GameEvent(0x40000000, unit.slot, unit.actionIds[actionIndex], unit.targetUnit.tileX << 16 | unit.targetUnit.tileY));
                                        break;
                                }
                                unit.state = unit.actionIds[actionIndex];
                                unit.actionCooldowns[actionIndex] = StageConfig.actions[unit.actionIds[actionIndex]].cooldown;
                                acted = true;
                                break;
                            }
                        }
                    }
                    if (acted) {
                        return;
                    }
                }
                // When no action fires the unit steps toward the target; if both axes are blocked
                // it gives up and waits.
                if (!this.stepToward(unit, unit.targetUnit.tileX, unit.targetUnit.tileY)) {
                    setWaiting(unit);
                    return;
                }
                return;
            // Returning to the anchor position (homeX, homeY)
            case 2:
                unit.targetUnit = this.findTarget(unit, unit.sightRange, false);
                if (unit.targetUnit != null) {
                    this.alertNearby(unit);
                    return;
                }
                // When stepToward fails at home, the unit restores its earlier facing and goes
                // idle. When it fails elsewhere, the current tile becomes the new home, and a
                // pattern-4 unit drops to pattern 3 and stops following its waypoints.
                if (!this.stepToward(unit, unit.homeX, unit.homeY)) {
                    if (unit.tileX == unit.homeX && unit.tileY == unit.homeY) {
                        unit.facingDirection = unit.lastFacingDirection;
                        resetState(unit);
                        return;
                    }
                    unit.homeX = unit.tileX;
                    unit.homeY = unit.tileY;
                    resetState(unit);
                    if (unit.movePattern == 4) {
                        unit.movePattern = 3;
                    }
                    return;
                }
                return;
            // Waiting — look around in random directions until the timer runs out
            case 3:
                // The timer comes from setWaiting. Starting at 30, the unit turns at 20 and 10 and
                // starts returning at 0. The check runs before the modulo, so the turn at 0 never
                // happens.
                unit.timer--;
                if (unit.timer <= 0) {
                    setReturning(unit);
                    return;
                }
                if (unit.timer % 10 == 0) {
                    int weightUp = 0;
                    int weightDown = 0;
                    int weightLeft = 0;
                    int weightRight = 0;
                    // Only neighbours without flag 8 are candidate facings. Only the facing
                    // changes; no move is queued.
                    if ((this.map.getTileFlag(unit.tileX, unit.tileY - 1) & 8) == 0) {
                        weightUp = 1;
                    }
                    if ((this.map.getTileFlag(unit.tileX, unit.tileY + 1) & 8) == 0) {
                        weightDown = 1;
                    }
                    if ((this.map.getTileFlag(unit.tileX - 1, unit.tileY) & 8) == 0) {
                        weightLeft = 1;
                    }
                    if ((this.map.getTileFlag(unit.tileX + 1, unit.tileY) & 8) == 0) {
                        weightRight = 1;
                    }
                    unit.facingDirection = randomDirection(weightUp, weightDown, weightLeft, weightRight);
                }
                // This search uses the sight-shaped box from getBounds, with alertRange as its
                // depth.
                unit.targetUnit = this.findTarget(unit, unit.alertRange, false);
                if (unit.targetUnit != null) {
                    this.alertNearby(unit);
                    return;
                }
                return;
        }
    }

    /**
     * Scans a square of side 2 × alertRadius + 1 around the unit and walks each tile's chain until
     * ObjectTable.get returns null. Same-faction objects that are not type 8, not already chasing
     * and have none of the 2432 bits set are switched to chase this unit's target.
     */
    private void alertNearby(Unit unit) {
        int minY = unit.tileY - unit.alertRadius;
        int maxX = unit.tileX + unit.alertRadius;
        int maxY = unit.tileY + unit.alertRadius;
        for (int x = unit.tileX - unit.alertRadius; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                Unit other = ObjectTable.get(this.map.getTileValue(x, y));
                while (other != null) {
                    if (other.type != 8 && other.faction == unit.faction && other.aiMode != 1
                            && (other.flags & 2432) == 0) {
                        setChaseTarget(other, unit.targetUnit);
                    }
                    other = ObjectTable.get(this.map.chainNext[other.slot]);
                }
            }
        }
    }

    /**
     * A range of 0 or less means no leash. Otherwise the leash is a square: with range 5 and home
     * (10, 10), tile (14, 10) is inside and (15, 10) is out.
     */
    private static boolean isOutOfLeash(Unit unit) {
        if (unit.range <= 0) {
            return false;
        }
        if (Math.abs(unit.tileX - unit.homeX) < unit.range && Math.abs(unit.tileY - unit.homeY) < unit.range) {
            return false;
        }
        return true;
    }

    /**
     * The wait lasts between 20 and 40 ticks, counted down in aiMode 3.
     */
    public static void setWaiting(Unit unit) {
        unit.aiMode = 3;
        unit.targetUnit = null;
        unit.timer = Game.randomInt(20, 40);
    }

    public static void setReturning(Unit unit) {
        unit.aiMode = 2;
        unit.targetUnit = null;
        unit.mana = 0;
    }

    /**
     * Returns true for any non-null pair. findTarget relies on that return inside its conditions,
     * so the call switches the unit to chase mode as a side effect of each accepted candidate.
     */
    public static boolean setChaseTarget(Unit unit, Unit target) {
        if (unit == null || target == null) {
            return false;
        }
        unit.aiMode = 1;
        unit.targetUnit = target;
        unit.mana = 0;
        return true;
    }

    /**
     * Clearing waypointIndex makes a patrol restart from its first waypoint.
     */
    private static void resetState(Unit unit) {
        unit.aiMode = 0;
        unit.targetUnit = null;
        unit.moveCosts = null;
        unit.mana = 0;
        unit.waypointIndex = 0;
    }

    private boolean tryStepHorizontal(Unit unit, int targetX) {
        // A step is blocked when the unit's blocking flags share a bit with the neighbour tile's
        // flags. When tileX already equals targetX, neither branch applies and false is returned.
        if (unit.tileX < targetX && (unit.getBlockingFlags() & this.map.getTileFlag(unit.tileX + 1, unit.tileY)) == 0) {
            GameEngine.queueAction(unit, (byte) 2);
            return true;
        }
        if (unit.tileX > targetX && (unit.getBlockingFlags() & this.map.getTileFlag(unit.tileX - 1, unit.tileY)) == 0) {
            GameEngine.queueAction(unit, (byte) -2);
            return true;
        }
        return false;
    }

    private boolean tryStepVertical(Unit unit, int targetY) {
        if (unit.tileY < targetY && (unit.getBlockingFlags() & this.map.getTileFlag(unit.tileX, unit.tileY + 1)) == 0) {
            // Moving toward a larger tileY queues -1, the down code, matching the up/down codes
            // used by randomDirection.
            GameEngine.queueAction(unit, (byte) -1);
            return true;
        }
        if (unit.tileY > targetY && (unit.getBlockingFlags() & this.map.getTileFlag(unit.tileX, unit.tileY - 1)) == 0) {
            GameEngine.queueAction(unit, (byte) 1);
            return true;
        }
        return false;
    }

    private boolean stepToward(Unit unit, int targetX, int targetY) {
        boolean moved = false;
        // Randomly choose horizontal-first or vertical-first movement
        if (Game.randomInt(1, 10) <= 5) {
            if (!this.tryStepHorizontal(unit, targetX)) {
                moved = this.tryStepVertical(unit, targetY);
            } else {
                moved = true;
            }
        } else if (!this.tryStepVertical(unit, targetY)) {
            moved = this.tryStepHorizontal(unit, targetX);
        } else {
            moved = true;
        }
        if (!moved) {
            unit.facingDirection = unit.compareDirection(targetX, targetY);
        }
        return moved;
    }

    private Unit findTarget(Unit unit, int range, boolean square) {
        int minY;
        int maxY;
        int minX;
        int maxX;
        // Square mode covers a box of side 2 × range + 1. Otherwise getBounds' x, y, width and
        // height are turned into inclusive limits, so [4, 2, 3, 5] covers x 4 to 6 and y 2 to 6.
        if (square) {
            minY = unit.tileY - range;
            maxY = unit.tileY + range;
            minX = unit.tileX - range;
            maxX = unit.tileX + range;
        } else {
            int[] bounds = ObjectTable.getBounds(unit, unit.sightWidth, range);
            minX = bounds[0];
            minY = bounds[1];
            maxX = bounds[0] + bounds[2] - 1;
            maxY = bounds[1] + bounds[3] - 1;
        }
        // Check if current chase target is still valid and reachable
        Unit current = unit.targetUnit;
        // The current target is kept first if it is still alive, hostile, inside the box and
        // visible.
        if (current != null && current.type != 8 && StageConfig.isHostile(unit.faction, unit.targetUnit.faction)
                && current.tileX >= minX && current.tileX <= maxX
                && current.tileY >= minY && current.tileY <= maxY
                && this.hasClearLine(unit, current) && setChaseTarget(unit, current)) {
            return current;
        }
        // Search bounding box for the nearest valid target
        Unit nearest = null;
        // Starting at 65535 lets any real Manhattan distance win. On a tie, the first candidate in
        // x-then-y scan order stays. Each accepted candidate passes through setChaseTarget, so
        // callers assign the returned nearest unit back to targetUnit.
        int nearestDistance = 65535;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                Unit candidate = ObjectTable.get(this.map.getTileValue(x, y));
                while (candidate != null) {
                    if (StageConfig.isHostile(candidate.faction, unit.faction) && (candidate.flags & 10624) == 0 && candidate.type != 8) {
                        if (this.hasClearLine(unit, candidate) && setChaseTarget(unit, candidate)) {
                            int distance = Math.abs(unit.tileX - candidate.tileX) + Math.abs(unit.tileY - candidate.tileY);
                            if (distance < nearestDistance) {
                                nearestDistance = distance;
                                nearest = candidate;
                            }
                        }
                        // Only the first hostile, eligible object on each tile is considered,
                        // whether or not it is visible.
                        break;
                    }
                    candidate = ObjectTable.get(this.map.chainNext[candidate.slot]);
                }
            }
        }
        return nearest;
    }

    // Checks that no tile flagged 8 lies on the line between two units
    private boolean hasClearLine(Unit from, Unit to) {
        // In the straight cases only the tiles strictly between the two units are tested. From x 2
        // to x 6, tiles 3, 4 and 5 are checked.
        int dy = to.tileY - from.tileY;
        int dx = to.tileX - from.tileX;
        // same row
        if (dy == 0) {
            int row = from.tileY;
            int startX = (dx > 0) ? from.tileX + 1 : to.tileX + 1;
            int endX = (dx > 0) ? to.tileX : from.tileX;
            for (int x = startX; x < endX; x++) {
                if ((this.map.getTileFlag(x, row) & 8) != 0) {
                    return false;
                }
            }
            return true;
        }
        // same column
        if (dx == 0) {
            int startY;
            int endY;
            if (dy > 0) {
                startY = from.tileY + 1;
                endY = to.tileY;
            } else {
                startY = to.tileY + 1;
                endY = from.tileY;
            }
            int column = from.tileX;
            for (int y = startY; y < endY; y++) {
                if ((this.map.getTileFlag(column, y) & 8) != 0) {
                    return false;
                }
            }
            return true;
        }
        int startX;
        int endX;
        int y;
        int step;
        // Columns are walked from the smaller x to the larger. y starts at that end's row, and
        // step points toward the other end's row.
        if (dx > 0) {
            startX = from.tileX;
            endX = to.tileX;
            y = from.tileY;
            step = (dy > 0) ? 1 : -1;
        } else {
            startX = to.tileX;
            endX = from.tileX;
            y = to.tileY;
            step = (dy > 0) ? -1 : 1;
        }
        // iterate column by column along the line
        for (int x = startX; x <= endX; x++) {
            // row of the line at this column
            int lineY = (dy * (x - to.tileX) + dx * to.tileY) / dx;
            // Steep lines cross several rows in one column; stepping y fills those gaps so every
            // crossed tile is tested. In this diagonal case the end tiles are tested too.
            while (y != lineY) {
                y += step;
                if ((this.map.getTileFlag(x, y) & 8) != 0) {
                    return false;
                }
            }
            if ((this.map.getTileFlag(x, lineY) & 8) != 0) {
                return false;
            }
        }
        return true;
    }

    // Check if an occupied tile has a selectable object on it
    private boolean isBlocked(int x, int y) {
        // The walk expects ObjectTable.get to return an object for every non-zero slot in the
        // chain; slot 0 ends it.
        int slot = this.map.getTileValue(x, y);
        while (slot != 0) {
            Unit occupant = ObjectTable.get(slot);
            if (occupant.isSelectable()) {
                return true;
            }
            slot = this.map.chainNext[slot];
        }
        return false;
    }

    // Pick a random direction weighted by the given values; 2 when all are zero
    private static byte randomDirection(int weightUp, int weightDown, int weightLeft, int weightRight) {
        // Example: weights 25, 0, 25 and 25 give a total of 75. A roll up to 25 means up, 26 to 50
        // skips the empty down range and means left, and 51 to 75 means right.
        int total = weightUp + weightDown + weightLeft + weightRight;
        if (total == 0) {
            return 2;
        }
        int roll = Game.randomInt(1, total);
        if (roll <= weightUp) {
            return 1;
        }
        if (roll <= weightUp + weightDown) {
            return -1;
        }
        if (roll <= weightUp + weightDown + weightLeft) {
            return -2;
        }
        return 2;
    }
}
