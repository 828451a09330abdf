/*
 * Walks a ChainedHashMap bucket by bucket and then along each chain, returning each entry's key or
 * value depending on returnKeys. current holds the next entry to return, and bucketIndex holds the
 * next bucket to scan; nextElement advances both. Each time a chain ends, the scan re-reads the
 * map's buckets field.
 */
package unnamed;

import java.util.Enumeration;

public final class ChainedMapEnumerator implements Enumeration {
    private HashEntry current;
    /**
     * Always points one past the bucket that supplied current.
     */
    private int bucketIndex;
    private boolean returnKeys;
    private final ChainedHashMap map;

    public final boolean hasMoreElements() {
        return this.current != null;
    }

    public ChainedMapEnumerator(ChainedHashMap map, boolean returnKeys) {
        this.map = map;
        this.returnKeys = returnKeys;
        // An empty map leaves current null, so hasMoreElements is false from the start.
        if (map.count > 0) {
            HashEntry[] buckets = map.buckets;

            // Skips empty buckets; the loop body is empty because the assignment in the condition
            // does the work.
            while (this.bucketIndex < buckets.length && (this.current = buckets[this.bucketIndex++]) == null) {
            }
        }

    }

    public final Object nextElement() {
        // When returnKeys is false, values are returned (elements()). The call throws once
        // hasMoreElements is false.
        Object element = this.returnKeys ? this.current.key : this.current.value;
        // Moves along the current chain first and scans later buckets only when that chain ends.
        if ((this.current = this.current.next) == null) {
            HashEntry[] buckets = this.map.buckets;

            while (this.bucketIndex < buckets.length && (this.current = buckets[this.bucketIndex++]) == null) {
            }
        }

        return element;
    }
}
