package unnamed;

/**
 * A* search on a 4-connected grid. In each Node, hash is x, mask is y, key is steps from start,
 * count is key plus Manhattan distance, and next is the previous node.
 */
public final class PathFinder {
    private TileMap grid;
    private int targetX;
    private int targetY;
    private EntryList openList;
    private Node[] nodes;

    public PathFinder(TileMap map) {
        grid = map;
        openList = new EntryList();
        nodes = new Node[4];

        for (int i = 0; i < 4; i++) {
            nodes[i] = new Node();
        }
    }

    /**
     * Returns [x,y] pairs from the first step to the destination, excluding the start, or null if
     * the destination is unreachable. Example: (2,2) to (4,2) gives [[3,2],[4,2]]. Start equal to
     * destination gives an empty array. Tiles whose layer matches blockMask are impassable, except
     * the destination; the start tile is never tested.
     */
    public final int[][] findPath(int startX, int startY, int destX, int destY, int blockMask) {
        int[][] path = null;

        int i = 0;
        Node best = null;
        Node current = null;
        Node check = null;

        targetX = destX;
        targetY = destY;

        openList.used = 0;
        openList.count = 0;

        nodes[0].hash = startX;
        nodes[0].mask = startY;
        nodes[0].key = 0;
        // The start has key 0, so its count is only the distance estimate.
        nodes[0].count = Math.abs(startX - targetX) + Math.abs(startY - targetY);
        nodes[0].next = null;
        openList.add(nodes[0]);

        while (openList.hasItems()) {
            // Find best node in open list
            int bestIdx = -1;

            if (!openList.hasItems()) {
                bestIdx = -1;
            } else {
                bestIdx = -1;
                // Linear scan for the lowest count among open entries (state 1). On ties the
                // earliest entry wins.
                for (int slot = 0; slot < openList.used; slot++) {
                    if (openList.states[slot] == 1 &&
                            (bestIdx == -1 || openList.entries[slot].count < openList.entries[bestIdx].count)) {
                        bestIdx = slot;
                    }
                }
            }

            // Indices outside 0..99 give no node and end the search.
            if (bestIdx >= 0 && bestIdx < 100) {
                best = openList.entries[bestIdx];
            } else {
                best = null;
            }

            if (best == null) break;

            // State 2 marks the entry closed.
            openList.states[bestIdx] = 2;
            openList.count--;

            // The goal is tested when a node is expanded, not when it is generated. With unit
            // steps and the Manhattan estimate, this returns a shortest path.
            if (best.hash == destX && best.mask == destY) {
                // Reconstruct path
                current = best;
                int pathLen = best.key;
                path = new int[pathLen][2];
                for (int pi = pathLen - 1; pi >= 0; pi--) {
                    path[pi][0] = current.hash;
                    path[pi][1] = current.mask;
                    current = current.next;
                }
                break;
            }

            // Expand neighbors
            current = best;
            i = 0;

            // Left neighbor
            if (current.hash > 0) {
                nodes[i].hash = current.hash - 1;
                nodes[i].mask = current.mask;
                nodes[i].key = current.key + 1;
                // Example: from (5,5) with key 2 and target (7,3), the left neighbour (4,5) gets
                // key 3 and count 3+3+2=8.
                nodes[i].count = nodes[i].key + Math.abs(nodes[i].hash - targetX) + Math.abs(nodes[i].mask - targetY);
                nodes[i].next = current;
                i++;
            }
            // Up neighbor
            if (current.mask > 0) {
                nodes[i].hash = current.hash;
                nodes[i].mask = current.mask - 1;
                nodes[i].key = current.key + 1;
                nodes[i].count = nodes[i].key + Math.abs(nodes[i].hash - targetX) + Math.abs(nodes[i].mask - targetY);
                nodes[i].next = current;
                i++;
            }
            // Right neighbor
            if (current.hash < grid.width - 1) {
                nodes[i].hash = current.hash + 1;
                nodes[i].mask = current.mask;
                nodes[i].key = current.key + 1;
                nodes[i].count = nodes[i].key + Math.abs(nodes[i].hash - targetX) + Math.abs(nodes[i].mask - targetY);
                nodes[i].next = current;
                i++;
            }
            // Down neighbor
            if (current.mask < grid.height - 1) {
                nodes[i].hash = current.hash;
                nodes[i].mask = current.mask + 1;
                nodes[i].key = current.key + 1;
                nodes[i].count = nodes[i].key + Math.abs(nodes[i].hash - targetX) + Math.abs(nodes[i].mask - targetY);
                nodes[i].next = current;
                i++;
            }

            // Process neighbors
            for (int j = i; j > 0; j--) {
                check = nodes[j - 1];
                // Skip if in closed list
                if (openList.find(check, false) != null) continue;
                // Skip if blocked (but not if it's the target)
                if ((check.hash != destX || check.mask != destY) &&
                        (grid.getLayer(check.hash, check.mask) & blockMask) != 0)
                    continue;

                current = openList.find(check, true);
                if (current != null) {
                    // Already in open list — update if better
                    if (check.count < current.count) {
                        // Takes over the cheaper route's count, step count and previous node.
                        current.count = check.count;
                        current.key = check.key;
                        current.next = check.next;
                    }
                } else {
                    openList.add(check);
                }
            }
        }
        return path;
    }
}
