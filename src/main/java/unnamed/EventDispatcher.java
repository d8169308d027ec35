package unnamed;

/**
 * 对象状态控制器类
 * 负责根据游戏条件改变对象状态，管理状态检测和状态转换逻辑
 * 监控对象的各种状态属性，并在条件满足时触发相应的状态变化
 */
public final class EventDispatcher {

    public TileMap map;                       // 单位网格系统
    private ScriptCommands commands;         // 脚本执行器

    /**
     * 构造函数，初始化对象状态控制器
     * @param map 单位网格系统引用
     */
    public EventDispatcher(TileMap map) {
        this.map = map;
        // The instance is shared, and reset runs again each time a dispatcher is built.
        this.commands = ScriptCommands.INSTANCE;
        this.commands.reset();           // 初始化程序数据
    }

    /**
     * 检测条件并触发状态变化
     * 检查指定状态的条件，如果满足则执行相应的脚本
     * @param evt 包含要检测条件信息的事件
     * @param state 要检测条件的事件状态ID
     * @param unit 包含要检查事件条件的游戏对象
     * @return 动作是否被触发
     */
    public boolean dispatch(Event evt, int state, GameObject unit) {
        if (unit.triggers == null) return false;

        // The low 22 bits of the event code form a mask. The high bits of each trigger are
        // compared against state, so state must have its low 22 bits clear.
        int mask = evt.code & 0x3fffff;

        int i = 0;
        while (i < unit.triggers.length) {
            // 如果事件状态与ID匹配，检查掩码
            if (state == (unit.triggers[i].trigger & ~0x3fffff)) {
                // It matches when both masks are zero or when they share at least one bit.
                if ((mask == 0 && (unit.triggers[i].trigger & 0x3fffff) == 0)
                        || (mask & (unit.triggers[i].trigger & 0x3fffff)) != 0) {
                    try {
                        // baseX must be set before execute so the script sees this unit.
                        ScriptCommands.baseX = unit.id;
                        this.commands.execute(unit.triggers[i].script);
                        return true;
                    } catch (Exception e) {
                        // A failing script is logged and scanning continues. Only the first script
                        // that finishes is counted.
                        e.printStackTrace();
                    }
                }
            }
            i++;
        }

        return false;
    }
}
