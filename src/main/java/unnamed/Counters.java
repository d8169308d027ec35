package unnamed;

public final class Counters
{
    public static int counterA;
    public static int counterB;
    public static int counterC;
}
