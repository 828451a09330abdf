package unnamed;

/**
 * An error raised while loading or running a script (invalid function, stack overflow, a
 * condition that is not boolean, a resource that does not load).
 */
public final class ScriptException extends RuntimeException {
    /**
     * Fixed serial version; the class declares no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }
}
