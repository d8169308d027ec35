/*
 * Queues up to 80 game events and dispatches each one in order. Every event's type is split into
 * category bits (above the low 22) and detail bits (the low 22), and each category bit routes the
 * event to a handler: unit triggers, monsters, damage and spawn actions, unit AI, camera, tile
 * animation, the game itself or a fade. The queue array and count are static, so every instance
 * shares them. Events enqueued while processAll runs are appended and handled in the same pass,
 * because the loop rereads pendingCount. After the pass all slots are cleared.
 */
package unnamed;

public final class EventQueue {
    private static GameEvent[] pending = new GameEvent[80];
    private static int pendingCount = 0;
    private Game owner;

    public EventQueue(Game owner) { 
        this.owner = owner;
    }

    public final void processAll() { 
        int i;

        GameEvent event;
	int eventType;
	Unit target, attacker, defender, item;
	MapStartup command;
		
	// 遍歷事件集合   
        for(i = 0; i < pendingCount; i++) {
            event = pending[i];
            CollisionHandler eventTable = this.owner.canvas.world.collision;

	    // 依事件類別交給單位的觸發表處理
	    eventType = event.type & ~0x3fffff;
	    // eventType keeps only the category bits. The switch below compares it exactly, but the
	    // later checks test single bits, so one event can reach several handlers.
	    switch(eventType) {
	    // First runs the triggers of the unit in arg2, then falls through. In the next case it
	    // also runs arg1's triggers, but only when the detail bits equal 0x200000.
	    case 0x2000000:
		CommandInterpreter.posY = event.arg1;
		eventTable.tryHandle(event, eventType, ObjectTable.get(event.arg2));
		// fall through
	    case 0x800000:
		if((event.type & 0x3fffff) == 0x200000
		   && (target = ObjectTable.get(event.arg1)) != null) {
		    CommandInterpreter.posY = event.arg1;
		    eventTable.tryHandle(event, eventType, target);
		}
		break;
	    // arg2 packs the tile x in its upper 16 bits and y in its lower 16. The loop walks that
	    // tile's object chain through nextObject and stops at the first unit whose trigger ran.
	    case 0x10000000:
		CommandInterpreter.posY = event.arg1;
		// 依序處理該格上的物件，直到有物件處理了事件
		for(target = ObjectTable.get(eventTable.map.objectAt(event.arg2 >>> 16, event.arg2 & 0xffff));
		    target != null && !eventTable.tryHandle(event, eventType, target);
		    target = ObjectTable.get(eventTable.map.nextObject[target.slot])) {
		}
		break;
	    default:
		break;
	    }

	    if((eventType & 0x80000000) != 0) {
		this.owner.canvas.world.monsterSystem.handleEvent(event);
	    }

	    // 傷害效果
	    damage:
	    if((eventType & 0x40000000) != 0) {
		UnitFinder unitSystem = this.owner.canvas.world.unitSystem;
		if((target = ObjectTable.get(event.arg1)) != null) {
		    if(target.type == 8) {
			break damage;
		    }
		    // Units with flag 0x80, such as those spawned by action kind 1, damage their own tile
		    // and become type 8 only if that damage call returns true.
		    if((target.flags & 0x80) != 0) {
			if(unitSystem.damageEnemiesAt(target, target.power, target.tileX, target.tileY, false)) {
			    target.type = 8;
			    unitSystem.map.resetObjectPosition(target);
			}
			break damage;
		    }
		    // Units with flag 0x100, such as those spawned by action kind 2, damage their tile and
		    // then extend four arms. Each arm grows up to range tiles and stops at the first
		    // unwalkable tile. With range 2 and an open path, up ends at 3.
		    if((target.flags & 0x100) != 0) {
			target.type = 8;
			int x     = target.tileX;
			int y     = target.tileY;
			int up    = 0;
			int right = 0;
			int left  = 0;
			int down  = 0;

			// 中心點
			unitSystem.damageEnemiesAt(target, target.power, x, y, true);
			if(target.range > 0) {
			    // 往上延伸
			    for(up = 1; up <= target.range && unitSystem.isWalkable(x, y - up); up++) { 
				unitSystem.damageEnemiesAt(target, target.power, x, y - up, true);
			    }
			    // 往右延伸
			    for(right = 1; right <= target.range && unitSystem.isWalkable(x + right, y); right++) { 
				unitSystem.damageEnemiesAt(target, target.power, x + right, y, true);
			    }
			    // 往下延伸
			    for(down = 1; down <= target.range && unitSystem.isWalkable(x, y + down); down++) { 
				unitSystem.damageEnemiesAt(target, target.power, x, y + down, true);
			    }
			    // 往左延伸
			    for(left = 1; left <= target.range && unitSystem.isWalkable(x - left, y); left++) { 
				unitSystem.damageEnemiesAt(target, target.power, x - left, y, true);
			    }
			}

			// 0x8200000 has category 0x8000000 and detail 0x200000, so it goes to the camera. It
			// carries the packed center, left/right and up/down arm counters.
			enqueue(new GameEvent(0x8200000,
					      ((x << 16) | y), ((left << 16) | right), ((up << 16) | down)));
			break damage;
		    }
		    target.type = 6;
		    unitSystem.map.resetObjectPosition(target);
		}

		// arg2 indexes StageConfig.actions; a null entry means no action.
		if((command = StageConfig.actions[event.arg2]) != null) {
		    stage:
		    switch(command.kind) {
		    case 0:
			// 範圍傷害
			if(target != null) {
			    // rect is read as x, y, width, height. Every tile inside it is damaged, then the
			    // target's own tile is hit once more.
			    int[] rect = ObjectTable.getBounds(target, command.area, command.range);
			    for(int cx = rect[0]; cx < rect[0] + rect[2]; cx++) {
				for(int cy = rect[1]; cy < rect[1] + rect[3]; cy++) {
				    unitSystem.damageEnemiesAt(target, command.power, cx, cy, false);
				}
			    }
			    unitSystem.damageEnemiesAt(target, command.power, target.tileX, target.tileY, false);
			}
			break;
		    case 1:
			// 在面向的格子產生物件
			if(command.frames != null && target != null) {
			    int posX = target.tileX;
			    int posY = target.tileY;

			    // Directions are -2 left, -1 down (y+1), 1 up (y-1) and 2 right. Opposite
			    // directions are negatives of each other. At a map edge, break stage abandons the
			    // spawn.
			    switch(target.facingDirection) {
			    case -2:
				if(posX > 0) { 
				    posX--;
				    break;
				}
				break stage;
			    case -1:
				if(posY < unitSystem.map.height - 1) { 
				    posY++;
				    break;
				}
				break stage;
			    case 1:
				if(posY > 0) { 
				    posY--;
				    break;
				}
				break stage;
			    case 2:
				if(posX < unitSystem.map.width - 1) {
				    posX++;
				    break;
				}
				break stage;
			    default:
				break;
			    }

			    // A spawn needs a nonzero block count for the tile's cell, a clear 0x10 tile flag,
			    // and a nonzero result from ObjectTable.add.
			    if(unitSystem.map.blockCounts[unitSystem.map.cellRowOf(posY)][unitSystem.map.cellColumnOf(posX)] > 0
			       && (unitSystem.map.getTileFlag(posX, posY) & 0x10) == 0
			       && ObjectTable.add(item = new Unit()) != 0) {
				item.frameTable = command.frames;
				item.loadAnimations();
				item.ownerUnit = target;
				item.tileX     = posX;
				item.tileY     = posY;
				item.pixelX    = posX;
				item.pixelY    = posY;
				item.prevTileX = posX;
				item.prevTileY = posY;
				item.destTileX = posX;
				item.destTileY = posY;
				item.offsetX   = 4;
				item.offsetY   = 4;
				// Flag 128 (0x80) routes later damage events that name this unit to the own-tile
				// branch above.
				item.flags     = 128;
				item.speed     = command.direction;
				item.power     = command.power;
				item.range     = command.range;
				item.rank      = command.area;
				item.type      = 1;
				item.facingDirection = target.facingDirection;

				if(target == null) {
				    item.faction = 0;
				} else {
				    item.faction = target.faction;
				}
				unitSystem.map.insertObject(item);
			    }
			}
			break;
		    case 2:
			// 在事件指定的位置產生物件
			{
			    // arg3 packs the spawn x in its upper 16 bits and y in its lower 16.
			    int posX = event.arg3 >>> 16;
			    int posY = event.arg3 & 0xffff;

			    if(command.frames != null && ObjectTable.add(item = new Unit()) != 0) {
				item.frameTable = command.frames;
				item.loadAnimations();
				item.ownerUnit = target;
				item.tileX     = posX;
				item.tileY     = posY;
				item.pixelX    = posX;
				item.pixelY    = posY;
				item.prevTileX = posX;
				item.prevTileY = posY;
				item.destTileX = posX;
				item.destTileY = posY;
				item.offsetX   = 4;
				item.offsetY   = 4;
				// Flag 256 (0x100) routes later damage events to the four-arm branch. countdown is
				// taken from the action's group.
				item.flags     = 256;
				item.speed     = command.direction;
				item.power     = command.power;
				item.range     = command.range;
				item.rank      = command.area;
				item.countdown = command.group;
				if(target == null) {
				    item.faction = 0;
				} else {
				    item.faction = target.faction;
				}
				unitSystem.map.insertObject(item);
			    }
			}
			break;
		    case 3:
			// 攻擊面向上最近的敵方單位
			if(target != null) {
			    // A unit that already has a targetUnit damages it directly and skips the search.
			    if(target.targetUnit != null) {
				unitSystem.applyDamage(target, target.targetUnit, command.power);
				break;
			    } 

			    Unit hooked = null;
			    int x = target.tileX;
			    int y = target.tileY;
			    switch(target.facingDirection) {
			    case -2:
				// Checks up to range tiles ahead and stops at an unwalkable tile or the first unit
				// findUnitAt returns. For example, range 3 facing -2 from x 10 checks x 9, 8 and
				// 7.
				for(int step = 0; step < command.range; step++) {
				    int tx = target.tileX - step - 1;
				    if(!unitSystem.isWalkable(tx, y)
				       || (hooked = unitSystem.findUnitAt(target.faction, tx, y)) != null) {
					break;
				    }
				}
				break;
			    case -1:
				for(int step = 0; step < command.range; step++) {
				    int ty = target.tileY + step + 1;
				    if(!unitSystem.isWalkable(x, ty)
				       || (hooked = unitSystem.findUnitAt(target.faction, x, ty)) != null) {
					break;
				    }
				}
				break;
			    case 1:
				for(int step = 0; step < command.range; step++) {
				    int ty = target.tileY - step - 1;
				    if(!unitSystem.isWalkable(x, ty)
				       || (hooked = unitSystem.findUnitAt(target.faction, x, ty)) != null) {
					break;
				    }
				}
				break;
			    case 2:
				for(int step = 0; step < command.range; step++) {
				    int tx = target.tileX + step + 1;
				    if(!unitSystem.isWalkable(tx, y)
				       || (hooked = unitSystem.findUnitAt(target.faction, tx, y)) != null) {
					break;
				    }
				}
				break;
			    default:
				break;
			    }

			    if(hooked != null) {
				// A found unit without flag 0x8000 is pulled in: it becomes the target's
				// targetUnit, is set to type 9 and takes damage.
				if((hooked.flags & 0x8000) == 0) {
				    target.targetUnit = hooked;
				    hooked.type  = 9;
				    unitSystem.map.resetObjectPosition(hooked);
				    unitSystem.applyDamage(target, hooked, command.power);
				    break;
				}
				if(!hooked.isSelectable()) {
				    // 0x20100000 is AI category 0x20000000 with detail 0x100000. It is handled
				    // below with the target as arg1 (defender) and the found unit as arg2
				    // (attacker).
				    enqueue(new GameEvent(0x20100000, target.slot, hooked.slot, 0));
				}
			    }
			}
			break;
		    default:
			break;
		    }
		}
	    }

	    // 單位 AI
	    if((eventType & 0x20000000) != 0) {
                // Detail 0x100000 gives arg1 as defender and arg2 as attacker; detail 0x200000
                // acts on the arg1 unit alone.
                switch(event.type & 0x3fffff) {
		case 0x100000:
		    defender = ObjectTable.get(event.arg1);
		    // An attacker of type 8 is ignored. Type 7 is reset to 0 before the defender checks
		    // decide whether it returns, waits or chases.
		    if((attacker = ObjectTable.get(event.arg2)) != null && attacker.type != 8) {
			if(attacker.type == 7) {
			    attacker.type = 0;
			}
			if(defender == null) {
			    UnitBrain.setReturning(attacker);
			    break;
			}
			if((defender.flags & 0x980) != 0) {
			    UnitBrain.setWaiting(attacker);
			    break;
			}
			if(defender.type == 8) {
			    UnitBrain.setReturning(attacker);
			    break;
			}

			// Negating the defender's direction turns the attacker to face the opposite way, since
			// opposite directions are negatives.
			attacker.facingDirection = (byte)-defender.facingDirection;

			// Flag 0x400 attackers start a chase only when they have no target. Otherwise any of
			// flags 0x18010 starts one.
			if((attacker.flags & 0x400) != 0) {
			    if(attacker.targetUnit == null) {
				UnitBrain.setChaseTarget(attacker, defender);
			    }
			    break;
			}

			if((attacker.flags & 0x18010) != 0) {
			    UnitBrain.setChaseTarget(attacker, defender);
			}
		    }
		    break;

		case 0x200000:
		    if((defender = ObjectTable.get(event.arg1)) != null && !defender.isSelectable()
		       && (defender.flags & 0x200) == 0 && defender.type != 8) {
			if((defender.flags & 0x80) != 0) {
			    defender.type = 8;
			    break;
			}
			// aiMode 0 turns or patrols by movePattern. Pattern 1 cycles -2, -1, 2, 1; pattern 2
			// cycles the other way; pattern 3 reverses.
			switch(defender.aiMode) {
			case 0:
			    switch(defender.movePattern) {
			    case 1:
				// 改變方向
				switch(defender.facingDirection) {
				case -2:
				    defender.facingDirection = -1;
				    break;
				case -1:
				    defender.facingDirection = 2;
				    break;
				case 1:
				    defender.facingDirection = -2;
				    break;
				case 2:
				    defender.facingDirection = 1;
				    break;
				default:
				    break;
				}
				break;
			    case 2:
				// 改變方向
				switch(defender.facingDirection) {
				case -2:
				    defender.facingDirection = 1;
				    break;
				case -1:
				    defender.facingDirection = -2;
				    break;
				case 1:
				    defender.facingDirection = 2;
				    break;
				case 2:
				    defender.facingDirection = -1;
				    break;
				default:
				    break;
				}
				break;
			    case 3:
				defender.facingDirection = (byte)-defender.facingDirection;
				break;
			    case 4:
				// 沿著路徑來回移動
				if(defender.patrolForward) {
				    defender.waypointIndex--;
				    if(defender.waypointIndex < 0) {
					defender.waypointIndex = defender.waypoints.length - 1;
				    }
				} else {
				    defender.waypointIndex++;
				    if(defender.waypointIndex == defender.waypoints.length) {
					defender.waypointIndex = 0;
				    }
				}
			
				// Each waypoint's first two entries are read as unsigned bytes, giving the
				// coordinates the unit turns toward.
				defender.facingDirection = defender.compareDirection(defender.waypoints
										     [defender.waypointIndex][0] & 0xff
										     , defender.waypoints
										     [defender.waypointIndex][1] & 0xff);
				defender.patrolForward = !defender.patrolForward;
				break;
			    default:
				break;
			    }
			    break;
			case 1:
			    // 追不到目標, 改成待機
			    if(!UnitBrain.setChaseTarget(defender, defender.targetUnit)) {
				UnitBrain.setReturning(defender);
			    }
			    break;
			case 2:
			    // 待機
			    UnitBrain.setReturning(defender);
			    break;
			default:
			    break;
			}
		    }
		    break;
		default:
		    break;
		}
	    }

            if((eventType & 0x8000000) != 0) {
		this.owner.canvas.camera.handleEvent(event);
            }

	    // 動作
            if((eventType & 0x4000000) != 0) {
		TileAnimator.onEvent(event);
            }

            if((eventType & 0x1000000) != 0) {
		Game.handleEvent(event);
            }

	    // Category 0x400000 sets canvas mode 1 and resets the units in slots 1, 2 and 3 to type 0.
	    // For slots 2 and 3 it also resets their linked unit and clears the link on both sides,
	    // then starts the fade.
	    if((eventType & 0x400000) != 0) {
		GameCanvas canvas = this.owner.canvas;
                switch(event.type & ~0x3fffff) {
                case 0x400000:
                    canvas.mode = 1;

                    Unit follower;
                    Unit followerLink = null;
                    Unit companionLink = null;

                    if((target = ObjectTable.get(1)) != null) { 
			target.type = 0;
			canvas.world.map.resetObjectPosition(target);
                    }

                    if((follower = ObjectTable.get(2)) != null) { 
			follower.type = 0;
			canvas.world.map.resetObjectPosition(follower);
			
			if(follower.linkedSlot != 0) {
			    followerLink = ObjectTable.get(follower.linkedSlot);
			    follower.linkedSlot = 0;
			}
			if(followerLink != null) {
			    followerLink.type = 0;
			    canvas.world.map.resetObjectPosition(followerLink);
			    followerLink.linkedSlot = 0;
			}
		    }

                    if((item = ObjectTable.get(3)) != null) { 
			item.type = 0;
			canvas.world.map.resetObjectPosition(item);
			
			if(item.linkedSlot != 0) {
			    companionLink = ObjectTable.get(item.linkedSlot);
			    item.linkedSlot = 0;
			}
			if(companionLink != null) {
			    companionLink.type = 0;
			    canvas.world.map.resetObjectPosition(companionLink);
			    companionLink.linkedSlot = 0;
			}
		    }

                    MapView.startFade(true);
		    break;
                default:
                    break;
                }
            }
	    // 移除此事件
	    pending[i] = null;
	}

        // Any event enqueued once 80 are pending is dropped by enqueue without notice.
        pendingCount = 0;
    }
	
    public static void enqueue(GameEvent event) { 
        if(pendingCount < 80) {
            pending[pendingCount] = event;
            pendingCount++;
        }
    }
}
