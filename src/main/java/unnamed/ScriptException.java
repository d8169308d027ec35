package unnamed;

/** Thrown by the script interpreter on a bad script file or a bad argument to a native call. */
public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
