package unnamed;

/**
 * The fixed shape an ObjectInstance is made from: how many slots its frame needs on the stack,
 * how many fixed parameters it takes, whether it takes extra (vararg) arguments, and how many
 * upvalue slots each instance holds.
 */
public final class Definition {
    public int frameSize;
    public boolean varargs;
    public int numParams;
    public int slotCount;

    /**
     * The arguments come in a different order from the fields: numParams and varargs first, then
     * frameSize and slotCount.
     */
    public Definition(int numParams, boolean varargs, int frameSize, int slotCount) {
        this.numParams = numParams;
        this.varargs = varargs;
        this.frameSize = frameSize;
        this.slotCount = slotCount;
    }

    /** Gives up its shape when the instance made from it is released. */
    public final void release() {
        // After release the shape takes no parameters and needs no frame or upvalue slots.
        frameSize = 0;
        varargs = false;
        numParams = 0;
        slotCount = 0;
    }
}
