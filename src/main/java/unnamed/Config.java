/*
 * Settings are loaded in the static block on the class's first use, and getString, getInt,
 * setString and setFlag then share the same table, so a value set at run time replaces the one
 * read from the file.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's settings, read once from the "/settings.txt" resource: one "key=value" a line, and
 * "palette" as comma-separated colours. Scripts and scenes may change them at run time.
 */
public final class Config {
    private static final Hashtable values = new Hashtable();

    public static int[] palette = new int[16];

    public static String getString(String key) {
        return (String)values.get(key);
    }

    public static int getInt(String key) {
        String text = getString(key);
        // A missing key gives 0, and text that is not a decimal number throws
        // NumberFormatException.
        return text == null ? 0 : Integer.parseInt(text.trim());
    }

    public static void setString(String key, String value) {
        values.put(key, value);
    }

    public static void setFlag(String key, boolean on) {
        // Flags are stored as "1" and "0", so getInt reads them back as 1 and 0.
        setString(key, on ? "1" : "0");
    }

    static {
        try {
            InputStream in = Config.class.getResourceAsStream("/settings.txt");
            StringBuffer text = new StringBuffer();
            for (int c; (c = in.read()) >= 0; ) {
                text.append((char)c);
            }
            in.close();
            String[] lines = AppStorage.splitString(text.toString(), "\n");
            for (int i = 0; i < lines.length; i++) {
                int split = lines[i].indexOf('=');
                // Requiring split > 0 skips lines without '=' and lines that start with it; the
                // value is everything after the first '=', so "a=b=c" stores "b=c" under "a".
                if (split > 0) {
                    setString(lines[i].substring(0, split).trim(), lines[i].substring(split + 1).trim());
                }
            }
            String[] colours = AppStorage.splitString(getString("palette"), ",");
            for (int i = 0; i < colours.length && i < palette.length; i++) {
                // Each colour is hexadecimal, so "FF0000" gives 0xFF0000; colours past the
                // sixteenth are ignored and missing ones stay 0.
                palette[i] = Integer.parseInt(colours[i].trim(), 16);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
