package unnamed;

/**
 * The animation player: which animation, which of its frames, the time within that frame, and
 * the override pairs (original name, replacement) handed to the animation when it is loaded and
 * drawn. play advances the time one tick a call.
 */
public final class SettingsUtil {
    public String animationName;
    public int startIndex;
    public int frameOffset;
    public ObjectList options;
    // Length in ticks of the current frame; TileMap starts a scene object's time below it.
    public int seed;
    // 1 when the last play wrapped a looping frame round to its start, otherwise 0.
    public int status;

    // load loads the animation's images at once; otherwise load() does it later, after setAttribute.
    public SettingsUtil(String animation, boolean load) {
        this.animationName = animation;
        this.options = new ObjectList();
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
        this.startIndex = frame;
        this.frameOffset = 0;
        this.status = 0;
        this.seed = getAnimation().getFrameTime(frame);
    }

    public final void seek(int time) {
        this.frameOffset = time;
    }

    /**
     * A looping frame goes back to time 0 after its last tick; any other frame stays on its last
     * tick, where isDone becomes true.
     */
    public final void play() {
        this.status = 0;
        if (this.frameOffset < this.seed - 1) {
            this.frameOffset++;
        } else if (getAnimation().isLooping(this.startIndex)) {
            this.frameOffset = 0;
            this.status = 1;
        }
    }

    public final boolean isDone() {
        return this.frameOffset >= this.seed - 1 && !getAnimation().isLooping(this.startIndex);
    }

    public final void load() {
        getAnimation().applyOverrides(-1, this.options);
    }

    public final void setAttribute(String name, String replacement) {
        this.options.add(name);
        this.options.add(replacement);
    }
}
