/*
 * Runs one update of a GameObject's own behaviour each time update is called. It handles lifetime
 * expiry, random wandering, leaving its allowed area, cooldown actions and a four-mode AI: 0
 * patrol, 1 chase, 2 return home and 3 wait. update tests flag bits in a fixed else-if order, so
 * at most one branch runs per call. All behaviour state lives on the unit (aiMode, target, path,
 * pathStep, ticksLeft, waitTicks, home tile). Headings change through UnitController.setDirection,
 * which queues move events, or by writing direction directly. chase, setReturning, setWaiting and
 * setIdle switch modes, and findTarget, spreadTarget and PathFinder routes feed them.
 */
package unnamed;

/**
 * 单位移动引擎类
 * 处理所有单位的移动逻辑、AI行为和状态更新
 * 管理单位的定时器、战斗和路径跟随
 */
public final class UnitMover {

    /**
     * Read for layer bits through getLayer and for per-tile object chains through firstObjectAt
     * and nextInCell.
     */
    private TileMap map;                // 单位网格系统引用
    private PathFinder pathFinder;           // 路径搜索器实例

    /**
     * 构造函数，初始化单位移动引擎
     * @param map 单位网格系统的引用
     */
    public UnitMover(TileMap map) {
        this.map = map;
        // The path finder is built on the same map, so its routes see the same tiles that getLayer
        // checks here.
        this.pathFinder = new PathFinder(this.map);
    }

    /**
     * 更新单位状态和移动逻辑
     * 处理定时器、AI行为、战斗和移动算法
     * @param unit 需要更新的单位对象
     */
    public final void update(GameObject unit) {
        // 跳过空单位以及类型为7或8的单位
        if (unit == null) return;
        // Kind 8 and 7 units get no update at all. The out-of-range branch below sets kind 8, so a
        // unit it retires is never updated again.
        if (unit.kind == 8 || unit.kind == 7) {
            return;
        }

        // 检查单位是否有生存时间限制
        if ((unit.flags & 0x100) != 0) {
            // ticksLeft serves as a lifetime counter here. Once it reaches 0, the event repeats on
            // every update that reaches this branch.
            unit.ticksLeft--;
            // Branches run in the order 0x100, 0x60, 0x80, 0x800, kind 9, then 0x19410, and only
            // the first match runs, so a unit with 0x100 never wanders or fights. With ticksLeft
            // 1, the decrement makes it 0 and the event goes out on this same update.
            if (unit.ticksLeft <= 0) {
                // 调度移除事件并返回
                ActionDispatcher.enqueue(new Event(
                        1073741824,
                        unit.id,
                        0,
                        0
                ));
                return;
            }
        } else if ((unit.flags & 0x60) != 0) {
            // 随机游走
            unit.ticksLeft--;
            if (unit.ticksLeft < 0) {
                // The timer is clamped at 0 so the ticksLeft == 0 test below can fire.
                unit.ticksLeft = 0;
            }
            // Only kind 0 units pick new headings here. Other kinds in this branch just count
            // ticksLeft down.
            if (unit.kind == 0) {
                int weightUp = 0;
                int weightDown = 0;
                int weightLeft = 0;
                int weightRight = 0;
                // possible and occupied are bit masks: 1 up, 2 down, 4 left, 8 right. These match
                // the direction codes 1, -1, -2 and 2 used below.
                int possible = 0;
                int occupied = 0;

                // 检查可用移动方向以及其中被单位占据的位置
                if ((map.getLayer(unit.tileX, unit.tileY - 1) & 1)==0) {
                    // Here a side is free when layer bit 1 is clear. Wait mode tests bit 8
                    // instead, and moveHorizontal and moveVertical test the unit's shape type.
                    weightUp = 25;
                    possible = 1;
                    // hasUnitAt counts only objects whose hasMovementFlag is set, so a free tile
                    // holding only static objects stays unoccupied.
                    if (hasUnitAt(unit.tileX, unit.tileY - 1)) {
                        occupied = 1;
                    }
                }
                if ((map.getLayer(unit.tileX, unit.tileY + 1) & 1)==0) {
                    weightDown = 25;
                    possible |= 2;
                    if (hasUnitAt(unit.tileX, unit.tileY + 1)) {
                        occupied |= 2;
                    }
                }
                if ((map.getLayer(unit.tileX - 1, unit.tileY) & 1)==0) {
                    weightLeft = 25;
                    possible |= 4;
                    if (hasUnitAt(unit.tileX - 1, unit.tileY)) {
                        occupied |= 4;
                    }
                }
                if ((map.getLayer(unit.tileX + 1, unit.tileY) & 1)==0) {
                    weightRight = 25;
                    possible |= 8;
                    if (hasUnitAt(unit.tileX + 1, unit.tileY)) {
                        occupied |= 8;
                    }
                }

                // 尝试移动到可用位置
                if (possible != 0) {
                    // Occupied sides are removed from possible. This branch runs only when a side
                    // is occupied and a free, unoccupied side remains. Example: up occupied, down
                    // free gives possible 3 and occupied 1, so possible becomes 2 and the unit
                    // heads -1 (down).
                    if ((possible &= ~occupied) != 0 && occupied != 0) {
                        // 优先远离被占据的一侧
                        if ((occupied & 0x01) != 0 && (possible & 0x02) != 0) {
                            // The four pairs are tried in order and the first match wins. With up
                            // and left both occupied and down free, the unit heads -1 before left
                            // is looked at.
                            UnitController.setDirection(unit, (byte) -1);
                        } else if ((occupied & 0x02) != 0 && (possible & 0x01) != 0) {
                            UnitController.setDirection(unit, (byte) 1);
                        } else if ((occupied & 0x04) != 0 && (possible & 0x08) != 0) {
                            UnitController.setDirection(unit, (byte) 2);
                        } else if ((occupied & 0x08) != 0 && (possible & 0x04) != 0) {
                            UnitController.setDirection(unit, (byte) -2);
                        } else {
                            // Only the free sides keep a weight.
                            weightUp = weightDown = weightLeft = weightRight = 0;
                            // Reached when no occupied side has a free opposite. Example: only up
                            // is occupied and only left is free, so possible is 4, weightLeft
                            // alone is 25, and randomDirection returns -2.
                            if ((possible & 0x01) != 0) {
                                weightUp = 25;
                            }
                            if ((possible & 0x02) != 0) {
                                weightDown = 25;
                            }
                            if ((possible & 0x04) != 0) {
                                weightLeft = 25;
                            }
                            if ((possible & 0x08) != 0) {
                                weightRight = 25;
                            }

                            UnitController.setDirection(
                                    unit,
                                    randomDirection(
                                            weightUp,
                                            weightDown,
                                            weightLeft,
                                            weightRight
                                    )
                            );
                        }

                        // A new wander timer is drawn by randomInRange(10, 50). The return skips
                        // the collision and timeout checks below for this update.
                        unit.ticksLeft = JourneyCanvas.randomInRange(10, 50);
                        return;
                    }

                    // 检查位置是否有其他单位
                    boolean collided = false;
                    // This walks the tile's chain through nextInCell, which ends at 0. The unit's
                    // own id is skipped, and any other id counts as a collision.
                    int iter = map.firstObjectAt(unit.tileX, unit.tileY);
                    while (iter != 0) {
                        if (iter == unit.id) {
                            iter = map.nextInCell[iter];
                        } else {
                            collided = true;
                            break;
                        }
                    }

                    // 如果有碰撞或定时器已超时，设置新方向
                    if (unit.ticksLeft == 0 || collided == true) {
                        // Reached with no occupied side, or when every free side is occupied
                        // (possible is then 0). In both cases the weights still hold 25 for every
                        // free side, so an occupied side can be picked.
                        unit.ticksLeft = JourneyCanvas.randomInRange(10, 50);
                        UnitController.setDirection(
                                unit,
                                randomDirection(
                                        weightUp,
                                        weightDown,
                                        weightLeft,
                                        weightRight
                                )
                        );
                    }
                }
            }
        } else if ((unit.flags & 0x80) != 0) {
            // 检查单位是否超出活动范围
            if (isOutOfRange(unit)) {
                // Kind 8 makes update return at its top from now on, and findTarget and
                // spreadTarget both skip kind 8 units.
                unit.kind = 8;
                map.restorePosition(unit);
            } else {
                // While in range, the unit re-sends its current heading in the same event form
                // setDirection uses for kind 0, with its id in the high 16 bits. It then sends the
                // 1073741824 event with its id, and both go out on every update.
                ActionDispatcher.enqueue(new Event(
                        -2145386496,
                        unit.id << 16,
                        unit.direction,
                        0
                ));
                ActionDispatcher.enqueue(new Event(
                        1073741824,
                        unit.id,
                        0,
                        0
                ));
            }
        } else if ((unit.flags & 0x800) != 0) {
            // 触发冷却已结束的第一个状态动作
            if (unit.actions != null && (unit.flags & 0x400000) == 0) {
                // This loop never lowers actionCooldowns. It only reads them and resets the one it
                // fires, and the return after a fire limits the unit to one action per update.
                int i = 0;
                ScenarioEntry action;
                while (i < unit.actionCooldowns.length) {
                    if (unit.actionCooldowns[i] <= 0) {
                        action = StageConfig.actions[unit.actions[i]];
                        // Type 1 carries the unit's own tile as x<<16|y, so (5,7) becomes 0x50007.
                        // Other types still record currentAction and restart the cooldown without
                        // sending an event.
                        switch (action.kind) {
                            case 0:
                                ActionDispatcher.enqueue(new Event(
                                        1073741824,
                                        unit.id,
                                        unit.actions[i],
                                        0
                                ));
                                break;
                            case 1:
                                ActionDispatcher.enqueue(new Event(
                                        1073741824,
                                        unit.id,
                                        unit.actions[i],
                                        (unit.tileX << 16) | unit.tileY
                                ));
                                break;
                        }
                        unit.currentAction = unit.actions[i];
                        // The cooldown restarts from the action's chance field, looked up again in
                        // StageConfig.actions by the same index.
                        unit.actionCooldowns[i] = StageConfig.actions[unit.actions[i]].chance;
                        return;
                    }
                    i++;
                }
                // No action is ready. When actions is null or 0x400000 is set, the if is skipped
                // and update still ends, because the later branches are else-ifs.
                return;
            }
        } else if (unit.kind == 9) {
            // 将目标传递给附近的同伴
            if (unit.target != null) {
                // Kind 9 units never choose a heading here. They only pass a target they already
                // hold to nearby allies.
                spreadTarget(unit);
            }
            return;
        } else if ((unit.flags & 0x19410) != 0) {
            // 按当前模式更新AI行为
            switch (unit.aiMode) {
                case 0:    // 巡逻
                    // par is declared once in the switch block and reused by cases 1 and 3 as a
                    // four-int array.
                    int par[];

                    // faction is what isHostile compares. Faction 0 skips the target
                    // search while patrolling.
                    if (unit.faction != 0) {
                        // findTarget returns null when nothing qualifies, which also drops an old
                        // target. Faction 0 units keep whatever target they had.
                        unit.target = findTarget(unit, unit.range, false);
                    }

                    if (unit.target != null) {
                        spreadTarget(unit);
                    } else if (unit.pose == 4
                            && unit.tileX == (unit.waypoints[unit.waypointIndex][0] & 0xff)
                            && unit.tileY == (unit.waypoints[unit.waypointIndex][1] & 0xff)) {
                        // 到达巡逻点，前往下一个巡逻点
                        if (unit.kind == 0) {
                            // active sets the patrol order: forward, wrapping to index 0, or
                            // backward, wrapping to the last index. With 3 waypoints, index 2 goes
                            // to 0 when active and index 0 goes to 2 when not.
                            if (unit.active) {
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

                            // Each waypoint coordinate is masked to its low 8 bits before it is
                            // compared with or turned into a heading.
                            UnitController.setDirection(
                                    unit,
                                    unit.computeDirection(
                                            unit.waypoints[unit.waypointIndex][0] & 0xff,
                                            unit.waypoints[unit.waypointIndex][1] & 0xff
                                    )
                            );
                        }

                    } else {
                        // Flag 0x1000 exempts a patroller from the leash check. Without it, a unit
                        // that is weight or more tiles from home is sent back by setReturning.
                        if ((unit.flags & 0x1000) == 0) {
                            if (isOutOfRange(unit)) {
                                setReturning(unit);
                                break;
                            }
                        }
                        // When pose is not 0, the current heading is issued again through
                        // setDirection. For kind 0 this queues another move event.
                        if (unit.pose != 0) {
                            UnitController.setDirection(unit, unit.direction);
                        }
                    }
                    break;
                case 1:    // 朝向当前目标方向移动
                    // The chase ends and the unit heads home when it leaves its range, loses its
                    // target, or the target has become kind 8.
                    if (isOutOfRange(unit) || unit.target == null || unit.target.kind == 8) {
                        setReturning(unit);
                        break;
                    }

                    // 目标不再敌对或未设置0x400标志时重新寻找目标
                    if ((StageConfig.isHostile(unit.faction, unit.target.faction)==false)
                            || (unit.flags & 0x400) == 0) {
                        // Without flag 0x400, the target is searched again on every update in a
                        // square of reach tiles. findTarget keeps the current target if it is
                        // still visible and routable.
                        unit.target = findTarget(unit, unit.reach, true);
                    }

                    if (unit.target != null) {
                        spreadTarget(unit);

                        // called records whether an action fired. If one did, no movement is tried
                        // this update.
                        boolean called = false;
                        if (unit.actions != null) {
                            for (int i = 0; i < unit.actionCooldowns.length; i++) {
                                if (unit.actionCooldowns[i] <= 0) {
                                    ScenarioEntry action = StageConfig.actions[unit.actions[i]];

                                    // 检查目标是否在动作范围内
                                    par = SpriteRegistry.computeRect(unit, action.enabled, action.count);
                                    // computeRect gives x, y, width and height, and the target
                                    // must lie in x..x+width-1 and y..y+height-1. For rect (4, 6,
                                    // 3, 2), a target at (6, 7) is inside and one at (7, 7) is
                                    // not.
                                    if (unit.target.tileX >= par[0] && unit.target.tileX < par[0] + par[2]
                                            && unit.target.tileY >= par[1] && unit.target.tileY < par[1] + par[3]) {
                                        // Types 0 and 3 send no tile, type 1 sends the unit's own
                                        // tile and type 2 the target's tile, each packed as
                                        // x<<16|y. Any other type still records currentAction and
                                        // restarts the cooldown below.
                                        switch (action.kind) {
                                            case 0:
                                            case 3:
                                                ActionDispatcher.enqueue(new Event(
                                                        1073741824,
                                                        unit.id,
                                                        unit.actions[i],
                                                        0
                                                ));
                                                break;
                                            case 1:
                                                ActionDispatcher.enqueue(new Event(
                                                        1073741824,
                                                        unit.id,
                                                        unit.actions[i],
                                                        (unit.tileX << 16) | unit.tileY
                                                ));
                                                break;
                                            case 2:
                                                ActionDispatcher.enqueue(new Event(
                                                        1073741824,
                                                        unit.id,
                                                        unit.actions[i],
                                                        (unit.target.tileX << 16) | unit.target.tileY
                                                ));
                                                break;
                                        }
                                        unit.currentAction = unit.actions[i];
                                        unit.actionCooldowns[i] = StageConfig.actions[unit.actions[i]].chance;
                                        called = true;
                                        // This break leaves the for loop, so at most one action
                                        // fires per update.
                                        break;
                                    }
                                }
                            }
                        }

                        if (!called) {
                            // The fallbacks run in order: follow the stored path, else step
                            // straight toward the target, else search a new path. The unit
                            // switches to waiting only when that search finds nothing.
                            if (!followPath(unit)) {
                                if (!moveRandomly(unit, unit.target.tileX, unit.target.tileY)) {
                                    unit.path = pathFinder.findPath(
                                            unit.tileX,
                                            unit.tileY,
                                            unit.target.tileX,
                                            unit.target.tileY,
                                            unit.getShapeType()
                                    );
                                    unit.pathStep = 0;

                                    if (unit.path == null) {
                                        // A null path means there is no route. setWaiting clears
                                        // the target, so mode 3 runs on the next update.
                                        setWaiting(unit);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // With no target left after the search, the unit walks any remaining path
                        // and waits once it is used up.
                        if (!followPath(unit)) {
                            setWaiting(unit);
                        }
                    }
                    break;
                case 2:    // 返回原点
                    // Returning units still look for targets in their sight area. findTarget calls
                    // chase on candidates, which already sets aiMode 1 and the path when a route
                    // exists.
                    unit.target = findTarget(unit, unit.range, false);
                    if (unit.target != null) {
                        spreadTarget(unit);
                        break;
                    }

                    if (!followPath(unit)) {
                        // homeX and homeY hold the home tile.
                        if (!moveRandomly(unit, unit.homeX, unit.homeY)) {
                            // If direct stepping fails while standing at home, lastDirection
                            // restores the heading. Anywhere else, the current tile becomes home,
                            // so a blocked unit settles where it stands.
                            if (unit.tileX == unit.homeX && unit.tileY == unit.homeY) {
                                unit.direction = unit.lastDirection;
                                setIdle(unit);
                            } else {
                                // 无法到达原点时，以当前位置作为新原点
                                unit.homeX = unit.tileX;
                                unit.homeY = unit.tileY;
                                setIdle(unit);
                                if (unit.pose == 4) {
                                    unit.pose = 3;
                                }
                            }
                        }
                    }
                    break;
                case 3:    // 等待
                    // waitTicks counts down the wait, which setWaiting sets to 20 to 40 updates.
                    if (--unit.waitTicks <= 0) {
                        setReturning(unit);
                        break;
                    }

                    // 每10次更新随机改变方向
                    if ((unit.waitTicks % 10) == 0) {
                        // par gives weight 1 to each side whose layer bit 8 is clear, so
                        // randomDirection picks evenly among them, or returns 2 if none is clear.
                        // From waitTicks 25, turns happen at 20 and 10, and at 0 the unit returns
                        // instead.
                        par = new int[4];
                        if ((map.getLayer(unit.tileX, unit.tileY - 1) & 8) == 0) {
                            par[0] = 1;
                        }
                        if ((map.getLayer(unit.tileX, unit.tileY + 1) & 8) == 0) {
                            par[1] = 1;
                        }
                        if ((map.getLayer(unit.tileX - 1, unit.tileY) & 8) == 0) {
                            par[2] = 1;
                        }
                        if ((map.getLayer(unit.tileX + 1, unit.tileY) & 8) == 0) {
                            par[3] = 1;
                        }

                        // direction is written directly rather than through setDirection, so no
                        // move event is queued.
                        unit.direction = randomDirection(par[0], par[1], par[2], par[3]);
                    }

                    // While waiting, the search uses the sight rectangle built from reach, not a
                    // square.
                    unit.target = findTarget(unit, unit.reach, false);
                    if (unit.target != null) {
                        spreadTarget(unit);
                    }
                    break;
            }
            return;
        }
    }

    /**
     * 将目标传递给附近同一阵营的GameObject单位
     *
     * @param unit 要传递目标的单位对象
     */
    private void spreadTarget(GameObject unit) {
        // The bounds are inclusive, so alertRadius 2 scans a 5 by 5 square. Allies already chasing, kind
        // 8, and flags 0x980 are skipped.
        int miny = unit.tileY - unit.alertRadius,
                maxx = unit.tileX + unit.alertRadius,
                maxy = unit.tileY + unit.alertRadius;

        // Each tile's objects are walked through the chain from firstObjectAt along nextInCell,
        // with SpriteRegistry.get turning ids into objects. The walk stops when it returns null.
        for (int x = unit.tileX - unit.alertRadius; x <= maxx; x++) {
            for (int y = miny; y <= maxy; y++) {
                GameObject ally = SpriteRegistry.get(map.firstObjectAt(x,y));
                while (ally != null) {
                    if (ally.kind != 8
                            && ally.faction == unit.faction
                            && ally.aiMode != 1
                            && (ally.flags & 0x980) == 0) {
                        // chase gives each ally its own path to the shared target. It sets the
                        // ally's mode to 1 only if a path exists.
                        chase(ally, unit.target);
                    }
                    ally = SpriteRegistry.get(map.nextInCell[ally.id]);
                }
            }
        }
    }

    /**
     * 判断单位是否远离返回点
     *
     * @param unit 要检查的单位对象
     * @return 如果任一方向的距离达到范围值则为true
     */
    private static boolean isOutOfRange(GameObject unit) {
        // weight acts as the leash length, and zero or less turns the check off. With weight 5 and
        // home (10, 10), a unit at (15, 12) is out of range and one at (14, 14) is not.
        if (unit.weight <= 0) return false;

        if (Math.abs(unit.tileX - unit.homeX) >= unit.weight
                || Math.abs(unit.tileY - unit.homeY) >= unit.weight) {
            return true;
        }

        return false;
    }

    /**
     * 将单位设置为等待状态
     *
     * @param unit 要设置为等待的单位对象
     */
    public static void setWaiting(GameObject unit) {
        unit.aiMode = 3;
        unit.target = null;
        // The wait length is drawn once here and counted down by mode 3, which calls setReturning
        // when it runs out.
        unit.waitTicks = JourneyCanvas.randomInRange(20, 40);
    }

    /**
     * 将单位设置为返回状态
     *
     * @param unit 要设置为返回的单位对象
     */
    public void setReturning(GameObject unit) {
        unit.aiMode = 2;
        unit.target = null;
        // The route home is computed once here. If it is null, mode 2 steps directly toward home
        // through moveRandomly, because followPath returns false for a null path.
        unit.path = pathFinder.findPath(
                unit.tileX,
                unit.tileY,
                unit.homeX,
                unit.homeY,
                unit.getShapeType()
        );
        unit.pathStep = 0;
    }

    /**
     * 将目标设置为指定目标
     *
     * @param unit   要设置为追逐的单位对象
     * @param target 作为目标的GameObject单位
     * @return 如果成功设置目标路线则为true
     */
    public boolean chase(GameObject unit, GameObject target) {
        if (unit == null || target == null) {
            return false;
        }

        // The result reports whether a route was found. Callers such as findTarget rely on it to
        // accept a candidate.
        boolean success = false;

        // path is overwritten even on failure. Mode and target change only when a route
        // exists.
        unit.path = pathFinder.findPath(
                unit.tileX,
                unit.tileY,
                target.tileX,
                target.tileY,
                unit.getShapeType()
        );

        if (unit.path != null) {
            unit.aiMode = 1;
            unit.target = target;
            unit.pathStep = 0;
            success = true;
        }

        return success;
    }

    /**
     * 将单位设置为空闲状态
     *
     * @param unit 要设置为空闲的单位对象
     */
    private static void setIdle(GameObject unit) {
        // Clearing path also keeps followPath from resuming an old route after the unit goes back
        // to patrolling.
        unit.aiMode = 0;
        unit.target = null;
        unit.path = null;
        unit.pathStep = 0;
        // waypointIndex 0 restarts patrolling at the first waypoint.
        unit.waypointIndex = 0;
    }

    /**
     * 沿检索路线路径跟随单位
     *
     * @param unit 要模拟路径跟随的单位
     * @return 如果路径跟随进行中则为true
     */
    private static boolean followPath(GameObject unit) {
        // Returns false when there is no path or every step has been used, which lets callers fall
        // back to direct stepping.
        if (unit.path == null || unit.pathStep >= unit.path.length) {
            return false;
        }

        // A step counts as reached only when the unit stands exactly on it. The index then
        // advances, and no heading is set until the next update.
        if (unit.tileX == unit.path[unit.pathStep][0]
                && unit.tileY == unit.path[unit.pathStep][1]) {
            unit.pathStep++;
        } else {
            byte dir;
            dir = unit.computeDirection(
                    unit.path[unit.pathStep][0],
                    unit.path[unit.pathStep][1]
            );
            // Non-zero kinds are steered only along their current axis, same or reverse. A turn
            // onto the other axis is skipped, yet the method still returns true.
            if (dir == unit.direction || dir == -unit.direction || unit.kind == 0) {
                UnitController.setDirection(unit, dir);
            }
        }

        return true;
    }

    /**
     * GameObject尝试在兼容的水平方向上移动
     *
     * @param unit  要水平移动的单位
     * @param tileX 目标瓦片坐标X
     * @return 如果进行了水平移动则为true
     */
    private boolean moveHorizontal(GameObject unit, int tileX) {
        // A step is allowed only when the unit's shape bits and the neighbour tile's layer bits
        // share no bit. Direction 2 is right and -2 is left.
        if (unit.tileX < tileX && (unit.getShapeType() & map.getLayer(unit.tileX + 1, unit.tileY)) == 0) {
            UnitController.setDirection(unit, (byte) 2);
            return true;
        } else if (unit.tileX > tileX && (unit.getShapeType() & map.getLayer(unit.tileX - 1, unit.tileY)) == 0) {
            UnitController.setDirection(unit, (byte) -2);
            return true;
        }

        // Equal columns or a blocked side return false without touching the heading.
        return false;
    }

    /**
     * GameObject尝试在兼容的垂直方向上移动
     *
     * @param unit  要垂直移动的单位
     * @param tileY 目标瓦片坐标Y
     * @return 如果进行了垂直移动则为true
     */
    private boolean moveVertical(GameObject unit, int tileY) {
        // A larger tileY means direction -1, so positive vertical directions point toward smaller
        // y.
        if (unit.tileY < tileY && (unit.getShapeType() & map.getLayer(unit.tileX, unit.tileY + 1)) == 0) {
            UnitController.setDirection(unit, (byte) -1);
            return true;
        } else if (unit.tileY > tileY && (unit.getShapeType() & map.getLayer(unit.tileX, unit.tileY - 1)) == 0) {
            UnitController.setDirection(unit, (byte) 1);
            return true;
        }

        return false;
    }

    /**
     * 以随机的先后顺序尝试水平和垂直移动向目标位置
     *
     * @param unit  要移动的单位
     * @param tileX 目标瓦片坐标X
     * @param tileY 目标瓦片坐标Y
     * @return 如果进行了移动则为true
     */
    private boolean moveRandomly(GameObject unit, int tileX, int tileY) {
        boolean moved;

        // The draw decides which axis is tried first. The other axis is only the fallback.
        if (JourneyCanvas.randomInRange(1, 10) <= 5) {
            if ((moved = moveHorizontal(unit, tileX)) == false) {
                moved = moveVertical(unit, tileY);
            }
        } else {
            if ((moved = moveVertical(unit, tileY)) == false) {
                moved = moveHorizontal(unit, tileX);
            }
        }

        if (!moved) {
            // When neither axis can move, the unit still turns to face the spot through
            // computeDirection, and no move event is queued.
            unit.direction = unit.computeDirection(tileX, tileY);
        }

        return moved;
    }

    /**
     * 在范围内寻找可追逐的敌对GameObject
     *
     * @param unit     要为其找到目标的单位
     * @param range    检索单位的检查范围
     * @param squareRange 为true时以单位为中心的正方形范围检索，否则按单位的区域矩形检索
     * @return 找到的目标单位或null
     */
    private GameObject findTarget(GameObject unit, int range, boolean squareRange) {
        int minx = 0, miny = 0, maxx = 0, maxy = 0;

        // Square mode spans range tiles on every side, so range 3 covers 7 by 7 tiles. Otherwise
        // the rectangle from computeRect is converted to inclusive bounds.
        if (squareRange) {
            miny = unit.tileY - range;
            maxy = unit.tileY + range;
            minx = unit.tileX - range;
            maxx = unit.tileX + range;
        } else {
            int[] rect;
            rect = SpriteRegistry.computeRect(unit, unit.sightWidth, range);
            minx = rect[0];
            miny = rect[1];
            // rect[2] and rect[3] are counts, so subtracting 1 gives inclusive ends. For example,
            // rect (2, 5, 4, 3) covers x 2..5 and y 5..7.
            maxx = minx + rect[2] - 1;
            maxy = miny + rect[3] - 1;
        }

        // 如果当前目标在可见空间内，继续使用它并避免扫描区域
        if (unit.target != null
                && unit.target.kind != 8
                && StageConfig.isHostile(unit.faction, unit.target.faction)
                && unit.target.tileX >= minx && unit.target.tileX <= maxx && unit.target.tileY >= miny && unit.target.tileY <= maxy) {
            // The current target is kept only if line of sight holds and chase finds a route.
            // chase also sets mode 1 and the path.
            if (hasClearLine(unit, unit.target) && chase(unit, unit.target)) {
                return unit.target;
            }
        }

        // dist starts at 65535 as a large starting value, so the first routable candidate replaces
        // it.
        int dist = 65535;
        GameObject closest = null;
        GameObject current = null;
        int[][] route = null;
        // The scan includes maxx and maxy, as the check above does.
        for (int x = minx; x <= maxx; x++) {
            for (int y = miny; y <= maxy; y++) {
                current = SpriteRegistry.get(map.firstObjectAt(x,y));
                while (current != null) {
                    // A candidate is skipped unless isHostile(current.faction, unit.faction)
                    // holds, it has none of flags 0x2980 and it is not kind 8.
                    if (StageConfig.isHostile(current.faction, unit.faction) == false
                            || (current.flags & 0x2980) != 0
                            || current.kind == 8) {
                        current = SpriteRegistry.get(map.nextInCell[current.id]);
                    } else {
                        // chase runs for every candidate, so the nearest one's route is kept for
                        // the end. The break limits each tile to its first hostile, eligible unit.
                        if (hasClearLine(unit, current) && chase(unit, current)) {
                            // The distance is Manhattan: (2, 3) to (5, 1) gives 3 + 2 = 5. On ties
                            // the earlier tile wins, and tiles are scanned column by column from
                            // minx.
                            int d = Math.abs(unit.tileX - current.tileX) + Math.abs(unit.tileY - current.tileY);
                            if (d < dist) {
                                dist = d;
                                closest = current;
                                // route holds the nearest candidate's path, because each later
                                // chase call overwrites unit.path.
                                route = unit.path;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // The nearest candidate's route is put back into unit.path before that candidate is
        // returned.
        if (closest != null) unit.path = route;
        return closest;
    }

    /**
     * 检查单位是否存在视线
     * @param unit 一个单位
     * @param target 目标单位
     * @return 是否存在视线
     */
    private boolean hasClearLine(GameObject unit, GameObject target) {
        // Tiles with layer bit 8 set block the line. For straight lines, the two end tiles are not
        // tested.
        int diffY = target.tileY - unit.tileY,
                diffX = target.tileX - unit.tileX,
                minX = 0,
                maxX = 0,
                x1 = 0,
                y1 = 0;

        int minY = 0, maxY = 0,
                y2 = 0,
                middle = 0, inc;

        if (diffY == 0) {
            // 水平线
            y2 = unit.tileY;
            // On a horizontal line only tiles strictly between the two units are tested. From x 3
            // to x 7, it checks 4, 5 and 6.
            minX = diffX > 0 ? unit.tileX + 1 : target.tileX + 1;
            maxX = diffX > 0 ? target.tileX : unit.tileX;
            // 检查遮挡层
            for (x1 = minX; x1 < maxX; x1++) {
                if ((map.getLayer(x1, y2) & 8) != 0) return false;
            }
            return true;
        } else if (diffX == 0) {
            // 竖直线
            if (diffY > 0) {
                minY = unit.tileY + 1;
                maxY = target.tileY;
            } else {
                minY = target.tileY + 1;
                maxY = unit.tileY;
            }
            // A vertical line works the same way on rows: from y 2 to y 5 it tests rows 3 and 4 in
            // the unit's column.
            x1 = unit.tileX;
            // 检查遮挡层
            for (y1 = minY; y1 < maxY; y1++) {
                if ((map.getLayer(x1, y1) & 8) != 0) return false;
            }
        } else {
            // 检查倾斜线
            if (diffX > 0) {
                // The sloped case always walks x from the left end to the right end, starting y at
                // that end's row. inc follows diffY's sign when the unit is on the left and is
                // reversed when the target is.
                minX = unit.tileX;
                maxX = target.tileX;
                inc = diffY > 0 ? 1 : -1;
                y2 = unit.tileY;
            } else {
                minX = target.tileX;
                maxX = unit.tileX;
                inc = diffY > 0 ? -1 : 1;
                y2 = target.tileY;
            }
            for (x1 = minX; x1 <= maxX; x1++) {
                // 求当前X上直线的Y坐标，
                // diffY / diffX * (x1 - target.tileX) = (y1 - target.tileY)
                middle = (diffY * (x1 - target.tileX) + diffX * target.tileY) / diffX;
                // y2 moves one row at a time toward middle and tests each row it enters, then
                // middle itself is tested. Unlike the straight cases, both end tiles are included.
                while (y2 != middle) {
                    y2 += inc;
                    if ((map.getLayer(x1, y2) & 8) != 0) return false;
                }
                if ((map.getLayer(x1, middle) & 8) != 0) return false;
            }
        }

        return true;
    }

    /**
     * 检查指定位置是否有移动物体
     * @param x x坐标
     * @param y y坐标
     * @return 指定位置是否有移动物体
     */
    private boolean hasUnitAt(int x, int y) {
        // The chain is walked by id until it reaches 0, and the first object with hasMovementFlag
        // set returns true.
        int id = map.firstObjectAt(x, y);
        GameObject object;
        while (id != 0) {
            object = SpriteRegistry.get(id);
            if (object.hasMovementFlag()) return true;
            id = map.nextInCell[id];
        }

        return false;
    }

    /**
     * 按权重随机选择方向
     * 权重依次对应方向1、-1、-2、2；权重总和为0时返回2
     */
    private static byte randomDirection(int weightUp, int weightDown, int weightLeft, int weightRight) {
        // The weights form cumulative bands. With weights 25, 0, 25, 0 the total is 50: a roll of
        // 1 to 25 gives 1 and a roll of 26 to 50 gives -2.
        int totalWeight = weightUp + weightDown + weightLeft + weightRight;

        if (totalWeight == 0) {
            // A zero total cannot be rolled, so 2 is returned directly. Wait mode reaches this
            // when no neighbouring side is clear.
            return 2;
        }

        int roll;
        roll = JourneyCanvas.randomInRange(1, totalWeight);

        if (roll <= weightUp) return 1;
        if (roll <= weightUp + weightDown) return -1;
        if (roll <= weightUp + weightDown + weightLeft) return -2;

        return 2;
    }
}
