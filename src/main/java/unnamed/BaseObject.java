package unnamed;

/**
 * The part of ObjectStore that a keyed store (AttributeMap) builds on its own getByKey and put.
 * Indexed entries are kept under Integer keys, counted from 1; size is the count of entries from
 * index 1 up to the first empty one; lookup steps through those indexed keys in order.
 */
public abstract class BaseObject implements ObjectStore {
    /** Set by setFlags: whether keys and values are meant to be held weakly. */
    public boolean weakKeys;
    public boolean weakValues;

    public Object getAt(int index) {
        return getByKey(new Integer(index));
    }

    public void setAt(int index, Object value) {
        put(new Integer(index), value);
    }

    /** The indexed key after key (null asks for the first), or null when no entry follows. */
    public Object lookup(Object key) {
        // Indexes run without gaps from 1, so the key after n is n + 1; a null key starts the walk
        // at 1.
        int next = key == null ? 1 : ((Integer)key).intValue() + 1;
        return getAt(next) == null ? null : new Integer(next);
    }

    public int size() {
        int count = 0;
        // Counting stops at the first empty index: with entries at 1, 2 and 4 the size is 2.
        while (getAt(count + 1) != null) {
            count++;
        }
        return count;
    }

    public void setFlags(boolean weakKeys, boolean weakValues) {
        this.weakKeys = weakKeys;
        this.weakValues = weakValues;
    }
}
