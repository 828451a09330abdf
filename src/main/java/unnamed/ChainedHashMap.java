/*
 * Maps keys to values using a power-of-two array of singly linked HashEntry chains. hash() spreads
 * a key's hash code, and masking it with length-1 picks the bucket. Lookups walk that one chain
 * and compare the stored hash before calling equals. put adds new entries at the chain head; once
 * count reaches threshold, it doubles the array and relinks every entry into the new one.
 * ChainedMapEnumerator, which keys() and elements() return, reads count and buckets directly.
 */
package unnamed;

import java.util.Enumeration;

public final class ChainedHashMap {
    /**
     * Read only in put's resize, where it sets the next threshold; the constructor uses the
     * literal 75 percent instead.
     */
    private int loadFactor = 75;
    /**
     * Number of stored entries: put increments it for new keys, remove decrements it on a match,
     * and clear resets it to zero.
     */
    public int count;
    HashEntry[] buckets;
    /**
     * Entry count at which the next new key triggers a resize; it starts at 75% of capacity, e.g.
     * 12 for 16 buckets.
     */
    private int threshold;

    public final boolean containsKey(Object key) {
        HashEntry found = null;

        // A null key hashes to 0 here, so it is looked up in bucket 0 and matches only a stored
        // null by reference.
        int keyHash = key == null ? 0 : hash(key.hashCode());

        // The length is always a power of two, so masking with length-1 keeps the index in range;
        // with 16 buckets, a spread hash of 0x35 selects bucket 5.
        for (HashEntry entry = this.buckets[keyHash & this.buckets.length - 1]; entry != null; entry = entry.next) {
            Object entryKey;
            // Comparing the stored hash first avoids calling equals on most entries in the chain.
            if (entry.hash == keyHash && ((entryKey = entry.key) == key || key != null && key.equals(entryKey))) {
                found = entry;
                break;
            }
        }
        if (found != null) {
            return true;
        } else {
            return false;
        }
    }

    public final Enumeration keys() {
        return new ChainedMapEnumerator(this, true);
    }

    public final Enumeration elements() {
        return new ChainedMapEnumerator(this, false);
    }

    public final Object get(Object key) {
        // key must not be null here, because hashCode is called on it directly.
        int keyHash = hash(key.hashCode());

        for (HashEntry entry = this.buckets[keyHash & this.buckets.length - 1]; entry != null; entry = entry.next) {
            Object entryKey;
            if (entry.hash == keyHash && ((entryKey = entry.key) == key || key.equals(entryKey))) {
                return entry.value;
            }
        }

        return null;
    }

    public final Object put(Object key, Object value) {
        int keyHash = hash(key.hashCode());

        int index = keyHash & this.buckets.length - 1;

        for (HashEntry entry = this.buckets[index]; entry != null; entry = entry.next) {
            Object entryKey;
            // An existing key keeps its entry and its place in the chain; only the value is
            // replaced, and the old value is returned.
            if (entry.hash == keyHash && ((entryKey = entry.key) == key || key.equals(entryKey))) {
                Object oldValue = entry.value;
                entry.value = value;
                return oldValue;
            }
        }
        // New entries are linked at the head of the chain, so the most recently added key in a
        // bucket is found first.
        this.buckets[index] = new HashEntry(keyHash, key, value, this.buckets[index]);
        // The post-increment compares the count from before this insertion, so with threshold 12
        // the resize happens on the thirteenth new key.
        if (this.count++ >= this.threshold) {
            int newCapacity = 2 * this.buckets.length;
            HashEntry[] newBuckets = new HashEntry[newCapacity];
            HashEntry[] oldBuckets = this.buckets;

            for (int i = 0; i < oldBuckets.length; ++i) {
                HashEntry entry;
                // Each non-empty old chain is detached, and its entries are pushed one by one onto
                // the heads of their new chains, which reverses their order within a bucket.
                if ((entry = oldBuckets[i]) != null) {
                    oldBuckets[i] = null;

                    HashEntry next;
                    do {
                        next = entry.next;
                        // Doubling adds one bit to the mask, so each entry either keeps index i or
                        // moves to i plus the old length; hash 0x35 at index 5 of 16 moves to 21
                        // of 32.
                        int newIndex = entry.hash & newCapacity - 1;
                        entry.next = newBuckets[newIndex];
                        newBuckets[newIndex] = entry;
                        entry = next;
                    } while (next != null);
                }
            }

            this.buckets = newBuckets;
            this.threshold = newCapacity * this.loadFactor;
        }

        // Returns null both for a new key and after a resize; only the replace path returns an old
        // value.
        return null;
    }

    public ChainedHashMap() {
        this(16);
    }

    private ChainedHashMap(int initialCapacity) {
        int capacity;
        // Rounds up to the next power of two, e.g. 20 becomes 32; any value of 1 or less gives 1.
        for (capacity = 1; capacity < initialCapacity; capacity <<= 1) {
            ;
        }

        this.threshold = capacity * 75 / 100;
        this.buckets = new HashEntry[capacity];
    }

    // spreads the high bits of a hash code into the low bits
    private static int hash(int code) {
        // put and every lookup must pass hash codes through this same function, because its result
        // is both stored in the entry and used for masking.
        code ^= code >>> 20 ^ code >>> 12;
        return code ^ code >>> 7 ^ code >>> 4;
    }

    public final void clear() {
        // Empties every bucket but keeps the current array length and threshold.
        HashEntry[] table = this.buckets;

        for (int i = 0; i < table.length; ++i) {
            table[i] = null;
        }

        this.count = 0;
    }

    /**
     * The byte argument is ignored; it only selects this public overload.
     */
    public ChainedHashMap(int initialCapacity, byte unused) {
        this(initialCapacity);
    }

    public final Object remove(Object key) {
        // remove accepts a null key and, like containsKey, hashes it to 0.
        int keyHash = key == null ? 0 : hash(key.hashCode());
        int index = keyHash & this.buckets.length - 1;
        // previous starts equal to entry, and that equality later marks a match at the chain head.
        HashEntry previous = this.buckets[index];
        HashEntry entry = previous;

        while (entry != null) {
            HashEntry next = entry.next;
            Object entryKey;
            // Entries that do not match just advance previous and entry one step.
            if (entry.hash != keyHash || (entryKey = entry.key) != key && (key == null || !key.equals(entryKey))) {
                previous = entry;
                entry = next;
                continue;
            }

            // Unlinking the head rewrites the bucket slot; for any other match, the predecessor is
            // linked past the removed entry.
            if (previous != entry) {
                previous.next = next;
            } else {
                this.buckets[index] = next;
            }

            --this.count;
            break;
        }
        // entry is null only when the chain ran out without a match; otherwise the removed entry's
        // value is returned.
        if (entry == null) {
            return null;
        }
        return entry.value;
    }
}
