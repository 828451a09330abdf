/*
 * Declares a single callback that takes a ValueStack and an int node and returns an int.
 */
package unnamed;

public interface RouteSelector {
    int select(ValueStack stack, int node);
}
