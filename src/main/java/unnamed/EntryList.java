package unnamed;

/**
 * 项目列表类
 * 管理游戏中的项目和项目存储
 */
public final class EntryList {

    /* 项目数量计数器 */
    int count = 0;

    /* 已使用的项目槽位数量 */
    int used = 0;

    /* 项目状态数组 */
    byte[] states = new byte[100];

    /* 项目缓存数组 */
    Node[] entries = new Node[100];

    /**
     * 构造函数 - 初始化项目列表
     * 创建项目缓存和状态数组的项目列表
     */
    public EntryList() {
        // 创建时初始化所有项目缓存元素
        for (int i = 0; i < 100; i++) {
            entries[i] = new Node();
        }
    }

    /**
     * 向项目列表添加新项目
     * 在第一个可用槽位添加项目，如果已满则返回false
     * @param node 要添加的项目
     * @return 是否成功添加
     */
    public final boolean add(Node node) {
        // Capacity is fixed at 100. Slots are never released here, so after 100 adds every further
        // add fails.
        if (used == entries.length) {
            return false;
        }

        // 存储项目
        entries[used].estimate = node.estimate;
        entries[used].previous = node.previous;
        entries[used].steps = node.steps;
        entries[used].x = node.x;
        entries[used].y = node.y;
        states[used] = 1;

        count++;
        used++;

        return true;
    }

    /**
     * 在项目列表中查找项目
     * 根据状态、x 和 y 查找项目
     * @param node 要查找的项目
     * @param wanted 为true时查找状态1的项目，为false时查找状态2的项目
     * @return 找到的项目或null
     */
    public final Node find(Node node, boolean wanted) {
        // add always writes state 1. With wanted false, only slots whose state is 2 match.
        byte state = (byte)(wanted ? 1 : 2);

        int i = 0;
        while (i < used) {
            // This is a linear scan over used slots that returns the first match. steps and
            // estimate are not compared.
            if (states[i] == state && entries[i].x == node.x && entries[i].y == node.y) {
                return entries[i];
            }
            i++;
        }

        return null;
    }

    /**
     * 判断列表是否包含项目
     * 为true则包含至少一个项目
     * @return 列表是否包含项目
     */
    public final boolean hasItems() {
        // This tests count rather than used.
        return count != 0;
    }
}
