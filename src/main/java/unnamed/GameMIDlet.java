package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: sets up the memory budgets and the text renderer, then runs the Engine canvas. */
public final class GameMIDlet extends MIDlet {
    private Engine engine;

    protected final void startApp() {
        // startApp also runs on resume. Setup happens only the first time; later calls just
        // unpause.
        if (this.engine == null) {
            // Budgets and the renderer are set up before the Engine, which makes its first scene
            // in its constructor.
            MemoryManager.initMemory();
            SpriteSheet.initMemory();
            TextRenderer.init();
            this.engine = new Engine(this);
            Display.getDisplay(this).setCurrent(this.engine);
            this.engine.start();
        } else {
            this.engine.setPaused(false);
        }
    }

    protected final void pauseApp() {
        this.engine.setPaused(true);
    }

    protected final void destroyApp(boolean unconditional) {
        this.engine.setRunning(false);
    }
}
