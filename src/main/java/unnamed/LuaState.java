package unnamed;

import java.util.Vector;

/**
 * The state every ValueStack shares: one stack of slots with its top, the globals a detached
 * stack resolves to, and the open upvalues (SlotRefs still reading a stack slot), kept sorted by
 * slot in ascending order. Every index here is an absolute slot.
 */
public final class LuaState {
    public Object[] stack;
    public int top;
    public ObjectStore globals;
    public Vector openUpvalues = new Vector();

    public LuaState(ObjectStore globals) {
        this.globals = globals;
        // Starts with 16 slots; setTop grows it.
        this.stack = new Object[16];
    }

    /** Copies count slots from one place to another; the two regions may overlap. */
    public final void setRegion(int from, int to, int count) {
        if (count > 0 && from != to) {
            // arraycopy copies overlapping regions as if through a temporary copy, so a region can
            // move by fewer slots than its length.
            System.arraycopy(stack, from, stack, to, count);
        }
    }

    /**
     * Moves the top: the stack grows (doubling) when the new top is past its end, and the slots
     * given up when the top comes down are set to null.
     */
    public final void setTop(int newTop) {
        if (top < newTop) {
            if (stack.length < newTop) {
                int length = stack.length;
                while (length < newTop) {
                    // Doubles until large enough: 16 slots and a new top of 40 give 64.
                    length *= 2;
                }
                Object[] grown = new Object[length];
                // Only slots below the old top are carried over.
                System.arraycopy(stack, 0, grown, 0, top);
                stack = grown;
            }
        } else {
            for (int i = newTop; i < top; i++) {
                // Cleared so the dropped values are no longer reachable from the stack.
                stack[i] = null;
            }
        }
        top = newTop;
    }

    /**
     * Closes the open upvalues at index and above: each keeps the value its slot holds now and
     * from then on reads and writes that held value, not the stack.
     */
    public final void closeUpvalues(int index) {
        int position = openUpvalues.size();
        // Walks from the highest slot down. The list is sorted ascending, so the first entry below
        // index ends the walk.
        while (--position >= 0) {
            SlotRef entry = (SlotRef)openUpvalues.elementAt(position);
            if (entry.index < index) {
                break;
            }
            entry.value = stack[entry.index];
            entry.state = null;
            openUpvalues.removeElementAt(position);
        }
    }
}
