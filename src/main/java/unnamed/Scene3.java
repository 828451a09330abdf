package unnamed;

public final class Scene3 extends TileLayer {
    public Scene3(Engine engine) {
        super(engine);
    }

    public final String getName() {
        return "Scene_3";
    }

    public final void setFlag(boolean start) {
        if (start) {
            // Starts the script named by the "sceneScript" config value. Nothing happens when start
            // is false.
            startScript(Config.getString("sceneScript"), 16, 32, 128);
        }
    }
}
