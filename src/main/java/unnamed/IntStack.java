/*
 * A growable array of ints, used both as a stack (push, pop) and as a list (add, get, removeAt).
 * size counts the live slots at the start of items; the slots after it are spare.
 */
package unnamed;


public final class IntStack {
    public int[] items;
    public int size;

    /**
     * Throws ScriptException when empty; the freed slot is reset to zero.
     */
    public final int pop() {
        if (size == 0) {
            throw new ScriptException("Nothing to pop");
        }
        int value = items[--size];
        items[size] = 0;
        return value;
    }

    public IntStack(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        items = new int[capacity];
    }

    public final void push(int value) {
        // push and add behave identically; both append at index size.
        ensureCapacity(size + 1);
        items[size++] = value;
    }

    public IntStack() {
        this(16);
    }

    private void ensureCapacity(int minCapacity) {
        int oldLength = items.length;
        if (minCapacity > oldLength) {
            int[] oldItems = items;
            // Grows the array by half plus one, e.g. 16 to 25 or 0 to 1; if that is still below
            // minCapacity, minCapacity is used instead.
            int newLength = oldLength * 3 / 2 + 1;
            if (newLength < minCapacity) {
                newLength = minCapacity;
            }
            items = new int[newLength];
            System.arraycopy(oldItems, 0, items, 0, size);
        }
    }

    public final void clear() {
        // Leaves the old values in items; later appends overwrite them.
        size = 0;
    }

    public final void add(int value) {
        ensureCapacity(size + 1);
        items[size++] = value;
    }

    public final int getSize() {
        return size;
    }

    /**
     * Shifts the later items left by one; removing index 1 from [4, 7, 9] leaves [4, 9] and
     * returns 7.
     */
    public final int removeAt(int index) {
        int removed = items[index];
        int moved;
        if ((moved = size - index - 1) > 0) {
            System.arraycopy(items, index + 1, items, index, moved);
        }
        items[--size] = 0;
        return removed;
    }

    public final int get(int index) {
        return items[index];
    }
}
