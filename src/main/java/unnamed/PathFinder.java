package unnamed;

/**
 * A* search on a 4-connected grid. In each Node, steps counts the steps from start, estimate is
 * steps plus Manhattan distance, and previous is the node before it on the path.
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

        nodes[0].x = startX;
        nodes[0].y = startY;
        nodes[0].steps = 0;
        // The start has steps 0, so its estimate is only the distance.
        nodes[0].estimate = Math.abs(startX - targetX) + Math.abs(startY - targetY);
        nodes[0].previous = null;
        openList.add(nodes[0]);

        while (openList.hasItems()) {
            // Find best node in open list
            int bestIdx = -1;

            if (!openList.hasItems()) {
                bestIdx = -1;
            } else {
                bestIdx = -1;
                // Linear scan for the lowest estimate among open entries (state 1). On ties the
                // earliest entry wins.
                for (int slot = 0; slot < openList.used; slot++) {
                    if (openList.states[slot] == 1 &&
                            (bestIdx == -1 || openList.entries[slot].estimate < openList.entries[bestIdx].estimate)) {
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
            if (best.x == destX && best.y == destY) {
                // Reconstruct path
                current = best;
                int pathLen = best.steps;
                path = new int[pathLen][2];
                for (int pi = pathLen - 1; pi >= 0; pi--) {
                    path[pi][0] = current.x;
                    path[pi][1] = current.y;
                    current = current.previous;
                }
                break;
            }

            // Expand neighbors
            current = best;
            i = 0;

            // Left neighbor
            if (current.x > 0) {
                nodes[i].x = current.x - 1;
                nodes[i].y = current.y;
                nodes[i].steps = current.steps + 1;
                // Example: from (5,5) with steps 2 and target (7,3), the left neighbour (4,5) gets
                // steps 3 and estimate 3+3+2=8.
                nodes[i].estimate = nodes[i].steps + Math.abs(nodes[i].x - targetX) + Math.abs(nodes[i].y - targetY);
                nodes[i].previous = current;
                i++;
            }
            // Up neighbor
            if (current.y > 0) {
                nodes[i].x = current.x;
                nodes[i].y = current.y - 1;
                nodes[i].steps = current.steps + 1;
                nodes[i].estimate = nodes[i].steps + Math.abs(nodes[i].x - targetX) + Math.abs(nodes[i].y - targetY);
                nodes[i].previous = current;
                i++;
            }
            // Right neighbor
            if (current.x < grid.width - 1) {
                nodes[i].x = current.x + 1;
                nodes[i].y = current.y;
                nodes[i].steps = current.steps + 1;
                nodes[i].estimate = nodes[i].steps + Math.abs(nodes[i].x - targetX) + Math.abs(nodes[i].y - targetY);
                nodes[i].previous = current;
                i++;
            }
            // Down neighbor
            if (current.y < grid.height - 1) {
                nodes[i].x = current.x;
                nodes[i].y = current.y + 1;
                nodes[i].steps = current.steps + 1;
                nodes[i].estimate = nodes[i].steps + Math.abs(nodes[i].x - targetX) + Math.abs(nodes[i].y - targetY);
                nodes[i].previous = current;
                i++;
            }

            // Process neighbors
            for (int j = i; j > 0; j--) {
                check = nodes[j - 1];
                // Skip if in closed list
                if (openList.find(check, false) != null) continue;
                // Skip if blocked (but not if it's the target)
                if ((check.x != destX || check.y != destY) &&
                        (grid.getLayer(check.x, check.y) & blockMask) != 0)
                    continue;

                current = openList.find(check, true);
                if (current != null) {
                    // Already in open list — update if better
                    if (check.estimate < current.estimate) {
                        // Takes over the cheaper route's estimate, steps and previous node.
                        current.estimate = check.estimate;
                        current.steps = check.steps;
                        current.previous = check.previous;
                    }
                } else {
                    openList.add(check);
                }
            }
        }
        return path;
    }
}
