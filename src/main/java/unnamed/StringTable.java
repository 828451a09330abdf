package unnamed;

/**
 * stringWidth: the width of a text in the game's font, handed to the script as decimal text (the
 * call site stores a string).
 */
public final class StringTable {
    /**
     * Returns decimal text, so a width of 12 comes back as "12".
     */
    public static String stringWidth(String text) {
        return String.valueOf(BitmapFont.stringWidth(text));
    }
}
