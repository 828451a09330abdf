/*
 * Tests PaymentCodes.createPayment's choice of SMS route and the fields it fills, AppStorage's
 * int-array record store and string split, and TextPageCanvas's wrapping, commands, scrolling,
 * arrows and result page. The canvas tests boot the phone once, build a page from {fee number, fee
 * content, text} options and poll until the display really shows it, because setCurrent takes
 * effect later. Expected texts are compared with spaces taken out, so they do not depend on where
 * the page wraps.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class PaymentTest {
    /**
     * The ids "123" and "456" followed by the default third and fourth ids, "00" and "000", as the
     * explicit "07", "009" case below shows.
     */
    private static final String IDS = "12345600000";

    @Test
    public void sectionRouteSplitsTheAmountByTheLargestDividingCode() {
        ChargeInfo info = PaymentCodes.createPayment("123", "456", null, null, 20);
        // 20 is split by the largest code that divides it, 10, into 2 messages of 10: amountDue is
        // the per-message amount, otherFee the count, and the code 10 goes into the content.
        assertEquals("8755", info.feeCount);
        assertEquals("DJ10" + IDS + "01", info.feeContent);
        assertEquals(10, info.amountDue);
        assertEquals(2, info.otherFee);
        assertEquals("Mỗi tin nhắn 10 nghìn đồng", info.reminder);
        assertEquals("8055", info.freeCount);
        assertEquals(info.feeContent, info.freeContent);
        info = PaymentCodes.createPayment("123", "456", "07", "009", 12);
        // 12 splits as 3 messages of 4, so the code is 4 and the given ids replace the defaults.
        assertEquals("DJ41234560700901", info.feeContent);
        assertEquals(3, info.otherFee);
    }

    @Test
    public void otherAmountsTakeTheShortRouteWithItsFreeRouteOrTheGenericRoute() throws Exception {
        boolean sawShort = false, sawGeneric = false;
        long end = System.currentTimeMillis() + 3000;
        // The route for 6 varies from call to call, so the loop keeps calling until both routes
        // have shown up, and gives up after three seconds.
        while (!(sawShort && sawGeneric) && System.currentTimeMillis() < end) {
            ChargeInfo info = PaymentCodes.createPayment("123", "456", null, null, 6);
            if (info.amountDue == 2) {
                sawShort = true;
                // premium destination: the 'X' is stripped, only the prefix is sent, the free route carries the ids
                assertEquals("8655|DJ|3|8055|DJ" + IDS + "F-6", info.feeCount + "|" + info.feeContent + "|" + info.otherFee + "|" + info.freeCount + "|" + info.freeContent);
            } else {
                sawGeneric = true;
                // Generic route: 6 = 6 messages of 1, with no free number.
                assertEquals("8155|DJ" + IDS + "|1|6||Gửi tin nhắn 1 nghìn đồng", info.feeCount + "|" + info.feeContent + "|" + info.amountDue + "|" + info.otherFee + "|" + info.freeCount + "|" + info.reminder);
            }
            Thread.sleep(1);
        }
        assertTrue(sawShort && sawGeneric);
    }

    @Test
    public void invalidIdsAndAmountsAreRejected() {
        // Rejected in order: a two-digit first id, a non-digit in the second, a one-digit third
        // id, a four-digit fourth id, and the amounts 0, 32 and 7. The amount is kept as a string
        // so the whole table fits one array.
        String[][] bad = {{"12", "456", null, null, "6"}, {"123", "45x", null, null, "6"}, {"123", "456", "7", null, "6"},
            {"123", "456", null, "0090", "6"}, {"123", "456", null, null, "0"}, {"123", "456", null, null, "32"}, {"123", "456", null, null, "7"}};
        for (int i = 0; i < bad.length; i++) {
            try {
                PaymentCodes.createPayment(bad[i][0], bad[i][1], bad[i][2], bad[i][3], Integer.parseInt(bad[i][4]));
                fail("accepted case " + i);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void intArraySurvivesTheRecordStore() {
        Phone.start();
        assertTrue(AppStorage.saveIntArray(new int[] {1, 2}, "paytest"));
        // The second save replaces the first under the same name.
        assertTrue(AppStorage.saveIntArray(new int[] {7, -1, 70000}, "paytest"));
        assertArrayEquals(new int[] {7, -1, 70000}, AppStorage.loadIntArray("paytest"));
        assertNull(AppStorage.loadIntArray("paytest-none"));
        // Empty fields are kept, the trailing one too.
        assertArrayEquals(new String[] {"a", "", "b", ""}, AppStorage.splitString("a,,b,", ","));
    }

    private static TextPageCanvas page(String text) throws InterruptedException {
        return page(new String[][] {{"8655", "DJ", text}});
    }

    private static TextPageCanvas page(String[][] options) throws InterruptedException {
        MIDlet midlet = Phone.start();
        TextPageCanvas page = new TextPageCanvas(midlet, options);
        current(midlet, page);
        return page;
    }

    private static void current(MIDlet midlet, Displayable screen) throws InterruptedException {
        // Polls up to 100 times 20 ms, two seconds in all.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
    }

    private static int cell() {
        // Width of one wide character in the page font; the page keeps this margin on each side.
        return Font.getFont(0, 0, 8).charWidth('\u554a');
    }

    @Test
    public void pageWrapsTheTextWithinTheScreen() throws Exception {
        String text = PaymentCodes.createPayment("123", "456", null, null, 20).toString();
        TextPageCanvas page = page(text);
        assertEquals(1, page.state);
        assertEquals("Tiếp tục", page.leftLabel);
        assertEquals("Hủy bỏ", page.rightLabel);
        for (int i = 0; i < page.lines.size(); i++) {
            String line = (String) page.lines.elementAt(i);
            // Every wrapped line fits the screen width minus one cell on each side.
            assertTrue(line, Font.getFont(0, 0, 8).stringWidth(line) <= page.getWidth() - 2 * cell());
        }
        assertEquals("Số miễn phí:8055", page.lines.elementAt(0));
        // Wrapping only drops newlines and spaces; no text is lost.
        assertEquals(text.replace("\n", "").replace(" ", ""), joined(page));
    }

    private static String joined(TextPageCanvas page) {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < page.lines.size(); i++) {
            joined.append(page.lines.elementAt(i));
        }
        return joined.toString().replace(" ", "");
    }

    @Test
    public void softKeysAndPointerGiveCommands() throws Exception {
        TextPageCanvas page = page("x");
        // The left and right soft keys, UP and DOWN give commands 1 to 4 in that order.
        int[] keys = {-6, -7, page.getKeyCode(Canvas.UP), page.getKeyCode(Canvas.DOWN)};
        for (int i = 0; i < 4; i++) {
            page.keyPressed(keys[i]);
            assertEquals(i + 1, page.command);
        }
        page.keyPressed(Canvas.KEY_NUM5);
        assertEquals(4, page.command);
        int w = page.getWidth(), h = page.getHeight(), c = cell();
        // Each row is {x, y, expected command}: bottom-left corner, bottom-right corner, middle
        // two cells up, and middle bottom give 1 to 4; the last touch, four cells up, leaves the
        // command at 4.
        int[][] touches = {{1, h - 1, 1}, {w - 1, h - 1, 2}, {w / 2, h - c * 2, 3}, {w / 2, h - 1, 4}, {w / 2, h - c * 4, 4}};
        for (int i = 0; i < touches.length; i++) {
            page.pointerPressed(touches[i][0], touches[i][1]);
            assertEquals(i, touches[i][2], page.command);
        }
    }

    @Test
    public void keysScrollGoOnToTheUnpaidResultAndBack() throws Exception {
        MIDlet midlet = Phone.start();
        // A screen shown before the page, so that the final back key has something to return to.
        Form home = new Form("home");
        Display.getDisplay(midlet).setCurrent(home);
        current(midlet, home);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("line ").append(i).append('\n');
        }
        // The intro option has no fee number; the left soft key moves on to the 60-line charge
        // text.
        TextPageCanvas page = page(new String[][] {{null, null, "intro"}, {"8655", "DJ", text.toString()}});
        int up = page.getKeyCode(Canvas.UP), down = page.getKeyCode(Canvas.DOWN);
        // the intro page goes on to the charge text, which scrolls a line a key within its arrows
        page.keyPressed(-6);
        assertEquals(1, page.state);
        assertEquals("line 0", page.lines.elementAt(0));
        page.keyPressed(up);
        assertEquals(0, page.scrollTop);
        // A touch at the bottom middle scrolls down like the DOWN key, so with the key after it
        // scrollTop reaches 2.
        page.pointerPressed(page.getWidth() / 2, page.getHeight() - 1);
        page.keyPressed(down);
        assertEquals(2, page.scrollTop);
        page.keyPressed(up);
        assertEquals(1, page.scrollTop);
        // At the last window a further DOWN leaves scrollTop where it is.
        page.scrollTop = page.lines.size() - page.visibleLines;
        page.keyPressed(down);
        assertEquals(page.lines.size() - page.visibleLines, page.scrollTop);
        // the session sends nothing: the payment ends unpaid, and back shows the screen before
        page.keyPressed(-6);
        assertEquals(0, page.smsSent);
        assertEquals("Thanh toán thất bại", page.lines.elementAt(0));
        assertEquals(0, page.scrollTop);
        page.keyPressed(-6);
        assertEquals(2, page.state);
        page.keyPressed(-7);
        current(midlet, home);
    }

    // pixel of the down (dy 2) or up (dy -2) arrow's flat edge, black when that arrow is not drawn
    private static int arrow(TextPageCanvas page, int dy) {
        Image image = Image.createImage(page.getWidth(), page.getHeight());
        page.paint(image.getGraphics());
        int[] rgb = new int[1];
        // Reads the middle column 1.5 cells above the bottom, moved by dy toward the edge of the
        // down or the up arrow.
        image.getRGB(rgb, 0, 1, page.getWidth() / 2, page.getHeight() - cell() * 3 / 2 + dy, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void scrollArrowsShowWhileLinesLieBeyondTheWindow() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("line ").append(i).append('\n');
        }
        TextPageCanvas page = page(text.toString());
        assertTrue(arrow(page, 2) != 0);
        assertEquals(0, arrow(page, -2));
        // Scrolled to the end, only the up arrow is drawn.
        page.scrollTop = page.lines.size() - page.visibleLines;
        assertEquals(0, arrow(page, 2));
        assertTrue(arrow(page, -2) != 0);
    }

    @Test
    public void resultWithNoSmsSentIsAFailedPayment() throws Exception {
        TextPageCanvas page = page("x");
        // With nothing sent, the result is the failure page, whose only soft key is back on the
        // right.
        page.showResult(true);
        assertEquals(0, page.smsSent);
        assertEquals(2, page.state);
        assertEquals("Thanh toán thất bại", page.lines.elementAt(0));
        assertNull(page.leftLabel);
        assertEquals("Quay lại", page.rightLabel);
        page.smsSent = 2;
        page.showResult(false);
        // The success text includes the count of messages sent, here 2.
        assertTrue(joined(page), joined(page).matches("Đãgửithànhcông2TinnhắnSMSThanhtoánchưahoànthànhtiếnđộđãđượclưu.*"));
    }
}
