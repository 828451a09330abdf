/*
 * Declares a contract that reports readiness, gives a count and can be reset.
 */
package unnamed;

public interface Sequencer {
    boolean isReady();

    int getCount();

    void reset();
}
