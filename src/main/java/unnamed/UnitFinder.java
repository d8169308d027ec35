package unnamed;

/**
 * Finds units at a given location.
 */
public final class UnitFinder {

	public TileMap map;
	
	public UnitFinder(TileMap map) {
		this.map = map;
	}
	
	/**
	 * Determines whether or not a position on the map is walkable.
	 * 
	 * @param x The x position to check.
	 * @param y The y position to check.
	 * 
	 * @return true if the position is walkable
	 */
	public boolean isWalkable(int x, int y) {
		return (this.map.getTileFlag(x, y) & 0x10) == 0;
	}
	
	/**
	 * Damages units (if any) at the given position on the map. Unless damageAll is true it will return
	 * as soon as the first unit is damaged.
	 * 
	 * @param source The unit dealing the damage.
	 * @param damage The damage to apply to each unit.
	 * @param x The x position of the tile.
	 * @param y The y position of the tile.
	 * @param damageAll If set to false it will return after the first unit has been damaged.
	 * 
	 * @return true if one or more units were damaged.
	 */
	public boolean damageEnemiesAt(Unit source, int damage, int x, int y, boolean damageAll) {
		boolean result = false;
		Unit unit = null;
		for (unit = ObjectTable.get(this.map.getTileValue(x, y)); unit != null; unit = ObjectTable.get(this.map.chainNext[unit.slot])) {
			if (!StageConfig.isHostile(source.gridX, unit.gridX)
			|| !StageConfig.isHostile(source.gridX, unit.gridY)
			|| unit.type == 8
			|| (unit.flags & 0x1841e) == 0) {
				continue;
			}
			
			if (result == false) {
				result = true;
			}

			this.applyDamage(source, unit, damage);
	
			if (!damageAll) {
				break;
			}
		}
		
		return result;
	}
	
	public void applyDamage(Unit source, Unit unit, int damage) {
		unit.hitPoints -= damage;

		if (unit.stunTimer <= 0) {
			unit.stunTimer = 4;
		}

		if (unit.hitPoints <= 0) {
			unit.hitPoints = 0;
			unit.type = 8;
			this.map.resetObjectPosition(unit);
		} else if (!unit.isSelectable()) {
			EventQueue.enqueue(new GameEvent(0x20100000, source.slot, unit.slot, 0));
		}
	}
	
	/**
	 * Finds a unit at the specified tile position.
	 * 
	 * @param group The group the unit is checked against.
	 * @param x The x position of the tile.
	 * @param y The y position of the tile.
	 * 
	 * @return The unit found (if any).
	 */
	public Unit findUnitAt(int group, int x, int y) {
		Unit unit = null;
		for (unit = ObjectTable.get(this.map.getTileValue(x, y)); unit != null; unit = ObjectTable.get(this.map.chainNext[unit.slot])) {
			if (!StageConfig.isHostile(group, unit.gridX)
			|| !StageConfig.isHostile(group, unit.gridY)
			|| unit.type == 8
			|| (unit.flags & 0x1841e) == 0) {
				continue;
			}

			break;
		}

		return unit;
	}
	
}
