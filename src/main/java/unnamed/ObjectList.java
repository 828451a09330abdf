/*
 * Stores objects in a growable array whose first count slots are in use, with list operations by
 * index and by value plus stack operations at the end. add, push and insert grow the array through
 * ensureCapacity. removeAt shifts later items down and clears the freed slot, and remove and pop
 * build on it. Errors thrown by the array copies pass on unchanged through rethrow.
 */
package unnamed;


public final class ObjectList {
    /**
     * Slots from count onward hold null, because growth copies only the used slots and every
     * removal or clear nulls what it frees.
     */
    public Object[] elements;
    public int count;

    /**
     * Returns the last item without removing it, or null when empty; a stored null looks the same
     * as an empty list.
     */
    public final Object peek() {
        if (this.count > 0) {
            return this.elements[this.count - 1];
        } else {
            return null;
        }
    }

    public final Object pop() {
        if (this.count > 0) {
            return this.removeAt(this.count - 1);
        } else {
            return null;
        }
    }

    public final void clear() {
        for (int i = 0; i < this.count; ++i) {
            this.elements[i] = null;
        }

        this.count = 0;
    }

    /**
     * Calls equals on each stored element, so stored elements must be non-null. Returns the first
     * matching index, or -1 when none matches.
     */
    public final int indexOf(Object item) {
        for (int i = 0; i < this.count; ++i) {
            if (this.elements[i].equals(item)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Grows to one and a half times the length plus one, or to minCapacity if that is larger. For
     * example, length 8 needing 9 becomes 13, and length 0 needing 1 becomes 1. Only the count
     * used slots are copied.
     */
    private void ensureCapacity(int minCapacity) {
        try {
            int capacity = this.elements.length;
            if (minCapacity > capacity) {
                Object[] old = this.elements;
                if ((capacity = capacity * 3 / 2 + 1) < minCapacity) {
                    capacity = minCapacity;
                }

                this.elements = new Object[capacity];
                System.arraycopy(old, 0, this.elements, 0, this.count);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final int size() {
        return this.count;
    }

    /**
     * Removes only the first equal element and returns the stored instance rather than the
     * argument; returns null when nothing matches.
     */
    public final Object remove(Object item) {
        Object removed = null;

        for (int i = 0; i < this.count; ++i) {
            if (this.elements[i].equals(item)) {
                removed = this.elements[i];
                this.removeAt(i);
                break;
            }
        }

        return removed;
    }

    public final void add(Object item) {
        this.ensureCapacity(this.count + 1);
        this.elements[this.count++] = item;
    }

    /**
     * Shifts the items after index down one place and nulls the vacated last slot, so no stale
     * reference stays behind. For example, count 5 and index 1 moves 3 items; for the last index
     * nothing is copied.
     */
    public final Object removeAt(int index) {
        try {
            int moved;
            Object removed;
            if ((moved = this.count - index - 1) > 0) {
                removed = this.elements[index];
                System.arraycopy(this.elements, index + 1, this.elements, index, moved);
            } else {
                removed = this.elements[this.count - 1];
            }

            this.elements[--this.count] = null;
            return removed;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rejects a negative capacity; zero is allowed, and the first add then grows the array to one
     * slot.
     */
    public ObjectList(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException();
        }

        this.elements = new Object[initialCapacity];
    }

    public final Object get(int index) {
        return this.elements[index];
    }

    /**
     * Shifts the items from index onward up one slot before writing; an index equal to count
     * appends. If arraycopy throws on a bad index, count is left unchanged.
     */
    public final void insert(int index, Object item) {
        try {
            this.ensureCapacity(this.count + 1);
            System.arraycopy(this.elements, index, this.elements, index + 1, this.count - index);
            this.elements[index] = item;
            ++this.count;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ObjectList() {
        this(8);
    }

    public final void push(Object item) {
        this.add(item);
    }

    // passes on whatever System.arraycopy throws without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
