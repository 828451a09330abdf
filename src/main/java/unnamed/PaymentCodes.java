/*
 * Builds the charge and free-message details for a payment from a text config resource.
 * createPayment validates the ids and amount; buildRoute then reads the config, decodes values
 * with decodeValue and picks one of three route kinds. These are an amount-matched code from
 * DJSMSCode3, a short code from DJSMSCode2 or a generic code from DJSMSCode1. Index 4 of the
 * returned array tells createPayment whether to fetch a separate free route from buildFreeRoute or
 * reuse the section route's own free count. Ties among equal options are broken by the current
 * time or the shared Random.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;


public final class PaymentCodes {
    /**
     * Shared generator, used only by randomIndex to pick among amount-matched codes with the same
     * amount.
     */
    private static final Random random = new Random();

    /**
     * Returns {destination, code, charge amount, description, mode}, plus a sixth free count when
     * mode is "2"; the short and generic routes give mode "0", or "1" when the destination carried
     * a leading X. A failure to read the config becomes an IllegalArgumentException.
     */
    private static String[] buildRoute(String producerId, String gameId, String actionId, String modelId, int amount)  {
        try {
            String config = readConfigText();
            String protectedCodes = findConfigValue(config, "DJSMSCode3");
            boolean foundAmount = false;
            Vector matchingSentinels = null;
            int bestAmount = 0;
            // A missing or empty DJSMSCode3 leaves foundAmount false, so only the short and
            // generic routes can be chosen.
            if (protectedCodes != null && protectedCodes.length() != 0) {
                protectedCodes = decodeValue(protectedCodes);
                String[] pairs = splitString(protectedCodes, ";");
                int n = pairs.length;
                // sort "code|amount" entries by amount, ascending
                for (int i = 0; i < n; i++) {
                    for (int j = 1 + i; j < n; j++) {
                        String pairText = pairs[j];
                        String otherText = pairs[i];
                        int pairDelimiter = pairText.indexOf("|");
                        int otherDelimiter = otherText.indexOf("|");
                        // An entry with no '|', or with '|' at position 0, sorts with amount -1,
                        // ahead of every real amount.
                        int pairAmount = pairDelimiter <= 0 ? -1 : Integer.parseInt(pairText.substring(pairDelimiter + 1));
                        int otherAmount = otherDelimiter <= 0 ? -1 : Integer.parseInt(otherText.substring(otherDelimiter + 1));
                        // Swaps whenever a later entry has a smaller amount, so after pass i,
                        // position i holds the smallest remaining amount; amounts 10, 4, 6 end up
                        // as 4, 6, 10.
                        if (pairAmount < otherAmount) {
                            pairs[j] = otherText;
                            pairs[i] = pairText;
                        }
                    }
                }
                matchingSentinels = new Vector();
                // Scanning from the end visits the largest amounts first. Once bestAmount is set,
                // only codes with that same amount are added. For example, with amount 12 and
                // entries of 10, 6 and 4, the 6 matches first and the 4 is then rejected.
                for (int i = -1 + pairs.length; i >= 0; i--) {
                    int delimiter = pairs[i].indexOf("|");
                    if (delimiter > 0) {
                        String pairCode = pairs[i].substring(0, delimiter);
                        int pairAmount = Integer.parseInt(pairs[i].substring(delimiter + 1));
                        // A code qualifies only if its amount divides the requested amount
                        // exactly; with amount 12, an entry of 5 fails because 12 % 5 is 2.
                        if (pairAmount > 0 && amount >= pairAmount && amount % pairAmount == 0 && (bestAmount == 0 || bestAmount > 0 && bestAmount == pairAmount)) {
                            foundAmount = true;
                            bestAmount = pairAmount;
                            matchingSentinels.addElement(pairCode);
                        }
                    }
                }
            }
            // A best amount above 2 always takes the section route, and every code sharing that
            // amount is equally likely through randomIndex.
            if (foundAmount && bestAmount > 2) {
                String protectedCode = (String)matchingSentinels.elementAt(randomIndex(matchingSentinels.size()));
                return buildRouteFromSection(config, protectedCode, String.valueOf(bestAmount), producerId, gameId, actionId, modelId);
            }
            String genericCodes = findConfigValue(config, "DJSMSCode1");
            String shortCodes = findConfigValue(config, "DJSMSCode2");
            // A best amount of exactly 2 takes the section route when no short codes are set, or
            // else when the millisecond clock's last decimal digit is 0 to 4.
            if (foundAmount && bestAmount == 2 && (shortCodes == null || shortCodes.length() == 0 || System.currentTimeMillis() % 10L < 5L)) {
                String wrapperCode = (String)matchingSentinels.elementAt(randomIndex(matchingSentinels.size()));
                return buildRouteFromSection(config, wrapperCode, String.valueOf(bestAmount), producerId, gameId, actionId, modelId);
            }
            // Short codes win when no generic codes are set, or else when the millisecond clock's
            // last decimal digit is 0 to 7.
            if (shortCodes != null && shortCodes.length() > 0 && (genericCodes == null || genericCodes.length() == 0 || System.currentTimeMillis() % 10L < 8L)) {
                shortCodes = decodeValue(shortCodes);
                String dest = decodeValue(findConfigValue(config, "DJSMSDest2"));
                String descriptionText = findConfigValue(config, "DJSMSDesc2");
                String mixedCodes = findConfigValue(config, "DJSMSShortCode2");
                // A DJSMSShortCode2 value of "1" selects the compact encodeCode form; when several
                // routes are listed, the flag is instead read per route below.
                boolean useShortCode = "1".equals(mixedCodes);
                // several ';'-separated routes: pick one by the current time
                if (shortCodes.indexOf(';') > 0) {
                    String[] shortCodeItems = splitString(shortCodes, ";");
                    String[] destItems = splitString(dest, ";");
                    String[] descriptionItems = splitString(descriptionText, ";");
                    // One index selects from the code, destination, description and flag lists, so
                    // each of those lists needs at least as many entries as the code list.
                    int selectedIndex = (int)(System.currentTimeMillis() % (long)shortCodeItems.length);
                    if (mixedCodes != null && mixedCodes.length() > 0) {
                        useShortCode = "1".equals(splitString(mixedCodes, ";")[selectedIndex]);
                    }
                    shortCodes = shortCodeItems[selectedIndex];
                    dest = destItems[selectedIndex];
                    descriptionText = descriptionItems[selectedIndex];
                }
                int delimiterIndex = shortCodes.indexOf('|');
                boolean premium;
                String code;
                // A destination starting with X or x marks a premium route: the X is removed from
                // the destination, and the code is only the part before '|', with no ids appended.
                if (premium = dest.toUpperCase().startsWith("X")) {
                    code = shortCodes.substring(0, delimiterIndex);
                } else if (useShortCode) {
                    code = shortCodes.substring(0, delimiterIndex) + encodeCode(producerId, gameId, shortCodes.substring(delimiterIndex + 1));
                } else {
                    // The plain form is prefix + ids + suffix; for "AB|CD" with ids 123, 456, 00
                    // and 000, the code is "AB12345600000CD".
                    code = shortCodes.substring(0, delimiterIndex) + producerId + gameId + actionId + modelId + shortCodes.substring(delimiterIndex + 1);
                }
                // Here "2" is the charge amount that createPayment divides the requested amount
                // by.
                return new String[] {premium ? dest.substring(1) : dest, code, "2", descriptionText, premium ? "1" : "0"};
            }
            if (genericCodes != null && genericCodes.length() > 0) {
                genericCodes = decodeValue(genericCodes);
                String dest = decodeValue(findConfigValue(config, "DJSMSDest1"));
                String descriptionText = findConfigValue(config, "DJSMSDesc1");
                String mixedCodes = findConfigValue(config, "DJSMSShortCode1");
                boolean useShortCode = "1".equals(mixedCodes);
                // several ';'-separated routes: pick one by the current time
                if (genericCodes.indexOf(';') > 0) {
                    String[] genericCodeItems = splitString(genericCodes, ";");
                    String[] destItems = splitString(dest, ";");
                    String[] descriptionItems = splitString(descriptionText, ";");
                    int selectedIndex = (int)(System.currentTimeMillis() % (long)genericCodeItems.length);
                    if (mixedCodes != null && mixedCodes.length() > 0) {
                        useShortCode = "1".equals(splitString(mixedCodes, ";")[selectedIndex]);
                    }
                    genericCodes = genericCodeItems[selectedIndex];
                    dest = destItems[selectedIndex];
                    descriptionText = descriptionItems[selectedIndex];
                }
                boolean premium = dest.toUpperCase().startsWith("X");
                int delimiterIndex = genericCodes.indexOf('|');
                String code;
                if (premium) {
                    code = genericCodes.substring(0, delimiterIndex);
                } else if (useShortCode) {
                    code = genericCodes.substring(0, delimiterIndex) + encodeCode(producerId, gameId, genericCodes.substring(delimiterIndex + 1));
                } else {
                    code = genericCodes.substring(0, delimiterIndex) + producerId + gameId + actionId + modelId + genericCodes.substring(delimiterIndex + 1);
                }
                // The generic route reports a charge amount of "1", so otherFee equals the full
                // amount.
                return new String[] {premium ? dest.substring(1) : dest, code, "1", descriptionText, premium ? "1" : "0"};
            }
            // Reached only when neither short nor generic codes are configured and no
            // amount-matched code of 2 or more was found.
            throw new IllegalArgumentException("Phải cung cấp ít nhất một số hiệu thu phí!");
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw new IllegalArgumentException("Không tìm được số hiệu thu phí!");
        }
    }

    /**
     * Scans the text line by line and returns everything after the first ':' of the first trimmed
     * line that starts with key, or null if there is none; because matching is by prefix, an
     * earlier line whose name merely begins with key is also returned.
     */
    private static String findConfigValue(String text, String key) {
        int start = 0;
        int index = text.indexOf("\n");
        while (index > 0) {
            String line = text.substring(start, index).trim();
            if (line.startsWith(key)) {
                // (char)58 is the colon; a line without one gives indexOf -1, so the whole line is
                // returned.
                return line.substring(1 + line.indexOf((char)58));
            }
            start = 1 + index;
            if ((index = text.indexOf("\n", start)) != -1) continue;
            // If the text does not end with a newline, its end serves as the last line's
            // terminator; once start passes the end, index stays -1 and the loop stops.
            if (start >= text.length()) continue;
            index = text.length();
        }
        return null;
    }

    // encodes the concatenated ids in base 62, left-padded with '0' to five characters
    private static String encodeCode(String producerId, String gameId, String modelId) {
        int messageCode = Integer.parseInt(producerId + gameId + modelId);
        if (messageCode > 916132831) {
            throw new IllegalArgumentException("cpId:" + producerId + "gameId:" + gameId + "channelId:" + modelId + ", too large! unsupports!@_@");
        }
        byte[] buffer = new byte[200];
        int writeIndex = 0;
        do {
            int remainder = messageCode % 62;
            // Digits are written least significant first into the zeroed buffer; compactPositive
            // puts them in reading order.
            buffer[writeIndex++] = remainder >= 10 && remainder < 36 ? (byte)(65 + (remainder - 10)) : (remainder >= 36 && remainder < 62 ? (byte)(97 + (remainder - 36)) : (byte)(48 + remainder));
            if (messageCode >= 62) {
                // For non-negative values, subtracting the remainder first gives the same result
                // as plain division by 62.
                messageCode = (messageCode - remainder) / 62;
                continue;
            }
            break;
        } while (true);
        // For example, 62 writes '0' then '1', which becomes "10" after reversal and "00010" after
        // padding.
        String encodedMessage = new String(compactPositive(buffer));
        int paddingLength = 5 - encodedMessage.length();
        if (paddingLength == 0) {
            return encodedMessage;
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < paddingLength; i++) {
            result.append('0');
        }
        return result.append(encodedMessage).toString();
    }

    /**
     * Returns {destination, code, amount, description, "2", free count}; only section changes
     * between calls, while the DJSMS*3 values are shared by every amount-matched code.
     */
    private static String[] buildRouteFromSection(String config, String section, String amount, String producerId, String gameId, String actionId, String modelId) {
        String destination = decodeValue(findConfigValue(config, "DJSMSDest3"));
        String description = findConfigValue(config, "DJSMSDesc3");
        StringBuffer buffer = new StringBuffer();
        String placeholder = "#MONEY#";
        // Only the first "#MONEY#" is replaced; with amount "6", "Pay #MONEY# now" becomes "Pay 6
        // now".
        int markerIndex = description.indexOf(placeholder);
        if (markerIndex != -1) {
            buffer.append(description.substring(0, markerIndex));
            buffer.append(amount);
            buffer.append(description.substring(markerIndex + placeholder.length()));
            description = buffer.toString();
        }
        boolean shortCode = "1".equals(findConfigValue(config, "DJSMSShortCode3"));
        String secret = decodeValue(findConfigValue(config, "DJSMSChan3"));
        String code;
        // When DJSMSShortCode3 is "1", the base-62 form of producer, game and the DJSMSChan3 value
        // is appended; otherwise all four ids and that value are appended as plain text.
        if (shortCode) {
            code = section + encodeCode(producerId, gameId, secret);
        } else {
            code = section + producerId + gameId + actionId + modelId + secret;
        }
        String freeCount = decodeValue(findConfigValue(config, "DJSMSFree3"));
        return new String[] {destination, code, amount, description, "2", freeCount};
    }

    // drops the last character and shifts digits and upper-case letters back
    private static String decodeValue(String text) {
        // The text must have at least one character, because the last one is dropped before
        // mapping.
        text = text.substring(0, text.length() - 1);
        byte[] src = text.getBytes();
        byte[] decoded = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            byte b = src[i];
            // Digits rotate within '0' to '9' ('0' to '2' move up 7, the rest down 3), and
            // upper-case letters rotate within 'A' to 'Z' ('A' to 'C' move up 23, the rest down
            // 3); every other byte passes through unchanged.
            b = b < 48 || b > 57 ? (b < 65 || b > 90 ? b : (byte)(b + (b <= 67 ? 23 : -3))) : (byte)(b + (b <= 50 ? 7 : -3));
            decoded[i] = b;
        }
        return new String(decoded);
    }

    // reverses the buffer and keeps its trailing count bytes, count being the number of positive bytes
    private static byte[] compactPositive(byte[] original) {
        byte[] temp = new byte[original.length];
        int count = 0;
        for (int i = 0; i < original.length; i++) {
            byte b = original[i];
            if (b > 0) {
                count++;
            }
            temp[temp.length - i - 1] = b;
        }
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[i] = temp[temp.length - count + i];
        }
        return result;
    }

    /**
     * True when Integer.parseInt accepts the text, false for any exception it throws.
     */
    private static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Turns a negative random int into its absolute value and reduces it modulo bound, which must
     * be positive.
     */
    private static int randomIndex(int bound) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % bound;
    }

    /**
     * Returns {destination, code} from DJFreeCode and DJFreeDest; "AB|CD" with ids 123, 456, 00
     * and 000 and amount 10 gives "AB12345600000CD-10". Any exception becomes an
     * IllegalArgumentException.
     */
    private static String[] buildFreeRoute(String producerId, String gameId, String actionId, String modelId, int amount)  {
        try {
            String config = readConfigText();
            String freeCode = findConfigValue(config, "DJFreeCode");
            String freeDest = findConfigValue(config, "DJFreeDest");
            freeCode = decodeValue(freeCode);
            freeDest = decodeValue(freeDest);
            if (freeCode.indexOf(';') > 0) {
                String[] freeCodeItems = splitString(freeCode, ";");
                String[] freeDestItems = splitString(freeDest, ";");
                // One time-based index selects both the code and its destination, so the two lists
                // must line up.
                int selectedIndex = (int)(System.currentTimeMillis() % (long)freeCodeItems.length);
                freeCode = freeCodeItems[selectedIndex];
                freeDest = freeDestItems[selectedIndex];
            }
            int delimiterIndex = freeCode.indexOf('|');
            String code = freeCode.substring(0, delimiterIndex) + producerId + gameId + actionId + modelId + freeCode.substring(delimiterIndex + 1) + "-" + amount;
            return new String[] {freeDest, code};
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Không tìm được số hiệu miễn phí!");
        }
    }

    /**
     * Reads the bundled /dcn.bin resource completely in 512-byte chunks and closes the stream even
     * when reading fails.
     */
    private static String readConfigText() throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream input = null;
        try {
            input = PaymentCodes.class.getResourceAsStream("/dcn.bin");
            byte[] chunk = new byte[512];
            int readCount;
            while ((readCount = input.read(chunk)) > 0) {
                buffer.append(new String(chunk, 0, readCount, "UTF-8"));
            }
        }
        finally {
            if (input != null) {
                input.close();
            }
        }
        // Carriage returns become spaces, so findConfigValue's trim strips them from lines that
        // end in CRLF.
        return buffer.toString().replace('\r', ' ');
    }

    /**
     * Requires 3-digit producer and game ids, an optional 2-digit action id, an optional 3-digit
     * model id and an even amount from 2 to 30; a null action id becomes "00" and a null model id
     * becomes "000".
     */
    public static ChargeInfo createPayment(String producerId, String gameId, String actionId, String modelId, int amount) {
        if (producerId == null || gameId == null || producerId.length() != 3 || gameId.length() != 3 || !isNumeric(producerId) || !isNumeric(gameId)) {
            throw new IllegalArgumentException("Nhà sản xuất không hợp lệ, ID trò chơi!");
        }
        if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
            throw new IllegalArgumentException("ID hành động không hợp lệ!");
        }
        if (modelId != null && (modelId.length() != 3 || !isNumeric(modelId))) {
            throw new IllegalArgumentException("ID mô hình không hợp lệ!");
        }
        if (amount <= 0 || amount > 30) {
            throw new IllegalArgumentException("Số tiền thanh toán không hợp lệ!");
        }
        if (amount % 2 != 0) {
            throw new IllegalArgumentException("Số tiền thanh toán không hợp lệ!");
        }

        ChargeInfo m = new ChargeInfo();

        if (modelId == null) {
            modelId = "000";
        }
        if (actionId == null) {
            actionId = "00";
        }
        String[] routeInfo = buildRoute(producerId, gameId, actionId, modelId, amount);
        m.feeCount = routeInfo[0];
        m.feeContent = routeInfo[1];
        m.amountDue = Integer.parseInt(routeInfo[2]);
        m.reminder = routeInfo[3];
        // otherFee is the number of charges: amount 12 gives 6 on a route charging 2, and 12 on a
        // generic route charging 1.
        m.otherFee = amount / m.amountDue;
        // Mode "1" fetches a separate free destination and code from buildFreeRoute, mode "2"
        // reuses the section's free count and charge code, and mode "0" leaves the free fields
        // unset.
        if ("1".equals(routeInfo[4])) {
            routeInfo = buildFreeRoute(producerId, gameId, actionId, modelId, amount);
            m.freeCount = routeInfo[0];
            m.freeContent = routeInfo[1];
        } else if ("2".equals(routeInfo[4])) {
            m.freeCount = routeInfo[5];
            m.freeContent = m.feeContent;
        }
        return m;
    }

    /**
     * Splits on every occurrence of delimiter and keeps empty pieces: "a;;b" gives ["a", "", "b"],
     * "a;" gives ["a", ""], and text without the delimiter gives a one-element array.
     */
    private static String[] splitString(String input, String delimiter) {
        Vector elements = new Vector();
        int offset = 0;
        int step = delimiter.length();
        // indexOf returns -1 once no delimiter remains, which is below offset and ends the loop.
        while (input.indexOf(delimiter, offset) >= offset) {
            int found = input.indexOf(delimiter, offset);
            if (found == offset) {
                elements.addElement("");
            } else {
                elements.addElement(input.substring(offset, found));
            }
            offset = found + step;
        }
        if (offset < input.length()) {
            elements.addElement(input.substring(offset));
        } else {
            elements.addElement("");
        }
        String[] parts = new String[elements.size()];
        elements.copyInto(parts);
        return parts;
    }
}
