package unnamed;

/**
 * 单位控制器类
 * 负责管理游戏中单位的移动、寻路、碰撞检测和行为控制
 * 处理单位的物理运动、路径规划、障碍物处理和网格管理
 */
public final class UnitController {

    public GameEngine engine;          // 主游戏引擎实例
    public TileMap tileMap;            // 单位网格系统
    public MoveController moveController;   // 单位移动控制器
    public CombatSystem combat;          // 战斗系统
    public EventDispatcher eventDispatcher; // 事件触发器
    public UnitMover mover;           // 单位移动引擎
    public int moveCounter;        // 移动计数器

    /**
     * 构造函数，初始化单位管理器
     * @param engine 主游戏引擎实例
     */
    public UnitController(GameEngine engine) {
        this.engine = engine;
        // The map is 192 by 256 (12*16 by 16*16). It is built first because every helper below is
        // handed this same map.
        this.tileMap = new TileMap(12 * 16, 16 * 16);
        this.eventDispatcher = new EventDispatcher(this.tileMap);
        this.moveController = new MoveController(this.tileMap);
        this.combat = new CombatSystem(this.tileMap);
        this.mover = new UnitMover(this.tileMap);
    }

    /**
     * 设置单位移动方向
     * 根据单位类型和当前状态处理方向变化，触发相应的事件
     * @param unit 要设置方向的单位对象
     * @param dir 目标移动方向（±1为纵向，±2为横向）
     */
    public static void setDirection(GameObject unit, byte dir) {
        // 根据移动单位类型进行不同的方向设置处理
        switch (unit.kind) {
            case 0:
                // 类型0：直接设置方向并触发移动事件
                unit.direction = dir;
                // The second field carries the id in the high 16 bits and zero in the low 16 bits.
                // Cases 2 to 4 fill the low half with a linkedId instead.
                ActionDispatcher.enqueue(new Event(
                        -2145386496,
                        unit.id << 16,
                        dir,
                        0
                ));
                break;

            // Kind 1 ignores perpendicular turns. Only a same-axis direction is stored and
            // announced.
            case 1:
                // 类型1：仅在同向或反向时设置方向并触发移动事件
                if (dir == unit.direction || dir == -unit.direction) {
                    unit.direction = dir;
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            unit.id << 16,
                            dir,
                            0
                    ));
                }
                break;

            case 2:
                // On the same heading with flag 0x800000, linkedId goes high and id low. On the
                // reverse heading with 0x1000000 the order swaps. The direction itself is not
                // changed here.
                if ((unit.direction == dir) && (unit.flags & 0x800000) != 0) {
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            (unit.linkedId << 16) | unit.id,
                            dir,
                            0
                    ));
                } else if (-unit.direction == dir && (unit.flags & 0x1000000) != 0) {
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            (unit.id << 16) | unit.linkedId,
                            dir,
                            0
                    ));
                } else {
                    // clearLink runs first and sets kind to 0, so later calls treat this unit as
                    // kind 0.
                    clearLink(unit);
                    unit.direction = dir;
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            unit.id << 16,
                            dir,
                            0
                    ));
                }
                break;

            case 3:
                // Kind 3 never changes its stored direction. A perpendicular or unflagged reverse
                // request does nothing.
                if (dir == unit.direction) {
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            (unit.linkedId << 16) | unit.id,
                            dir,
                            0
                    ));
                } else if (-unit.direction == dir && (unit.flags & 0x1000000) != 0) {
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            (unit.id << 16) | unit.linkedId,
                            dir,
                            0
                    ));
                }
                break;

            case 4:
                if ((unit.direction == dir) && (unit.flags & 0x800000) != 0) {
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            (unit.linkedId << 16) | unit.id,
                            dir,
                            0
                    ));
                } else if (-unit.direction == dir) {
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            (unit.id << 16) | unit.linkedId,
                            dir,
                            0
                    ));
                }
                break;

            case 6:
                // Kind 6 turns only once the action at currentAction has type 3 and the current
                // animation has finished. Turning drops the target and rewinds the frame.
                ScenarioEntry action = StageConfig.actions[unit.currentAction];
                if (action.kind == 3 && unit.currentAnimationFrame().finished) {
                    unit.target = null;
                    unit.currentAnimationFrame().setFrame(0);
                    unit.direction = dir;
                    ActionDispatcher.enqueue(new Event(
                            -2145386496,
                            unit.id << 16,
                            dir,
                            0
                    ));
                }
                break;
        }
    }

    /**
     * 停止单位移动
     * 将单位从网格中移除，恢复前一个单位的显示，并将焦点切换到前一个单位
     * @param unit 要停止移动的单位对象
     */
    public final void stop(GameObject unit) {
        // The position is restored before the unit leaves the map's registry.
        tileMap.restorePosition(unit);
        tileMap.unregister(unit);

        // 恢复前一个实体，使其可以再次移动
        unit.owner.kind = 0;
        unit.flags &= ~1;
        unit.owner.flags |= 1;

        // 将焦点切换到前一个单位
        SpriteRegistry.focusSprite = unit.owner;
    }

    /**
     * 重置单位到初始状态
     * 恢复单位的阵营、标志位，并重新加载动画
     * @param unit 要重置的单位对象
     */
    public static void reset(GameObject unit) {
        // flags is overwritten whole with savedFlags, which clears every runtime bit, including bit
        // 1.
        unit.faction = unit.baseFaction;
        // This is written before loadAnimations runs.
        unit.frameTable[0][0] = -2;
        unit.flags = unit.savedFlags;
        unit.loadAnimations();
    }

    /**
     * 清除单位链接关系
     * 解除单位之间的变体链接，重置单位类型为0
     * @param unit 要清除链接的单位对象
     */
    public static void clearLink(GameObject unit) {
        if (unit == null) return;

        // The partner's linkedId is cleared too, so neither side still names the other.
        GameObject other = SpriteRegistry.get(unit.linkedId);
        if (other != null) other.linkedId = 0;

        unit.linkedId = 0;
        unit.kind = 0;
    }

    /**
     * 设置单位位置
     * 设置单位的瓦片位置和移动位置，重置偏移量
     * @param unit 要设置位置的单位对象
     * @param x 目标X坐标（瓦片坐标）
     * @param y 目标Y坐标（瓦片坐标）
     */
    public static void setPosition(GameObject unit, int x, int y) {
        unit.tileX = x;
        unit.tileY = y;
        // moveX and moveY equal the tile, so no move is pending after this call.
        unit.moveX = x;
        unit.moveY = y;
        unit.offsetX = 8;
        unit.offsetY = 8;
    }
}
