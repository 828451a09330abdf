/*
 * Conversions shift by 16 bits, while multiply and divide widen to long so the intermediate value
 * has room, then narrow the result back to int.
 */
package unnamed;

/**
 * Fixed-point numbers of the scripts and animations: 16.16, so 1.0 is 65536.
 */
public final class FixedMath {
    private static final int ONE = 1 << 16;

    public static int toFixed(int value) {
        return value << 16;
    }

    public static int fixedToInt(int value) {
        // The arithmetic shift rounds down, so -1.5 (-98304) gives -2.
        return value >> 16;
    }

    public static int fixedMultiply(int a, int b) {
        // For example, 1.5 (98304) times 2.0 (131072) is 12884901888, and shifting right by 16
        // gives 196608, which is 3.0.
        return (int)((long)a * b >> 16);
    }

    public static int fixedDivide(int a, int b) {
        return (int)(((long)a << 16) / b);
    }

    /**
     * Parses a decimal such as "-1.25" (an optional sign, digits, an optional fraction).
     */
    public static int parseFixed(String text) {
        text = text.trim();
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        String whole = dot < 0 ? text : text.substring(0, dot);
        int result = whole.length() == 0 ? 0 : toFixed(Integer.parseInt(whole));
        if (dot >= 0) {
            long scale = 1;
            long digits = 0;
            // At most nine fraction digits are read, which keeps digits * ONE within a long;
            // "0.25" gives 25 * 65536 / 100 = 16384, and the sign is applied last, so "-1.25"
            // gives -81920.
            for (int i = dot + 1; i < text.length() && scale < 1000000000L; i++) {
                digits = digits * 10 + (text.charAt(i) - '0');
                scale *= 10;
            }
            result += (int)(digits * ONE / scale);
        }
        return negative ? -result : result;
    }
}
