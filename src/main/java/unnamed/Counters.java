/*
 * Holds three public static int fields shared program-wide, with no methods.
 */
package unnamed;

public final class Counters
{
    public static int heldAction;
    public static int tapAction;
    public static int holdTicks;
}
