/*
 * Tests how key and pointer input travels from the canvas through KeyInput into ColorUtil's key
 * table, into the script built-ins, and into Button state machines. Before each test the phone is
 * booted once and the shared static input state is switched on and cleared. Time then moves only
 * when a test calls KeyInput.endFrame or frame(), so taps, repeats and button states change only
 * at those points. Button animations are written as small binary resources into the class path.
 * Built-ins that are known only by their name's hash are reached through named().
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ScriptAssembler.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class InputTest {
    /**
     * Static, so each animation written during the run gets its own resource name.
     */
    private static int files;

    /**
     * KeyInput and ColorUtil keep their state in statics that carry over from test to test, so
     * every test starts with input enabled and no keys held.
     */
    @Before
    public void clear() {
        Phone.start();
        KeyInput.setKeyState(true);
        KeyInput.clearKeys();
        ColorUtil.setKeyEnabled(true);
        ColorUtil.resetKeys();
    }

    /** One frame of the Engine's loop: the scripts tick, then the input's frame ends. */
    private static void frame() {
        // Scripts tick before endFrame, so a press delivered before frame() is seen by the scripts
        // before the frame moves the input on.
        ScriptInstance.tickAll();
        KeyInput.endFrame();
    }

    /**
     * A button animation of 4 frames without layers, into the test class path; frame 0 carries the
     * hit box (10, 20, 40, 20) as its event at time 0, frame 1 lasts pressTicks ticks.
     */
    private static String animation(int pressTicks) throws Exception {
        String name = "/intest" + ++files;
        // ScriptAssembler.class sits in the package directory unnamed, so two getParentFile calls
        // reach the class path root where resources are looked up.
        File root = new File(ScriptAssembler.class.getResource("ScriptAssembler.class").toURI()).getParentFile().getParentFile();
        DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(root, name)));
        d.writeInt(1);
        d.writeShort(0);
        d.writeShort(0);
        // Frame count; each of the 4 frames below has the same layout.
        d.writeShort(4);
        for (int f = 0; f < 4; f++) {
            d.writeShort(0);
            d.write(new byte[8]);
            d.writeBoolean(false);
            // Only frame 1, the press frame, gets a length of pressTicks; every other frame lasts
            // one tick.
            d.writeShort(f == 1 ? pressTicks : 1);
            d.writeShort(0);
            // The last four shorts of frame 0's event are the hit box (10, 20, 40, 20); frames 1
            // to 3 carry no events.
            short[] events = f == 0 ? new short[]{1, 0, 10, 20, 40, 20} : new short[0];
            d.writeShort(events.length);
            for (short s : events) {
                d.writeShort(s);
            }
        }
        d.close();
        return name;
    }

    /** A name ending in "_argc" whose (prefix + name).hashCode() is hash. */
    private static String named(String prefix, int hash, int argc) {
        int inverse = 961;
        // 31^2 is odd, so Newton's iteration inverts it mod 2^32.
        for (int i = 0; i < 5; i++) {
            inverse *= 2 - 961 * inverse;
        }
        // A string's hash is linear in its characters, and the baseline "aaaaaaa" has all digits
        // at zero, so v is the difference divided by 961 mod 2^32. The 961 is the weight of the
        // last of the seven letters, because two characters ("_" and one digit) follow it, so this
        // holds only for a one-digit argc.
        long v = ((hash - (prefix + "aaaaaaa_" + argc).hashCode()) * inverse) & 0xFFFFFFFFL;
        char[] c = new char[7];
        // Writes v as seven base-31 digits, least significant in c[6]; 31^7 is about 2.75e10,
        // above 2^32, so seven letters always hold v.
        for (int i = 6; i >= 0; i--, v /= 31) {
            c[i] = (char)('a' + v % 31);
        }
        return new String(c) + "_" + argc;
    }

    private static Value bool(boolean b) {
        Value v = new Value();
        v.setBoolean(b);
        return v;
    }

    private static Object global(String name) {
        return ScriptInstance.findGlobal(name).getValue();
    }

    private static String pen() {
        String pen = "";
        for (String name : new String[]{"getPenX_0", "getPenY_0", "getPenState_0"}) {
            pen += "," + ScriptInstance.findGlobal(name).getInt();
        }
        // Drops the leading comma, giving "x,y,state".
        return pen.substring(1);
    }

    /** Waits until MicroEmulator's event thread has handed every queued event to the canvas. */
    private static void delivered() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch counting down means
        // those events have reached the canvas; the five-second wait fails the test instead of
        // hanging it.
        Display.getDisplay(Phone.midlet).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void sceneScriptSeesKeysAndPointerThroughTheCanvas() throws Exception {
        Engine engine = Phone.engine();
        // The engine has to be the current displayable for MicroEmulator to hand it key and
        // pointer events.
        Display.getDisplay(Phone.midlet).setCurrent(engine);
        DisplayAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
        // Setup makes a FIRE button from a one-tick animation into local 0, calls a hashed
        // 3-argument built-in with the button and 100, 100, and sets the pen to 7, 8, pressed.
        ScriptAssembler a = new ScriptAssembler().fn("Main_0")
            .op(BOOL, 1).str("FIRE").str(animation(1)).num(0).call("createButton_4", 1).op(STORE, 0)
            .op(LOAD, 0).num(100).num(100).call(named("", 2108175911, 3), 1).op(POP, 0)
            .num(7).num(8).op(BOOL, 1).call("setPenState_3", 1).op(POP, 0);
        // The loop starts after the setup, so the setup runs once and each later frame only reads
        // input.
        int loop = a.pc();
        for (String pen : new String[]{"getPenX_0", "getPenY_0", "getPenState_0"}) {
            // Each pen getter's result goes into the global with the getter's own name, which
            // pen() reads back.
            a.str(pen).num(1).call(pen, 1).op(STOREX, -2);
        }
        // held gets the held key's name, up whether UP is held, and button the button's state;
        // WaitFrame_0 ends the frame's slice, then the loop repeats.
        a.str("held").num(1).call("getKeyState_0", 1).op(STOREX, -2)
            .str("up").num(1).str("UP").call("getKeyState_1", 1).op(STOREX, -2)
            .str("button").num(1).op(LOAD, 0).call("updateButton_1", 1).op(STOREX, -2)
            .call("WaitFrame_0", 1).op(POP, 0).jump(JMP, loop);
        engine.getRunner().startScript(a.install("/intest.bin"), 6, 12, 24);
        frame();
        // The first frame ran the setup and one pass of the loop, so the pen shows the values
        // setPenState_3 gave it.
        assertEquals("7,8,1", pen());
        assertNull(global("held"));
        // Key code -1 is the code these tests use for UP.
        phone.keyPressed(-1);
        delivered();
        frame();
        assertEquals("UP", global("held"));
        assertTrue(ScriptInstance.findGlobal("up").isTrue());
        phone.keyReleased(-1);
        // The release and the pointer press land in the same frame: UP reads released, and (115,
        // 125) lies inside the hit box moved by the position, (110, 120, 40, 20), so the button
        // reports 1.
        phone.pointerPressed(115, 125);
        delivered();
        frame();
        assertFalse(ScriptInstance.findGlobal("up").isTrue());
        assertEquals(1, ScriptInstance.findGlobal("button").getInt());
        assertEquals("115,125,1", pen());
        phone.pointerDragged(120, 130);
        delivered();
        frame();
        assertEquals("120,130,1", pen());
        phone.pointerReleased(120, 130);
        delivered();
        frame();
        // Letting go inside the box gives state 3, and the pen state drops to 0 while keeping the
        // last position.
        assertEquals(3, ScriptInstance.findGlobal("button").getInt());
        assertEquals("120,130,0", pen());
        engine.getRunner().stopScript();
    }

    @Test
    public void heldKeyRepeatsAfterTheDelayAndATapLastsOneFrame() {
        int up = ColorUtil.keyIndex("UP");
        KeyInput.keyPressed(-1, Canvas.UP);
        String seen = "";
        for (int i = 0; i < 6; i++) {
            // With a delay of 3 and a step of 2, a held key repeats on frames 0, 3 and 5, giving
            // "100101".
            seen += ColorUtil.isRepeating(up, 3, 2) ? "1" : "0";
            KeyInput.endFrame();
        }
        assertEquals("100101", seen);
        KeyInput.keyReleased(-1, Canvas.UP);
        assertFalse(ColorUtil.isHeld(up));
        // A press and a release inside one frame still report the key for the rest of that frame;
        // endFrame clears it, and index 0 means no key.
        KeyInput.keyPressed('5', 0);
        KeyInput.keyReleased('5', 0);
        assertEquals("5", ColorUtil.keyNames[ColorUtil.heldKey()]);
        KeyInput.endFrame();
        assertEquals(0, ColorUtil.heldKey());
    }

    @Test
    public void keyFiltersAndSwitchesReachWhatScriptsSee() {
        ScriptRunner scene = new MainScene(null);
        // Switching UP off also hides keypad 2, which is tied to UP.
        scene.invoke(null, "setKeyState_2", new Value[]{new Value("UP"), bool(false)});
        KeyInput.keyPressed('2', 0);
        KeyInput.keyPressed('4', 0);
        // The keypad 2 goes off with UP.
        assertFalse(scene.invoke(null, "getKeyState_1", new Value[]{new Value("2")}).isTrue());
        scene.invoke(null, "enableInput_1", new Value[]{bool(true)});
        // ColorUtil still records keypad 2 as held; only what getKeyState_1 reports is affected.
        assertTrue(ColorUtil.isHeld(ColorUtil.keyIndex("2")));
        // The scene's key filter lets only the listed keys through.
        ObjectList only = new ObjectList();
        only.add(new Value("4"));
        Value list = new Value();
        list.setArray(only);
        // Calls the hashed one-argument filter built-in with a one-element array holding "4".
        scene.invoke(null, named("_", 1383019782, 1), new Value[]{list});
        assertFalse(scene.invoke(null, "getKeyState_1", new Value[]{new Value("2")}).isTrue());
        assertTrue(scene.invoke(null, "getKeyState_1", new Value[]{new Value("4")}).isTrue());
        scene.invoke(null, "clearInput_0", new Value[0]);
        assertFalse(ColorUtil.isHeld(ColorUtil.keyIndex("4")));
        // With input off, new presses are dropped, so no key is held.
        scene.invoke(null, "enableInput_1", new Value[]{bool(false)});
        KeyInput.keyPressed('4', 0);
        assertEquals(0, ColorUtil.heldKey());
    }

    @Test
    public void buttonStatesFollowThePointerAndTheGrownHitArea() throws Exception {
        Button b = new Button(true, null, animation(1), 0);
        b.setPosition(100, 100);
        // The bounds are the hit box (10, 20, 40, 20) moved by the position (100, 100).
        assertArrayEquals(new int[]{110, 120, 40, 20}, b.getBounds());
        // Pressed outside, let go; pressed inside, dragged out to the grown area, past it, back, let go.
        int[][] steps = {{'p', 95, 0}, {'r', 95, 0}, {'p', 115, 1}, {'d', 95, 1}, {'d', 85, 2}, {'d', 115, 1}, {'r', 115, 3}, {0, 0, 0}};
        for (int[] s : steps) {
            if (s[0] == 'p') KeyInput.pointerPressed(s[1], 125);
            if (s[0] == 'd') KeyInput.pointerDragged(s[1], 125);
            if (s[0] == 'r') KeyInput.pointerReleased(s[1], 125);
            assertEquals(s[2], b.updateState());
            KeyInput.endFrame();
        }
        b.setActive(false);
        KeyInput.pointerPressed(115, 125);
        // An inactive button reports 4 even while the pointer is down inside it; once it is active
        // again the held press gives 1.
        assertEquals(4, b.updateState());
        b.setActive(true);
        assertEquals(1, b.updateState());
        // Mirrored sideways, the hit box turns about the button's position.
        assertArrayEquals(new int[]{-50, 20, 40, 20}, new Button(true, null, animation(1), 4).getBounds());
    }

    @Test
    public void triggerKeyFiresAnIdleButtonOncePerPress() throws Exception {
        Button b = new Button(false, new int[]{ColorUtil.keyIndex("FIRE")}, animation(1), 0);
        KeyInput.keyPressed(-5, Canvas.FIRE);
        int[] states = new int[3];
        for (int i = 0; i < 3; i++) {
            states[i] = b.updateState();
            KeyInput.endFrame();
        }
        // The key stays held all three frames, but the button gives 1, then 3, then 0: it fires
        // once per press, not once per frame.
        assertArrayEquals(new int[]{1, 3, 0}, states);
    }

    @Test
    public void statesHoldWhileThePressAnimationPlays() throws Exception {
        // The press frame lasts 3 ticks here, so a release has to wait for the animation.
        Button b = new Button(true, null, animation(3), 0);
        KeyInput.pointerPressed(15, 25);
        assertEquals(1, b.updateState());
        KeyInput.endFrame();
        KeyInput.pointerReleased(15, 25);
        assertEquals(1, b.updateState());
        b.draw();
        b.draw();
        // Two draws advance the press animation far enough that the release now shows as 3.
        assertEquals(3, b.updateState());
        RenderQueue.flushBuffers();
    }
}
