/*
 * Holds four private static helpers: two print a tagged line to standard output and return 0 or
 * null, one does nothing and one returns null.
 */
package unnamed;

public final class DebugLog {
    private static int logSetScore(int score, String first, String second, String third) {
        System.out.println("setScore " + score + "," + first + "," + second + "," + third);
        return 0;
    }

    private static void noop() {
    }

    private static String logCheckVerify(String value) {
        System.out.println("checkVerify " + value);
        return null;
    }

    private static String nullString() {
        return null;
    }
}
