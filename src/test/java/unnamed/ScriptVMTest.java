/*
 * Assembles small scripts with ScriptAssembler, installs them on the class path and runs them on
 * the VM to check the runner's start and stop, call frames, threads, built-ins, struct fields,
 * conditions and memory reserve. Attached instances run Construct_0 and Main_0 as
 * ScriptInstance.tickAll advances them; detached ones only load and are run through callFunction.
 * Globals are shared across instances, so each test reads its results from globals with their own
 * names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ScriptAssembler.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptVMTest {
	/**
	 * Scripts are cached by name, so each load gets a new resource name.
	 */
	private static int scripts;

	@BeforeClass
	public static void boot() {
		Phone.start(); // RandomPool.openResource asks BitmapFont, which needs the device
	}

	// A detached instance only loads the script (no Construct_0/Main_0): run it with callFunction.
	private static ScriptInstance load(ScriptAssembler a, boolean detached) throws Exception {
		ScriptInstance s = ScriptInstance.create(null, 6, 12, 24, detached);
		s.loadScript(a.install("/vmtest" + ++scripts + ".bin"));
		return s;
	}

	private static void ticks(int n) {
		while(n-- > 0) {
			ScriptInstance.tickAll();
		}
	}

	// shared global name += 1
	private static ScriptAssembler inc(ScriptAssembler a, String name) {
		return a.str(name).num(1).num(1).num(11).op(OPSETX, -2);
	}

	@Test(timeout = 10000)
	public void scriptRunsThroughRunner() throws Exception {
		ScriptAssembler a = new ScriptAssembler();
		a.fn("Construct_0").call("WaitFrame_0", 0).op(POP, 0).str("e2e").num(1).num(0).op(STOREX, -2)
			.str("Child").call("DaemonThread_1", 0).op(POP, 0);
		inc(a.fn("Child_0"), "e2eChild").call("WaitFrame_0", 0).op(POP, 0).jump(JMP, 0);
		inc(a.fn("Main_0"), "e2e").call("WaitFrame_0", 0).op(POP, 0).jump(JMP, 0);
		// Destroy_0 stores getBit_2(5, 2): 5 is 101 in binary and bit 2 is set, so e2eEnd becomes
		// true.
		a.fn("Destroy_0").str("e2eEnd").num(1).num(5).num(2).call("getBit_2", 0).op(STOREX, -2);
		ScriptRunner runner = new ScriptRunner(null);
		runner.startScript(a.install("/vmscene.bin"), 6, 12, 24);
		ticks(3);
		assertEquals(3, ScriptInstance.findGlobal("e2e").getInt());
		runner.stopScript();
		assertTrue(ScriptInstance.findGlobal("e2eEnd").isTrue());
		// The thread that Construct_0 started ended with the script.
		ticks(1);
		// The child's count stays at 3 after another tick.
		assertEquals(3, ScriptInstance.findGlobal("e2eChild").getInt());
	}

	@Test
	public void callResultTakesFirstArgumentSlotAndKeepsCallerLocals() throws Exception {
		ScriptAssembler a = new ScriptAssembler();
		// Add_2 takes its arguments into locals 1 and then 0, last argument first.
		a.fn("Add_2").op(SET, 1).op(SET, 0).op(LOAD, 0).op(LOAD, 1).op(BIN, 11).op(RET, 0);
		a.fn("F_0").num(100).op(SET, 0).op(LOAD, 0).num(3).num(4).call("Add_2", 1).op(BIN, 11)
			.op(LOAD, 0).op(BIN, 11).op(RET, 0);
		// F_0 sets local 0 to 100, pushes it, adds Add_2(3, 4) = 7 to get 107, then adds local 0
		// again for 207, which shows that the call left local 0 alone.
		assertEquals(207, load(a, true).callFunction("F_0", null).getInt());
	}

	@Test
	public void threadEndsWhenTheFunctionThatStartedItReturns() throws Exception {
		ScriptAssembler a = new ScriptAssembler();
		inc(a.fn("Child_0"), "child").call("WaitFrame_0", 0).op(POP, 0).jump(JMP, 0);
		a.fn("Short_0").op(NULL, 0).op(RET, 0);
		a.fn("Run_0").str("Child").call("FuncThread_1", 0).op(POP, 0).str("Short").call("FuncThread_1", 0).op(POP, 0)
			.num(2).call("WaitFrame_1", 0).op(POP, 0).op(NULL, 0).op(RET, 0);
		// Jumping to pc 3 skips the Run_0 call, so Run_0 runs once and the loop only waits frames.
		a.fn("Main_0").call("Run_0", 0).op(POP, 0).call("WaitFrame_0", 0).op(POP, 0).jump(JMP, 3);
		// child starts out as an empty Value so its count begins fresh.
		ScriptInstance.setGlobal("child", new Value());
		Field used = MemoryManager.class.getDeclaredField("freeMemory");
		Field own = ScriptInstance.class.getDeclaredField("memoryUsage");
		used.setAccessible(true);
		own.setAccessible(true);
		ScriptInstance s = load(a, false);
		int before = used.getInt(null);
		ticks(5);
		s.destroy();
		// The child ran while Run_0 waited two frames, and ended with it.
		assertEquals(2, ScriptInstance.findGlobal("child").getInt());
		// Each thread gave its memory back once, the one that ended on its own too.
		assertEquals(before + own.getInt(s), used.getInt(null));
	}

	@Test
	public void typeOfNamesTheTypeAndStateLeavesThreadNamesIntact() throws Exception {
		ScriptAssembler a = new ScriptAssembler();
		a.fn("Child_0").op(NULL, 0).op(RET, 0);
		a.fn("Main_0").str("type").num(1).num(5).call("TypeOf_1", 0).op(STOREX, -2)
			.call("State_0", 0).op(POP, 0).str("Child").call("FuncThread_1", 0).op(POP, 0)
			.call("WaitFrame_0", 0).op(POP, 0).jump(JMP, 13);
		ScriptInstance s = load(a, false);
		ticks(2);
		s.destroy();
		assertEquals("number", ScriptInstance.findGlobal("type").getString());
	}

	@Test
	public void structFieldWriteUsesTheFieldSlot() throws Exception {
		ScriptAssembler a = new ScriptAssembler();
		a.fn("F_0").op(NULL, 0).op(SET, 0).str("Pt").str("x,y").call("DefineStruct_2", 0).op(POP, 0)
			.op(REF, 0).str("Pt").call("BindStruct_2", 0).op(POP, 0)
			.str("y").num(1).num(5).op(STOREX, 0).op(LOAD, 0).op(RET, 0);
		assertEquals("[jsnull,5]", load(a, true).callFunction("F_0", null).toString());
	}

	@Test(expected = ScriptException.class)
	public void nonBooleanConditionRaises() throws Exception {
		// JF is given the int 1 instead of a boolean.
		load(new ScriptAssembler().fn("F_0").num(1).jump(JF, 0), true).callFunction("F_0", null);
	}

	@Test(timeout = 10000)
	public void reserveTakesMemoryBackFromReadyCache() throws Exception {
		// A detached instance's script table is in the class cache and ready to be released.
		load(new ScriptAssembler().fn("F_0").op(RET, 0), true);
		Field used = MemoryManager.class.getDeclaredField("freeMemory");
		used.setAccessible(true);
		int before = used.getInt(null);
		// With free memory at 0, reserve(1) can succeed only by releasing cached tables; finally
		// restores the count for later tests.
		used.setInt(null, 0);
		try {
			MemoryManager.reserve(1);
			assertTrue(used.getInt(null) > 0);
		} finally {
			used.setInt(null, before);
		}
	}
}
