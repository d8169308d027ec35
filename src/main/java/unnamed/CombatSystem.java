package unnamed;

/**
 * Combat processing subsystem.
 * <p>
 * Finds objects on map cells and applies damage to them.
 * </p>
 */
public final class CombatSystem {
    /**
     * Reference to the owning tile map.
     */
    public TileMap map;
    
    public CombatSystem(TileMap map) {
        this.map = map;
    }
    
    /**
     * Checks whether the specified cell is open
     * (not blocked by an obstacle).
     */
    public boolean isOpen(int x, int y) {
        // Bit 16 of the layer value marks a blocked cell; the other bits do not affect this check.
        return (map.getLayer(x, y) & 16) == 0;
    }
    
    /**
     * Performs an attack at the specified position.
     * Damages every matching object on that cell, or only the
     * first one when multi is false, and returns whether anything was hit.
     */
    public boolean attackAt(GameObject self, int damage, int x, int y, boolean multi) {
        boolean wasHit = false;
        // Walks the cell's object chain: the head comes from firstObjectAt, and each next link comes
        // from nextInCell by id, until SpriteRegistry.get returns null.
        for (GameObject target = SpriteRegistry.get(map.firstObjectAt(x, y)); target != null; target = SpriteRegistry.get(map.nextInCell[target.id])) {
            // Kind 8 is what applyDamage sets on a target whose life reaches zero, so dead
            // objects are skipped. findEntity uses the same filter, so keep the two in step.
            if (StageConfig.isHostile(self.faction, target.faction) && StageConfig.isHostile(self.faction, target.baseFaction) && target.kind != 8 && (target.flags & 99358) != 0) {
                if (!wasHit) {
                    wasHit = true;
                }
                applyDamage(self, target, damage);
                // With multi false only the first matching object is damaged.
                if (!multi) {
                    break;
                }
            }
        }
        return wasHit;
    }
    
    /**
     * Applies damage to the target object; a target whose life
     * drops to zero is removed, otherwise a hit event is queued.
     */
    public void applyDamage(GameObject self, GameObject target, int damage) {
        target.life -= damage;
        // This runs before the life check, so a killed target also gets flashTicks 4.
        if (target.flashTicks <= 0) {
            target.flashTicks = 4;
        }
        // Setting kind 8 keeps this target out of later attackAt and findEntity scans.
        if (target.life <= 0) {
            target.life = 0;
            target.kind = 8;
            map.restorePosition(target);
        } else if (!target.hasMovementFlag()) {
            // A hit event is queued only for a surviving target without the movement flag.
            ActionDispatcher.enqueue(new Event(537919488, self.id, target.id, 0));
        }
    }
    
    /**
     * Finds the first live object at the given coordinates
     * that matches the specified key, or null if there is none.
     */
    public GameObject findEntity(int key, int x, int y) {
        GameObject target = SpriteRegistry.get(this.map.firstObjectAt(x, y));
        while (target != null) {
            if (StageConfig.isHostile(key, target.faction) && StageConfig.isHostile(key, target.baseFaction) && target.kind != 8 && (target.flags & 99358) != 0) {
                break;
            }
            target = SpriteRegistry.get(this.map.nextInCell[target.id]);
        }
        // This is null when the chain ends without a match.
        return target;
    }
}
