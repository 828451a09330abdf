/*
 * Gives a call frame a window onto a shared LuaState value stack: every index passed in is
 * relative to base, and reads, writes and top changes go straight to state.stack and state.top.
 * adjustForVarargs shifts base past the passed arguments for vararg templates, moveRegisters
 * copies the extra arguments into registers, and findUpvalue shares one SlotRef per absolute slot
 * through the state's openUpvalues list, kept in ascending slot order.
 */
package unnamed;

public class ValueStack {
    public int base;
    boolean dirty;
    public int pending;
    public int size;
    public LuaState state;
    int limit;
    boolean wrapping;
    public boolean flagged;
    public ObjectInstance frame;

    public final void setRegion(int from, int to, int count) {
        state.setRegion(base + from, base + to, count);
    }

    public final void setTop(int index) {
        state.setTop(base + index);
    }

    public final void closeUpvalues(int index) {
        state.closeUpvalues(base + index);
    }

    public final ObjectStore getEnvironment() {
        // Uses the frame's context when attached, otherwise the state's globals.
        return hasFrame()?frame.context:state.globals;
    }

    /**
     * Grows top by one and stores the value in the new slot; returns 1, the number of values
     * pushed.
     */
    public final int pushObject(Object value) {
        int top = getTopIndex();
        setTop(top + 1);
        setValue(top, value);
        return 1;
    }

    public final void resetTop() {
        if (hasFrame()) {
            setTop(frame.template.frameSize);
        }

    }

    /**
     * Clears from through to inclusive; from greater than to does nothing.
     */
    public final void clearRange(int from, int to) {
        while(from <= to) {
            state.stack[base + from++] = null;
        }

    }

    private int pushPair(Object first, Object second) {
        int top = getTopIndex();
        setTop(top + 2);
        setValue(top, first);
        setValue(top + 1, second);
        return 2;
    }

    public final boolean hasFrame() {
        return frame != null;
    }

    public final boolean isDetached() {
        return !hasFrame();
    }

    /**
     * size is the number of arguments passed. For a vararg template base moves up by size, leaving
     * the arguments below the new base, and the first min(size, numParams) are copied to the new
     * registers: size 3 and numParams 2 copy slots -3 and -2 to 0 and 1.
     */
    public final void adjustForVarargs() {
        if (hasFrame()) {
            pending = 0;
            if (frame.template.varargs) {
                base += size;
                setTop(frame.template.frameSize);
                int count = Math.min(size, frame.template.numParams);
                setRegion(-size, 0, count);
            } else {
                setTop(frame.template.frameSize);
            }

        }
    }

    public ValueStack(LuaState state) {
        this.state = state;
    }

    public final int getTopIndex() {
        return state.top - base;
    }

    /**
     * Scans from the end: an entry with the same absolute index is returned, and the first lower
     * one stops the scan and marks where a new SlotRef is inserted, so each slot gets one shared
     * reference and the order stays ascending.
     */
    public final SlotRef findUpvalue(int offset) {
        LuaState owner = state;
        int index = base + offset;

        int position = owner.openUpvalues.size();
        while(--position >= 0) {
            SlotRef entry;
            if ((entry = (SlotRef)owner.openUpvalues.elementAt(position)).index == index) {
                return entry;
            }

            if (entry.index < index) {
                break;
            }
        }

        SlotRef created;
        (created = new SlotRef()).state = owner;
        created.index = index;
        owner.openUpvalues.insertElementAt(created, position + 1);
        return created;
    }

    private int pushNull() {
        return pushObject(null);
    }

    public final void clearTopFrom(int index) {
        // Raises top to index if below it, then nulls everything from index up to top - 1; top is
        // not lowered here.
        if (getTopIndex() < index) {
            setTop(index);
        }

        clearRange(index, getTopIndex() - 1);
    }

    public final Object getValue(int index) {
        return state.stack[base + index];
    }

    /**
     * Copies the arguments beyond numParams, which lie below base after adjustForVarargs, to
     * target. wanted -1 takes all of them and sets top just past them; a larger wanted pads with
     * null: size 5, numParams 2 and wanted 4 copy 3 values and clear one slot.
     */
    public final void moveRegisters(int target, int wanted) {
        int numParams = frame.template.numParams;
        int available;
        if ((available = size - numParams) < 0) {
            available = 0;
        }

        if (wanted == -1) {
            wanted = available;
            setTop(target + wanted);
        }

        if (available > wanted) {
            available = wanted;
        }

        setRegion(-size + numParams, target, available);
        int missing;
        if ((missing = wanted - available) > 0) {
            clearRange(target + available, target + wanted - 1);
        }

    }

    public final void setValue(int index, Object value) {
        state.stack[base + index] = value;
    }

    private static int logSetScore(int score, String first, String second, String third) {
        System.out.println("setScore " + score + "," + first + "," + second + "," + third);
        return 0;
    }

    private static void noop() {
    }

    private static String logCheckVerify(String value) {
        System.out.println("checkVerify " + value);
        return null;
    }

    public ValueStack() {
    }

    private static String nullString() {
        return null;
    }
}
