package unnamed;

/**
 * outMessage: a script's message to the console.
 */
public final class ScriptLog {
    /**
     * One line per message on standard output, newline added.
     */
    public static void write(String message) {
        System.out.println(message);
    }
}
