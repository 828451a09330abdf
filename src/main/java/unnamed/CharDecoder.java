package unnamed;

/**
 * A descriptor property whose UTF-8 bytes were read as one character each: gives the bytes back
 * (AppStorage.readAppProperty then reads them as UTF-8).
 */
public final class CharDecoder {
    public static byte[] decode(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Keeps the low 8 bits of each char, the byte it was read from.
            bytes[i] = (byte)chars[i];
        }
        return bytes;
    }
}
