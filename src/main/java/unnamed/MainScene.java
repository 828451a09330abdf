package unnamed;

public final class MainScene extends TileLayer
{
    public MainScene(Engine eng)
    {
        super(eng);
    }

    public final String getName()
    {
        return "Scene_1";
    }

    /**
     * Loads the scene script only when start is true; false does nothing.
     */
    public final void setFlag(boolean start)
    {
        if (start)
        {
            startScript(Config.getString("sceneScript"), 16, 32, 128);
        }
    }
}
