package unnamed;

/**
 * One action record of StageConfig.actions: what an object does when it attacks or casts.
 */
public class ScenarioEntry {
    /** 0 area attack, 1 spawn ahead, 2 spawn at a tile, 3 hook attack */
    public int kind;
    /** speed of a spawned object */
    public int group;
    /** reach in tiles */
    public int count;
    /** width of the attacked area in tiles */
    public int enabled;
    /** damage */
    public int cost;
    /** ticks until the action can run again */
    public int chance;
    /** sort priority among an object's actions */
    public int slots;
    /** lifetime of a spawned object */
    public int delay;
    /** animation frames of a spawned object */
    public int[][] ids;
}
