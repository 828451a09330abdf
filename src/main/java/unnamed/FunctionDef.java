package unnamed;

/**
 * One script function as loaded from a compiled script: its name and argument count ("Main_0"),
 * the script it came from, its string and int constant pools and its code.
 */
public final class FunctionDef {
    public final String scriptName;
    /**
     * The argument count is part of the name, so "Main_0" and "Main_1" are different names.
     */
    public final String name;
    public final String[] names;
    public final int[] ints;
    public final short[] code;
    // Set for functions of the script an instance was started with; loadSource replaces those
    // only when asked to override.
    public final boolean builtin;

    public FunctionDef(String scriptName, String name, String[] names, int[] ints, short[] code, boolean builtin) {
        this.scriptName = scriptName;
        this.name = name;
        this.names = names;
        this.ints = ints;
        this.code = code;
        this.builtin = builtin;
    }
}
