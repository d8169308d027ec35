package unnamed;

/** A trigger of an object: the event state and mask it answers, and the script function it runs. */
public class FrameEntry {
    public int trigger;
    public int script;
}
