package unnamed;

/**
 * A stand-in for the hand-off of the four unnamed TileLayer calls (those whose script names are
 * not known) to the platform's extension services, which can't be had here. Like a billing service
 * that can't be reached, it answers unpaid: every request's result is false.
 */
final class CommandDispatcher {
   static void prepare() {
      // the real hand-off opens the platform's service here; there is none to open
   }

   // command is the hash of the call's name; first and second its numbers, or null
   static void dispatch(Integer command, Value result, Integer first, Integer second) {
      result.setBoolean(false);
   }
}
