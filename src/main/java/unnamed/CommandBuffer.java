/*
 * Runs two frame-stepped command queues: a script queue of actor, camera and event commands, and a
 * map queue that edits tiles and map objects. Each command is a packed int (set-tile uses two)
 * whose top byte is the opcode. Bit 0x80 of that byte joins the command to the one before it. Each
 * execute call runs one batch, which is the command at the read index plus every joined one after
 * it, and repeats that batch until all of it finishes. allocate, setCamera and setWorld must come
 * first. clear arms the script queue; start, or script opcode 11, arms the map queue.
 */
package unnamed;

public final class CommandBuffer {
    /**
     * Per script slot, [0] is set after the command's first visit and [1] once it has finished;
     * allocate creates 100 slots.
     */
    private boolean[][] doneFlags;
    /**
     * Packed script commands; execute reads the opcode from bits 24-30 and the join flag from bit
     * 31.
     */
    private int[] commands;
    private int commandCount;
    /**
     * Index of the first command of the current batch; it moves forward only when a whole batch
     * has finished.
     */
    private int readIndex;
    /**
     * Set by the camera-centre and snap commands, and cleared by opcode 4 or when the last command
     * finishes.
     */
    private boolean waiting;
    /**
     * Countdown for the pause command; a single counter serves the whole script queue.
     */
    private int repeatCount;
    /**
     * While true, execute does nothing. It starts true, reset and finishing the last command set
     * it again, and only clear sets it false.
     */
    private boolean idle = true;
    private MapRenderer camera;
    private UnitController world;
    private boolean[][] mapDoneFlags;
    private int[] mapCommands;
    private int mapCommandCount;
    private int mapReadIndex;
    private int mapRepeat;
    private boolean mapRunning;
    /**
     * The only instance; the private constructor allows no others.
     */
    public static CommandBuffer instance = new CommandBuffer();

    private CommandBuffer() {
    }

    public final void allocate() {
        // Each queue holds 100 words. The add methods do no bounds check, so the 101st word throws
        // ArrayIndexOutOfBoundsException.
        this.doneFlags = new boolean[100][2];
        this.commands = new int[100];
        this.mapDoneFlags = new boolean[100][2];
        this.mapCommands = new int[100];
    }

    /**
     * Drops the script arrays and sets both queues to not running; allocate must run again before
     * commands are added.
     */
    public final void reset() {
        if (this.doneFlags != null) {
            for (int i = 0; i < this.doneFlags.length; i++) {
                this.doneFlags[i] = null;
                this.mapDoneFlags[i] = null;
            }
            this.doneFlags = null;
            this.mapDoneFlags = null;
        }
        this.commands = null;
        this.mapRunning = false;
        this.idle = true;
    }

    public final void setCamera(MapRenderer camera) {
        this.camera = camera;
    }

    public final void setWorld(UnitController world) {
        this.world = world;
    }

    // ==================== Script command opcodes ====================

    public final void addWalkTo(int spriteKey, int tileX, int tileY, boolean joinPrevious) {
        // Packs opcode 1 (0x81 when joined), the sprite key in bits 16-23, tile x in bits 8-15 and
        // tile y in bits 0-7. A field wider than 8 bits spills into the next field. Example: key 3
        // at tile (5,9), unjoined, gives 0x01030509.
        if (joinPrevious) {
            this.commands[this.commandCount] = (0x81 << 24) | (spriteKey << 16) | (tileX << 8) | tileY;
        } else {
            this.commands[this.commandCount] = (0x01 << 24) | (spriteKey << 16) | (tileX << 8) | tileY;
        }
        this.commandCount++;
    }

    public final void addCenterOn(int speed, int tileX, int tileY, boolean joinPrevious) {
        // Uses the same layout as walk, with the speed in the sprite-key byte.
        if (joinPrevious) {
            this.commands[this.commandCount] = (0x82 << 24) | (speed << 16) | (tileX << 8) | tileY;
        } else {
            this.commands[this.commandCount] = (0x02 << 24) | (speed << 16) | (tileX << 8) | tileY;
        }
        this.commandCount++;
    }

    public final void addPause(int count) {
        // count must be 0-255, because a larger value spills into the opcode byte. Every add
        // method that has no joinPrevious parameter always starts a new batch.
        this.commands[this.commandCount] = (0x03 << 24) | (count << 16);
        this.commandCount++;
    }

    /**
     * A negative direction would set every high bit, so it is stored as its magnitude plus a
     * sign byte. Example: -2 becomes sign 1, value 2, and execute rebuilds -2.
     */
    public final void addSetDirection(int spriteKey, int direction, boolean joinPrevious) {
        int sign = 0;
        if (direction < 0) {
            sign = 1;
            direction = -direction;
        }
        if (joinPrevious) {
            this.commands[this.commandCount] = (0x85 << 24) | (spriteKey << 16) | (sign << 8) | direction;
        } else {
            this.commands[this.commandCount] = (0x05 << 24) | (spriteKey << 16) | (sign << 8) | direction;
        }
        this.commandCount++;
    }

    public final void addSelectSprite(int spriteKey) {
        this.commands[this.commandCount] = (0x06 << 24) | (spriteKey << 16);
        this.commandCount++;
    }

    public final void addClearWaiting() {
        this.commands[this.commandCount] = (0x04 << 24);
        this.commandCount++;
    }

    public final void addDialog(int stringIndex) {
        // stringIndex must fit in 24 bits; execute masks with 0xFFFFFF.
        this.commands[this.commandCount] = (0x07 << 24) | stringIndex;
        this.commandCount++;
    }

    public final void addPlaceActor(int spriteKey, int tileX, int tileY, boolean joinPrevious) {
        if (joinPrevious) {
            this.commands[this.commandCount] = (0x88 << 24) | (spriteKey << 16) | (tileX << 8) | tileY;
        } else {
            this.commands[this.commandCount] = (0x08 << 24) | (spriteKey << 16) | (tileX << 8) | tileY;
        }
        this.commandCount++;
    }

    public final void addLevelCleared() {
        this.commands[this.commandCount] = (0x09 << 24);
        this.commandCount++;
    }

    public final void addRenderFlag(int flag, boolean joinPrevious) {
        if (joinPrevious) {
            // flag is ORed in without a mask. execute keeps only its low byte, and a value above
            // 0xFFFFFF would change the opcode.
            this.commands[this.commandCount] = (0x8A << 24) | flag;
        } else {
            this.commands[this.commandCount] = (0x0A << 24) | flag;
        }
        this.commandCount++;
    }

    public final void addSnapTo(int tileX, int tileY) {
        this.commands[this.commandCount] = (0x0C << 24) | (tileX << 8) | tileY;
        this.commandCount++;
    }

    public final void addShake(int time, int shakeX, int shakeY) {
        this.commands[this.commandCount] = (0x0D << 24) | (time << 16) | (shakeX << 8) | shakeY;
        this.commandCount++;
    }

    public final void addStartMapQueue() {
        // When reached, this command arms the map queue and finishes at once. If the map queue is
        // still empty then, the next executeMap simply stops it.
        this.commands[this.commandCount] = (0x0B << 24);
        this.commandCount++;
    }

    public final boolean isIdle() {
        return this.idle;
    }

    public final boolean isWaiting() {
        return this.waiting;
    }

    public final void clear() {
        // Only the used slots' flags need resetting, because the add methods refill slots from 0
        // after this. waiting is left unchanged.
        for (int i = 0; i < this.commandCount; i++) {
            this.doneFlags[i][0] = false;
            this.doneFlags[i][1] = false;
        }
        this.commandCount = 0;
        this.repeatCount = 0;
        this.idle = false;
        this.readIndex = 0;
    }

    public final void execute() {
        if (this.idle || this.camera == null || this.world == null) {
            return;
        }
        // An armed but empty queue stays armed and does nothing until commands are added.
        if (this.commandCount <= 0) {
            return;
        }

        boolean allDone = true;
        int index = this.readIndex;

        // Each pass handles one slot. A finished slot is skipped, and continue in a do-while still
        // evaluates the join test, so the batch boundary is unchanged.
        do {
            if (this.doneFlags[index][1]) {
                index++;
                continue;
            }

            // Masking with 0x7F drops the join bit. An opcode with no case below is marked started
            // but never finished, so its batch repeats on every call.
            switch ((this.commands[index] >> 24) & 0x7F) {
                case 1:
                    // Walk: while the sprite is off the target tile, its direction is turned
                    // toward the tile on every call. Once the sprite is on the tile, the command
                    // finishes when both offsets equal 8. A key that matches no sprite finishes
                    // the command at once.
                    int destX = (this.commands[index] >> 8) & 0xFF;
                    int destY = this.commands[index] & 0xFF;
                    GameObject walker = SpriteRegistry.findByKey((this.commands[index] >> 16) & 0xFF);
                    if (walker == null) {
                        this.doneFlags[index][1] = true;
                    } else if (walker.tileX != destX || walker.tileY != destY) {
                        UnitController.setDirection(walker, walker.computeDirection(destX, destY));
                    } else if (walker.offsetX == 8 && walker.offsetY == 8) {
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 2:
                    if (!this.doneFlags[index][0]) {
                        // Converts tiles to pixels by shifting 4 bits, so tile (5,9) gives
                        // (80,144). The same speed is passed for both axes.
                        int targetX = ((this.commands[index] >> 8) & 0xFF) << 4;
                        int targetY = (this.commands[index] & 0xFF) << 4;
                        int speed = (this.commands[index] >> 16) & 0xFF;
                        this.camera.centerOn(targetX, targetY, speed, speed);
                        this.waiting = true;
                    } else if (this.camera.isAtTarget()) {
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 3:
                    // The first visit loads the count, and each later visit subtracts one and
                    // finishes the command once the count drops below 1. Example: count 3 goes 3,
                    // 2, 1, 0, finishing on the fourth call; count 0 finishes on the second call.
                    if (!this.doneFlags[index][0]) {
                        this.repeatCount = (this.commands[index] >> 16) & 0xFF;
                    } else {
                        this.repeatCount--;
                        if (this.repeatCount < 1) {
                            this.doneFlags[index][1] = true;
                        }
                    }
                    break;

                case 4:
                    if (!this.doneFlags[index][0]) {
                        this.waiting = false;
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 5:
                    if (!this.doneFlags[index][0]) {
                        GameObject sprite = SpriteRegistry.findByKey((this.commands[index] >> 16) & 0xFF);
                        if (sprite != null) {
                            int direction = this.commands[index] & 0xFF;
                            if (((this.commands[index] >> 8) & 0xFF) != 0) {
                                direction = -direction;
                            }
                            sprite.direction = (byte) direction;
                        }
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 6:
                    if (!this.doneFlags[index][0]) {
                        GameObject sprite = SpriteRegistry.findByKey((this.commands[index] >> 16) & 0xFF);
                        if (sprite != null) {
                            // Clears bit 0x01 on the current focus sprite, then sets it on the new
                            // sprite. A key that matches no sprite leaves the focus unchanged.
                            SpriteRegistry.focusSprite.flags &= ~0x01;
                            sprite.flags |= 0x01;
                            SpriteRegistry.focusSprite = sprite;
                        }
                    } else if (this.camera.isAtTarget()) {
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 7:
                    // Dialog, place-actor, level-cleared, render-flag and shake commands only
                    // enqueue an Event for ActionDispatcher and finish on their first visit.
                    if (!this.doneFlags[index][0]) {
                        int stringIndex = this.commands[index] & 0xFFFFFF;
                        ActionDispatcher.enqueue(new Event(134348800, 0, stringIndex, 0));
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 8:
                    if (!this.doneFlags[index][0]) {
                        int spriteKey = (this.commands[index] >> 16) & 0xFF;
                        int tileX = (this.commands[index] >> 8) & 0xFF;
                        int tileY = this.commands[index] & 0xFF;
                        ActionDispatcher.enqueue(new Event(-2146435072, spriteKey, 0, (tileX << 16) | tileY));
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 9:
                    if (!this.doneFlags[index][0]) {
                        ActionDispatcher.enqueue(new Event(16809984, 0, 0, 0));
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 10:
                    if (!this.doneFlags[index][0]) {
                        int renderFlag = this.commands[index] & 0xFF;
                        ActionDispatcher.enqueue(new Event(68157440, renderFlag, 0, 0));
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 11:
                    // Arms the map queue without waiting for it. executeMap runs that queue
                    // separately, and isMapDone reports when it ends.
                    this.mapRunning = true;
                    this.doneFlags[index][1] = true;
                    break;

                case 12:
                    if (!this.doneFlags[index][0]) {
                        int x = (this.commands[index] >> 8) & 0xFF;
                        int y = this.commands[index] & 0xFF;
                        ActionDispatcher.enqueue(new Event(134742016, (x << 16) | y, 0, 0));
                        // Finishes at once but leaves waiting set until opcode 4 runs or the queue
                        // goes idle.
                        this.waiting = true;
                        this.doneFlags[index][1] = true;
                    }
                    break;

                case 13:
                    if (!this.doneFlags[index][0]) {
                        int time = (this.commands[index] >> 16) & 0xFF;
                        int shakeX = (this.commands[index] >> 8) & 0xFF;
                        int shakeY = this.commands[index] & 0xFF;
                        ActionDispatcher.enqueue(new Event(134283264, time, (shakeX << 16) | shakeY, 0));
                        this.doneFlags[index][1] = true;
                    }
                    break;
            }

            // The flag is marked after the switch, so each case's [0] test is false only on its
            // first visit.
            this.doneFlags[index][0] = true;
            // allDone becomes false if any command handled in this batch is still unfinished.
            allDone = allDone & this.doneFlags[index][1];
            index++;

        } while (index < this.commandCount && (this.commands[index] & 0x80000000) != 0);

        // When the batch is done, the queue goes idle if the buffer's last command has finished;
        // otherwise the next batch starts at index. Example: for A, joined B, then C, readIndex
        // becomes 2 once A and B finish, and the queue goes idle once C finishes.
        if (allDone) {
            if (this.doneFlags[this.commandCount - 1][1]) {
                this.idle = true;
                this.waiting = false;
            } else {
                this.readIndex = index;
            }
        }
    }

    // ==================== Map command opcodes ====================

    public final void addDelay(int frames) {
        // The frame count fills the low 24 bits. Like pause, a delay of n finishes on the (n+1)th
        // executeMap call.
        this.mapCommands[this.mapCommandCount] = (0x01 << 24) | frames;
        this.mapCommandCount++;
    }

    /**
     * Writes two words. The header holds opcode 2 (0x82 when joined), tile x in bits 16-23 and
     * tile y in bits 8-15. The data word holds objectId in bits 16-31, 0x100 for flagFront and 1
     * for flagBack.
     */
    public final void addSetTile(int tileX, int tileY, int objectId, boolean flagFront, boolean flagBack, boolean joinPrevious) {
        if (joinPrevious) {
            this.mapCommands[this.mapCommandCount] = (0x82 << 24) | (tileX << 16) | (tileY << 8);
        } else {
            this.mapCommands[this.mapCommandCount] = (0x02 << 24) | (tileX << 16) | (tileY << 8);
        }
        this.mapCommandCount++;
        this.mapCommands[this.mapCommandCount] = (objectId << 16) | (flagFront ? 0x100 : 0) | (flagBack ? 1 : 0);
        this.mapCommandCount++;
    }

    /**
     * tileValue must fit in 8 bits or it spills into the y byte; execute keeps only its low 6
     * bits.
     */
    public final void addTileData(int tileX, int tileY, int tileValue, boolean joinPrevious) {
        if (joinPrevious) {
            this.mapCommands[this.mapCommandCount] = (0x83 << 24) | (tileX << 16) | (tileY << 8) | tileValue;
        } else {
            this.mapCommands[this.mapCommandCount] = (0x03 << 24) | (tileX << 16) | (tileY << 8) | tileValue;
        }
        this.mapCommandCount++;
    }

    /**
     * Empties and stops the map queue without arming it, so start or script opcode 11 is still
     * needed afterwards.
     */
    public final void resetMapQueue() {
        for (int i = 0; i < this.mapCommandCount; i++) {
            this.mapDoneFlags[i][0] = false;
            this.mapDoneFlags[i][1] = false;
        }
        this.mapCommandCount = 0;
        this.mapRepeat = 0;
        this.mapReadIndex = 0;
        this.mapRunning = false;
    }

    public final void start() {
        this.mapRunning = true;
    }

    public final void executeMap() {
        if (!this.mapRunning || this.camera == null || this.world == null) {
            return;
        }
        // An armed but empty map queue stops at once, so isMapDone becomes true.
        if (this.mapCommandCount <= 0) {
            this.mapRunning = false;
            return;
        }

        boolean allDone = true;
        int index = this.mapReadIndex;

        do {
            if (this.mapDoneFlags[index][1]) {
                index++;
                continue;
            }

            switch ((this.mapCommands[index] >> 24) & 0x7F) {
                case 1:
                    if (!this.mapDoneFlags[index][0]) {
                        this.mapRepeat = this.mapCommands[index] & 0xFFFFFF;
                    } else {
                        this.mapRepeat--;
                        if (this.mapRepeat < 1) {
                            this.mapDoneFlags[index][1] = true;
                        }
                    }
                    break;

                case 2:
                    int tileX = (this.mapCommands[index] >>> 16) & 0xFF;
                    int tileY = (this.mapCommands[index] >>> 8) & 0xFF;
                    // The second word of this command carries its state flags
                    index++;
                    // index now points at the data word, so the data word's flag pair tracks this
                    // command. The header's finished flag is never set, so the command is re-read
                    // each time its batch repeats.
                    int nextCmd = this.mapCommands[index];
                    int objectId = (nextCmd >>> 16) & 0xFFFF;
                    boolean flagFront = ((nextCmd >>> 8) & 0xFF) != 0;
                    boolean flagBack = (nextCmd & 0xFF) != 0;

                    // On the first visit, the object at the tile is replaced; if replaceObject
                    // returns a negative value, a new object is added instead.
                    if (!this.mapDoneFlags[index][0]) {
                        if (this.camera.replaceObject(tileX, tileY, objectId, flagFront, flagBack) < 0) {
                            this.camera.addObject(tileX, tileY, objectId, flagFront, flagBack);
                        }
                    } else {
                        // Row-major lookup. Example: width 20 and tile (3,2) give cell 43. The
                        // command stays unfinished while the cell's sprite has both finished and
                        // loop false.
                        int cell = MapRenderer.objectGrid[tileY * this.world.tileMap.width + tileX];
                        // The command stays unfinished while the cell's sprite is neither finished
                        // nor looping; a finished or looping sprite ends it.
                        if (!MapRenderer.objectSprites[cell].finished &&
                            !MapRenderer.objectSprites[cell].loop) {
                            break;
                        }
                        this.mapDoneFlags[index][1] = true;
                    }
                    break;

                case 3:
                    int posX = (this.mapCommands[index] >>> 16) & 0xFF;
                    int posY = (this.mapCommands[index] >>> 8) & 0xFF;
                    // Only the low 6 bits are used. They replace the low 6 bits of cellFlags, and
                    // the top 2 bits (0xC0) are kept. Example: flags 0xC5 with value 0x12 gives
                    // 0xD2.
                    byte tileValue = (byte) this.mapCommands[index];
                    TileMap map = this.world.tileMap;
                    // posX and posY come from masked bytes, so only the upper bounds can fail. An
                    // out-of-range tile is skipped, but the command still finishes.
                    if (posX >= 0 && posX < map.width && posY >= 0 && posY < map.height) {
                        map.cellFlags[posY][posX] &= 0xC0;
                        map.cellFlags[posY][posX] |= tileValue & 0x3F;
                        map.cells[posY][posX] &= 0xFFFFFF;
                        // The top byte of cells mirrors cellFlags.
                        map.cells[posY][posX] |= map.cellFlags[posY][posX] << 24;
                        // Walks the cell's object list, linked through nextInCell and ended by id
                        // 0, and reapplies each object's flags to the cell after the change.
                        for (int id = map.firstObjectAt(posX, posY); id != 0; id = map.nextInCell[id]) {
                            map.setFlags(posX, posY, SpriteRegistry.get(id).flags);
                        }
                    }
                    this.mapDoneFlags[index][1] = true;
                    break;
            }

            this.mapDoneFlags[index][0] = true;
            allDone = allDone & this.mapDoneFlags[index][1];
            index++;

        } while (index < this.mapCommandCount && (this.mapCommands[index] & 0x80000000) != 0);

        if (allDone) {
            // Follows the same end rule as execute. When the last command is a set-tile, the last
            // word is its data word, whose flags case 2 sets.
            if (this.mapDoneFlags[this.mapCommandCount - 1][1]) {
                this.mapRunning = false;
            } else {
                this.mapReadIndex = index;
            }
        }
    }

    /**
     * True both before the map queue is started and after it ends.
     */
    public final boolean isMapDone() {
        return !this.mapRunning;
    }
}
