package unnamed;

/**
 * A stand-in for the SMS-sending session of the payment page (TextPageCanvas), part of a billing
 * service that is not rebuilt. It sends no SMS and reports none sent, so the page's smsSent count
 * stays 0 and every payment ends unpaid.
 */
final class Session {
    /** Would send text to number as an SMS; sends nothing and answers false. */
    boolean send(String number, String text) {
        return false;
    }
}
