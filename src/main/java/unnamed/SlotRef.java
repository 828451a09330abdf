package unnamed;

/**
 * Either a slot in a LuaState stack, when state is set, or a plain held value.
 */
public final class SlotRef {
    public LuaState state;
    public int index;
    public Object value;

    public final Object getValue() {
        if (this.state == null) {
            return this.value;
        } else {
            return this.state.stack[this.index];
        }
    }

    public final void setValue(Object value) {
        if (this.state == null) {
            this.value = value;
        } else {
            this.state.stack[this.index] = value;
        }
    }
}
