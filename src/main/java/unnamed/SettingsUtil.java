package unnamed;

/**
 * The animation player: which animation, which of its frames, the time within that frame, and
 * the override pairs (original name, replacement) handed to the animation when it is loaded and
 * drawn. play advances the time one tick a call.
 */
public final class SettingsUtil {
    public String animationName;
    public int frame;
    public int time;
    public ObjectList overrides;
    // Length in ticks of the current frame; TileMap starts a scene object's time below it.
    public int frameLength;
    // 1 when the last play wrapped a looping frame round to its start, otherwise 0.
    public int wrapped;

    // load loads the animation's images at once; otherwise load() does it later, after setAttribute.
    public SettingsUtil(String animation, boolean load) {
        this.animationName = animation;
        this.overrides = new ObjectList();
        // Sets time, wrapped and frameLength for frame 0 before any play or load call.
        setFrame(0);
        if (load) {
            load();
        }
    }

    public final Animation getAnimation() {
        return Animation.loadAnimation(this.animationName);
    }

    public final String getText() {
        return this.animationName;
    }

    // Switches to a frame and restarts it from time 0.
    public final void setFrame(int frame) {
        this.frame = frame;
        this.time = 0;
        this.wrapped = 0;
        // Read once per frame switch; play and isDone compare time against it, so a 4-tick frame
        // runs times 0 to 3.
        this.frameLength = getAnimation().getFrameTime(frame);
    }

    /**
     * No range check: a time at or past frameLength - 1 makes the next play wrap a looping frame
     * or hold any other.
     */
    public final void seek(int time) {
        this.time = time;
    }

    /**
     * A looping frame goes back to time 0 after its last tick; any other frame stays on its last
     * tick, where isDone becomes true.
     */
    public final void play() {
        // Cleared on every call, so wrapped marks only the tick that wrapped.
        this.wrapped = 0;
        if (this.time < this.frameLength - 1) {
            this.time++;
        } else if (getAnimation().isLooping(this.frame)) {
            this.time = 0;
            this.wrapped = 1;
        }
    }

    /**
     * A looping frame is never done.
     */
    public final boolean isDone() {
        return this.time >= this.frameLength - 1 && !getAnimation().isLooping(this.frame);
    }

    public final void load() {
        getAnimation().applyOverrides(-1, this.overrides);
    }

    /**
     * Pairs are kept flat in a list that starts empty: a name at an even index, its replacement
     * right after it.
     */
    public final void setAttribute(String name, String replacement) {
        this.overrides.add(name);
        this.overrides.add(replacement);
    }
}
