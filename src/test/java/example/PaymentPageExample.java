package example;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.ChargeInfo;
import unnamed.PaymentCodes;
import unnamed.TextPageCanvas;

/**
 * Example caller of the payment library, built by the tests and not shipped in the game: it charges
 * 6 through the /dcn.bin routes and opens the payment page with the ChargeInfo's text over a
 * screen of its own, which the page's right label brings back. The page
 * takes its keys and size from /edition by the "edition" app property, so run it with a JAD that
 * has that property (see the README).
 */
public class PaymentPageExample extends MIDlet {
    protected void startApp() {
        Form home = new Form("Payment example");
        home.append("Back from the payment page.");
        // The home form is made current first, so the page's right label has a screen to return
        // to.
        Display.getDisplay(this).setCurrent(home);
        ChargeInfo info = PaymentCodes.createPayment("123", "456", null, null, 6);
        // A single page row: the fee count, the fee content and the ChargeInfo's text.
        new TextPageCanvas(this, new String[][] {{info.feeCount, info.feeContent, info.toString()}});
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
