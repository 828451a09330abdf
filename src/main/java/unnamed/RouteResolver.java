package unnamed;

/**
 * The work behind a ResourceAttributes, handed in by whoever makes it: reads its arguments from
 * the stack, pushes its results and returns how many it pushed.
 */
public interface RouteResolver {
    /**
     * Arguments are read from the stack; the return value counts only the values this call pushed.
     */
    int resolve(ValueStack stack);
}
