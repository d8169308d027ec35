/*
 * Holds static integer state only, with no methods or instance data.
 */
package unnamed;

public final class Settings
{
    public static int lastAction;
    public static int releasedAction;
    public static int heldFrames;
}
