package unnamed;

/**
 * A stand-in for the SMS-sending session of the payment page (TextPageCanvas), part of a billing
 * service that is not rebuilt. Nothing calls a member of it, and it sends no SMS: the page's
 * smsSent count stays 0, so a payment ends unpaid.
 */
final class Session {
}
