package unnamed;

/**
 * One entry of the ActionDispatcher queue. The top bits of code pick the handler, the low 22 bits
 * are a subtype or mask; the three arguments mean what that handler reads them as.
 */
public class Event {
    public int code;
    public int arg1;
    public int arg2;
    public int arg3;

    public Event(int code, int arg1, int arg2, int arg3) {
        this.code = code;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }
}
