package unnamed;

/**
 * Either a slot in a frame, when frame is set, or a plain held value.
 */
public final class SlotRef {
    public LuaState frame;
    public int index;
    public Object value;

    public final Object getValue() {
        if (this.frame == null) {
            return this.value;
        } else {
            return this.frame.stack[this.index];
        }
    }

    public final void setValue(Object value) {
        if (this.frame == null) {
            this.value = value;
        } else {
            this.frame.stack[this.index] = value;
        }
    }
}
