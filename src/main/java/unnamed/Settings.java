package unnamed;

public final class Settings
{
    /**
     * Holds only static state, so every value is shared program-wide.
     */
    public static int lastAction;
    public static int selectedOption;
    public static int pageCount;
}
