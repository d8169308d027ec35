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
     * One queue is shared by every dispatcher. Events that handlers enqueue while it is being
     * processed are added after the current entry. A full queue drops them.
     */
    private static Event[] queue = new Event[MAX_EVENTS];
    private static int queueSize = 0;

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
        // queueSize is read again on every pass, so events enqueued by the handlers below run
        // later in this same call.
        for (int x = 0; x < queueSize; ++x)
        {
            Event action = queue[x];
            boolean actionConsumed = false;

            // ---- Entity event matching ----
            // Hand the event to the entities picked by its type
            EventDispatcher dispatcher = game.gameState.worldState.eventDispatcher;
            // Only the top ten flag bits are kept. Each case matches only when that one flag is
            // the only flag set; an event with two flags, such as 0x02000000 | 0x80000000, matches
            // no case.
            int eventType = action.code & 0xFFC00000; // top 10 bits
            switch (eventType)
            {
                // There is no break here. The 0x00800000 code also runs for this event type, but
                // its subtype check decides whether a second dispatch happens.
                case 0x02000000: // Single entity event, continues into the next case
                    ScriptCommands.baseY = action.arg1;
                    dispatcher.dispatch(action, eventType,
                            SpriteRegistry.get(action.arg2));

                // Only subtype 0x200000 is dispatched here. arg1 is the id of the receiving
                // entity.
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
                    // arg2 holds X in the high 16 bits and Y in the low 16 bits. For example,
                    // 0x00050003 gives tile (5, 3). The >>> shift keeps X non-negative.
                    int regionX = action.arg2 >>> 16;       // packed X/Y in data
                    int regionY = action.arg2 & 0xFFFF;
                    GameObject unit = SpriteRegistry.get(
                            dispatcher.map.firstObjectAt(regionX, regionY));
                    // This walks a chain of entities. The next id is nextInCell indexed by the
                    // current entity's id. The walk stops at the first dispatch that returns
                    // true, or at a null entry.
                    while (unit != null && !actionConsumed)
                    {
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
                game.gameState.worldState.moveController.handleMessage(action);
            }

            // Combat / command events
            if ((flags & 0x40000000) != 0)
            {
                CombatSystem combat = game.gameState.worldState.combat;
                Event evt = action;
                CombatSystem cm = combat;
                // For combat events, arg1 is the acting entity's id and arg2 is an index into
                // StageConfig.actions.
                GameObject attacker = SpriteRegistry.get(evt.arg1);

                // Every break combatEvent skips the command. The command below runs only when the
                // attacker is null or takes the final else branch.
                combatEvent:
                {
                    if (attacker != null)
                    {
                        // An attacker already in state 8 produces no attack and no command.
                        if (attacker.kind == 8)
                        {
                            // State 8: nothing more is done for this event
                            break combatEvent;
                        }
                        else if ((attacker.flags & 0x80) != 0)
                        {
                            // Flag 0x80 is the flag that command kind 1 gives to the entities it
                            // spawns. Such an entity attacks only its own tile. On a hit it moves
                            // to state 8 and is put back on the grid. On a miss it stays unchanged
                            // and can act on a later event.
                            GameObject actor = attacker;
                            CombatSystem s = cm;
                            int originX = actor.tileX;
                            int originY = actor.tileY;
                            if (s.attackAt(actor, actor.power, originX, originY, false))
                            {
                                actor.kind = 8;
                                s.map.restorePosition(actor);
                            }
                            break combatEvent;
                        }
                        else if ((attacker.flags & 0x100) != 0)
                        {
                            // Flag 0x100 is the flag that command kind 2 gives to the entities it
                            // spawns. State 8 is set before attacking, so a later combat event for
                            // this entity does nothing.
                            GameObject actor = attacker;
                            CombatSystem s = cm;
                            actor.kind = 8;
                            int originX = actor.tileX;
                            int originY = actor.tileY;
                            int upRange = 0, rightRange = 0, leftRange = 0, downRange = 0;
                            // The own tile is attacked first. Then each arm reaches up to weight
                            // tiles and stops at the first tile that is not open.
                            s.attackAt(actor, actor.power, originX, originY, true);
                            if (actor.weight > 0)
                            {
                                int j;
                                for (j = 1; j <= actor.weight; ++j)
                                {
                                    if (!s.isOpen(originX, originY - j)) break;
                                    s.attackAt(actor, actor.power, originX, originY - j, true);
                                }
                                // After each loop, j is the number of the first blocked tile, or
                                // weight + 1 when the whole arm was open. For example, with weight
                                // 3 and the second tile up blocked, upRange = 2. With weight 0 all
                                // four values stay 0.
                                upRange = j;
                                for (j = 1; j <= actor.weight; ++j)
                                {
                                    if (!s.isOpen(originX + j, originY)) break;
                                    s.attackAt(actor, actor.power, originX + j, originY, true);
                                }
                                rightRange = j;
                                for (j = 1; j <= actor.weight; ++j)
                                {
                                    if (!s.isOpen(originX, originY + j)) break;
                                    s.attackAt(actor, actor.power, originX, originY + j, true);
                                }
                                downRange = j;
                                for (j = 1; j <= actor.weight; ++j)
                                {
                                    if (!s.isOpen(originX - j, originY)) break;
                                    s.attackAt(actor, actor.power, originX - j, originY, true);
                                }
                                leftRange = j;
                            }
                            // The follow-up event has the camera flag 0x08000000 and subtype
                            // 0x200000. arg1 is X << 16 | Y, arg2 is left << 16 | right, and arg3
                            // is up << 16 | down. It runs later in this pass if the queue has
                            // room.
                            enqueue(new Event(0x08200000, originX << 16 | originY,
                                    leftRange << 16 | rightRange, upRange << 16 | downRange));
                            break combatEvent;
                        }
                        else
                        {
                            GameObject actor = attacker;
                            CombatSystem s = cm;
                            // Any other attacker goes to state 6 and is put back on the grid.
                            // Unlike the branches above, it then goes on to run its command.
                            actor.kind = 6;
                            s.map.restorePosition(actor);
                        }
                    }

                    // Process command
                    ScenarioEntry cmd = StageConfig.actions[evt.arg2];
                    if (cmd != null)
                    {
                        command:
                        switch (cmd.kind)
                        {
                            case 0: // Area of effect
                                // Attack every tile of the area, then the attacker's own tile
                                GameObject src = attacker;
                                ScenarioEntry spellAct = cmd;
                                CombatSystem s = cm;
                                if (src != null)
                                {
                                    // bounds is used as x, y, width and height. If the rectangle
                                    // contains the attacker's tile, that tile is attacked twice.
                                    int[] bounds = SpriteRegistry.computeRect(src, spellAct.enabled, spellAct.count);
                                    for (int tx = bounds[0]; tx < bounds[0] + bounds[2]; ++tx)
                                        for (int ty = bounds[1]; ty < bounds[1] + bounds[3]; ++ty)
                                            s.attackAt(src, spellAct.cost, tx, ty, false);
                                    s.attackAt(src, spellAct.cost, src.tileX, src.tileY, false);
                                }
                                break;

                            case 1: // Spawn an entity on the next tile in the attacker's direction
                                ScenarioEntry spawnAct = cmd;
                                GameObject creator = attacker;
                                CombatSystem s2 = cm;
                                // With no attacker there is no tile ahead to spawn on.
                                if (spawnAct.ids != null && creator != null)
                                {
                                    int spawnX = creator.tileX;
                                    int spawnY = creator.tileY;
                                    // Offset by direction; nothing spawns at the map edge
                                    switch (creator.direction)
                                    {
                                        case -2:
                                            if (spawnX > 0) { spawnX--; break; }
                                            break command;
                                        case -1:
                                            if (spawnY < s2.map.height - 1) { spawnY++; break; }
                                            break command;
                                        case 1:
                                            if (spawnY > 0) { spawnY--; break; }
                                            break command;
                                        case 2:
                                            if (spawnX < s2.map.width - 1) { spawnX++; break; }
                                            break command;
                                    }

                                    // The spawn goes ahead only when the occupancy cell holds a
                                    // positive count and layer bit 0x10 is clear at the tile.
                                    if (s2.map.occupancy[s2.map.toBlockY(spawnY)][s2.map.toBlockX(spawnX)] > 0
                                            && (s2.map.getLayer(spawnX, spawnY) & 0x10) == 0)
                                    {
                                        // Allocate and spawn entity
                                        GameObject entity = new GameObject();
                                        // A zero return means the entity was not registered. It is
                                        // then left unconfigured and is not placed on the grid.
                                        if (SpriteRegistry.add(entity) != 0)
                                        {
                                            entity.frameIndices = spawnAct.ids;
                                            entity.loadAnimations();
                                            entity.owner = creator;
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
                                            // Flag 0x80 sends this entity's own combat events to
                                            // the single-tile branch above.
                                            entity.flags = 0x80;
                                            entity.moveSpeed = spawnAct.group;
                                            entity.power = spawnAct.cost;
                                            entity.weight = spawnAct.count;
                                            entity.width = spawnAct.enabled;
                                            entity.kind = 1;
                                            entity.direction = creator.direction;
                                            entity.faction = (creator == null) ? 0 : creator.faction;
                                            s2.map.register(entity);
                                        }
                                    }
                                }
                                break;

                            case 2: // Spawn an entity at the packed position
                            {
                                Event move = action;
                                // arg3 packs X and Y the same way as the tile events: X in the
                                // high 16 bits, Y in the low 16. The attacker's position is not
                                // used.
                                int cx = move.arg3 >>> 16;
                                int cy = move.arg3 & 0xFFFF;
                                ScenarioEntry travelAct = cmd;
                                GameObject traveller = attacker;
                                CombatSystem s3 = cm;
                                if (travelAct.ids != null)
                                {
                                    GameObject entity = new GameObject();
                                    if (SpriteRegistry.add(entity) != 0)
                                    {
                                        entity.frameIndices = travelAct.ids;
                                        entity.loadAnimations();
                                        entity.owner = traveller;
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
                                        // Flag 0x100 sends this entity's combat events to the
                                        // cross-shaped attack branch above. Unlike kind 1, no
                                        // state or direction is set here, only a lifetime.
                                        entity.flags = 0x100;
                                        entity.moveSpeed = travelAct.group;
                                        entity.power = travelAct.cost;
                                        entity.weight = travelAct.count;
                                        entity.width = travelAct.enabled;
                                        entity.ticksLeft = travelAct.delay;
                                        entity.faction = (traveller == null) ? 0 : traveller.faction;
                                        s3.map.register(entity);
                                    }
                                }
                                break;
                            }

                            case 3: // Hook attack
                            {
                                ScenarioEntry hookAct = cmd;
                                GameObject hurler = attacker;
                                CombatSystem s4 = cm;
                                if (hurler != null)
                                {
                                    // An entity that already holds a target is only damaged again.
                                    // No new scan is made.
                                    if (hurler.target != null)
                                    {
                                        // Already hooking something
                                        s4.applyDamage(hurler, hurler.target, hookAct.cost);
                                    }
                                    else
                                    {
                                        GameObject target = null;
                                        int hX = hurler.tileX;
                                        int hY = hurler.tileY;

                                        // Scan for entity in direction
                                        switch (hurler.direction)
                                        {
                                            case -2: // left
                                                for (int i2 = 0; i2 < hookAct.count; ++i2)
                                                {
                                                    int tx = hurler.tileX - i2 - 1;
                                                    if (!s4.isOpen(tx, hY)) break;
                                                    target = s4.findEntity(hurler.faction, tx, hY);
                                                    if (target != null) break;
                                                }
                                                break;
                                            case -1: // down
                                                for (int i2 = 0; i2 < hookAct.count; ++i2)
                                                {
                                                    int ty = hurler.tileY + i2 + 1;
                                                    if (!s4.isOpen(hX, ty)) break;
                                                    target = s4.findEntity(hurler.faction, hX, ty);
                                                    if (target != null) break;
                                                }
                                                break;
                                            case 1: // up
                                                for (int i2 = 0; i2 < hookAct.count; ++i2)
                                                {
                                                    int ty = hurler.tileY - i2 - 1;
                                                    if (!s4.isOpen(hX, ty)) break;
                                                    target = s4.findEntity(hurler.faction, hX, ty);
                                                    if (target != null) break;
                                                }
                                                break;
                                            case 2: // right
                                                for (int i2 = 0; i2 < hookAct.count; ++i2)
                                                {
                                                    int tx = hurler.tileX + i2 + 1;
                                                    if (!s4.isOpen(tx, hY)) break;
                                                    target = s4.findEntity(hurler.faction, tx, hY);
                                                    if (target != null) break;
                                                }
                                                break;
                                        }

                                        if (target != null)
                                        {
                                            // An entity with flag 0x8000 cannot be caught. If it
                                            // has no flag in 0xE, a mover contact event is queued
                                            // instead (0x20000000 flag, subtype 0x100000) with the
                                            // hurler's id as arg1 and the target's id as
                                            // arg2.
                                            if ((target.flags & 0x8000) != 0)
                                            {
                                                // Target can't be caught
                                                if (!target.hasMovementFlag())
                                                    enqueue(new Event(0x20100000, hurler.id, target.id, 0));
                                            }
                                            else
                                            {
                                                // Catch the target
                                                hurler.target = target;
                                                // A caught target goes to state 9 and is put back on
                                                // the grid before it takes damage.
                                                target.kind = 9;
                                                s4.map.restorePosition(target);
                                                s4.applyDamage(hurler, target, hookAct.cost);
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
                UnitMover movers = game.gameState.worldState.mover;
                Event evt = action;
                UnitMover mm = movers;
                // The mover subtype is the low 22 bits of the code.
                switch (evt.code & 0x3FFFFF)
                {
                    case 0x00100000: // contact between two entities
                    {
                        Event event = evt;
                        UnitMover m = mm;
                        GameObject source = SpriteRegistry.get(event.arg1);
                        GameObject projectile = SpriteRegistry.get(event.arg2);

                        // arg2 is the entity that reacts. If it is in state 8 it is ignored. State
                        // 7 is reset to 0 before any other check.
                        if (projectile != null && projectile.kind != 8)
                        {
                            if (projectile.kind == 7)
                                projectile.kind = 0;

                            if (source == null)
                            {
                                m.setReturning(projectile);
                            }
                            else if ((source.flags & 0x980) != 0)
                            {
                                UnitMover.setWaiting(projectile);
                            }
                            else if (source.kind == 8)
                            {
                                m.setReturning(projectile);
                            }
                            else
                            {
                                // Take the opposite of the source's direction
                                projectile.direction = (byte) -source.direction;
                                // Flag 0x400 chases only when no target is held. Flags 0x18010
                                // chase every time. Any other entity only turns.
                                if ((projectile.flags & 0x400) != 0)
                                {
                                    if (projectile.target == null)
                                        m.chase(projectile, source);
                                }
                                else if ((projectile.flags & 0x18010) != 0)
                                {
                                    m.chase(projectile, source);
                                }
                            }
                        }
                        break;
                    }

                    case 0x00200000: // AI tick
                    {
                        Event event = evt;
                        UnitMover m = mm;
                        GameObject unit = SpriteRegistry.get(event.arg1);
                        if (unit == null || unit.hasMovementFlag())
                            break;

                        // Units with flag 0x200 or in state 8 get no AI tick.
                        if ((unit.flags & 0x200) != 0 || unit.kind == 8)
                            break;

                        // A unit with flag 0x80 ends in state 8 on its first AI tick instead of
                        // running its AI.
                        if ((unit.flags & 0x80) != 0)
                        {
                            unit.kind = 8;
                        }
                        else
                        {
                            switch (unit.aiMode)
                            {
                                case 0: // turn by pattern
                                {
                                    GameObject u = unit;
                                    switch (u.pose)
                                    {
                                        case 1: // rotate 90° CCW
                                            switch (u.direction)
                                            {
                                                case -2: u.direction = -1; break; // left → down
                                                case -1: u.direction = 2; break;  // down → right
                                                case 1: u.direction = -2; break;  // up → left
                                                case 2: u.direction = 1; break;   // right → up
                                            }
                                            break;

                                        case 2: // rotate 90° CW
                                            switch (u.direction)
                                            {
                                                case -2: u.direction = 1; break; // left → up
                                                case -1: u.direction = -2; break; // down → left
                                                case 1: u.direction = 2; break;   // up → right
                                                case 2: u.direction = -1; break;  // right → down
                                            }
                                            break;

                                        case 3: // reverse
                                            u.direction = (byte) -u.direction;
                                            break;

                                        // The reversed flag flips on every tick, so the index
                                        // moves forward and back alternately. For example, from
                                        // index 0 it goes 1, 0, 1.
                                        case 4: // waypoint cycle
                                            if (u.active)
                                            {
                                                u.waypointIndex--;
                                                if (u.waypointIndex < 0)
                                                    u.waypointIndex = u.waypoints.length - 1;
                                            }
                                            else
                                            {
                                                u.waypointIndex++;
                                                if (u.waypointIndex == u.waypoints.length)
                                                    u.waypointIndex = 0;
                                            }
                                            u.direction = u.computeDirection(
                                                    u.waypoints[u.waypointIndex][0] & 0xFF,
                                                    u.waypoints[u.waypointIndex][1] & 0xFF);
                                            u.active = !u.active;
                                            break;
                                    }
                                    break;
                                }

                                case 1: // chase target
                                    // When chase returns false the unit heads back instead.
                                    if (!m.chase(unit, unit.target))
                                        m.setReturning(unit);
                                    break;

                                case 2: // return
                                    m.setReturning(unit);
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
                GameEngine engine = game.gameState;
                Event evt = action;
                GameEngine eng = engine;

                // This case matches only when the map-transition flag is the only flag set in the
                // code.
                switch (evt.code & 0xFFC00000)
                {
                    case 0x00400000:
                    {
                        // Entities 1, 2 and 3 are reset to state 0 and refreshed. Both sides of
                        // any link from entity 2 or 3 are cleared.
                        eng.state = 1;

                        // Reset entity 1
                        GameObject hero = SpriteRegistry.get(1);
                        if (hero != null)
                        {
                            hero.kind = 0;
                            eng.worldState.tileMap.restorePosition(hero);
                        }

                        // Reset entity 2 and the entity linked to it
                        GameObject follower = SpriteRegistry.get(2);
                        GameObject linked = null;
                        if (follower != null)
                        {
                            follower.kind = 0;
                            eng.worldState.tileMap.restorePosition(follower);
                            if (follower.linkedId != 0)
                            {
                                linked = SpriteRegistry.get(follower.linkedId);
                                follower.linkedId = 0;
                            }
                            if (linked != null)
                            {
                                linked.kind = 0;
                                eng.worldState.tileMap.restorePosition(linked);
                                linked.linkedId = 0;
                            }
                        }

                        // Reset entity 3 and the entity linked to it
                        GameObject companion = SpriteRegistry.get(3);
                        // This is cleared so that entity 2's partner is not handled again when
                        // entity 3 has no link.
                        linked = null;
                        if (companion != null)
                        {
                            companion.kind = 0;
                            eng.worldState.tileMap.restorePosition(companion);
                            if (companion.linkedId != 0)
                            {
                                linked = SpriteRegistry.get(companion.linkedId);
                                companion.linkedId = 0;
                            }
                            if (linked != null)
                            {
                                linked.kind = 0;
                                eng.worldState.tileMap.restorePosition(linked);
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
        // The count is reset only after the loop, so events queued during this pass have already
        // been handled.
        queueSize = 0;
    }

    /**
     * Enqueue a new event; it is dropped when the queue is full.
     */
    public static void enqueue(Event action)
    {
        // When 80 events are pending, a new event is dropped without any signal to the caller.
        if (queueSize < MAX_EVENTS)
        {
            queue[queueSize] = action;
            queueSize++;
        }
    }
}
