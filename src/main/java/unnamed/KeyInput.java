package unnamed;

import java.util.Hashtable;

/**
 * The device's keys and pointer as the Engine canvas delivers them. Key codes go to ColorUtil's
 * named keys: a code bound with bindKey, else the keypad digits, * and # by their codes, the soft
 * keys by the common codes -6 and -7, else the key's game action.
 */
public final class KeyInput {
    private static final Hashtable bindings = new Hashtable();
    private static boolean enabled = true;
    private static int pressed;
    private static int released;
    private static int lastKey;
    private static boolean pointerDown;
    /** Whether a frame has ended since the pointer went down. */
    private static boolean pointerSeen;
    /** Set when the pointer is lifted before any frame saw it down; it goes up at the end of that frame. */
    private static boolean pointerLifting;
    private static int x;
    private static int y;

    /**
     * Binds the device key code to the named key of that index (ColorUtil.palette).
     */
    public static void bindKey(int keyCode, int key) {
        bindKey(keyCode, key, true);
    }

    /**
     * Binds the device key code to the named key of that index, or drops its binding when on is
     * false.
     */
    public static void bindKey(int keyCode, int key, boolean on) {
        if (on) bindings.put(new Integer(keyCode), new Integer(key));
        else bindings.remove(new Integer(keyCode));
    }

    private static int toKey(int keyCode, int gameAction) {
        Integer bound = (Integer)bindings.get(new Integer(keyCode));
        if (bound != null) return bound.intValue();
        if (keyCode >= '0' && keyCode <= '9') return ColorUtil.parseColor(String.valueOf((char)keyCode));
        if (keyCode == '*' || keyCode == '#') return ColorUtil.parseColor(String.valueOf((char)keyCode));
        if (keyCode == -6) return ColorUtil.parseColor("SOFT1");
        if (keyCode == -7) return ColorUtil.parseColor("SOFT2");
        if (gameAction > 0 && gameAction < ColorUtil.palette.length && ColorUtil.palette[gameAction] != null) return gameAction;
        return 0;
    }

    /** Input off: presses are ignored (releases still count, so no key stays held). */
    public static void setKeyState(boolean on) {
        enabled = on;
    }

    /** The device key code pressed in the last frame, 0 if none. */
    public static int getPressed() {
        return pressed;
    }

    /** The device key code released in the last frame, 0 if none. */
    public static int getReleased() {
        return released;
    }

    /** The device key code pressed last. */
    public static int getLastKey() {
        return lastKey;
    }

    /** Forgets the key codes and lifts the pointer. */
    public static void clearKeys() {
        pressed = 0;
        released = 0;
        lastKey = 0;
        pointerDown = false;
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
        pressed = keyCode;
        lastKey = keyCode;
        int key = toKey(keyCode, gameAction);
        if (key != 0) ColorUtil.keyDown(key);
    }

    public static void keyReleased(int keyCode, int gameAction) {
        released = keyCode;
        int key = toKey(keyCode, gameAction);
        if (key != 0) ColorUtil.keyUp(key);
    }

    public static void pointerPressed(int px, int py) {
        if (!enabled) return;
        x = px;
        y = py;
        pointerDown = true;
        pointerSeen = false;
        pointerLifting = false;
    }

    public static void pointerDragged(int px, int py) {
        if (!enabled || !pointerDown) return;
        x = px;
        y = py;
    }

    public static void pointerReleased(int px, int py) {
        if (!pointerDown) return;
        x = px;
        y = py;
        if (pointerSeen) pointerDown = false;
        else pointerLifting = true;
    }

    /**
     * Called by the Engine once after each tick: the key codes of that frame are forgotten, and a
     * pointer or key let go during it goes up.
     */
    public static void endFrame() {
        pressed = 0;
        released = 0;
        if (pointerLifting) {
            pointerDown = false;
            pointerLifting = false;
        }
        pointerSeen = pointerDown;
        ColorUtil.endFrame();
    }
}
