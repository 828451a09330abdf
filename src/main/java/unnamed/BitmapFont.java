package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text font, drawn with the phone's default font. Wrapped drawing starts a new line where a
 * line would grow wider than maxWidth.
 */
public final class BitmapFont {
    private static final Font font = Font.getDefaultFont();
    /**
     * Each line of wrapped text is drawn this many pixels below the one before.
     */
    public static byte fontHeight = (byte)font.getHeight();
    /**
     * Integer.MAX_VALUE means wrapped text never breaks and stays on one line.
     */
    public static int maxWidth = Integer.MAX_VALUE;
    /**
     * Extensions whose resources are looked up first in a pack named after them ("/ae.bin" for
     * "walk.ae"); RandomPool.openResource falls back to the plain resource.
     */
    public static String[] packedExtensions = {"png", "ae"};

    public static int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public static int stringRangeWidth(String text, int start, int length) {
        return font.substringWidth(text, start, length);
    }

    public static int charsRangeWidth(char[] chars, int start, int length) {
        return font.charsWidth(chars, start, length);
    }

    public static void drawString(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawWrappedString(Graphics g, String text, int start, int length, int x, int y) {
        drawWrappedChars(g, text.toCharArray(), start, length, x, y);
    }

    public static void drawWrappedChars(Graphics g, char[] chars, int start, int length, int x, int y) {
        g.setFont(font);
        // end is exclusive; a length of 0 draws nothing.
        int end = start + length;
        while (start < end) {
            // A line always takes at least one character, even one wider than maxWidth, so start
            // always advances.
            int count = 1;
            int width = font.charWidth(chars[start]);
            // Characters are added while the line stays within maxWidth: widths 5, 5, 5 with a
            // maxWidth of 12 draw two, then one on the next line.
            while (start + count < end && width + font.charWidth(chars[start + count]) <= maxWidth) {
                width += font.charWidth(chars[start + count]);
                count++;
            }
            g.drawChars(chars, start, count, x, y, Graphics.TOP | Graphics.LEFT);
            start += count;
            y += fontHeight;
        }
    }
}
