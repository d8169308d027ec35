/*
 * Checks PathFinder.findPath on a hand-built 8x6 TileMap. Each path must step only between
 * neighbouring tiles and avoid tiles whose flag matches the mask. It must also be as short as
 * possible, and a goal sealed off completely gives null.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** PathFinder on a hand-made TileMap: cells whose flag byte matches the mask are walls. */
public class PathFinderTest {
    static final int WALL = 0x10;

    /** A 8x6 map with a wall at x = 3 on rows 0..lastWallRow. */
    static TileMap map(int lastWallRow) {
        TileMap m = new TileMap(0, 0);
        m.width = 8;
        m.height = 6;
        m.cells = new int[6][8];
        // The flag goes in the top byte of the cell (WALL << 24). Rows after lastWallRow stay
        // open, so map(4) leaves a gap at row 5 and map(5) closes column 3 completely.
        for (int y = 0; y <= lastWallRow; y++) m.cells[y][3] = WALL << 24;
        return m;
    }

    @Test
    public void thePathIsShortestAndGoesAroundWalls() {
        TileMap m = map(4);
        int[][] path = new PathFinder(m).findPath(1, 1, 5, 1, WALL);
        assertNotNull(path);
        // From (1,1) to (5,1) past the wall: 4 steps down to row 5, 4 across and 4 back up make
        // 12, and the start itself is not in the path.
        assertEquals("down to the gap at row 5 and back up", 12, path.length);
        int x = 1, y = 1;
        for (int[] step : path) {
            assertEquals("steps are to a neighbour", 1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
            x = step[0];
            y = step[1];
            assertEquals("no step on a wall", 0, m.getLayer(x, y) & WALL);
        }
        assertEquals(5, x);
        assertEquals(1, y);
    }

    @Test
    public void aWalledDestinationIsReachableButASealedOneIsNot() {
        PathFinder finder = new PathFinder(map(4));
        // The goal (3,2) is itself a wall and is still reached as (2,2) then (3,2). A start equal
        // to the goal gives an empty array, not null.
        int[][] path = finder.findPath(1, 2, 3, 2, WALL);
        assertEquals(2, path.length);
        assertArrayEquals(new int[] {3, 2}, path[1]);
        assertEquals(0, finder.findPath(4, 4, 4, 4, WALL).length);
        assertNull(new PathFinder(map(5)).findPath(1, 1, 5, 1, WALL));
        assertNotNull("another mask ignores the wall", new PathFinder(map(5)).findPath(1, 1, 5, 1, 0x20));
    }
}
