/*
 * Checks that the bundled scene script matches the bytes ScriptAssembler builds from mainScene. It
 * also launches the MIDlet in a separate headless MicroEmulator process and passes once that
 * process prints the line the script logs first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {
    /** The source of the shipped scene script src/main/resources/main.bin. */
    static ScriptAssembler mainScene() {
        // Main_0 logs "scene started" once before the loop, and every call's result is popped so
        // the operand stack stays level across iterations.
        ScriptAssembler a = new ScriptAssembler().fn("Main_0")
            .str("scene started").call("outMessage_1", 0).op(ScriptAssembler.POP, 0);
        // The loop start is taken after the log, so the closing JMP repeats only the drawing and
        // WaitFrame_0 each frame and never logs again.
        int loop = a.pc();
        return a.num(0).call("clearScreen_1", 0).op(ScriptAssembler.POP, 0)
            .num(2).call("setColor_1", 0).op(ScriptAssembler.POP, 0)
            .num(20).num(60).num(60).num(40).call("fillRect_4", 0).op(ScriptAssembler.POP, 0)
            .num(1).call("setColor_1", 0).op(ScriptAssembler.POP, 0)
            .str("Hello").num(20).num(20).num(0).call("drawString_4", 0).op(ScriptAssembler.POP, 0)
            .call("WaitFrame_0", 0).op(ScriptAssembler.POP, 0)
            .jump(ScriptAssembler.JMP, loop);
    }

    @Test
    public void shippedSceneScriptIsItsSource() throws Exception {
        assertArrayEquals(mainScene().bytes(), Files.readAllBytes(new File("src/main/resources/main.bin").toPath()));
    }

    @Test
    public void midletRunsTheSceneScriptInMicroEmulator() throws Exception {
        // Surefire's test class path is preferred when set, falling back to the JVM's own class
        // path; stderr is merged so the log line is seen on either stream.
        Process phone = new ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "org.microemu.app.Headless", "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "game.jad", "unnamed.GameMIDlet")
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(phone.getInputStream()));
        boolean seen = false;
        // Reading stops at the first matching line or at end of output; the process is then
        // destroyed because the script loops without end.
        for (String line; !seen && (line = out.readLine()) != null; ) {
            seen = line.contains("scene started");
        }
        phone.destroy();
        assertTrue(seen);
    }
}
