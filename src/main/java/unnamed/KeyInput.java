package unnamed;

/**
 * The device's keys and pointer (the pen) as the Engine canvas delivers them. Key codes go to
 * ColorUtil's named keys: the keypad digits, * and # by their codes, the soft keys by the common
 * codes -6 and -7, else the key's game action. The pen is read by getPenX_0, getPenY_0 and
 * getPenState_0 and set by setPenState_2/_3.
 */
public final class KeyInput {
    private static boolean enabled = true;
    private static boolean pointerDown;
    /** Whether a frame has ended since the pointer went down. */
    private static boolean pointerSeen;
    /** Set when the pointer is lifted before any frame saw it down; it goes up at the end of that frame. */
    private static boolean pointerLifting;
    private static int x;
    private static int y;

    /** setPenState_2: moves the pen to (px, py). */
    public static void setPen(int px, int py) {
        x = px;
        y = py;
    }

    /** setPenState_3: moves the pen to (px, py), down or lifted. */
    public static void setPen(int px, int py, boolean down) {
        setPen(px, py);
        pointerDown = down;
        // A forced state clears any pending lift, so the next endFrame does not undo it.
        pointerLifting = false;
    }

    private static int toKey(int keyCode, int gameAction) {
        // Digit codes are their characters, so '5' maps to the key named "5".
        if (keyCode >= '0' && keyCode <= '9') return ColorUtil.keyIndex(String.valueOf((char)keyCode));
        if (keyCode == '*' || keyCode == '#') return ColorUtil.keyIndex(String.valueOf((char)keyCode));
        if (keyCode == -6) return ColorUtil.keyIndex("SOFT1");
        if (keyCode == -7) return ColorUtil.keyIndex("SOFT2");
        // Fallback: the game action is itself a key index when keyNames names it. Otherwise 0,
        // which callers drop.
        if (gameAction > 0 && gameAction < ColorUtil.keyNames.length && ColorUtil.keyNames[gameAction] != null) return gameAction;
        return 0;
    }

    /** Input off: presses are ignored (releases still count, so no key stays held). */
    public static void setKeyState(boolean on) {
        enabled = on;
    }

    /** getPenX_0: the pen's x on the canvas. */
    public static int getPenX() {
        return x;
    }

    /** getPenY_0: the pen's y on the canvas. */
    public static int getPenY() {
        return y;
    }

    /** getPenState_0: the pen's state, as pointerState. */
    public static int getPenState() {
        return pointerState();
    }

    /** Lifts the pointer. */
    public static void clearKeys() {
        pointerDown = false;
        // Also drops a pending lift; pointerSeen is left as it is.
        pointerLifting = false;
    }

    /** 1 while the pointer is down, else 0. */
    public static int pointerState() {
        return pointerDown ? 1 : 0;
    }

    public static int pointerX() {
        return x;
    }

    public static int pointerY() {
        return y;
    }

    public static void keyPressed(int keyCode, int gameAction) {
        if (!enabled) return;
        int key = toKey(keyCode, gameAction);
        if (key != 0) ColorUtil.keyDown(key);
    }

    public static void keyReleased(int keyCode, int gameAction) {
        int key = toKey(keyCode, gameAction);
        if (key != 0) ColorUtil.keyUp(key);
    }

    public static void pointerPressed(int px, int py) {
        if (!enabled) return;
        x = px;
        y = py;
        pointerDown = true;
        // A new press counts as unseen until the next endFrame, so a release before then is held
        // back.
        pointerSeen = false;
        pointerLifting = false;
    }

    public static void pointerDragged(int px, int py) {
        // A drag without a press, or after the release, is ignored.
        if (!enabled || !pointerDown) return;
        x = px;
        y = py;
    }

    public static void pointerReleased(int px, int py) {
        // A release without a press changes nothing, not even the position.
        if (!pointerDown) return;
        x = px;
        y = py;
        // Lifted before any frame saw it: it stays down until endFrame, so the tick still sees the
        // tap.
        if (pointerSeen) pointerDown = false;
        else pointerLifting = true;
    }

    /**
     * Called by the Engine once after each tick: a pointer or key let go during it goes up.
     */
    public static void endFrame() {
        if (pointerLifting) {
            pointerDown = false;
            pointerLifting = false;
        }
        // Set after the lift, so a pointer lifted this frame is not marked seen; a pointer still
        // down counts as seen from now.
        pointerSeen = pointerDown;
        ColorUtil.endFrame();
    }
}
