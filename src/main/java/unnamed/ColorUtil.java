package unnamed;

/**
 * Despite its name, the keys that scripts ask for by name (getKeyState_0/1/3, setKeyState_2,
 * enableInput_1, clearInput_0, Button triggers). A key is an index into keyNames; KeyInput maps the
 * device's key codes to these indexes and reports presses and releases here.
 */
public final class ColorUtil {
    /**
     * Key names by index. Indexes 1 to 12 are the MIDP game actions (Canvas.UP = 1 ... GAME_D =
     * 12); index 0 and the gaps name no key.
     */
    public static final String[] keyNames = {null, "UP", "LEFT", null, null, "RIGHT", "DOWN", null, "FIRE", "A", "B", "C", "D",
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "SOFT1", "SOFT2"};
    /**
     * The key that does the same job as each key: a direction or FIRE and its keypad digit.
     */
    private static final int[] complements = {0, 15, 17, 3, 4, 19, 21, 7, 18, 9, 10, 11, 12,
        13, 14, 1, 16, 2, 8, 5, 20, 6, 22, 23, 24, 25, 26};
    /**
     * Raw press state; isHeld also needs the key enabled.
     */
    private static final boolean[] down = new boolean[keyNames.length];
    /**
     * Set when a key is let go before any frame saw it held; it is let go at the end of that frame.
     */
    private static final boolean[] releasing = new boolean[keyNames.length];
    /** Frames ended while each key was held; 0 in the frame it went down. */
    private static final int[] heldFrames = new int[keyNames.length];
    private static final boolean[] enabled = new boolean[keyNames.length];
    /** The key pressed last. */
    private static int current;

    static {
        // Every key starts enabled.
        setKeyEnabled(true);
    }

    /**
     * Index of the key of that name, 0 for a name that is no key.
     */
    public static int keyIndex(String name) {
        // Starts at 1 because index 0 names no key. Null gaps are skipped, so null or an unknown
        // name gives 0.
        for (int i = 1; i < keyNames.length; i++) {
            if (keyNames[i] != null && keyNames[i].equals(name)) return i;
        }
        return 0;
    }

    /**
     * The key held: the one pressed last while it is still held, else the first held key, else 0.
     */
    public static int heldKey() {
        if (isHeld(current)) return current;
        for (int i = 1; i < keyNames.length; i++) {
            if (isHeld(i)) return i;
        }
        return 0;
    }

    /**
     * Whether the key is held (and enabled).
     */
    public static boolean isHeld(int key) {
        // A disabled key reads as up but keeps its state, so enabling it again while it is held
        // shows it held.
        return down[key] && enabled[key];
    }

    /**
     * Whether the key is held, with key repeat: true in the frame it goes down, then once it has
     * been held for delay frames, every interval frames (every frame when interval is 0 or less).
     */
    public static boolean isRepeating(int key, int delay, int interval) {
        if (!isHeld(key)) return false;
        int n = heldFrames[key];
        // The press frame always reports, whatever delay is.
        if (n == 0) return true;
        // interval > 0 keeps the modulo from dividing by zero. Delay 10 and interval 3 report at
        // frames 0, 10, 13, 16 and so on.
        return n >= delay && (interval <= 0 || (n - delay) % interval == 0);
    }

    /**
     * Whether the key went down in this frame (a Button's trigger key fires once a press).
     */
    public static boolean matches(int key) {
        // heldFrames stays 0 only until the first endFrame after the press, so this is true in one
        // frame.
        return isHeld(key) && heldFrames[key] == 0;
    }

    public static void setKeyEnabled(boolean on) {
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = on;
        }
    }

    public static void setKeyEnabled(int key, boolean on) {
        enabled[key] = on;
    }

    /**
     * Pairs point at each other: UP (1) and "2" (15), LEFT and "4", RIGHT and "6", DOWN and "8",
     * FIRE and "5". Any other key gives itself.
     */
    public static int getComplement(int key) {
        return complements[key];
    }

    /**
     * Forgets every held key; a key still held reads as up until it is pressed again.
     */
    public static void resetKeys() {
        for (int i = 0; i < down.length; i++) {
            down[i] = false;
            releasing[i] = false;
            heldFrames[i] = 0;
        }
        // With current cleared, heldKey falls back to scanning.
        current = 0;
    }

    static void keyDown(int key) {
        down[key] = true;
        releasing[key] = false;
        // A new press restarts the count, so matches and isRepeating see it as fresh.
        heldFrames[key] = 0;
        current = key;
    }

    static void keyUp(int key) {
        // A press and release inside one frame would otherwise be lost. The key stays down until
        // endFrame, so that frame's tick still sees it.
        if (down[key] && heldFrames[key] == 0) releasing[key] = true;
        else down[key] = false;
    }

    /**
     * Called once after each tick: held keys count one more frame, keys let go in that frame go up.
     */
    static void endFrame() {
        for (int i = 0; i < down.length; i++) {
            // The release is applied before counting, so a key let go in its first frame never
            // reaches heldFrames 1.
            if (releasing[i]) {
                down[i] = false;
                releasing[i] = false;
            } else if (down[i]) {
                heldFrames[i]++;
            }
        }
    }
}
