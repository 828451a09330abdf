/*
 * Declares a single mapping from one int index to another, the type IndexedAction holds.
 */
package unnamed;

public interface IndexMapper {
    int mapIndex(int index);
}
