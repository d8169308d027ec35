/*
 * Buffers game events in a shared static queue and, on each processQueue call, routes every
 * pending event by the flag bits in the top ten bits of its code. An event whose flag field is
 * exactly 0x02000000, 0x00800000 or 0x10000000 is first handed to entities through the
 * EventDispatcher. Each routing flag that is set then passes the event to its subsystem in a fixed
 * order: move controller, combat commands, unit mover, camera, StageController, JourneyCanvas and
 * the map transition reset. Handlers may call enqueue during processing, and those events run
 * later in the same pass because the loop rereads queueSize. The queue is static and so shared by
 * all instances, while each instance reaches the game only through the JourneyCanvas given to its
 * constructor.
 */
package unnamed;

/**
 * Queues game events and routes them to the game subsystems.
 *
 * The top ten bits of an event code hold the routing flags, the lower
 * 22 bits a subtype.  Each flag that is set forwards the event to one
 * subsystem (stage, combat, mover, camera, etc.).
 */
public final class ActionDispatcher
{
    /** Max pending events */
    private static final int MAX_EVENTS = 80;

    /**
     * Fixed backing array. Slots 0 to queueSize-1 hold pending events, and processQueue nulls each
     * slot once it has handled it, so no handled event stays referenced.
     */
    private static Event[] queue = new Event[MAX_EVENTS];
    /**
     * Number of pending events. enqueue never lets it pass MAX_EVENTS, and it returns to 0 only at
     * the end of processQueue.
     */
    private static int queueSize = 0;

    /**
     * Root used by the handlers to reach the world state, the camera and the engine state.
     */
    private JourneyCanvas game;

    public ActionDispatcher(JourneyCanvas gameRef)
    {
        game = gameRef;
    }

    /**
     * Process all queued events, then empty the queue.
     */
    public final void processQueue()
    {
        // The bound is read again on every pass, so an event enqueued by a handler below is
        // appended and handled before this call returns. Examples are the camera event of the
        // 0x100 combat branch and the mover contact of a failed hook. queueSize never exceeds
        // MAX_EVENTS and x rises each pass, so the loop runs at most MAX_EVENTS times.
        for (int x = 0; x < queueSize; ++x)
        {
            Event action = queue[x];
            // Only the tile walk sets or reads this flag; the other cases leave it false.
            boolean actionConsumed = false;

            // ---- Entity event matching ----
            // Hand the event to the entities picked by its type
            EventDispatcher dispatcher = game.gameState.worldState.eventDispatcher;
            // The switch compares the whole ten-bit flag field, so it matches only when exactly
            // one of these flags is set. An event that also carries, say, the camera flag skips
            // entity matching but still reaches the routing below.
            int eventType = action.code & 0xFFC00000; // top 10 bits
            switch (eventType)
            {
                // Here arg2 names the receiving entity. Through the fall-through, the 0x00800000
                // check below also runs, and for subtype 0x200000 it dispatches a second time, to
                // the entity named by arg1.
                case 0x02000000: // Single entity event, continues into the next case
                    ScriptCommands.baseY = action.arg1;
                    dispatcher.dispatch(action, eventType,
                            SpriteRegistry.get(action.arg2));

                // Only subtype 0x200000 is handled under this flag; other subtypes do nothing
                // during entity matching.
                case 0x00800000:
                    // Send to the entity with matching ID
                    if ((action.code & 0x3FFFFF) == 0x00200000)
                    {
                        GameObject target = SpriteRegistry.get(action.arg1);
                        if (target != null)
                        {
                            ScriptCommands.baseY = action.arg1;
                            dispatcher.dispatch(action, eventType, target);
                        }
                    }
                    break;

                case 0x10000000: // Tile event
                    ScriptCommands.baseY = action.arg1;
                    // The unsigned shift keeps X non-negative even when bit 31 of arg2 is set.
                    // Example: arg2 = 0x000A0003 gives regionX 10 and regionY 3.
                    int regionX = action.arg2 >>> 16;       // packed X/Y in data
                    int regionY = action.arg2 & 0xFFFF;
                    // firstObjectAt gives the id at the head of the tile's chain of entities.
                    GameObject unit = SpriteRegistry.get(
                            dispatcher.map.firstObjectAt(regionX, regionY));
                    // This walks a chain of entities. The next id is nextInCell indexed by the
                    // current entity's id. The walk stops at the first dispatch that returns
                    // true, or at a null entry.
                    while (unit != null && !actionConsumed)
                    {
                        // The next id is read only after the dispatch, so a handler that changes
                        // nextInCell for this unit changes where the walk goes next.
                        actionConsumed = dispatcher.dispatch(action, eventType, unit);
                        unit = SpriteRegistry.get(
                                dispatcher.map.nextInCell[unit.id]);
                    }
                    break;
            }

            // ---- Subsystem routing ----
            int flags = action.code & 0xFFC00000;

            // Stage events
            if ((flags & 0x80000000) != 0)
            {
                // Flag 0x80000000 hands the whole event to the move controller. Each flag check
                // below is independent, so one event can reach several subsystems, in the order
                // they are written here.
                game.gameState.worldState.moveController.handleMessage(action);
            }

            // Combat / command events
            if ((flags & 0x40000000) != 0)
            {
                // The attacker may be null. A null attacker skips the state handling below and
                // still runs the command, but only command kind 2 does anything without an
                // attacker.
                CombatSystem combat = game.gameState.worldState.combat;
                // For combat events, arg1 is the acting entity's id and arg2 is an index into
                // StageConfig.actions.
                GameObject attacker = SpriteRegistry.get(action.arg1);

                // The labelled block lets the branches for kind 8, flag 0x80 and flag 0x100 leave
                // before the command lookup. Only the last branch and a null attacker reach the
                // command.
                combatEvent:
                {
                    if (attacker != null)
                    {
                        // Kind 8 is set by the 0x80 and 0x100 branches below and by the AI tick
                        // for 0x80 units. Once it is set, further combat events for this entity
                        // stop here.
                        if (attacker.kind == 8)
                        {
                            // State 8: nothing more is done for this event
                            break combatEvent;
                        }
                        else if ((attacker.flags & 0x80) != 0)
                        {
                            // Flag 0x80 is the flag command kind 1 gives the entities it spawns.
                            // On each event the entity strikes its own tile. Only when attackAt
                            // returns true does it switch to kind 8 and have restorePosition
                            // called on it.
                            int originX = attacker.tileX;
                            int originY = attacker.tileY;
                            if (combat.attackAt(attacker, attacker.power, originX, originY, false))
                            {
                                attacker.kind = 8;
                                combat.map.restorePosition(attacker);
                            }
                            break combatEvent;
                        }
                        else if ((attacker.flags & 0x100) != 0)
                        {
                            // Flag 0x100 is the flag command kind 2 gives its spawned entities.
                            // This branch runs once per entity, because kind becomes 8 before any
                            // attack. The tiles hit form a cross around the origin, each taking
                            // attacker.power.
                            attacker.kind = 8;
                            int originX = attacker.tileX;
                            int originY = attacker.tileY;
                            int upRange = 0, rightRange = 0, leftRange = 0, downRange = 0;
                            // The own tile is attacked first. Then each arm reaches up to weight
                            // tiles and stops at the first tile that is not open.
                            combat.attackAt(attacker, attacker.power, originX, originY, true);
                            // A weight of 0 or less attacks only the own tile and reports all four
                            // ranges as 0.
                            if (attacker.weight > 0)
                            {
                                int j;
                                for (j = 1; j <= attacker.weight; ++j)
                                {
                                    if (!combat.isOpen(originX, originY - j)) break;
                                    combat.attackAt(attacker, attacker.power, originX, originY - j, true);
                                }
                                // After each loop, j is the number of the first blocked tile, or
                                // weight + 1 when the whole arm was open. For example, with weight
                                // 3 and the second tile up blocked, upRange = 2. With weight 0 all
                                // four values stay 0.
                                upRange = j;
                                for (j = 1; j <= attacker.weight; ++j)
                                {
                                    if (!combat.isOpen(originX + j, originY)) break;
                                    combat.attackAt(attacker, attacker.power, originX + j, originY, true);
                                }
                                rightRange = j;
                                for (j = 1; j <= attacker.weight; ++j)
                                {
                                    if (!combat.isOpen(originX, originY + j)) break;
                                    combat.attackAt(attacker, attacker.power, originX, originY + j, true);
                                }
                                downRange = j;
                                for (j = 1; j <= attacker.weight; ++j)
                                {
                                    if (!combat.isOpen(originX - j, originY)) break;
                                    combat.attackAt(attacker, attacker.power, originX - j, originY, true);
                                }
                                leftRange = j;
                            }
                            // Queues a camera event (flag 0x08000000, subtype 0x200000). arg1 is
                            // the origin packed as X<<16|Y, arg2 is left<<16|right and arg3 is
                            // up<<16|down. Example: origin (5, 7), weight 3, second tile up
                            // blocked gives up 2 and the others 4, so arg1 0x00050007, arg2
                            // 0x00040004, arg3 0x00020004.
                            enqueue(new Event(0x08200000, originX << 16 | originY,
                                    leftRange << 16 | rightRange, upRange << 16 | downRange));
                            break combatEvent;
                        }
                        else
                        {
                            // Every other non-null attacker is set to kind 6 and passed through
                            // restorePosition before its command runs.
                            attacker.kind = 6;
                            combat.map.restorePosition(attacker);
                        }
                    }

                    // Process command
                    ScenarioEntry cmd = StageConfig.actions[action.arg2];
                    // arg2 must be a valid index into StageConfig.actions. An empty entry there
                    // ends the combat part for this event.
                    if (cmd != null)
                    {
                        // The label lets the direction switch in kind 1 leave the whole command
                        // when the spawn tile would lie past the map edge.
                        command:
                        switch (cmd.kind)
                        {
                            case 0: // Area of effect
                                // Attack every tile of the area, then the attacker's own tile
                                if (attacker != null)
                                {
                                    // The loops use bounds[0] and bounds[1] as the first tile and
                                    // bounds[2] and bounds[3] as the extent in tiles. For example,
                                    // {3, 4, 2, 2} hits (3,4), (3,5), (4,4) and (4,5), each with
                                    // cmd.cost. The own tile is struck last even if the rectangle
                                    // already held it.
                                    int[] bounds = SpriteRegistry.computeRect(attacker, cmd.enabled, cmd.count);
                                    for (int tx = bounds[0]; tx < bounds[0] + bounds[2]; ++tx)
                                        for (int ty = bounds[1]; ty < bounds[1] + bounds[3]; ++ty)
                                            combat.attackAt(attacker, cmd.cost, tx, ty, false);
                                    combat.attackAt(attacker, cmd.cost, attacker.tileX, attacker.tileY, false);
                                }
                                break;

                            case 1: // Spawn an entity on the next tile in the attacker's direction
                                // With no attacker there is no tile ahead to spawn on.
                                if (cmd.ids != null && attacker != null)
                                {
                                    // Directions use -2 left, -1 down, 1 up and 2 right, so a
                                    // direction's opposite is its negation. Any other value leaves
                                    // the spawn tile on the attacker's own tile.
                                    int spawnX = attacker.tileX;
                                    int spawnY = attacker.tileY;
                                    // Offset by direction; nothing spawns at the map edge
                                    switch (attacker.direction)
                                    {
                                        case -2:
                                            if (spawnX > 0) { spawnX--; break; }
                                            break command;
                                        case -1:
                                            if (spawnY < combat.map.height - 1) { spawnY++; break; }
                                            break command;
                                        case 1:
                                            if (spawnY > 0) { spawnY--; break; }
                                            break command;
                                        case 2:
                                            if (spawnX < combat.map.width - 1) { spawnX++; break; }
                                            break command;
                                    }

                                    // The spawn needs two things. The occupancy entry at the block
                                    // row and column that toBlockY and toBlockX give for the tile
                                    // must be positive. Bit 0x10 of the tile's layer value must be
                                    // clear. Otherwise nothing spawns.
                                    if (combat.map.occupancy[combat.map.toBlockY(spawnY)][combat.map.toBlockX(spawnX)] > 0
                                            && (combat.map.getLayer(spawnX, spawnY) & 0x10) == 0)
                                    {
                                        // Allocate and spawn entity
                                        GameObject entity = new GameObject();
                                        // The entity is set up and registered on the map only when
                                        // SpriteRegistry.add returns nonzero; on zero nothing more
                                        // is done with it.
                                        if (SpriteRegistry.add(entity) != 0)
                                        {
                                            entity.frameIndices = cmd.ids;
                                            entity.loadAnimations();
                                            entity.owner = attacker;
                                            entity.tileX = spawnX;
                                            entity.tileY = spawnY;
                                            entity.moveX = entity.tileX;
                                            entity.moveY = entity.tileY;
                                            entity.homeX = entity.tileX;
                                            entity.homeY = entity.tileY;
                                            entity.placedX = entity.tileX;
                                            entity.placedY = entity.tileY;
                                            entity.offsetX = 8;
                                            entity.offsetY = 8;
                                            // Flag 0x80 sends this entity's later combat events to
                                            // the own-tile strike branch above, and its AI tick
                                            // sets it to kind 8. The command fields carry over as
                                            // moveSpeed from group, power from cost, weight from
                                            // count and width from enabled.
                                            entity.flags = 0x80;
                                            entity.moveSpeed = cmd.group;
                                            entity.power = cmd.cost;
                                            entity.weight = cmd.count;
                                            entity.width = cmd.enabled;
                                            entity.kind = 1;
                                            entity.direction = attacker.direction;
                                            entity.faction = (attacker == null) ? 0 : attacker.faction;
                                            combat.map.register(entity);
                                        }
                                    }
                                }
                                break;

                            case 2: // Spawn an entity at the packed position
                            {
                                // arg3 packs the spawn tile as X<<16|Y; for example, 0x00030004
                                // gives (3, 4). Unlike kind 1, this tile is not checked against
                                // the map edges or occupancy.
                                int cx = action.arg3 >>> 16;
                                int cy = action.arg3 & 0xFFFF;
                                if (cmd.ids != null)
                                {
                                    GameObject entity = new GameObject();
                                    if (SpriteRegistry.add(entity) != 0)
                                    {
                                        entity.frameIndices = cmd.ids;
                                        entity.loadAnimations();
                                        entity.owner = attacker;
                                        entity.tileX = cx;
                                        entity.tileY = cy;
                                        entity.moveX = entity.tileX;
                                        entity.moveY = entity.tileY;
                                        entity.homeX = entity.tileX;
                                        entity.homeY = entity.tileY;
                                        entity.placedX = entity.tileX;
                                        entity.placedY = entity.tileY;
                                        entity.offsetX = 8;
                                        entity.offsetY = 8;
                                        // Flag 0x100 sends this entity's next combat event to the
                                        // cross-shaped attack branch above, with weight as the arm
                                        // length. ticksLeft is loaded from cmd.delay.
                                        entity.flags = 0x100;
                                        entity.moveSpeed = cmd.group;
                                        entity.power = cmd.cost;
                                        entity.weight = cmd.count;
                                        entity.width = cmd.enabled;
                                        entity.ticksLeft = cmd.delay;
                                        // With no attacker the new entity has no owner and faction
                                        // 0.
                                        entity.faction = (attacker == null) ? 0 : attacker.faction;
                                        combat.map.register(entity);
                                    }
                                }
                                break;
                            }

                            case 3: // Hook attack
                            {
                                if (attacker != null)
                                {
                                    // A hooked target stays in attacker.target, so each later hook
                                    // event only deals cmd.cost to it again, without scanning.
                                    if (attacker.target != null)
                                    {
                                        // Already hooking something
                                        combat.applyDamage(attacker, attacker.target, cmd.cost);
                                    }
                                    else
                                    {
                                        GameObject target = null;
                                        int originX = attacker.tileX;
                                        int originY = attacker.tileY;

                                        // Scan for entity in direction
                                        switch (attacker.direction)
                                        {
                                            // Each scan checks up to cmd.count tiles outward,
                                            // starting with the adjacent tile. It stops before the
                                            // first tile isOpen rejects and ends at the first
                                            // entity findEntity returns for the attacker's
                                            // faction. A count of 0 or less scans nothing.
                                            case -2: // left
                                                for (int i = 0; i < cmd.count; ++i)
                                                {
                                                    int tx = attacker.tileX - i - 1;
                                                    if (!combat.isOpen(tx, originY)) break;
                                                    target = combat.findEntity(attacker.faction, tx, originY);
                                                    if (target != null) break;
                                                }
                                                break;
                                            case -1: // down
                                                for (int i = 0; i < cmd.count; ++i)
                                                {
                                                    int ty = attacker.tileY + i + 1;
                                                    if (!combat.isOpen(originX, ty)) break;
                                                    target = combat.findEntity(attacker.faction, originX, ty);
                                                    if (target != null) break;
                                                }
                                                break;
                                            case 1: // up
                                                for (int i = 0; i < cmd.count; ++i)
                                                {
                                                    int ty = attacker.tileY - i - 1;
                                                    if (!combat.isOpen(originX, ty)) break;
                                                    target = combat.findEntity(attacker.faction, originX, ty);
                                                    if (target != null) break;
                                                }
                                                break;
                                            case 2: // right
                                                for (int i = 0; i < cmd.count; ++i)
                                                {
                                                    int tx = attacker.tileX + i + 1;
                                                    if (!combat.isOpen(tx, originY)) break;
                                                    target = combat.findEntity(attacker.faction, tx, originY);
                                                    if (target != null) break;
                                                }
                                                break;
                                        }

                                        if (target != null)
                                        {
                                            // An entity with flag 0x8000 cannot be caught. If it
                                            // has no flag in 0xE, a mover contact event is queued
                                            // instead (0x20000000 flag, subtype 0x100000) with the
                                            // attacker's id as arg1 and the target's id as
                                            // arg2.
                                            if ((target.flags & 0x8000) != 0)
                                            {
                                                // Target can't be caught
                                                if (!target.hasMovementFlag())
                                                    enqueue(new Event(0x20100000, attacker.id, target.id, 0));
                                            }
                                            else
                                            {
                                                // Catch the target
                                                attacker.target = target;
                                                // attacker.target was set just above, so later hook
                                                // events for this attacker take the damage-only
                                                // branch.
                                                target.kind = 9;
                                                combat.map.restorePosition(target);
                                                combat.applyDamage(attacker, target, cmd.cost);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // Mover events
            if ((flags & 0x20000000) != 0)
            {
                // The subtype in the low 22 bits picks the mover action. Subtypes other than
                // 0x100000 and 0x200000 do nothing here.
                UnitMover mover = game.gameState.worldState.mover;
                switch (action.code & 0x3FFFFF)
                {
                    case 0x00100000: // contact between two entities
                    {
                        GameObject source = SpriteRegistry.get(action.arg1);
                        GameObject projectile = SpriteRegistry.get(action.arg2);

                        // Kind 8 entities ignore contact, and kind 7 is cleared to 0 before a
                        // reaction is chosen. The tests run in order. No source means returning. A
                        // source with flag 0x800, 0x100 or 0x80 means waiting; 0x100 and 0x80 mark
                        // command-spawned entities. A kind 8 source means returning. Any other
                        // source turns the entity and may start a chase.
                        if (projectile != null && projectile.kind != 8)
                        {
                            if (projectile.kind == 7)
                                projectile.kind = 0;

                            if (source == null)
                            {
                                mover.setReturning(projectile);
                            }
                            else if ((source.flags & 0x980) != 0)
                            {
                                UnitMover.setWaiting(projectile);
                            }
                            else if (source.kind == 8)
                            {
                                mover.setReturning(projectile);
                            }
                            else
                            {
                                // Take the opposite of the source's direction
                                projectile.direction = (byte) -source.direction;
                                // Example of the turn: a source facing right (2) leaves this
                                // entity facing left (-2). Flag 0x400 chases only while no target
                                // is held. Flags 0x10, 0x8000 or 0x10000 chase every time. With
                                // none of these, only the direction changes.
                                if ((projectile.flags & 0x400) != 0)
                                {
                                    if (projectile.target == null)
                                        mover.chase(projectile, source);
                                }
                                else if ((projectile.flags & 0x18010) != 0)
                                {
                                    mover.chase(projectile, source);
                                }
                            }
                        }
                        break;
                    }

                    case 0x00200000: // AI tick
                    {
                        GameObject unit = SpriteRegistry.get(action.arg1);
                        if (unit == null || unit.hasMovementFlag())
                            break;

                        if ((unit.flags & 0x200) != 0 || unit.kind == 8)
                            break;

                        // Command-spawned entities with flag 0x80 stop here. The tick sets kind 8,
                        // which makes later combat and AI events for them return early.
                        if ((unit.flags & 0x80) != 0)
                        {
                            unit.kind = 8;
                        }
                        else
                        {
                            // aiMode 0 turns the unit according to its pose, 1 chases, 2 returns;
                            // any other mode leaves the unit unchanged.
                            switch (unit.aiMode)
                            {
                                case 0: // turn by pattern
                                {
                                    switch (unit.pose)
                                    {
                                        case 1: // rotate 90° CCW
                                            switch (unit.direction)
                                            {
                                                case -2: unit.direction = -1; break; // left → down
                                                case -1: unit.direction = 2; break;  // down → right
                                                case 1: unit.direction = -2; break;  // up → left
                                                case 2: unit.direction = 1; break;   // right → up
                                            }
                                            break;

                                        case 2: // rotate 90° CW
                                            switch (unit.direction)
                                            {
                                                case -2: unit.direction = 1; break; // left → up
                                                case -1: unit.direction = -2; break; // down → left
                                                case 1: unit.direction = 2; break;   // up → right
                                                case 2: unit.direction = -1; break;  // right → down
                                            }
                                            break;

                                        case 3: // reverse
                                            // Negation reverses the unit because opposite
                                            // directions are stored as negatives of each other.
                                            unit.direction = (byte) -unit.direction;
                                            break;

                                        case 4: // waypoint cycle
                                            // active flips on every tick, so the index steps
                                            // forward one and then back one: from index 0 with
                                            // active false, the ticks give 1, 0, 1, 0. The wraps
                                            // keep it inside the array; index 0 with active true
                                            // goes to the last entry. waypoints must hold at least
                                            // one entry, or the lookup below throws.
                                            if (unit.active)
                                            {
                                                unit.waypointIndex--;
                                                if (unit.waypointIndex < 0)
                                                    unit.waypointIndex = unit.waypoints.length - 1;
                                            }
                                            else
                                            {
                                                unit.waypointIndex++;
                                                if (unit.waypointIndex == unit.waypoints.length)
                                                    unit.waypointIndex = 0;
                                            }
                                            // & 0xFF keeps the low eight bits, so each waypoint
                                            // coordinate is passed as a value from 0 to 255.
                                            unit.direction = unit.computeDirection(
                                                    unit.waypoints[unit.waypointIndex][0] & 0xFF,
                                                    unit.waypoints[unit.waypointIndex][1] & 0xFF);
                                            unit.active = !unit.active;
                                            break;
                                    }
                                    break;
                                }

                                case 1: // chase target
                                    // When chase returns false for unit.target, the unit is set to
                                    // return instead.
                                    if (!mover.chase(unit, unit.target))
                                        mover.setReturning(unit);
                                    break;

                                case 2: // return
                                    mover.setReturning(unit);
                                    break;
                            }
                        }
                        break;
                    }
                }
            }

            // Camera events
            if ((flags & 0x08000000) != 0)
            {
                // The camera gets the event whole, including the range events queued by the 0x100
                // combat branch.
                game.gameState.camera.onEvent(action);
            }

            // Stage controller events
            if ((flags & 0x04000000) != 0)
            {
                StageController.handleEvent(action);
            }

            // Engine-level events
            if ((flags & 0x01000000) != 0)
            {
                JourneyCanvas.dispatchEvent(action);
            }

            // Map transition events
            if ((flags & 0x00400000) != 0)
            {
                // The inner switch again compares the whole flag field, so the reset runs only
                // when 0x00400000 is the only flag set.
                GameEngine engine = game.gameState;

                switch (action.code & 0xFFC00000)
                {
                    case 0x00400000:
                    {
                        engine.state = 1;

                        // Reset entity 1
                        GameObject hero = SpriteRegistry.get(1);
                        if (hero != null)
                        {
                            hero.kind = 0;
                            engine.worldState.tileMap.restorePosition(hero);
                        }

                        // Reset entity 2 and the entity linked to it
                        GameObject follower = SpriteRegistry.get(2);
                        GameObject linked = null;
                        if (follower != null)
                        {
                            follower.kind = 0;
                            engine.worldState.tileMap.restorePosition(follower);
                            // The link is cleared on both sides, on entity 2 here and on its
                            // linked entity below, so neither points at the other after the reset.
                            if (follower.linkedId != 0)
                            {
                                linked = SpriteRegistry.get(follower.linkedId);
                                follower.linkedId = 0;
                            }
                            if (linked != null)
                            {
                                linked.kind = 0;
                                engine.worldState.tileMap.restorePosition(linked);
                                linked.linkedId = 0;
                            }
                        }

                        // Reset entity 3 and the entity linked to it
                        GameObject companion = SpriteRegistry.get(3);
                        // linked must be cleared again. Otherwise an entity 3 without a link would
                        // reset entity 2's linked entity a second time.
                        linked = null;
                        if (companion != null)
                        {
                            companion.kind = 0;
                            engine.worldState.tileMap.restorePosition(companion);
                            if (companion.linkedId != 0)
                            {
                                linked = SpriteRegistry.get(companion.linkedId);
                                companion.linkedId = 0;
                            }
                            if (linked != null)
                            {
                                linked.kind = 0;
                                engine.worldState.tileMap.restorePosition(linked);
                                linked.linkedId = 0;
                            }
                        }

                        // Trigger fade
                        MapRenderer.startFade(true);
                        break;
                    }
                }
            }

            // Clear event (mark as handled)
            queue[x] = null;
        }
        // Reset only after the loop, so events enqueued during the pass have already been handled;
        // their slots were nulled one by one.
        queueSize = 0;
    }

    /**
     * Enqueue a new event; it is dropped when the queue is full.
     */
    public static void enqueue(Event action)
    {
        // A full queue drops the event with no signal to the caller. A null argument is stored as
        // well, and processQueue then throws NullPointerException when it reads the code.
        if (queueSize < MAX_EVENTS)
        {
            // Events are appended in call order, and processQueue handles them in that order.
            queue[queueSize] = action;
            queueSize++;
        }
    }
}
