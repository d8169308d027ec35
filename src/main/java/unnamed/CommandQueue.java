/*
 * Runs two scripted sequences built from packed ints. The primary queue issues unit moves, centres
 * the MapView, waits, changes the selected unit and posts GameEvents. The aux queue waits and
 * rewrites map sprites and tile flags. Each add method appends one int (addSetTile appends two),
 * with the opcode in bits 24–30; bit 31 joins a command to the previous command's batch. Each call
 * of run or runAux executes the current batch and moves on only after every command in it has
 * completed. allocate must come first, setSink and setContext must be non-null, and clear or
 * resetAux empties a queue before it is rebuilt.
 */
package unnamed;

public final class CommandQueue {

    private boolean[][] cmdDone;          // primary command queue ([cmdCount][executed, completed])
    private int[] cmds;                   // primary queued commands (packed high byte=opcode, low bytes=args)
    private int cmdCount;                 // number of primary commands
    private int cmdPos;                   // current primary command index
    /**
     * Raised by the centring (0x02) and snap (0x0C) commands; cleared by opcode 0x04 and when the
     * primary queue finishes.
     */
    private boolean needsRedraw;
    /**
     * Loaded on a pause's first step and decremented on each later step.
     */
    private int repeatCount;              // loop/repeat counter
    /**
     * Starts true so run does nothing until clear arms the queue; set again when the last command
     * completes, and by release.
     */
    private boolean finished = true;
    /**
     * run and runAux return at once while this or context is null.
     */
    private MapView sink;
    private GameEngine context;

    private boolean[][] auxDone;          // secondary command queue ([auxCount][executed, completed])
    private int[] auxCmds;                // secondary command queue (32-bit packed commands)
    private int auxCount;                 // number of secondary commands
    private int auxPos;                   // current secondary command index
    private int auxRepeat;                // secondary loop/repeat counter
    /**
     * Set by resume or by primary opcode 0x0B; cleared when the last aux command completes, when
     * the aux queue is empty, and by resetAux and release.
     */
    private boolean auxRunning;
    /**
     * The single shared instance; the constructor is private.
     */
    public static CommandQueue instance = new CommandQueue();

    private CommandQueue() { 
        
    }

    /**
     * Fixes each queue at 100 ints; between resets the adds must stay within that, counting two
     * for each addSetTile.
     */
    public final void allocate() {
        cmdDone = new boolean[100][2];
        cmds = new int[100];
        auxDone = new boolean[100][2];
        auxCmds = new int[100];
    }

    /**
     * Afterwards finished is true and auxRunning is false, so run and runAux return at once;
     * allocate is needed before queuing again.
     */
    public final void release() {
        if (cmdDone != null) {
            for (int i = 0; i < cmdDone.length; i++) {
                cmdDone[i] = null;
                auxDone[i] = null;
            }
            cmdDone = null;
            auxDone = null;
        }
        cmds = null;
        auxRunning = false;
        finished = true;
    }

    public final void setSink(MapView mapView) {
        this.sink = mapView;
    }

    public final void setContext(GameEngine gameEngine) {
        this.context = gameEngine;
    }

    /**
     * Packs one byte per field, so every argument must be 0–255. spriteKey 3 walking to tile (10,
     * 20) gives 0x01030A14, or 0x81030A14 when joined to the previous batch.
     */
    public final void addWalkTo(int spriteKey, int tileX, int tileY, boolean joinPrevious) {
        if (joinPrevious) {
            cmds[cmdCount] = 0x81000000 | spriteKey << 16 | tileX << 8 | tileY;
        } else {
            cmds[cmdCount] = 0x01000000 | spriteKey << 16 | tileX << 8 | tileY;
        }
        cmdCount++;
    }

    /**
     * speed sits in bits 16–23. run multiplies the tile coordinates by 8 before calling centerOn,
     * so tile (5, 2) becomes (40, 16), with speed used for both axes.
     */
    public final void addCenterOn(int speed, int tileX, int tileY, boolean joinPrevious) {
        if (joinPrevious) {
            cmds[cmdCount] = 0x82000000 | speed << 16 | tileX << 8 | tileY;
        } else {
            cmds[cmdCount] = 0x02000000 | speed << 16 | tileX << 8 | tileY;
        }
        cmdCount++;
    }

    /**
     * There is no join form, so a pause always begins a new batch; count must fit in 0–255.
     */
    public final void addPause(int count) {
        cmds[cmdCount] = 0x03000000 | count << 16;
        cmdCount++;
    }

    /**
     * Stores sign and magnitude as separate bytes, because a negative int would spill into the
     * upper fields: -2 becomes sign 1, value 2, and run rebuilds -2.
     */
    public final void addSetDirection(int spriteKey, int direction, boolean joinPrevious) {
        int sign = 0;
        int val = direction;
        if (val < 0) {
             sign = 1;
             val = -val;
        }

        if (joinPrevious) {
            cmds[cmdCount] = 0x85000000 | spriteKey << 16 | sign << 8 | val;
        } else {
             cmds[cmdCount] = 0x05000000 | spriteKey << 16 | sign << 8 | val;
        }
        cmdCount++;
    }

    /**
     * run moves bit 0 of flags from ObjectTable.selectedUnit to the unit with this key, then holds
     * the batch until the sink reports it is at its target.
     */
    public final void addSelectSprite(int spriteKey) {
        cmds[cmdCount] = 0x06000000 | spriteKey << 16;
        cmdCount++;
    }

    public final void addClearRedraw() {
        cmds[cmdCount] = 0x04000000;
        cmdCount++;
    }

    /**
     * The index fills the low 24 bits, which run reads back whole.
     */
    public final void addDialog(int stringIndex) {
        cmds[cmdCount] = 0x07000000 | stringIndex;
        cmdCount++;
    }

    public final void addPlaceActor(int spriteKey, int tileX, int tileY, boolean joinPrevious) {
        if (joinPrevious) {
            cmds[cmdCount] = 0x88000000 | spriteKey << 16 | tileX << 8 | tileY;
        } else {
            cmds[cmdCount] = 0x08000000 | spriteKey << 16 | tileX << 8 | tileY;
        }
        cmdCount++;
    }

    public final void addLevelCleared() {
        cmds[cmdCount] = 0x09000000;
        cmdCount++;
    }

    /**
     * run reads only the low byte of id.
     */
    public final void addRenderFlag(int id, boolean joinPrevious) {
        if (joinPrevious) {
             cmds[cmdCount] = 0x8A000000 | id;
        } else {
             cmds[cmdCount] = 0x0A000000 | id;
        }
        cmdCount++;
    }

    public final void addSnapTo(int tileX, int tileY) {
        cmds[cmdCount] = 0x0C000000 | tileX << 8 | tileY;
        cmdCount++;
    }

    /**
     * run posts time as the event's first value and shakeX << 16 | shakeY as its second.
     */
    public final void addShake(int time, int shakeX, int shakeY) {
        cmds[cmdCount] = 0x0D000000 | time << 16 | shakeX << 8 | shakeY;
        cmdCount++;
    }

    /**
     * When run reaches this command it sets auxRunning, so runAux begins executing the aux queue
     * from auxPos.
     */
    public final void addStartAuxQueue() {
        cmds[cmdCount] = 0x0B000000;
        cmdCount++;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isRedrawPending() {
        return needsRedraw;
    }

    /**
     * Resets only the first cmdCount flag pairs; the rest are already false, since run marks no
     * index at or past cmdCount. Setting finished to false arms run, which still does nothing
     * until a command is added.
     */
    public final void clear() {
        for (int i = 0; i < cmdCount; i++) {
             cmdDone[i][0] = false;
             cmdDone[i][1] = false;
        }
        cmdCount = 0;
        repeatCount = 0;
        finished = false;
        cmdPos = 0;
    }

    /**
     * Runs the main command queue - executes the current batch
     * (the following commands run in the same step while bit 31 is set on them)
     */
    public final void run() {
        if (finished || sink == null || context == null) {
            return;
        }

        if (cmdCount <= 0) {
            return;
        }

        boolean batchComplete = true;
        // The batch starts at cmdPos. Completed members are skipped without affecting
        // batchComplete, so a partly finished batch retries only its unfinished commands.
        int startIdx = cmdPos;

        do {
            if (cmdDone[startIdx][1]) {
                // Command already done, advance
                startIdx++;
            } else {
                // The 0x7F mask drops the join bit, which the arithmetic shift would otherwise
                // spread into the opcode.
                int opcode = cmds[startIdx] >> 24 & 0x7F;
                switch (opcode) {
                    case 0x01: {
                        // Issue move command to entity.
                        int targetX = cmds[startIdx] >> 8 & 0xFF;
                        int targetY = cmds[startIdx] & 0xFF;
                        int entityId = cmds[startIdx] >> 16 & 0xFF;
                        Unit entity;
                        // A missing unit completes the walk at once. This case ignores the
                        // executed flag, so every step queues another action toward the target
                        // until the unit stands on the tile with both offsets at 4.
                        if ((entity = ObjectTable.findByKey(entityId)) == null) {
                            cmdDone[startIdx][1] = true;
                        } else if (entity.tileX == targetX && entity.tileY == targetY) {
                            if (entity.offsetX == 4 && entity.offsetY == 4) {
                                cmdDone[startIdx][1] = true;
                            }
                        } else {
                            GameEngine.queueAction(entity, entity.compareDirection(targetX, targetY));
                        }
                        break;
                    }
                    case 2: {
                        // Focus camera command.
                        if (!cmdDone[startIdx][0]) {
                            // Runs on the first step only. Later steps poll isAtTarget, so this
                            // command needs at least two steps.
                            int centerX = (cmds[startIdx] >> 8 & 0xFF) << 3;
                            int centerY = (cmds[startIdx] & 0xFF) << 3;
                            int speed = cmds[startIdx] >> 16 & 0xFF;
                            sink.centerOn(centerX, centerY, speed, speed);
                            needsRedraw = true;
                        } else if (sink.isAtTarget()) {
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x03: {
                        // Wait a number of ticks.
                        if (!cmdDone[startIdx][0]) {
                            // Count 3 is loaded, then becomes 2, 1 and 0 on the next steps,
                            // completing on the fourth; counts 0 and 1 both complete on the second
                            // step.
                            repeatCount = cmds[startIdx] >> 16 & 0xFF;
                        } else if (--repeatCount < 1) {
                             cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x04: {
                        // Clear redraw flag.
                        if (!cmdDone[startIdx][0]) {
                            needsRedraw = false;
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x05: {
                        // Set the signed direction value of an entity.
                        if (!cmdDone[startIdx][0]) {
                            int entityId = cmds[startIdx] >> 16 & 0xFF;
                            Unit entity;
                            // A missing unit still marks the command complete.
                            if ((entity = ObjectTable.findByKey(entityId)) != null) {
                                int dirVal = cmds[startIdx] & 0xFF;
                                int sign = cmds[startIdx] >> 8 & 0xFF;
                                // A nonzero sign byte restores the negative direction packed by
                                // addSetDirection.
                                if (sign != 0) dirVal = -dirVal;

                                entity.facingDirection = (byte)dirVal;
                            }
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x06: {
                        // Move the selection flag to another object.
                        if (!cmdDone[startIdx][0]) {
                            Unit obj;
                            // If no unit has this key, the selection is left unchanged, but the
                            // command still waits on isAtTarget.
                            if ((obj = ObjectTable.findByKey(cmds[startIdx] >> 16 & 0xFF)) != null) {
                                // Deselect current
                                ObjectTable.selectedUnit.flags &= ~1;
                                // Select new
                                obj.flags |= 1;
                                ObjectTable.selectedUnit = obj;
                            }
                        } else if (sink.isAtTarget()) {
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x07: {
                        // Enqueue call event.
                        if (!cmdDone[startIdx][0]) {
                            int id = cmds[startIdx] & 0xFFFFFF;
                            EventQueue.enqueue(new GameEvent(0x08020000, 0, id, 0));
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x08: {
                        // Enqueue sprite event.
                        if (!cmdDone[startIdx][0]) {
                            int spriteId = cmds[startIdx] >> 16 & 0xFF;
                            int col = cmds[startIdx] >> 8 & 0xFF;
                            int row = cmds[startIdx] & 0xFF;
                            // Column and row are re-packed as col << 16 | row; (10, 20) gives
                            // 0x000A0014.
                            int param = col << 16 | row;
                            EventQueue.enqueue(new GameEvent(0x80100000, spriteId, 0, param));
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x09: {
                        // Enqueue flush event.
                        if (!cmdDone[startIdx][0]) {
                            EventQueue.enqueue(new GameEvent(0x01008000, 0, 0, 0));
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x0A: {
                        // Enqueue toggle event.
                        if (!cmdDone[startIdx][0]) {
                            int spriteId = cmds[startIdx] & 0xFF;
                            EventQueue.enqueue(new GameEvent(0x04100000, spriteId, 0, 0));
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x0B: {
                        // Start the aux queue.
                        auxRunning = true;
                        cmdDone[startIdx][1] = true;
                        break;
                    }
                    case 0x0C: {
                        // Enqueue pair event and request redraw.
                        if (!cmdDone[startIdx][0]) {
                            int col = cmds[startIdx] >> 8 & 0xFF;
                            int row = cmds[startIdx] & 0xFF;
                            int param = col << 16 | row;
                            EventQueue.enqueue(new GameEvent(0x08080000, param, 0, 0));
                            needsRedraw = true;
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                    case 0x0D: {
                        // Enqueue triple event.
                        if (!cmdDone[startIdx][0]) {
                            int event = cmds[startIdx] >> 16 & 0xFF;
                            int value1 = cmds[startIdx] >> 8 & 0xFF;
                            int value2 = cmds[startIdx] & 0xFF;
                            EventQueue.enqueue(new GameEvent(0x08010000, event, value2 | value1 << 16, 0));
                            cmdDone[startIdx][1] = true;
                        }
                        break;
                    }
                }
                // Marking the command executed after the switch sends later steps into each case's
                // polling branch. An opcode with no case is marked executed but never completed,
                // so the queue stays on that batch.
                cmdDone[startIdx][0] = true;
                batchComplete &= cmdDone[startIdx][1];
                startIdx++;
            }
        } while (startIdx < cmdCount && (cmds[startIdx] & 0x80000000) != 0);

        // finished depends only on the last command, so the script ends when its final batch
        // completes; otherwise cmdPos moves to the first command after this batch. An incomplete
        // batch leaves cmdPos unchanged and is retried on the next call.
        if (batchComplete) {
            if ((cmdDone[cmdCount - 1][1])) {
                finished = true;
                needsRedraw = false;
            } else {
                cmdPos = startIdx;
            }
        }
    }

    /**
     * frames fills the low 24 bits and counts down as run's pause does.
     */
    public final void addDelay(int frames) {
        auxCmds[auxCount] = 0x01000000 | frames;
        auxCount++;
    }

    /**
     * Appends a header int (x in bits 16–23, y in bits 8–15) and an unjoined data int holding
     * spriteId << 16, 0x100 for flip and 1 for hasWall. Sprite 7, flipped with no wall at (3, 2),
     * gives 0x02030200 and then 0x00070100.
     */
    public final void addSetTile(int x, int y, int spriteId, boolean flip, boolean hasWall, boolean joinPrevious) {
        if (joinPrevious) {
             auxCmds[auxCount] = 0x82000000 | x << 16 | y << 8;
        } else {
             auxCmds[auxCount] = 0x02000000 | x << 16 | y << 8;
        }
        auxCount++;
        int val = 0;
        if (flip) val |= 0x100;
        if (hasWall) val |= 1;
        auxCmds[auxCount] = spriteId << 16 | val;
        auxCount++;
    }

    /**
     * tileValue fills the low byte, of which runAux keeps only the low six bits.
     */
    public final void addTileData(int x, int y, int tileValue, boolean joinPrevious) {
        if (joinPrevious) {
            auxCmds[auxCount] = 0x83000000 | x << 16 | y << 8 | tileValue;
        } else {
            auxCmds[auxCount] = 0x03000000 | x << 16 | y << 8 | tileValue;
        }
        auxCount++;
    }

    /**
     * Unlike clear this does not arm the queue; runAux waits for resume or for primary opcode
     * 0x0B.
     */
    public final void resetAux() {
        // Clear the aux queue.
        for (int i = 0; i < auxCount; i++) {
            auxDone[i][0] = false;
            auxDone[i][1] = false;
        }
        auxCount = 0;
        auxRepeat = 0;
        auxPos = 0;
        auxRunning = false;
    }

    /**
     * Continues from auxPos with the existing done-flags kept.
     */
    public final void resume() {
        auxRunning = true;
    }

    /**
     * Runs the aux command queue - executes the current batch
     * (the following commands run in the same step while bit 31 is set on them)
     */
    public final void runAux() {
         if (!auxRunning || sink == null || context == null) {
             return;
         }

         // An empty aux queue stops itself instead of staying armed.
         if (auxCount <= 0) {
             auxRunning = false;
             return;
         }

         boolean batchComplete = true;
         int startIdx = auxPos;

         do {
             if (auxDone[startIdx][1]) {
                 // Command already done, advance
                 startIdx++;
             } else {
                 int opcode = auxCmds[startIdx] >> 24 & 0x7F;
                 switch (opcode) {
                     case 0x01: {
                         // Wait state (loop counter)
                         if (!auxDone[startIdx][0]) {
                             auxRepeat = auxCmds[startIdx] & 0xFFFFFF;
                         } else if (--auxRepeat < 1) {
                             auxDone[startIdx][1] = true;
                         }
                         break;
                     }
                     case 0x02: {
                         // Map sprite command; its arguments continue in the next slot.
                         int x = auxCmds[startIdx] >>> 16 & 0xFF;
                         int y = auxCmds[startIdx] >>> 8 & 0xFF;
                         startIdx++;
                         // The high 16 bits give the sprite; addSetTile's flip bit (0x100) becomes
                         // flipX and its hasWall bit becomes animate.
                         int spriteOpcode = auxCmds[startIdx] >>> 16 & 0xFFFF;
                         boolean flipX = (auxCmds[startIdx] >>> 8 & 0xFF) != 0;
                         boolean animate = (auxCmds[startIdx] & 0xFF) != 0;

                         if (!auxDone[startIdx][0]) {
                             // Replace the sprite, or add it when nothing was replaced.
                             if (sink.replaceSprite(x, y, spriteOpcode, flipX, animate) < 0) {
                                 sink.addSprite(x, y, spriteOpcode, flipX, animate);
                             }
                         } else {
                             // Later steps look up the sprite at y * width + x, so (3, 2) on a
                             // 20-wide map is index 43, and complete once that image is solid or
                             // blocking.
                             int index = MapView.spriteIndex[y * context.map.width + x];
                             if (MapView.spriteImages[index].solid ||
                                 MapView.spriteImages[index].blocking) {
                                 auxDone[startIdx][1] = true;
                             }
                         }
                         break;
                     }
                     case 0x03: {
                         // Set tile value at (x, y).
                         int x = auxCmds[startIdx] >>> 16 & 0xFF;
                         int y = auxCmds[startIdx] >>> 8 & 0xFF;
                         int val = auxCmds[startIdx] & 0xFF;
                         TileMap map = context.map;
                         // The sign extension from the byte cast is removed by the 0x3F mask
                         // below.
                         int tileVal = (byte) val;

                         // Out-of-range coordinates skip the write but still complete the command.
                         if (x >= 0 && x < map.width && y >= 0 && y < map.height) {
                             // Keeps the top two flag bits and replaces the low six: flags 0xC5
                             // with value 0x12 become 0xD2, and the next line copies that byte
                             // into the top byte of tiles.
                             map.tileFlags[y][x] = (byte) ((map.tileFlags[y][x] & 0xC0) | (tileVal & 0x3F));
                             map.tiles[y][x] = (map.tiles[y][x] & 0x00FFFFFF) | ((map.tileFlags[y][x] << 24));

                             // Follows the unit chain from the tile's value through chainNext
                             // until 0, applying each unit's flags to the tile again after the
                             // rewrite.
                             for (int i = map.getTileValue(x, y); i != 0; i = map.chainNext[i]) {
                                 Unit unit = ObjectTable.get(i);
                                 map.applyObjectFlags(x, y, unit.flags);
                             }
                         }
                         auxDone[startIdx][1] = true;
                         break;
                     }
                 }
                 auxDone[startIdx][0] = true;
                 batchComplete &= auxDone[startIdx][1];
                 startIdx++;
             }
         } while (startIdx < auxCount && (auxCmds[startIdx] & 0x80000000) != 0);

        // Same batch rule as run, except that completing the last command stops the aux queue
        // instead of setting finished.
        if (batchComplete) {
            if ((auxDone[auxCount - 1][1])) {
                auxRunning = false;
            } else {
                auxPos = startIdx;
            }
        }
    }

    /**
     * True whenever the aux queue is not running, including before it has ever been started.
     */
    public final boolean isDone() {
        if (!auxRunning) {
            return true;
        }
        return false;
    }
}
