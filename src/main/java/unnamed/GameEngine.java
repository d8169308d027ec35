package unnamed;

/**
 * Core game loop controller that coordinates the world update and rendering.
 * <p>
 * It updates every object on the map once per frame, processes the pending
 * player action, keeps the camera on the focused object and drives the
 * command buffer while a script is running.
 */
public final class GameEngine
{
    /** Controller for the game world state and logic */
    public UnitController worldState = new UnitController(this);
    
    /** Camera/renderer for the game world */
    public MapRenderer camera = new MapRenderer(worldState);
    
    /** Stage controller */
    public StageController animator = new StageController(this);

    /** Left margin for horizontal camera movement */
    public int marginLeft;
    
    /** Right margin for horizontal camera movement */
    public int marginRight;
    
    /** Top margin for vertical camera movement */
    public int marginTop;
    
    /** Bottom margin for vertical camera movement */
    public int marginBottom;
    
    /** Current game state */
    public int state;
    
    /**
     * Creates a new game engine and registers the world and the renderer with the command buffer.
     */
    public GameEngine() 
    {
        CommandBuffer.instance.setWorld(worldState);
        CommandBuffer.instance.setCamera(camera);
    }

    /**
     * Updates the game state for a single frame: objects on the map, the stage,
     * the command buffer, the pending player action and the camera.
     */
    public final void update()
    {
        UnitController world = worldState;

        // Incremented once per update, before the scan. The staggered movement below compares it
        // modulo 3 with each id.
        ++world.moveCounter;

        // Process all objects on the map, walking the cells from the last one to the first
        for (int y = world.tileMap.occupancy.length - 1; y >= 0; --y) 
        {
            for (int x = world.tileMap.occupancy[y].length - 1; x >= 0; --x) 
            {
                // Skip empty cells
                if (world.tileMap.occupancy[y][x] <= 0) continue;
                
                // Start at the head of the linked list for this cell
                int id = world.tileMap.getHead(x, y);
                while (id != 0) 
                {
                    GameObject obj = SpriteRegistry.get(id);
                    // The successor is read before processing, because processing can unregister,
                    // re-register or move this object and so change its links.
                    id = world.tileMap.getNext(id);

                    // Ids without a registered object, and objects already marked this frame, are
                    // skipped. The scan runs from the last cell to the first, so an object
                    // re-linked into a cell not yet scanned would otherwise be handled twice in
                    // one frame.
                    if (obj == null || (obj.flags & 0x200000) != 0) continue;

                    // Mark as processed this frame to prevent double-processing
                    obj.flags |= 0x200000;

                    // Process object based on its kind
                    switch (obj.kind) {
                        case 1: 
                        {
                            // Type 4 too far from its linked object is taken off its position
                            if (obj.id == 4 && (Math.abs(obj.moveX - obj.owner.tileX) >= 15 || Math.abs(obj.moveY - obj.owner.tileY) >= 15)) 
                            {
                                // owner is read without a null check, so an id 4 object in kind
                                // 1 must have one. A gap of 15 on either axis is enough: moveX 20
                                // with owner.tileX 5 triggers it. This replaces the advance for
                                // this frame.
                                world.tileMap.restorePosition(obj);
                                break;
                            }
                            
                            world.moveController.moveStep(obj);
                            break;
                        }
                        case 3: 
                        case 4:
                        {
                            world.moveController.moveStep(obj);
                            break;
                        }
                        case 6: 
                        {
                            // Wait until the current animation is done
                            if (!obj.currentAnimationFrame().finished) break;
                        
                            // StageConfig.actions is indexed by currentAction, which is reset to 0
                            // whenever the object leaves kind 6 here. Any other category, or
                            // category 3 with no linked object, returns to kind 0 as soon as the
                            // animation is done.
                            if (StageConfig.actions[obj.currentAction].kind != 3 || obj.target == null) 
                            {
                                obj.currentAnimationFrame().setFrame(0);
                                obj.kind = 0;
                                obj.currentAction = 0;
                                break;
                            }
                            
                            // Category 3 waits for the linked object
                            if ((obj.target.flags & 0x20) == 0 && obj.target.life != obj.target.maxLife && obj.target.kind != 8) break;
                            
                            // Reached when the linked object has 0x20, has life equal to maxLife,
                            // or is in kind 8. The link is dropped before the return to kind 0.
                            obj.target = null;
                            obj.currentAnimationFrame().setFrame(0);
                            obj.kind = 0;
                            obj.currentAction = 0;
                            break;
                        }
                        case 7: 
                        {
                            // Countdown, then return to kind 0
                            if (--obj.ticksLeft < 0) 
                            {
                                // Reached when ticksLeft drops below zero. Starting from the 200
                                // set when a target enters kind 7, that happens on the 201st
                                // processed frame. The counter is put back to 0 rather than left
                                // at -1.
                                obj.ticksLeft = 0;
                                obj.kind = 0;
                                obj.aiMode = 3;
                                obj.waitTicks = JourneyCanvas.randomInRange(20, 40);
                            }
                            break;
                        }
                        case 8: 
                        {
                            if (obj.hasMovementFlag()) 
                            {
                                // Set on every processed frame while such an object stays in kind
                                // 8, not only once.
                                world.engine.state = 2;
                            }
                            
                            if (!obj.currentAnimationFrame().finished) break;
                            
                            // With the movement flag the object only posts this event and stays in
                            // kind 8, so it is never unregistered or respawned here. Unless its
                            // kind or frame changes elsewhere, the event is posted again on later
                            // frames.
                            if (obj.hasMovementFlag()) 
                            {
                                ActionDispatcher.enqueue(new Event(16842752, 0, 0, 0));
                                break;
                            }
                            
                            if ((obj.flags & 0x10000) != 0) 
                            {
                                ActionDispatcher.enqueue(new Event(16793600, 0, 0, 0));
                            }
                            
                            // Clear object from map
                            world.tileMap.unregister(obj);
                            
                            // Objects with flags 0x180 are removed for good
                            if ((obj.flags & 0x180) != 0) 
                            {
                                // Removal uses the object's id as the registry id, and the object is not
                                // put back on the map.
                                SpriteRegistry.remove(obj.id);
                                break;
                            }
                            
                            // Respawn the object
                            // The flags are replaced, not combined, so every other bit is dropped,
                            // including the 0x200000 mark. If the object is registered into a cell
                            // still ahead in the scan, it is processed again this frame.
                            obj.flags = 0x40;
                            obj.faction = 0;
                            obj.baseFaction = 0;
                            obj.kind = 0;
                            
                            // -1 picks a random spawn entry
                            int row = obj.respawnRow;
                            // -1 requests a random row. Any other value is used directly as a row
                            // of StageConfig.respawnFrames and must be in range.
                            if (row == -1) 
                            {
                                row = JourneyCanvas.randomInRange(0, StageConfig.respawnFrames.length - 1);
                            }
                            
                            // These store references to rows of StageConfig.respawnFrames, not copies.
                            // Writing into frameIndices[0] or [1] afterwards changes the shared
                            // table.
                            obj.frameIndices[0] = StageConfig.respawnFrames[row][0];
                            obj.frameIndices[1] = StageConfig.respawnFrames[row][1];
                            // Animations are reloaded from the new frames before the object goes
                            // back on the map.
                            obj.loadAnimations();
                            world.tileMap.register(obj);
                            break;
                        }
                        case 9: 
                        {
                            // Reset when life has reached maxLife
                            if (obj.life != obj.maxLife) break;
                            obj.kind = 0;
                            break;
                        }
                    }
                    
                    // Advance life towards maxLife
                    if (obj.life < obj.maxLife) {
                        // life rises by lifeRegen and is clamped at maxLife, so the equality tests in
                        // cases 6 and 9 can be met. With life 8, maxLife 10 and lifeRegen 3 it becomes
                        // 11 and is set to 10. A lifeRegen of 0 or less never brings life up to
                        // maxLife.
                        obj.life += obj.lifeRegen;
                        if (obj.life > obj.maxLife) {
                            obj.life = obj.maxLife;
                        }
                    }
                    
                    if (obj.flashTicks > 0) {
                        --obj.flashTicks;
                    }
                    
                    // Objects with 0x800 step every frame. The others step only without the
                    // movement flag, and only when moveCounter % 3 equals id % 3. With
                    // moveCounter 10, ids 1, 4 and 7 step. Objects with the movement flag but
                    // without 0x800 never step here.
                    if ((obj.flags & 0x800) != 0) {
                        // Moved every frame
                        this.worldState.mover.update(obj);
                    } else if (!obj.hasMovementFlag() && this.worldState.moveCounter % 3 == obj.id % 3) {
                        // Otherwise one third of the objects move per frame
                        this.worldState.mover.update(obj);
                    }
                    
                    // Count down the extra values
                    if (obj.actionCooldowns != null) {
                        // Each extra value stops at 0 rather than going negative.
                        for (int i = 0; i < obj.actionCooldowns.length; ++i) {
                            if (obj.actionCooldowns[i] > 0) {
                                --obj.actionCooldowns[i];
                            }
                        }
                    }
                    
                    // Only objects with 0x2000 go on to the target handling below. Mounts created
                    // by action 20 start with flags 8192, which is this bit.
                    if ((obj.flags & 0x2000) == 0) continue;

                    int n = 0;
                    
                    GameObject target = null;
                    
                    // This bit and 0x8000000 in the next branch are among the mount bits copied
                    // from the rider in action 20. Both branches read obj.owner without a null
                    // check, so objects reaching them must have a linked object; action 20 sets it
                    // on the mount.
                    if ((obj.flags & 0x10000000) != 0) 
                    {
                        n = 0;

                        // Find a target in the object's cell
                        int targetId = world.tileMap.firstObjectAt(obj.tileX, obj.tileY);
                        while (targetId != 0) 
                        {
                            // Walks the cell's list and takes the first object that is not id 4,
                            // is registered, is not already in kind 7, is on another team and has
                            // at least one bit of 0x18410. Only that one target is affected.
                            if (targetId == 4 || 
                                (target = SpriteRegistry.get(targetId)) == null || 
                                target.kind == 7 || 
                                target.faction == obj.faction || 
                                (target.flags & 0x18410) == 0) 
                            {
                                targetId = world.tileMap.nextInCell[targetId];
                                continue;
                            }
                            
                            // Put the target into kind 7
                            target.kind = 7;
                            world.tileMap.restorePosition(target);
                            
                            target.target = null;
                            target.ticksLeft = 200;
                            // n, not target, records the hit. After a rejected candidate, target
                            // is left non-null even though nothing was hit.
                            n = 1;
                            break;
                        }
                        
                        // The stop and the event need both a hit in this frame and the movement
                        // flag on the linked object.
                        if (obj.owner.hasMovementFlag() && n != 0) 
                        {
                            world.stop(SpriteRegistry.focusSprite);
                            // The position packs tileX into the high 16 bits and tileY into the
                            // low 16. For example, tileX 3 and tileY 5 give 3 << 16 | 5 = 196613.
                            // A tileY outside 0..65535 would spill into the tileX half.
                            ActionDispatcher.enqueue(
                                new Event(134742016, obj.owner.tileX << 16 | obj.owner.tileY, 0, 0));
                        }
                        continue;
                    } 
                    else if ((obj.flags & 0x8000000) != 0) 
                    {
                        // Linked object takes over the target's team and frames
                        // Unlike the branch above, only the head of the cell list is examined, and
                        // neither id 4 nor kind 7 is excluded. Without a suitable head, nothing
                        // happens for this object this frame.
                        if ((target = SpriteRegistry.get(
                                world.tileMap.firstObjectAt(obj.tileX, obj.tileY))) == null || 
                                target.faction == obj.faction || 
                                (target.flags & 0x18410) == 0) 
                        {
                            continue;
                        }
                        
                        // Transfer team allegiance
                        obj.owner.faction = target.faction;
                        
                        // Deep copy animation frames from target
                        if (obj.owner.frameTable == null) 
                        {
                            // The table is allocated once and then reused. Slots whose entry in
                            // the target is null keep their earlier values, or zeros on first use.
                            obj.owner.frameTable = new int[10][3];
                        }
                        
                        // Assumes target.frameIndices has at least 10 slots and that each present
                        // slot holds at least 3 values.
                        for (n = 0; n < 10; ++n) 
                        {
                            if (target.frameIndices[n] == null) continue;
                            
                            for (int j = 0; j < 3; ++j) {
                                obj.owner.frameTable[n][j] = target.frameIndices[n][j];
                            }
                        }
                        
                        // Keep the old flags and clear the high bits
                        obj.owner.savedFlags = obj.owner.flags;
                        // 8388607 is 0x7FFFFF, so bits 0 to 22 survive and everything from
                        // 0x800000 up is cleared. That includes the 0x2000000, 0x4000000,
                        // 0x8000000 and 0x10000000 bits tested elsewhere. The full previous value
                        // is kept in savedFlags.
                        obj.owner.flags &= 8388607;
                        obj.owner.loadAnimations();
                        
                        // Here the takeover alone triggers the stop and the event, since reaching
                        // this line means a target was found.
                        if (obj.owner.hasMovementFlag()) 
                        {
                            world.stop(SpriteRegistry.focusSprite);
                            ActionDispatcher.enqueue(
                                new Event(134742016, obj.owner.tileX << 16 | obj.owner.tileY, 0, 0));
                        }
                    }
                }
            }
        }
        
        // Second pass - clear flags for next frame
        for (int y = world.tileMap.occupancy.length - 1; y >= 0; --y) 
        {
            for (int x = world.tileMap.occupancy[y].length - 1; x >= 0; --x) 
            {
                if (world.tileMap.occupancy[y][x] <= 0) continue;
                
                int id = world.tileMap.getHead(x, y);
                while (id != 0) 
                {
                    GameObject obj;

                    if ((obj = SpriteRegistry.get(id)) != null) {
                        // -2097153 is ~0x200000, so only the processed mark from the first pass is
                        // dropped. Objects that are no longer linked into an occupied cell are not
                        // reached here and keep whatever mark they carry.
                        obj.flags &= -2097153;
                    }
                    id = world.tileMap.getNext(id);
                }
            }
        }
        
        StageController.update();

        // Process any queued map commands
        CommandBuffer.instance.executeMap();

        // Update camera positioning
        this.camera.updateScroll();

        // Process input if in player control state
        if (this.state == 0) 
        {
            if (Settings.lastAction != 0) 
            {
                // Actions 1, 8, 10 and 20 are always consumed. 17 and 18 are consumed only with
                // the cheat active. The scroll actions 3 to 6 and any other value stay set, so
                // they repeat on every frame in state 0 until lastAction is cleared.
                switch (Settings.lastAction) 
                {
                    case 1:
                    {
                        // found stays true while no object with 0x1000 has been seen. A hit sets
                        // it false and skips the actions step below.
                        boolean found = true;
                        
                        if (SpriteRegistry.focusSprite.id != 4 && 
                            SpriteRegistry.focusSprite.id != 5) 
                        {
                            // A frame table whose first value is not -2, including a freshly
                            // allocated one still holding zeros, sends the focus to
                            // UnitController.reset instead of the action.
                            if (SpriteRegistry.focusSprite.frameTable != null && 
                                SpriteRegistry.focusSprite.frameTable[0][0] != -2) 
                            {
                                UnitController.reset(SpriteRegistry.focusSprite);
                            }
                            else
                            {
                                if (SpriteRegistry.focusSprite.kind == 2) 
                                {
                                    UnitController.clearLink(SpriteRegistry.focusSprite);
                                }
                                
                                // actions is read here without the null check used further
                                // down, so a kind 6 focus in a category 3 state must have it.
                                if (SpriteRegistry.focusSprite.kind == 6 && 
                                    StageConfig.actions[SpriteRegistry.focusSprite.currentAction].kind == 3) 
                                {
                                    SpriteRegistry.focusSprite.currentAction = 
                                        SpriteRegistry.focusSprite.actions[0];
                                    ActionDispatcher.enqueue(
                                        new Event(1073741824, 
                                            SpriteRegistry.focusSprite.id, 
                                            SpriteRegistry.focusSprite.actions[0],
                                            SpriteRegistry.focusSprite.tileX << 16 | 
                                            SpriteRegistry.focusSprite.tileY));
                                } 
                                else if (SpriteRegistry.focusSprite.kind == 0) 
                                {
                                    // The loops use the result as the x, y, width and height of
                                    // the area to search.
                                    int[] region = SpriteRegistry.computeRect(
                                        SpriteRegistry.focusSprite, 3, 3);
                                    
                                    // Search the surrounding area for an object with flag 0x1000
                                    for (int x = region[0]; x < region[0] + region[2]; ++x) 
                                    {
                                        for (int y = region[1]; y < region[1] + region[3]; ++y) 
                                        {
                                            GameObject candidate = null;
                                            int id = world.tileMap.firstObjectAt(x, y);
                                            // The walk ends at the first id with no registered
                                            // object. The successor is looked up by
                                            // candidate.id, so that must be the id the object
                                            // is linked under.
                                            while ((candidate = SpriteRegistry.get(id)) != null) 
                                            {
                                                if ((candidate.flags & 0x1000) != 0) 
                                                {
                                                    // Only the first flagged object is reported. found
                                                    // being false then ends all three loops.
                                                    ActionDispatcher.enqueue(new Event(33554432, 
                                                        SpriteRegistry.focusSprite.id, candidate.id, 0));
                                                    found = false;
                                                    break;
                                                }
                                                id = world.tileMap.nextInCell[candidate.id];
                                            }
                                            if (!found) break;
                                        }
                                        if (!found) break;
                                    }
                                    
                                    // Nothing found nearby
                                    if (found) 
                                    {
                                        if (SpriteRegistry.focusSprite.actions != null) 
                                        {
                                            SpriteRegistry.focusSprite.currentAction = 
                                                SpriteRegistry.focusSprite.actions[0];
                                            ActionDispatcher.enqueue(
                                                new Event(1073741824, 
                                                    SpriteRegistry.focusSprite.id, 
                                                    SpriteRegistry.focusSprite.actions[0],
                                                    SpriteRegistry.focusSprite.tileX << 16 | 
                                                    SpriteRegistry.focusSprite.tileY));
                                        }
                                    }
                                }
                            }
                        } 
                        else 
                        {
                            // Objects 4 and 5 are stopped instead
                            world.stop(SpriteRegistry.focusSprite);
                        }
                        Settings.lastAction = 0;
                        break;
                    }
                    case 3: 
                    {
                        // Up
                        this.scrollView((byte)1);
                        break;
                    }
                    case 4: 
                    {
                        // Right
                        this.scrollView((byte)2);
                        break;
                    }
                    case 5: 
                    {
                        // Left
                        this.scrollView((byte)-2);
                        break;
                    }
                    case 6: 
                    {
                        // Down
                        this.scrollView((byte)-1);
                        break;
                    }
                    case 8: 
                    {
                        // Cycle to previous unit
                        this.cycleSelection(false);
                        Settings.lastAction = 0;
                        break;
                    }
                    case 10: 
                    {
                        // Cycle to next unit
                        this.cycleSelection(true);
                        Settings.lastAction = 0;
                        break;
                    }
                    case 17: 
                    {
                        // Toggle walking through walls (cheat only)
                        if (JourneyCanvas.cheatActivated) 
                        {
                            MoveController.walkThroughWalls = !MoveController.walkThroughWalls;
                            Settings.lastAction = 0;
                        }
                        break;
                    }
                    case 18: 
                    {
                        // Save progress (cheat only)
                        if (JourneyCanvas.cheatActivated) 
                        {
                            JourneyCanvas.saveProgress(false);
                            Settings.lastAction = 0;
                        }
                        break;
                    }
                    case 20: 
                    {
                        // Switch the focus to a mount object
                        if (SpriteRegistry.focusSprite.id != 4 && 
                            SpriteRegistry.focusSprite.id != 5) 
                        {
                            if (SpriteRegistry.focusSprite.frameTable != null && 
                                SpriteRegistry.focusSprite.frameTable[0][0] != -2) 
                            {
                                UnitController.reset(SpriteRegistry.focusSprite);
                            } 
                            else 
                            {
                                // 503316480 is 0x1E000000, the union of 0x2000000, 0x4000000,
                                // 0x8000000 and 0x10000000. Without any of them, the action only
                                // gets cleared.
                                if ((SpriteRegistry.focusSprite.flags & 503316480) != 0) 
                                {
                                    // Pick the mount id from the flags
                                    int mountId = 0;
                                    // 0x8000000 wins over 0x2000000. With only 0x4000000 or
                                    // 0x10000000 set, mountId stays 0 and the lookup uses id 0.
                                    if ((SpriteRegistry.focusSprite.flags & 134217728) != 0) 
                                    {
                                        mountId = 5;
                                    } 
                                    else if ((SpriteRegistry.focusSprite.flags & 33554432) != 0) 
                                    {
                                        mountId = 4;
                                    }
                                    
                                    // Find or create the mount
                                    GameObject mount = 
                                        SpriteRegistry.get(mountId);
                                    
                                    if (mount == null) 
                                    {
                                        mount = new GameObject();
                                        // 8192 is 0x2000, which makes the mount eligible for the
                                        // target handling in update.
                                        mount.flags = 8192;
                                        
                                        // Copy the mount flags
                                        if ((SpriteRegistry.focusSprite.flags & 134217728) != 0) 
                                        {
                                            mount.flags |= 134217728;
                                            // This is a reference to a StageConfig row, not a copy.
                                            // If neither 0x8000000 nor 0x2000000 is set,
                                            // frameIndices keeps its default.
                                            mount.frameIndices = 
                                                StageConfig.mountFrames[1];
                                        } 
                                        else 
                                        {
                                            if ((SpriteRegistry.focusSprite.flags & 33554432) != 0) 
                                            {
                                                mount.flags |= 33554432;
                                                mount.frameIndices = 
                                                    StageConfig.mountFrames[0];
                                            }
                                            
                                            if ((SpriteRegistry.focusSprite.flags & 268435456) != 0) 
                                            {
                                                mount.flags |= 268435456;
                                            }
                                            
                                            if ((SpriteRegistry.focusSprite.flags & 67108864) != 0) 
                                            {
                                                mount.flags |= 67108864;
                                            }
                                        }
                                        
                                        // Register the new mount
                                        if (SpriteRegistry.add(mount) == 0) 
                                        {
                                            Settings.lastAction = 0;
                                            break;
                                        }
                                        // Only newly created mounts load animations; an existing
                                        // mount keeps its own.
                                        mount.loadAnimations();
                                    }
                                    
                                    // Associate mount and rider
                                    mount.owner = SpriteRegistry.focusSprite;
                                    mount.kind = 0;
                                    
                                    // Find a free neighbouring cell, tried in an order depending on the direction
                                    switch (SpriteRegistry.focusSprite.direction) 
                                    {
                                        case -2:
                                        {
                                            if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX - 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX - 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY - 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY - 1);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY + 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY + 1);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX + 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX + 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            }
                                            break;
                                        }
                                        case -1:
                                        {
                                            if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY + 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY + 1);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX - 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX - 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX + 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX + 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY - 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY - 1);
                                            } 
                                            else 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            }
                                            break;
                                        }
                                        case 1:
                                        {
                                            if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY - 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY - 1);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX + 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX + 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX - 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX - 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY + 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY + 1);
                                            } 
                                            else {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            }
                                            break;
                                        }
                                        case 2:
                                        {
                                            if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX + 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX + 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY + 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY + 1);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY - 1) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY - 1);
                                            } 
                                            else if ((world.tileMap.getLayer(
                                                SpriteRegistry.focusSprite.tileX - 1, 
                                                SpriteRegistry.focusSprite.tileY) & 8) == 0) 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX - 1, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            } 
                                            else 
                                            {
                                                UnitController.setPosition(mount, 
                                                    SpriteRegistry.focusSprite.tileX, 
                                                    SpriteRegistry.focusSprite.tileY);
                                            }
                                            break;
                                        }
                                        default: 
                                        {
                                            UnitController.setPosition(mount, 
                                                SpriteRegistry.focusSprite.tileX, 
                                                SpriteRegistry.focusSprite.tileY);
                                            break;
                                        }
                                    }
                                    
                                    // Transfer rider attributes to mount
                                    mount.baseFaction = SpriteRegistry.focusSprite.baseFaction;
                                    mount.faction = SpriteRegistry.focusSprite.faction;
                                    
                                    // Break the rider's link to another object
                                    if (SpriteRegistry.focusSprite.linkedId != 0) 
                                    {
                                        GameObject partner;

                                        if ((partner = SpriteRegistry.get(
                                                SpriteRegistry.focusSprite.linkedId)) != null) 
                                        {
                                            partner.linkedId = 0;
                                        }
                                        SpriteRegistry.focusSprite.linkedId = 0;
                                    }
                                    
                                    // Complete the mount process
                                    SpriteRegistry.focusSprite.kind = 5;
                                    world.tileMap.restorePosition(SpriteRegistry.focusSprite);

                                    // moveSpeed is read as the camera speed in centerOnSelection, so
                                    // once the mount has the focus the camera moves at 4.
                                    mount.moveSpeed = 4;
                                    world.tileMap.register(mount);
                                    
                                    // Update selection state
                                    GameObject rider = 
                                        SpriteRegistry.focusSprite;
                                    // Bit 1 marks the selected object. It moves from rider to
                                    // mount together with the focus, as in cycleSelection.
                                    rider.flags &= -2;
                                    mount.flags |= 1;
                                    SpriteRegistry.focusSprite = mount;
                                }
                            }
                        }
                        else 
                        {
                            // Objects 4 and 5 are stopped instead
                            world.stop(SpriteRegistry.focusSprite);
                        }
                        // Reached on every path except the failed registration, which clears
                        // lastAction itself.
                        Settings.lastAction = 0;
                        break;
                    }
                }
            }
            
            // Update camera to follow selected unit
            this.centerOnSelection();
        } 
        else 
        {
            // Any state other than 0 and 2, such as the 1 set by loadLevel, runs the command
            // buffer.
            if (this.state == 2) 
            {
                // Only keep the camera on the selection
                this.centerOnSelection();
            } 
            else 
            {
                // Script state - execute queued commands
                CommandBuffer.instance.execute();
                if (!CommandBuffer.instance.isWaiting()) 
                {
                    this.centerOnSelection();
                }
                if (CommandBuffer.instance.isIdle()) 
                {
                    // Once the buffer is idle, control returns to the player and the transition
                    // flag is cleared.
                    this.state = 0;
                    MapRenderer.startFade(false);
                }
            }
        }
    }

    /**
     * Renders the current game state to the screen.
     */
    public final void render()
    {
        this.camera.drawWorld();
        MapRenderer.updateUnits();
        // While transitioning, the transition is advanced and then drawn. Otherwise the UI is
        // drawn first and the transition is still advanced.
        if (MapRenderer.transitioning) 
        {
            JourneyCanvas.updateTransition();
            MapRenderer.updateFade();
        } 
        else 
        {
            MapRenderer.drawUi();
            JourneyCanvas.updateTransition();
        }
    }

    /**
     * Loads and prepares a new level by running its scripts.
     *
     * @param level The level number to load
     */
    public final void loadLevel(int level) 
    {
        // level is 1-based: level 1 uses index 0, and with 5 entries level 6 gives 5 >= 5 and
        // returns. Level 0 or below passes this check; the index -1 then throws inside the try and
        // is only printed.
        if (level - 1 >= StageConfig.initScripts.length) return;
        
        try 
        {
            // Execute the level initialization script
            if (StageConfig.initScripts[level - 1] != -1) 
            {
                // -1 marks a level without this script. The loop below runs the map commands back
                // to back until they report done, without waiting for frames.
                ScriptCommands.INSTANCE.execute(StageConfig.initScripts[level - 1]);

                // Process until the init is complete
                while (!CommandBuffer.instance.isMapDone()) 
                {
                    CommandBuffer.instance.executeMap();
                }
            }
            
            // For new games, execute the level setup script
            if (JourneyCanvas.newGame && StageConfig.setupScripts[level - 1] != -1) 
            {
                // setupScripts is indexed the same way, so it needs at least as many entries as
                // initScripts. State 1 hands the following frames to the command buffer branch
                // of update.
                ScriptCommands.INSTANCE.execute(StageConfig.setupScripts[level - 1]);
                this.state = 1;
                return;
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the focused unit one step in the given direction if it stays inside the view.
     *
     * @param direction Direction (1 = up, 2 = right, -1 = down, -2 = left)
     */
    private void scrollView(byte direction)
    {
        // Nothing happens while the selected unit is outside the viewport
        if (this.isOutsideView()) 
        {
            return;
        }
        
        // Check viewport boundaries
        switch (direction) 
        {
            case -2: // Left
                // Camera coordinates are pixels, and >>> 4 turns them into 16-pixel tiles. With
                // cameraX 32 the left edge is tile 2.
                if (SpriteRegistry.focusSprite.tileX <= this.camera.getCameraX() >>> 4) {
                    return;
                }
                break;
            case 1: // Up
                if (SpriteRegistry.focusSprite.tileY <= this.camera.getCameraY() >>> 4) {
                    return;
                }
                break;
            case -1: // Down
                // The view is 320 pixels tall, so with cameraY 0 the bottom tile is 19.
                if (SpriteRegistry.focusSprite.tileY >= this.camera.getCameraY() + 320 - 1 >>> 4) {
                    return;
                }
                break;
            case 2: // Right
                // With cameraX 32 the right edge is (32 + 240 - 1) >>> 4 = 16, so a focus on tile
                // 16 does not turn right.
                if (SpriteRegistry.focusSprite.tileX >= this.camera.getCameraX() + 240 - 1 >>> 4) {
                    return;
                }
                break;
            default:
                // Unknown codes return without touching the focus.
                return;
        }
        
        // Only the focus direction changes here; the camera is not moved.
        UnitController.setDirection(SpriteRegistry.focusSprite, direction);
    }

    /**
     * Cycles through the player units 1, 2 and 3.
     * 
     * @param forward Whether to cycle forwards (true) or backwards (false)
     */
    private void cycleSelection(boolean forward)
    {
        // Stop the currently selected mount
        if (SpriteRegistry.focusSprite.id == 4 || 
                SpriteRegistry.focusSprite.id == 5) 
                {
            // Mounts 4 and 5 are stopped even when no other unit is found and the selection stays.
            this.worldState
            .stop(SpriteRegistry.focusSprite);
        }
        
        // Find the next valid unit based on navigation direction
        GameObject target = null;
        
        // The forward order is 1, 2, 3, 1 and backward is the reverse. Any focus other than 1 or
        // 2, such as 3 or a mount, is treated like 3.
        if (forward) 
        {
            if (SpriteRegistry.focusSprite.id == 1) {
                target = selectUnit(2, 3);
            } else if (SpriteRegistry.focusSprite.id == 2) {
                target = selectUnit(3, 1);
            } else {
                target = selectUnit(1, 2);
            }
        } else {
            if (SpriteRegistry.focusSprite.id == 1) {
                target = selectUnit(3, 2);
            } else if (SpriteRegistry.focusSprite.id == 2) {
                target = selectUnit(1, 3);
            } else {
                target = selectUnit(2, 1);
            }
        }
        
        // Apply the new selection if found
        if (target != null) 
        {
            // Deselect current unit
            SpriteRegistry.focusSprite.flags &= -2;
            
            // Select new unit
            target.flags |= 1;
            SpriteRegistry.focusSprite = target;
        }
    }
    
    /**
     * Helper method to select the first available unit of two ids.
     * 
     * @param primaryType First priority unit id
     * @param secondaryType Second priority unit id if the first is missing or has flag 0x400000
     * @return The selected unit or null if the secondary id is not available
     */
    private static GameObject selectUnit(int primaryType, int secondaryType) 
    {
        GameObject target = null;
        
        // Try primary type
        if ((target = SpriteRegistry.get(primaryType)) == null || 
            (target.flags & 0x400000) != 0)
        {
            // Fall back to secondary type
            target = SpriteRegistry.get(secondaryType);
        }
        
        // The secondary result is returned unchecked, so it may also carry 0x400000 or be null.
        return target;
    }

    /**
     * Checks if the focus unit is outside the current viewport.
     *
     * @return true if unit is outside view, false otherwise
     */
    private boolean isOutsideView()
    {
        // Same bounds as scrollView: a 240 by 320 pixel view in 16-pixel tiles. A focus exactly on
        // an edge tile counts as inside.
        if (SpriteRegistry.focusSprite.tileX < this.camera.getCameraX() >>> 4 || 
                SpriteRegistry.focusSprite.tileY < this.camera.getCameraY() >>> 4 || 
                SpriteRegistry.focusSprite.tileX > this.camera.getCameraX() + 240 - 1 >>> 4 || 
                SpriteRegistry.focusSprite.tileY > this.camera.getCameraY() + 320 - 1 >>> 4) 
                {
            return true;
        }
        return false;
    }

    /**
     * Center the camera on the currently selected unit.
     * If the unit is outside the viewport, immediately center on it.
     * Otherwise, move the camera when the unit approaches the viewport edges.
     */
    private void centerOnSelection()
    {
        // Not applied when the focus is object 5
        if (SpriteRegistry.focusSprite.id == 5) 
        {
            return;
        }
        
        // If outside viewport, jump directly to the unit
        if (this.isOutsideView()) 
        {
            // Returns before the margin scrolling, so an out-of-view focus never also triggers a
            // 16-pixel move.
            this.camera.centerOn(SpriteRegistry.focusSprite.getPixelX(), 
                SpriteRegistry.focusSprite.getPixelY(), 32, 32);
            return;
        }
        
        // Update camera speed if needed
        if (this.camera.getSpeedX() != SpriteRegistry.focusSprite.moveSpeed) 
        {
            // The focus's moveSpeed is the camera speed. The setters are called only when it
            // differs.
            this.camera.setSpeedX(SpriteRegistry.focusSprite.moveSpeed);
        }
        if (this.camera.getSpeedY() != SpriteRegistry.focusSprite.moveSpeed) 
        {
            this.camera.setSpeedY(SpriteRegistry.focusSprite.moveSpeed);
        }
        
        // Horizontal scrolling
        if (SpriteRegistry.focusSprite.getPixelX() <= this.marginLeft + this.camera.getCameraX()) 
        {
            // Margins are pixel offsets from the camera origin. With marginLeft 48 and cameraX
            // 100, a focus at pixel 148 or less scrolls 16 pixels left. Left is tested before
            // right, so only one horizontal move happens per frame.
            this.camera
            .moveHorizontally(-16, SpriteRegistry.focusSprite.moveSpeed);
        } 
        else if (SpriteRegistry.focusSprite.getPixelX() >= this.marginRight + this.camera.getCameraX()) 
        {
            this.camera
            .moveHorizontally(16, SpriteRegistry.focusSprite.moveSpeed);
        }
        
        // Vertical scrolling
        if (SpriteRegistry.focusSprite.getPixelY() <= this.marginTop + this.camera.getCameraY()) 
        {
            this.camera
            .moveVertically(-16, SpriteRegistry.focusSprite.moveSpeed);
        } 
        else if (SpriteRegistry.focusSprite.getPixelY() >= this.marginBottom + this.camera.getCameraY()) 
        {
            this.camera
            .moveVertically(16, SpriteRegistry.focusSprite.moveSpeed);
        }
    }
}
