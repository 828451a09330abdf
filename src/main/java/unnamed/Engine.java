package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and its frame loop: each frame ticks the scripts, paints the queued draw
 * commands and flushes them. It holds the running scene and hands the device's keys and pointer to
 * KeyInput.
 */
public final class Engine extends Canvas implements Runnable {
    private static Engine current;
    private static int ticks;

    private final MIDlet midlet;
    private ScriptRunner runner;
    private boolean running;
    private boolean paused;

    public Engine(MIDlet midlet) {
        this.midlet = midlet;
        // The last Engine made is the one prepare and getMIDlet use.
        current = this;
        setFullScreenMode(true);
        // The first scene, until loadSource replaces it.
        this.runner = new MainScene(this);
    }

    public static int getTicks() {
        return ticks;
    }

    /** Lets a frame that is being painted finish before the queue is flushed or changed. */
    public static void prepare() {
        if (current != null) {
            current.serviceRepaints();
        }
    }

    public final void start() {
        this.running = true;
        this.runner.setFlag(true);
        new Thread(this).start();
    }

    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            // While paused, no tick runs and no input frame ends, so presses wait for the next
            // tick; the screen is still repainted.
            if (!this.paused) {
                ScriptInstance.tickAll();
                // Runs after the tick, so a key pressed before it is seen by this tick before its
                // frame count moves on.
                KeyInput.endFrame();
                ticks++;
            }
            repaint();
            // Waits for paint to finish before flushBuffers changes the queue it draws from.
            serviceRepaints();
            RenderQueue.flushBuffers();
            // Frame length in ms from the setting, which must be above 0. At 20 frames a second
            // this is 50 ms minus the time this frame took.
            long wait = 1000 / Config.getInt("PerSecondFrame") - (System.currentTimeMillis() - start);
            try {
                // At least 1 ms, so even a late frame lets other threads run.
                Thread.sleep(Math.max(wait, 1));
            } catch (InterruptedException e) {
                // An interrupt ends the loop, which then closes the MIDlet.
                this.running = false;
            }
        }
        this.midlet.notifyDestroyed();
    }

    protected final void paint(Graphics g) {
        RenderQueue.render(g);
    }

    public final ScriptRunner getRunner() {
        return this.runner;
    }

    /** Hands the URL to the phone (platformRequest); true when the game must close first. */
    public final boolean platformRequest(String url) {
        try {
            return this.midlet.platformRequest(url);
        } catch (javax.microedition.io.ConnectionNotFoundException e) {
            // A URL the phone cannot handle gives false, so the game is not asked to close.
            return false;
        }
    }

    public static MIDlet getMIDlet() {
        return current.midlet;
    }

    public final void setFlag(String name, boolean on) {
        Config.setFlag(name, on);
    }

    /** A property of the game's descriptor. */
    public final String getVariable(String name) {
        return this.midlet.getAppProperty(name);
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** The loop goes on while running is set; once it ends, the game closes. */
    public final void setRunning(boolean running) {
        this.running = running;
    }

    /** Starts the game again from its first scene. */
    public final void reset() {
        loadSource("Scene_1", true);
    }

    /** Stops every script and ends the loop after this frame. */
    public final void exitGame() {
        this.runner.stopScript();
        this.running = false;
    }

    public final void shutdown() {
        this.running = false;
    }

    public final void processEvents() {
        serviceRepaints();
    }

    /** Leaves the running scene (false) or starts it again (true). */
    public final void setFlag(boolean on) {
        if (on) {
            this.runner.setFlag(true);
        } else {
            this.runner.stopScript();
        }
    }

    /** Makes the scene of that name the running one; start sets its script going. */
    public final void loadSource(String sceneName, boolean start) {
        // New scene objects on each call, so a scene loaded again starts from a fresh object.
        ScriptRunner[] scenes = {new MainScene(this), new Scene3(this)};
        for (int i = 0; i < scenes.length; i++) {
            if (scenes[i].getName().equals(sceneName)) {
                // The old scene is stopped only once a match is found; an unknown name leaves it
                // running and throws.
                this.runner.stopScript();
                this.runner = scenes[i];
                setFlag(start);
                return;
            }
        }
        throw new ScriptException("Don't find scene: " + sceneName);
    }

    protected final void hideNotify() {
        // Hiding the canvas stops the ticks; setPaused(false) resumes them.
        this.paused = true;
    }

    protected final void keyPressed(int keyCode) {
        KeyInput.keyPressed(keyCode, getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.keyReleased(keyCode, getGameAction(keyCode));
    }

    protected final void pointerPressed(int x, int y) {
        KeyInput.pointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        KeyInput.pointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        KeyInput.pointerReleased(x, y);
    }
}
