/*
 * Runs script built-ins end to end. Each test assembles a small F_0 with ScriptAssembler, installs
 * it under a fresh numbered resource name and runs it in a new ScriptInstance whose built-in calls
 * go to one ScriptRunner shared by all tests. Because that runner is shared, data set by one eval
 * is still there for the next, and the tests rely on this (set in one script, get in another).
 * Fixture files are written to the class path root so scripts can open them as "/name" resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.ScriptAssembler.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class SystemTest {
    private static ScriptRunner runner;
    private static int scripts;
    private static final String TO_FP = "toFpafmttsio_1";

    @BeforeClass
    public static void boot() {
        runner = new ScriptRunner(Phone.engine());
    }

    /** Runs F_0 of the script in a detached instance whose built-ins go to the runner. */
    private static Value run(ScriptAssembler a) throws Exception {
        // scripts is incremented before use, so the first script installed in the JVM is
        // /systest1.bin; numberAndStringBuiltIns relies on that name existing by the time it calls
        // exist_1.
        ScriptInstance s = ScriptInstance.create(runner, 6, 12, 24, true);
        s.loadScript(a.install("/systest" + ++scripts + ".bin"));
        return s.callFunction("F_0", null);
    }

    /** Pushes the arguments (String, Integer, Boolean) and calls name. */
    private static ScriptAssembler call(ScriptAssembler a, String name, Object... args) {
        // Strings are pushed with str, Booleans as a BOOL op with 1 or 0, and anything else is
        // cast to Integer, so other argument types throw ClassCastException.
        for (Object arg : args) {
            if (arg instanceof String) {
                a.str((String)arg);
            } else if (arg instanceof Boolean) {
                a.op(BOOL, (Boolean)arg ? 1 : 0);
            } else {
                a.num((Integer)arg);
            }
        }
        return a.call(name, 2);
    }

    /** A script returning name(args). */
    private static Value eval(String name, Object... args) throws Exception {
        return run(call(new ScriptAssembler().fn("F_0"), name, args).op(RET, 0));
    }

    private static File root() throws Exception {
        // getResource yields the class file inside the unnamed package directory; two
        // getParentFile steps reach the class path root, where a "/name" resource is looked up.
        return new File(SystemTest.class.getResource("SystemTest.class").toURI()).getParentFile().getParentFile();
    }

    private static void write(String name, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root(), name));
        out.write(bytes);
        out.close();
    }

    @Test
    public void dataBuiltInsKeepValuesAndSaveThemInTheRecordStore() throws Exception {
        ScriptAssembler a = new ScriptAssembler().fn("F_0");
        call(a, "setData_2", "hp", 7).op(POP, 0);
        // Local 0 is set to null and then passed by REF, so each AppendLast_2 grows the list held
        // in that local, ending as [a,true] before it is stored under "list".
        a.op(NULL, 0).op(SET, 0).op(REF, 0).str("a").call("AppendLast_2", 2).op(POP, 0);
        a.op(REF, 0).op(BOOL, 1).call("AppendLast_2", 2).op(POP, 0);
        a.str("list").op(LOAD, 0).call("setData_2", 2).op(POP, 0);
        // The record is saved while hp is 7 and list is [a,true]; the later delete and overwrite
        // are undone by loadRecord_0, which answers the selected record name.
        call(a, "selectRecord_1", "slot1").op(POP, 0);
        call(a, "saveRecord_0").op(POP, 0);
        call(a, "delData_1", "hp").op(POP, 0);
        call(a, "setData_2", "list", 0).op(POP, 0);
        call(a, "loadRecord_0").op(RET, 0);
        assertEquals("slot1", run(a).getString());
        assertEquals(7, eval("getData_1", "hp").getInt());
        assertEquals("[a,true]", eval("getData_1", "list").toString());
    }

    @Test
    public void loadingAStoreThatWasNeverSavedKeepsTheValues() throws Exception {
        eval("setData_2", "kept", 3);
        // The store selected here was never saved, so loadRecord_0 answers an empty name and
        // leaves every current value, such as kept=3, unchanged.
        eval("selectRecord_1", "empty");
        assertEquals("empty", eval("selectRecord_1", "empty").getString());
        assertEquals("", eval("loadRecord_0").getString());
        assertEquals(3, eval("getData_1", "kept").getInt());
        assertEquals(0, eval("getData_1", "missing").getType());
    }

    @Test
    public void systemBuiltInsLogAndTime() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped so outMessage_1's text can be captured; the finally block restores
        // it even when the script throws.
        System.setOut(new PrintStream(text, true));
        Value time;
        try {
            ScriptAssembler a = new ScriptAssembler().fn("F_0");
            call(a, "outMessage_1", "logged").op(POP, 0);
            call(a, "freeMemory_0").op(POP, 0);
            time = run(call(a, "getRunTime_0").op(RET, 0));
        } finally {
            System.setOut(out);
        }
        assertTrue(text.toString().contains("logged"));
        assertTrue(time.getInt() >= 0);
        assertEquals(0, eval("getProperty_1", "No-Such-Property").getType());
    }

    @Test
    public void numberAndStringBuiltIns() throws Exception {
        // setRandom_1 seeds the generator, so with seed 5 getRandom_1(1000) must equal
        // java.util.Random(5).nextInt(1000); the setRandom_2 case shows its second argument is the
        // seed, 9.
        eval("setRandom_1", 5);
        assertEquals(new Random(5).nextInt(1000), eval("getRandom_1", 1000).getInt());
        eval("setRandom_2", 1, 9);
        assertEquals(new Random(9).nextInt(1000), eval("getRandom_2", 1, 1000).getInt());
        // toInt(fpMul(toFp("1.5"), toFp(4))) and toInt(fpDiv(toFp(6), toFp(2))); the toFp case
        // (-1531722680) has no known name: TO_FP is a name with that hash code.
        ScriptAssembler a = new ScriptAssembler().fn("F_0");
        // Worked numbers: 1.5 times 4 in fixed point converts back to the int 6, and 6 divided by
        // 2 converts back to 3.
        call(call(a, TO_FP, "1.5"), TO_FP, 4);
        a.call("fpMul_2", 2).call("toInt_1", 2).op(RET, 0);
        assertEquals(6, run(a).getInt());
        a = new ScriptAssembler().fn("F_0");
        call(call(a, TO_FP, 6), TO_FP, 2);
        a.call("fpDiv_2", 2).call("toInt_1", 2).op(RET, 0);
        assertEquals(3, run(a).getInt());
        // Local 0 holds 4 (binary 100); setBit_3 on its reference sets bit 0 to true, giving 5
        // (101), so bit 2 of 5 reads true and bit 1 false.
        a = new ScriptAssembler().fn("F_0").num(4).op(SET, 0).op(REF, 0).num(0).op(BOOL, 1);
        a.call("setBit_3", 2).op(POP, 0).op(LOAD, 0).op(RET, 0);
        assertEquals(5, run(a).getInt());
        assertTrue(eval("getBit_2", 5, 2).isTrue());
        assertFalse(eval("getBit_2", 5, 1).isTrue());
        // Splitting "a--c" on "-" keeps the empty piece between the two dashes, giving three parts
        // with "" in the middle.
        ObjectList parts = (ObjectList)eval("split_2", "a--c", "-").getValue();
        assertEquals(3, parts.count);
        assertEquals("", ((Value)parts.get(1)).getString());
        // substr_3("hello", 1, 3) gives "el", so the third number works as an exclusive end index,
        // not a length.
        assertEquals("el", eval("substr_3", "hello", 1, 3).getString());
        assertEquals("a+b+c", eval("replace_3", "a-b-c", "-", "+").getString());
        assertEquals(String.valueOf(BitmapFont.stringWidth("abc")), eval("stringWidth_1", "abc").getString());
        assertEquals(1, eval("exist_1", "/systest1.bin").getInt());
        assertEquals(0, eval("exist_1", "/none.bin").getInt());
    }

    @Test
    public void soundBuiltInsLoadTheFileAndKeepTheVolume() throws Exception {
        // A blank MIDI file; this machine has no audio line, so the players stay silent (null).
        write("blank.mid", new byte[]{77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 77, 84, 114, 107, 0, 0, 0, 4, 0, -1, 47, 0});
        eval("playBGM_1", "/blank.mid");
        eval("setBGMVolume_1", 50);
        eval("playSE_2", "/blank.mid", 2);
        eval("setSEVolume_1", 50);
        assertNotNull(VibrationCommands.sounds.get("/blank.mid"));
        eval("stopSE_0");
        eval("stopBGM_0");
        assertNull(VibrationCommands.music);
        // Volume is on by default; it is set back to 100 afterwards so later tests sharing the
        // runner are not left muted.
        assertTrue(eval("getVolume_0").isTrue());
        eval("setVolume_1", 0);
        assertFalse(eval("getVolume_0").isTrue());
        eval("setVolume_1", 100);
        try {
            // Playing a sound file that does not exist must throw a RuntimeException carrying the
            // file name, not fail silently.
            eval("playSE_1", "/none.mid");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Don't load sound /none.mid", e.getMessage());
        }
    }

    @Test
    public void tableBuiltInsReadRowsAndColumns() throws Exception {
        // The table mixes \n and \r\n endings and has a blank second line, so row 2 is "x,,z" and
        // row 3 is "1,0".
        write("systable.txt", "a,b\n\nx,,z\r\n1,0\r\n".getBytes("UTF-8"));
        ScriptAssembler a = new ScriptAssembler().fn("F_0");
        call(a, "loadTable_2", 1, "/systable.txt").op(POP, 0);
        a.op(NULL, 0).op(SET, 0).op(NULL, 0).op(SET, 1).op(NULL, 0).op(SET, 2);
        // Locals 0, 1 and 2 are passed by REF: row 3 is read into local 0, row 0 is read through
        // those column numbers into local 1, and row 2 is read into local 2.
        a.num(1).num(3).op(REF, 0).op(BOOL, 1).call("getItem_4", 3).op(POP, 0);
        a.num(1).num(0).op(REF, 0).op(REF, 1).op(BOOL, 0).call("getItem_5", 3).op(POP, 0);
        a.num(1).num(2).op(REF, 2).op(BOOL, 0).call("getItem_4", 3).op(POP, 0);
        a.str("row").op(LOAD, 2).call("setData_2", 3).op(POP, 0);
        a.str("cols").op(LOAD, 0).call("setData_2", 3).op(POP, 0).op(LOAD, 1).op(RET, 0);
        // row 3 as numbers gives the columns [1,0]; row 0 read through them gives "b", "a"
        assertEquals("[b,a]", run(a).toString());
        assertEquals(2, ((Value)eval("getData_1", "cols").getArray().get(0)).getType());
        // the blank line keeps its row number and an empty field its column
        ObjectList row = eval("getData_1", "row").getArray();
        assertEquals(3, row.count);
        assertEquals("", ((Value)row.get(1)).getString());
    }

    @Test
    public void resourcesOpenFromTheirXorPackOrAsPlainFiles() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The pack lists a.ae with 3 bytes and then b.ae with 2 bytes. Its data is stored with
        // each byte XORed with 5, so b.ae's bytes come after a.ae's three and decode to 9 and 8,
        // followed by end of stream.
        d.writeShort(16);
        d.writeUTF("a.ae");
        d.writeShort(3);
        d.writeUTF("b.ae");
        d.writeShort(2);
        d.write(new byte[]{1 ^ 5, 2 ^ 5, 3 ^ 5, 9 ^ 5, 8 ^ 5});
        write("ae.bin", b.toByteArray());
        write("c.ae", new byte[]{7});
        DataInputStream in = RandomPool.openResource("/b.ae");
        assertEquals(9, in.read());
        assertEquals(8, in.read());
        assertEquals(-1, in.read());
        // c.ae is not in the pack, so it is opened as a plain file and reads back its single byte
        // 7 unchanged.
        assertEquals(7, RandomPool.openResource("/c.ae").read());
    }

    @Test
    public void memoryIsReclaimedFromTheHeaviestCacheOrRefused() throws Exception {
        // The private static counter is read and written through reflection so the test can set an
        // exact budget, and it is restored in the finally block for other tests.
        Field used = MemoryManager.class.getDeclaredField("freeMemory");
        used.setAccessible(true);
        int saved = used.getInt(null);
        write("big.mid", new byte[60000]);
        String big = "/big.mid";
        try {
            // With 60100 free, adding the 60000-byte sound leaves 100. Reserving 1000 then cannot
            // be met without eviction, so the sound is reset and its 60000 bytes returned, leaving
            // 60100 - 1000.
            used.setInt(null, 60000 + 100);
            Cacheable cache = new Cacheable();
            MemoryManager.register(cache);
            SoundResource sound = new SoundResource(big);
            cache.add(sound);
            assertEquals(100, used.getInt(null));
            MemoryManager.reserve(1000);
            // the sound was the heaviest ready item: reset, and its bytes given back
            assertEquals(0, sound.getCount());
            assertNull(cache.get(big));
            assertEquals(60100 - 1000, used.getInt(null));
            try {
                // A request of 1 << 30 exceeds anything that eviction can free, so reserve refuses
                // it with a ScriptException whose message starts with "Need ".
                MemoryManager.reserve(1 << 30);
                fail();
            } catch (ScriptException e) {
                assertTrue(e.getMessage().startsWith("Need "));
            }
        } finally {
            used.setInt(null, saved);
        }
    }
}
