/*
 * Drives one level's tile puzzles. setupGroups builds per-tile and per-group state for
 * JourneyCanvas.level and places each tile's map object. handleEvent moves tile targets and counts
 * hits per group. update steps each tile's map animation one state at a time toward its target,
 * settles solved or failed groups, and on level 12 runs a timed shake. All state is static and
 * every method reads host, so the constructor has to run before any of them.
 */
package unnamed;

/**
 * Runs per-level tile puzzles. tileGroups holds groups of four ints: first tile, last tile, hit
 * limit, and a fourth value that is not read here. tileState is kept within 0..3 and indexes
 * tileFrames. The last three sequences are the solved, completing and looping-completed
 * animations.
 */
public final class StageController {
    
    /**
     * Set by the constructor; the static methods use its camera and worldState.
     */
    private static GameEngine host;
    
    private static int lastButTwo = StageConfig.tileFrames.length - 3;
    
    private static int lastButOne = StageConfig.tileFrames.length - 2;
    
    private static int lastIndex = StageConfig.tileFrames.length - 1;
    
    /**
     * Number of four-int groups in the current level; 0 makes handleEvent's tile branch and the
     * group loop in update do nothing.
     */
    private static int activeCount;
    
    /**
     * Per group: hits since the last reset, whether the group is finished, and updates left before
     * a reset.
     */
    private static int[] hitCounts;
    
    private static boolean[] completed;
    
    private static int[] cooldowns;
    
    /**
     * Per tile: tileState is the target, baseState is the state the shown animation has reached,
     * and solved records whether the tile came to rest on its goal.
     */
    private static int[] tileState;
    
    private static int[] baseState;
    
    private static AnimationPlayer[][] tileSprites;
    
    private static boolean[] solved;
    
    /**
     * Group whose last hit started a shake, or -1; update stops the shake once that group settles.
     */
    private static int activeGroup;
    
    private static int tickCount;
    
    private static int tickLimit;
    
    private static int pulseCount;
    
    public StageController(GameEngine host) {
        this.host = host;
    }
    
    public static void setupGroups() {
        activeCount = 0;
        int total = 0;
        int[] groups = StageConfig.tileGroups[JourneyCanvas.level];

        for (int g = 0; g < groups.length; g += 4) {
            // A group covers its tiles from first to last inclusive, so a group with bounds 3 and
            // 5 adds 3 tiles.
            total += (groups[(g + 1)] - groups[g] + 1);
            activeCount++;
        }

        if (activeCount == 0) {
            return;
        }

        int[] members = new int[total];
        int n = 0;

        for (int g = 0; g < groups.length; g += 4) {
            for (int x = groups[g]; x <= groups[(g + 1)]; x++) {
                members[(n++)] = x;
            }
        }

        // These arrays span every puzzleTiles entry and are allocated only on the first call. Later
        // levels reuse them.
        if (tileState == null) {
            tileState = new int[StageConfig.puzzleTiles.length];
            baseState = new int[StageConfig.puzzleTiles.length];
            solved = new boolean[StageConfig.puzzleTiles.length];
            tileSprites = new AnimationPlayer[StageConfig.puzzleTiles.length][StageConfig.tileFrames.length];
        }

        for (int k = 0; k < n; k++) {
            int cell = members[k];
            int[] cellData = StageConfig.puzzleTiles[cell];
            tileState[cell] = cellData[3];
            baseState[cell] = tileState[cell];
            solved[cell] = false;
            
            for (int slot = 0; slot < StageConfig.tileFrames.length; slot++) {
                // Each tile gets its own player for every tileFrames entry, so tiles animate
                // independently. loop is cleared on each player, and update waits for finished
                // before it takes the next step.
                tileSprites[cell][slot] = JourneyCanvas.resources.getFrame(StageConfig.tileFrames[slot]);
                tileSprites[cell][slot].loop = false;

            }

            // cellData[0] and cellData[1] are the tile's x and y, which matches the objectGrid[y *
            // width + x] lookup in update. When addObject returns a negative value, replaceObject
            // is called with the same arguments.
            if (host.camera.addObject(cellData[0], cellData[1], StageConfig.tileFrames[tileState[cell]], false, true) < 0) {
                host.camera.replaceObject(cellData[0], cellData[1], StageConfig.tileFrames[tileState[cell]], false, true);
            }
        }

        // The per-group arrays are reallocated when a level has more groups than they hold.
        if (hitCounts == null || hitCounts.length < activeCount) {
            hitCounts = new int[activeCount];
            completed = new boolean[activeCount];
            cooldowns = new int[activeCount];
        }

        for (int k = 0; k < activeCount; k++) {
            hitCounts[k] = 0;
            completed[k] = false;
            cooldowns[k] = 0;
        }

        activeGroup = -1;
    }
    
    public static void handleEvent(Event message) {
        // Only the low 22 bits of the code choose the branch.
        int type = message.code & 0x3FFFFF;
        
        // A part of 0x0383 raises tile 2 by 3, a part of 0x0102 lowers tile 0 by 2, and a part
        // with a zero high byte is skipped.
        if (type == 2097152 || type == 65536) {
            if (activeCount == 0) {
                return;
            }
            
            int target = message.arg1;
            int value = message.arg2;
            // Four packed steps: high byte is tile index + 1, low byte is the step (bit 7 set = positive)
            int[] parts = new int[] {
                target >>> 16,
                target & 0xFFFF,
                value >>> 16,
                value & 0xFFFF
            };
            
            int lastTouched = -1;
            for (int k = 0; k < parts.length; k++) {
                int idx = (parts[k] >> 8) & 0xFF;
                if (idx != 0) {
                    --idx;
                    int raw = parts[k] & 0xFF;
                    int delta = ((raw & 0x80) == 0) ? -raw : (raw & 0x7F);
                    int next = tileState[idx] + delta;
                    
                    // The clamp keeps tileState within 0..3, so it stays a valid sequence index: a
                    // tile at 2 that gets +3 ends at 3.
                    if (next < 0){
                        next = 0;
                    } else if (next >= 4) {
                        next = 3;
                    }
                    
                    tileState[idx] = next;
                    // Only the last part that is not empty decides which group gets the hit below.
                    lastTouched = idx;
                }
            }
            
            int[] groups = StageConfig.tileGroups[JourneyCanvas.level];
            int groupIndex = -1;
            
            // The hit goes to the group whose first-to-last range contains lastTouched.
            for (int pos = 0; pos < groups.length; pos += 4) {
                if (lastTouched < groups[pos] || lastTouched > groups[(pos + 1)]) {
                    continue;
                }
                groupIndex = pos / 4;
                break;
            }
            
            hitCounts[groupIndex]++;
            activeGroup = groupIndex;
            // update stops this shake once all of the group's tiles have settled.
            host.camera.startShake(-1, 1, 2);
        } else if (type == 524288) {
            // These branches expect an entity whose nameIndex equals message.arg1. findByKey
            // returns null otherwise.
            GameObject sprite = SpriteRegistry.findByKey(message.arg1);
            // message.arg2 picks the frameSets entry, and loadAnimations then runs on the new
            // indices.
            sprite.frameIndices = StageConfig.frameSets[message.arg2];
            
            sprite.loadAnimations();
        } else if (type == 262144) {
            GameObject sprite = SpriteRegistry.findByKey(message.arg1);
            sprite.flags = StageConfig.flagSets[message.arg2];
        } else if (type == 131072) {
            GameObject sprite = SpriteRegistry.findByKey(message.arg1);
            sprite.actions = new int[1];
            sprite.actions[0] = message.arg2;
        }
    }
    
    public static void resetTimers() {
        pulseCount = 0;
        tickCount = 0;
        // tickCount is cleared as well, so the level 12 countdown starts over.
        tickLimit = 200;
    }
    
    public static void update() {
        int width = host.worldState.tileMap.width;
        if (activeCount > 0) {
            int[] groups = StageConfig.tileGroups[JourneyCanvas.level];

            for (int g = 0; g < groups.length; g += 4) {
                int group = g / 4;
                int first = groups[g];
                int last = groups[(g + 1)];
                int doneCount = 0;

                // The cooldown drops on every update. After it is set to 20, the group is skipped
                // for 19 updates, and on the 20th the cooldown reaches 0, which zeroes every tile
                // target and the hit count. After that the value goes negative and neither branch
                // fires. baseState is left unchanged, so the animations then step back down toward
                // 0.
                cooldowns[group]--;
                if (cooldowns[group] > 0) {
                    continue;
                }

                if (cooldowns[group] == 0) {
                    for (int tile = first; tile <= last; tile++) {
                        tileState[tile] = 0;
                    }
                    hitCounts[group] = 0;
                }

                // A completed group only swaps each tile from the finished completing animation to
                // the looping one.
                if (completed[group]) {
                    for (int tile = first; tile <= last; tile++) {
                        short cellIndex = MapRenderer.objectGrid[StageConfig.puzzleTiles[tile][1] * width + StageConfig.puzzleTiles[tile][0]];
                        if (MapRenderer.objectSprites[cellIndex].finished && MapRenderer.objectSprites[cellIndex] == tileSprites[tile][lastButOne]) {
                            MapRenderer.objectSprites[cellIndex] = tileSprites[tile][lastIndex];
                            MapRenderer.objectSprites[cellIndex].setFrame(0);
                            MapRenderer.objectSprites[cellIndex].loop = true;

                        }
                    }
                } else {
                    for (int tile = first; tile <= last; tile++) {
                        short cellIndex = MapRenderer.objectGrid[StageConfig.puzzleTiles[tile][1] * width + StageConfig.puzzleTiles[tile][0]];
                        // diff is how far the shown animation lags behind the target, and its sign
                        // gives the direction.
                        int diff = tileState[tile] - baseState[tile];

                        if (MapRenderer.objectSprites[cellIndex].finished) {
                            if (diff == 0) {
                                // puzzleTiles[tile][2] is the target state that counts as solved.
                                if (tileState[tile] == StageConfig.puzzleTiles[tile][2]) {
                                    solved[tile] = true;
                                    MapRenderer.objectSprites[cellIndex] = tileSprites[tile][lastButTwo];
                                    MapRenderer.objectSprites[cellIndex].setFrame(0);
                                    MapRenderer.objectSprites[cellIndex].finished = false;
                                } else {
                                    solved[tile] = false;
                                }
                                doneCount++;
                            } else {
                                // Sequence k is the move into state k. Going up plays sequence
                                // base + 1 forward, and going down plays sequence base backward.
                                // From base 1 to target 3 this plays 2 and then 3 forward; from 3
                                // down to 1 it plays 3 and then 2 backward.
                                int step = baseState[tile];
                                if (diff > 0) {
                                    step++;
                                    MapRenderer.objectSprites[cellIndex] = tileSprites[tile][step];
                                    MapRenderer.objectSprites[cellIndex].forward = true;
                                } else {
                                    MapRenderer.objectSprites[cellIndex] = tileSprites[tile][step];
                                    MapRenderer.objectSprites[cellIndex].forward = false;
                                    step--;
                                }
                                MapRenderer.objectSprites[cellIndex].finished = false;
                                baseState[tile] = step;
                            }
                        } else if (MapRenderer.objectSprites[cellIndex] == tileSprites[tile][lastButTwo]) {
                            doneCount++;
                        }
                    }

                    int count = last - first + 1;
                    // A group is judged only when every one of its tiles has settled in this pass.
                    if (doneCount == count) {
                        if (group == activeGroup) {
                            host.camera.stopShake();
                            activeGroup = -1;
                        }

                        int solvedCount = 0;
                        for (int tile = first; tile <= last; tile++) {
                            if (solved[tile]) {
                                solvedCount++;
                            }
                        }

                        // When every tile is solved, all of them switch to the completing
                        // animation and the group is marked completed. Otherwise, once hits reach
                        // the group's limit in groups[g + 2], a cooldown of 20 starts.
                        if (solvedCount == count) {
                            for (int tile = first; tile <= last; tile++) {
                                short cellIndex = MapRenderer.objectGrid[StageConfig.puzzleTiles[tile][1] * width + StageConfig.puzzleTiles[tile][0]];
                                MapRenderer.objectSprites[cellIndex] = tileSprites[tile][lastButOne];
                                MapRenderer.objectSprites[cellIndex].setFrame(0);
                                MapRenderer.objectSprites[cellIndex].finished = false;
                            }

                            completed[group] = true;
                        } else if (hitCounts[group] >= groups[g + 2]) {
                            cooldowns[group] = 20;
                        }
                    }
                }
            }
        }

        // On level 12, every tickLimit (200) updates there is a shake and pulseCount rises.
        // pulseRemovals holds triples of x, y and pulse number. On a matching pulse, the map
        // object at x, y is removed and flag 0x400000 is cleared on the first entity there that
        // has flag 0x800.
        if (JourneyCanvas.level == 12) {
            // tickCount is checked before it is raised, so after resetTimers the first pulse comes
            // on the 201st update and later ones every 200 updates.
            if (tickCount >= tickLimit) {
                host.camera.startShake(30, 10, 10);
                pulseCount++;

                for (int g = 0; g < StageConfig.pulseRemovals.length; g += 3) {
                    if (pulseCount == StageConfig.pulseRemovals[(g + 2)]) {
                        int x = StageConfig.pulseRemovals[g];
                        int y = StageConfig.pulseRemovals[(g + 1)];
                        host.camera.removeObject(x, y);

                        // The entity ids at a tile form a chain through nextInCell, ended by id 0.
                        for (int id = host.worldState.tileMap.firstObjectAt(x, y); id != 0; id = host.worldState.tileMap.nextInCell[id]) {
                            GameObject sprite = SpriteRegistry.get(id);

                            if (sprite == null || (sprite.flags & 0x800) == 0) {
                                continue;
                            }

                            sprite.flags &= ~0x400000;
                            // The break limits the flag change to the first matching entity in the
                            // chain.
                            break;

                        }
                    }
                }

                tickCount = 0;
                tickLimit = 200;
            }
            tickCount++;
        }
    }
}
