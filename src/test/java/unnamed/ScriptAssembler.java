package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Test helper: emits the compiled script format that PackedStringTable.loadFrom reads (an int
 * length, then the payload XORed with the decimal text of that length). fn(name) starts a function
 * ("Name_argc"); each op appends one token (opcode | (operand + 1024) << 5, jumps: opcode |
 * target << 5); str/num/call fill the function's name and int pools. install("/x.bin") writes the
 * bytes into the test class path, where RandomPool.openResource finds them; save(File) writes
 * anywhere. ScriptInstance caches scripts by name: use a new name per script.
 * <pre>
 *   new ScriptAssembler()
 *     .fn("Main_0")                                       // pc
 *       .str("hello").call("outMessage_1", 0).op(POP, 0)  // 0..3  outMessage_1("hello")
 *       .call("WaitFrame_0", 0).op(POP, 0)                // 4..6  wait one tick
 *       .jump(JMP, 4)                                     // 7     loop forever
 *     .install("/demo.bin");   // then runner.startScript("/demo.bin", 6, 12, 24)
 * </pre>
 * A call: push the arguments, then call(name, frameSize) pushes the caller's local frame size
 * and calls; its result is pushed (POP it if unused). A script function takes its arguments off
 * the stack into its locals (SET n, last argument first) and ends with a value pushed and RET.
 * Operator ids (BIN, OPSET, UNARY) are Value.operatorName's: 2 &gt; 3 &lt; 4 == 5 &lt;= 6 &gt;= 7 !=
 * 8 || 9 &amp;&amp; 10 ! 11 + 12 - 13 * 14 / 15 neg 16 % 17 | 18 &amp; 19 &lt;&lt; 20 &gt;&gt;.
 */
public final class ScriptAssembler {
	public static final int BOOL = 1, INT = 2, INTC = 3, STR = 4, LOAD = 5, LOADX = 6, STORE = 7,
		STOREX = 8, POP = 9, NULL = 10, OPSET = 11, OPSETX = 12, CALL = 13, RET = 14, JF = 15,
		JMP = 16, CASE = 17, UNARY = 18, BIN = 19, REF = 20, REFX = 21, SET = 22, APPEND = 23,
		JT = 24, JFK = 25;

	private final ArrayList<String> fnNames = new ArrayList<String>();
	private final ArrayList<ArrayList<String>> names = new ArrayList<ArrayList<String>>();
	private final ArrayList<ArrayList<Integer>> ints = new ArrayList<ArrayList<Integer>>();
	private final ArrayList<ArrayList<Integer>> code = new ArrayList<ArrayList<Integer>>();

	/** Starts a function; the following ops go into it. */
	public ScriptAssembler fn(String name) {
		fnNames.add(name);
		names.add(new ArrayList<String>());
		ints.add(new ArrayList<Integer>());
		code.add(new ArrayList<Integer>());
		return this;
	}

	private <T> int index(ArrayList<ArrayList<T>> pools, T item) {
		// Pools are per function: items go to the function started last and are deduplicated
		// there.
		ArrayList<T> pool = pools.get(pools.size() - 1);
		if(!pool.contains(item)) {
			pool.add(item);
		}
		return pool.indexOf(item);
	}

	/** Appends opcode with an operand (-1024..1023). */
	public ScriptAssembler op(int opcode, int operand) {
		// The bias maps -1024..1023 to 0..2047 (11 bits) above the 5 opcode bits. writeShort keeps
		// those 16 bits, e.g. op(STOREX, -2) = 8 | 1022 << 5 = 32712.
		code.get(code.size() - 1).add(opcode | (operand + 1024) << 5);
		return this;
	}

	/** Appends a jump opcode (JF, JMP, CASE, JT, JFK) to the absolute pc target. */
	public ScriptAssembler jump(int opcode, int target) {
		// The target is not biased, so it must be 0..2047.
		code.get(code.size() - 1).add(opcode | target << 5);
		return this;
	}

	/** The pc of the next op, e.g. for patch. */
	public int pc() {
		return code.get(code.size() - 1).size();
	}

	/** Points the jump at pos to the next op's pc (forward jumps). */
	public ScriptAssembler patch(int pos) {
		ArrayList<Integer> c = code.get(code.size() - 1);
		// Keeps the 5 opcode bits and replaces only the target.
		c.set(pos, c.get(pos) & 31 | pc() << 5);
		return this;
	}

	/** Pushes a string constant. */
	public ScriptAssembler str(String s) {
		return op(STR, index(names, s));
	}

	/** Pushes an int, from the int pool when it does not fit the operand. */
	public ScriptAssembler num(int n) {
		return n >= -1024 && n < 1024 ? op(INT, n) : op(INTC, index(ints, Integer.valueOf(n)));
	}

	/** Pushes frameSize and calls name (a built-in or script function "Name_argc"). */
	public ScriptAssembler call(String name, int frameSize) {
		return op(INT, frameSize).op(CALL, index(names, name));
	}

	public byte[] bytes() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		int n = fnNames.size();
		d.writeShort(n);
		for(String s : fnNames) {
			d.writeUTF(s);
		}
		ArrayList<String> pool = new ArrayList<String>();
		// All functions' names go into one flat pool. Duplicates across functions stay separate
		// entries.
		for(ArrayList<String> group : names) {
			pool.addAll(group);
		}
		d.writeShort(pool.size());
		for(String s : pool) {
			d.writeUTF(s);
		}
		d.writeShort(n);
		int first = 0;
		for(ArrayList<String> group : names) {
			d.writeShort(group.size());
			for(int i = 0; i < group.size(); i++) {
				// Maps each function's local name index to its entry in the flat pool.
				d.writeShort(first + i);
			}
			first += group.size();
		}
		d.writeShort(n);
		for(ArrayList<Integer> group : ints) {
			d.writeShort(group.size());
			for(int v : group) {
				d.writeInt(v);
			}
		}
		d.writeShort(n);
		for(ArrayList<Integer> group : code) {
			d.writeShort(group.size());
			for(int v : group) {
				d.writeShort(v);
			}
		}
		byte[] payload = buf.toByteArray();
		// The key is the payload length in decimal, e.g. 1234 bytes XORed with "1234" repeated.
		byte[] key = String.valueOf(payload.length).getBytes();
		for(int i = 0; i < payload.length; i++) {
			payload[i] ^= key[i % key.length];
		}
		// The stream is reused for the header: the plain length, then the encoded payload.
		buf.reset();
		d.writeInt(payload.length);
		d.write(payload);
		return buf.toByteArray();
	}

	public void save(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes());
		out.close();
	}

	/** Writes the script into the test class path root as resource name ("/x.bin"); returns name. */
	public String install(String name) throws Exception {
		File root = new File(ScriptAssembler.class.getResource("ScriptAssembler.class").toURI()).getParentFile().getParentFile();
		save(new File(root, name));
		return name;
	}
}
