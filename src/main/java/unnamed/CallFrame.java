package unnamed;

/**
 * The state of a calling function kept while a script function it called runs: the caller, its
 * pc and local base, and the stack slot of the callee's first argument (where its result goes).
 */
public final class CallFrame {
    /**
     * Fixed for the frame's life; the call state below is left open to be set.
     */
    public final ScriptInstance owner;
    public FunctionDef function;
    public int pc;
    public int localBase;
    public int stackBase;

    public CallFrame(ScriptInstance owner) {
        this.owner = owner;
    }
}
