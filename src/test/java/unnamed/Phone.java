package unnamed;

import javax.microedition.midlet.MIDlet;

/** Test fixture: boots MicroEmulator in this JVM once, with a MIDlet whose Engine tests may use. */
public class Phone extends MIDlet {
    public static Phone midlet;

    public static synchronized Phone start() {
        if (midlet == null) {
            // Boots once per JVM. startApp sets midlet, and synchronized keeps parallel callers
            // from booting twice. "--rms memory" keeps record stores in memory.
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", Phone.class.getName(), "--propertiesjad", "game.jad"});
        }
        return midlet;
    }

    /** An Engine canvas whose frame loop the test drives itself. */
    public static Engine engine() {
        return new Engine(start());
    }

    protected void startApp() {
        MemoryManager.initMemory();
        SpriteSheet.initMemory();
        TextRenderer.init();
        // Assigned only after the engine's memory, sprites and text are set up.
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
