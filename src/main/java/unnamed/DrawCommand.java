package unnamed;

/**
 * One entry of a deferred draw; passed to {@link ScriptRunner#customDraw}.
 */
public final class DrawCommand {

    /**
     * Plain data holder: fields are public and filled by the queueing code.
     */
    public int flags;
    public int clipX;
    public int clipY;
    public int width;
    public Object data;
    public int type;
    public ScriptRunner owner;
    public int drawX;
    public int drawY;
    public int anchor;
    public int color;

}
