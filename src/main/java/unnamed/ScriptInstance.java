/*
 * Runs compiled scripts as cooperative, tick-driven bytecode interpreters, one instance per
 * running script plus any children it spawns. tickAll steps each registered, scheduled, unstopped
 * instance until it waits or its code ends, destroys instances whose code ended and drops dead
 * ones from the registry. loadScript fills a root's function table and starts Construct_0
 * synchronously and then Main_0 as the ticked entry point. callFunction runs one function to
 * completion on the static sharedInstance, which borrows the caller's host and tables for the
 * call. Children share their parent's function table, globals and focus list, and the static
 * scratch buffers assume one thread drives ticking.
 */
package unnamed;

import java.util.Enumeration;


/**
 * Represents a running instance of a script. A single instance of this class
 * contains the whole state needed to continue executing a script:
 * <ul>
 * <li>The instruction pointer (program counter).</li>
 * <li>Local variables.</li>
 * <li>The stack used during execution.</li>
 * <li>The function table.</li>
 * <li>Global script variables.</li>
 * <li>Any subcontexts started from the script.</li>
 * </ul>
 * <p />
 * Synchronous calls all run on one shared instance, one call at a time.
 * @see FunctionDef
 * @see ScriptRunner
 * @see CallFrame
 */
public final class ScriptInstance {
	/**
	 * Cache of loaded PackedStringTables keyed by file name, registered with MemoryManager so it
	 * can be accounted or released.
	 */
	private static final Cacheable classCache;
	/**
	 * NamedConstants sets; a list value's intValue holds an index into this list, or -1 when
	 * unbound.
	 */
	private static final ObjectList constants;
	/**
	 * Every instance that tickAll steps; detached roots from create are left out.
	 */
	private static final ObjectList allInstances;
	/**
	 * Globals addressed with a location below -1, shared by all instances, unlike each root's
	 * globalVars at location -1.
	 */
	private static final ChainedHashMap sharedGlobals;
	private static final ScriptInstance sharedInstance;
	/**
	 * Shared result of callFunction; its contents change on the next synchronous call, so callers
	 * copy out what they keep.
	 */
	private static final Value tempResult;
	/**
	 * Nine slots because an argument count is one decimal digit (0 to 9) and spawnChild reads at
	 * most nine operands.
	 */
	private static final Value[] scratchArgs;
	private static final Value[] scratchTemps;
	/**
	 * Reused string builder; every user resets its length after taking the string.
	 */
	private static final StringBuffer sharedBuffer;
	
	/**
	 * One-shot sizes for the next child instance, set by a built-in and cleared by the child
	 * constructor after use.
	 */
	private static int initialFrameCount;
	private static int initialCellCount;
	private static int initialLocalCount;
	
	static {
		MemoryManager.register(classCache = new Cacheable());
		constants = new ObjectList();
		allInstances = new ObjectList();
		sharedGlobals = new ChainedHashMap(128, (byte) 0);
		sharedInstance = new ScriptInstance(null, 6, 12, 48);
		tempResult = new Value((byte) 0);
		new Value((byte) 0);
		scratchArgs = new Value[9];
		scratchTemps = new Value[9];
		for(int i = 0; i < scratchTemps.length; i++) {
			scratchArgs[i] = new Value((byte) 0);
			scratchTemps[i] = new Value((byte) 0);
		}
		sharedBuffer = new StringBuffer();
	}
	
	/**
	 * The instance that made the current callFunction, so children spawned on sharedInstance
	 * attach to it instead.
	 */
	private static ScriptInstance activeContext;
	private static int instructionCount;
	/**
	 * The instance tickAll is stepping now; getLog reads its log.
	 */
	private static ScriptInstance runningContext;
	private ScriptInstance parent;
	
	/**
	 * Names of the functions on the call stack, pushed on each call and popped on each return or
	 * after a built-in.
	 */
	private final ObjectList log = new ObjectList();
	/**
	 * Children tied to call frames; a null entry marks the bottom of each frame, and returning
	 * pops down to it.
	 */
	private ObjectList frameThreads;
	/**
	 * Reused holder for built-in results, copied onto the stack before the next built-in can
	 * overwrite it.
	 */
	private final Value returnValue = new Value((byte) 0);
	
	/**
	 * Ordered list shared by a root and all its descendants; the element returned by peek is the
	 * one in focus.
	 */
	private ObjectList focusList;
	private ObjectList subContexts;
	private String scriptName;
	private FunctionDef currentFunction;
	private short[] code;
	private String[] names;
	private int[] ints;
	private ScriptRunner host;
	
	private ChainedHashMap functionTable;
	private ChainedHashMap globalVars;
	
	/**
	 * Saved caller state per call depth; the array length is the maximum call depth.
	 */
	private CallFrame[] callFrames;
	private Value[] stack;
	private Value[] locals;

	/**
	 * Start of the current function's locals inside locals; each call advances it by the caller's
	 * frame size.
	 */
	private int localBase;
	private int frameIndex;
	private int stackTop;
	private int pc;
	/**
	 * Ticks to skip; runStep runs only while it is zero and tickAll counts it down once per tick.
	 */
	private int waitTicks;
	
	private boolean scheduled;
	private boolean stopped;
	private boolean alive;
	private int memoryUsage;
	
	/**
	 * Pushes the first count operands; with count 0 src is not read, so null is accepted for
	 * functions whose names end in 0.
	 */
	private void copyArgs(int count, Value[] src) {
		for(int i = 0; i < count; i++) {
			stack[stackTop++].copyFrom(src[i]);
		}
	}
	
	/**
	 * Creates an empty entry on first use, so reading or assigning a missing global makes it
	 * exist.
	 */
	private static Value getOrCreate(ChainedHashMap table, String name) {
		Value value = (Value) table.get(name);
		if(value == null) {
			value = new Value((byte) 0);
			table.put(name, value);
		}
		return value;
	}
	
	public static Value findGlobal(String name) {
		return (Value) sharedGlobals.get(name);
	}
	
	/**
	 * The first set stores a new Value built from the argument; later sets copyFrom into that same
	 * stored object, so holders of it see the change.
	 */
	public static void setGlobal(String name, Value value) {
		Value existing = (Value) sharedGlobals.get(name);
		if(existing == null) {
			sharedGlobals.put(name, new Value(value));
		} else {
			existing.copyFrom(value);
		}
	}
	
	public static void removeGlobal(String name) {
		sharedGlobals.remove(name);
	}
	
	// The argument count is the last character of a function's name.
	private static int lastDigit(String name) {
		// Only a single digit is read: "Walk_2" gives '2' - '0' = 2, so counts above 9 cannot be
		// expressed.
		return name.charAt(name.length() - 1) - '0';
	}
	
	public static ObjectList getLog() {
		return runningContext.log;
	}

	/**
	 * Counts every instruction run since tickAll began its current pass, including those of
	 * synchronous calls.
	 */
	private static int getInstructionCount() {
		return instructionCount;
	}

	/**
	 * A detached instance is never ticked, and loadScript on it stops before running Construct_0
	 * or Main_0.
	 */
	public static ScriptInstance create(ScriptRunner host, int frameCount, int cellCount, int localCount, boolean detached) {
		ScriptInstance ctx = new ScriptInstance(host, frameCount, cellCount, localCount);
		if(!detached) {
			allInstances.add(ctx);
		}
		return ctx;
	}

	/**
	 * An instance in the focus list is active only if it is the element peek returns; one not in
	 * the list is active when any ancestor is that element.
	 */
	public boolean isActiveChain() {
		if(focusList.indexOf(this) == -1) {
			ScriptInstance p = this.parent;
			while(p != null) {
				if(p == focusList.peek()) {
					return true;
				}
				p = p.parent;
			}
		} else if(this == focusList.peek()) {
			return true;
		}
		return false;
	}
	
	public boolean equals(Object rhs) {
		if(this == rhs) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * During callFunction the child belongs to the caller, not the borrowed sharedInstance. The
	 * first operand names the function and the rest are its arguments: a name ending in 3 with
	 * operands "Walk", a, b gives "Walk_2", and the operands are shifted left to a, b.
	 */
	private ScriptInstance spawnChild(String groupName, Value[] operands) {
		ScriptInstance parent = this == sharedInstance ? activeContext : this;
		ScriptInstance subInstance = new ScriptInstance(parent);
		// One less because the function name itself took one of the counted arguments.
		int argCount = lastDigit(groupName) - 1;
		sharedBuffer.append((String) operands[0].value).append('_').append(argCount);
		String functionName = sharedBuffer.toString();
		sharedBuffer.setLength(0);
		for(int i = 0; i < argCount; i++) {
			operands[i].copyFrom(operands[i + 1]);
		}
		parent.subContexts.add(subInstance);
		allInstances.add(subInstance);
		subInstance.startFunction(functionName, operands);
		return subInstance;
	}

	/**
	 * Sizes have floors of 6 frames, 24 locals and 12 stack cells. Memory charged is frames*34 +
	 * 28*(locals+12) + 160; for 6 frames and 24 locals that is 204 + 1008 + 160 = 1372.
	 */
	private void initialize(ScriptRunner host, int frameCount, int cellCount, int localCount) {
		this.host = host;
		this.alive = true;
		
		this.callFrames = new CallFrame[Math.max(frameCount, 6)];
		for(int i = 0; i < callFrames.length; i++) {
			callFrames[i] = new CallFrame(this);
		}
		
		this.locals = new Value[Math.max(localCount, 24)];
		for(int i = 0; i < locals.length; i++) {
			locals[i] = new Value((byte) 0);
		}
		
		this.stack = new Value[Math.max(cellCount, 12)];
		for(int i = 0; i < stack.length; i++) {
			stack[i] = new Value((byte) 0);
		}
		this.memoryUsage = callFrames.length * 34 + 28 * (locals.length + 12) + 160;		
		MemoryManager.reserve(memoryUsage);
	}
	
	public boolean isAlive() {
		return alive;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	/**
	 * Scans the function tables of registered instances only; children share their parent's table,
	 * so it may be scanned more than once.
	 */
	public static boolean isScriptLoaded(String name) {
		for(int c = 0; c < allInstances.count; c++) {
			ScriptInstance ctx = (ScriptInstance) allInstances.elements[c];
			Enumeration e = ctx.functionTable.elements(); 
			while(e.hasMoreElements()) {
				FunctionDef info = (FunctionDef) e.nextElement();
				if(info.scriptName.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Throws ScriptException for an unknown name, then resets the stack, frame depth and locals
	 * base to start the function fresh.
	 */
	private void selectFunction(String groupName) {
		FunctionDef g = (FunctionDef) functionTable.get(groupName);
		if(g == null) {
			throw new ScriptException("Invalid function " + groupName);
		}
		currentFunction = g;
		localBase = frameIndex = stackTop = pc = 0;
		
		names = currentFunction.names;
		ints = currentFunction.ints;
		code = currentFunction.code;
	}
	
	/**
	 * Gives "instances,shared globals,globals", for example "3,10,4" for three registered
	 * instances.
	 */
	private String describeState() {
		sharedBuffer.setLength(0);
		sharedBuffer.append(allInstances.count).append(',');
		sharedBuffer.append(sharedGlobals.count).append(',');
		sharedBuffer.append(globalVars.count);
		String state = sharedBuffer.toString();
		sharedBuffer.setLength(0);
		return state;
	}
	
	/**
	 * Sizes come from the root, since children may have been built with other sizes.
	 */
	public int[] getFrameCounts() {
		ScriptInstance root = this;
		while(root.parent != null) {
			root = root.parent;
		}
		return new int[] {
			root.callFrames.length, root.stack.length, root.locals.length
		};
	}
	
	/**
	 * Each child's destroy removes it from this subContexts, which is what lets the loop end. Only
	 * a root runs Destroy_0, synchronously through callFunction.
	 */
	public void destroy() {
		while(subContexts.count > 0) {
			ScriptInstance child = (ScriptInstance) subContexts.elements[0];
			child.destroy();
		}
		if(parent == null) {
			String destroy = "Destroy_0";
			if(functionTable.containsKey(destroy)) {
				callFunction(destroy, null);
			}
		} else {
			parent.subContexts.remove(this);
		}
		focusList.remove(this);
		alive = false;
		// Makes waitTicks nonzero so a runStep loop running on this instance leaves after the
		// current instruction; tickAll unregisters the dead instance on a later pass.
		waitTicks++;
		MemoryManager.adjustFree(memoryUsage);
	}
	
	/**
	 * A function is replaced when it is absent, not built in, or override is set; a replaced entry
	 * keeps its old script name and built-in flag. Only new names are charged the 44 units each.
	 */
	public void loadSource(String fileName, boolean override) {
		PackedStringTable info = (PackedStringTable) classCache.get(fileName);
		if(info == null) {
			info = PackedStringTable.loadFrom(fileName);
			classCache.add(info);
		}
		for(int i = 0; i < info.strings.length; i++) {
			FunctionDef group = (FunctionDef) functionTable.get(info.strings[i]);
			if(group == null || !group.builtin || override) {
				if(group == null) {
					memoryUsage += 44;
					MemoryManager.reserve(44);
				}
				String scriptName = group == null ? fileName : group.scriptName;
				boolean builtin = group == null ? false : group.builtin;
				String groupName = info.strings[i];
				functionTable.put(groupName,
					new FunctionDef(scriptName, groupName, info.tokenGroups[i], info.intGroups[i], info.shortGroups[i], builtin));
			}
		}
		System.gc();
	}
	
	/**
	 * Clears this root's tables, installs every function as built in, resets focus to this
	 * instance, applies an override script named by a global, then starts it when registered.
	 */
	public void loadScript(String scriptName) {
		functionTable.clear();
		globalVars.clear();
		PackedStringTable info = (PackedStringTable) classCache.get(scriptName);
		if(info == null) {
			info = PackedStringTable.loadFrom(scriptName);
			classCache.add(info);
		}
		int size = info.strings.length * 44;
		memoryUsage += size;
		MemoryManager.reserve(size);
		for(int i = 0; i < info.strings.length; i++) {
			String groupName = info.strings[i];
			functionTable.put(groupName,
				new FunctionDef(scriptName, groupName, info.tokenGroups[i], info.intGroups[i], info.shortGroups[i], true));
		}
		focusList.clear();
		focusList.add(this);
		// A global with the script's name points to a script that overrides its functions.
		Value overrideName = findGlobal(scriptName);
		// A global whose key is the script name can name another file whose functions replace
		// these.
		if(overrideName != null && (String) overrideName.value != null) {
			loadSource((String) overrideName.value, true);
		}
		this.scriptName = scriptName;
		if(allInstances.indexOf(this) < 0) {
			return;
		}
		String construct = "Construct_0";
		if(functionTable.containsKey(construct)) {
			// Construct_0 finishes before Main_0 is scheduled; Main_0 then runs under tickAll.
			callFunction(construct, null);
		}
		startFunction("Main_0", null);
	}
	
	/**
	 * A child shares its parent's function table, globals and focus list but gets its own frames,
	 * stack and locals.
	 */
	private ScriptInstance(ScriptInstance parent) {
		this.frameThreads = new ObjectList();
		this.functionTable = parent.functionTable;
		this.globalVars = parent.globalVars;
		this.subContexts = new ObjectList();
		this.focusList = parent.focusList;
		if(initialFrameCount > 0 && initialCellCount > 0 && initialLocalCount > 0) {
			initialize(parent.host, initialFrameCount, initialCellCount, initialLocalCount);
			// Clearing these makes the custom sizes apply to one child only; later children use
			// the defaults.
			initialFrameCount = initialCellCount = initialLocalCount = 0;
		} else {
			initialize(parent.host, 6, 12, 24);
		}
		this.parent = parent;
		this.scriptName = parent.scriptName;
	}
	
	private ScriptInstance(ScriptRunner host, int frameCount, int cellCount, int localCount) {
		this.frameThreads = new ObjectList();
		this.functionTable = new ChainedHashMap(64, (byte) 0);
		this.globalVars = new ChainedHashMap(64, (byte) 0);
		this.subContexts = new ObjectList();
		// A new root starts as the only element of its own focus list.
		this.focusList = new ObjectList(); this.focusList.add(this);
		initialize(host, frameCount, cellCount, localCount);
	}
	
	/**
	 * Returns true once no instances remain registered.
	 */
	public static boolean tickAll() {
		ObjectList list = allInstances;
		boolean removed = false;
		instructionCount = 0;
		for(int i = 0; i < list.count; i++) {
			ScriptInstance ctx = (ScriptInstance) list.elements[i];
			if(!ctx.alive) {
				// Stepping i back makes the element that moved into this slot get checked too.
				list.removeAt(i--);
				removed = true;
			} else if(ctx.scheduled && !ctx.stopped) {
				runningContext = ctx;
				if(ctx.runStep()) {
					ctx.destroy();
				}
				if(ctx.waitTicks > 0) {
					// A wait of 1 set during runStep ends only this tick; a wait of 3 skips two
					// more ticks before code runs again.
					ctx.waitTicks--;
				}
			}
		}
		if(removed) {
			System.gc();
		}
		if(allInstances.count == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Ignored while the instance is mid-function, so a second start cannot reset running code.
	 */
	private void startFunction(String groupName, Value[] operands) {
		// A function is already running.
		if(pc != 0) {
			return;
		}
		selectFunction(groupName);
		copyArgs(lastDigit(groupName), operands);
		log.add("Script " + scriptName);
		log.add(groupName);
		// The null marks the bottom frame's boundary in frameThreads.
		frameThreads.add(null);
		scheduled = true;
	}
	
	// Calls whose name hashes into this range take the called name from their first argument.
	private String mangleName(String name, int argCount) {
		int hash = name.hashCode();
		if(hash >= -1442983381 && hash <= -1442983373) {
			String baseName = (String) stack[stackTop - argCount].value;
			sharedBuffer.append(baseName).append('_').append(argCount - 1);
			String calledName = sharedBuffer.toString();
			sharedBuffer.setLength(0);
			for(int i = argCount; i > 0; i--) {
				stack[stackTop - i].copyFrom(stack[stackTop - i + 1]);
			}
			stackTop--;
			return calledName;
		}
		return null;
	}
	
	/**
	 * Each index steps one level into value; a missing element grows the array first. A string
	 * index is turned into a number through the NamedConstants set bound to the array's intValue.
	 */
	private Value applyOperands(Value value, int base, int count) {
		for(int i = 0; i < count; i++) {
			Value index = stack[base + i];
			Value element = value.getElement(index, constants);
			if(element == null) {
				if(index.type == 3) {
					returnValue.setInt(((NamedConstants) constants.elements[value.intValue]).getIndex((String) index.value));
					value.growArrayTo(returnValue);
				} else {
					value.growArrayTo(index);
				}
				element = value.getElement(index, constants);
			}
			value = element;
		}
		return value.deref();
	}
	
	/**
	 * Stack holds the indices and then their count. With location -1 and stack "score", 2, 2,
	 * three slots are popped, globalVars["score"] is found, and element 2 of it is returned. A
	 * location of 0 or more is a local slot.
	 */
	private Value popArguments(int location) {
		int count = stack[stackTop - 1].intValue;
		stackTop -= 1 + count;
		Value lhs;
		int base = stackTop;
		if(location < 0) {
			ChainedHashMap table = location == -1 ? globalVars : sharedGlobals;
			lhs = getOrCreate(table, (String) stack[base].value).deref();
			// A count of 1 means only the name was given, so the variable itself is the target.
			if(count == 1) {
				return lhs;
			}
			base++;
			count--;
		} else {
			lhs = locals[localBase + location].deref();
		}
		return applyOperands(lhs, base, count);
	}

	// Returns the script function of that name; any other name is run here
	// as a built-in and its result is pushed onto the stack.
	private FunctionDef dispatchBuiltin(String groupName, int argCount) {
		FunctionDef group = (FunctionDef) functionTable.get(groupName);
		if(group != null) {
			return group;
		}
		// sharedInstance uses a separate array, so a synchronous call started from within a
		// built-in, as destroy does with Destroy_0, does not overwrite the outer call's copied
		// arguments.
		Value[] scratchArgs = this == sharedInstance ? ScriptInstance.scratchArgs : scratchTemps;
		stackTop -= argCount;
		for(int i = 0; i < argCount; i++) {
			scratchArgs[i].copyFrom(stack[stackTop + i]);
		}
		Value result;
		switch(groupName.hashCode()) {
			// Copies out the first element of a list, or null for an empty list or a non-list.
			case -2113664436: {
				Value list = scratchArgs[0].deref();
				ObjectList elements;
				returnValue.copyFrom(list.type == 5 ? (Value) ((elements = (ObjectList) list.value).count > 0 ? elements.elements[0] : null) : null);
				result = returnValue;
				break;
			}
			case -2060038241:
				// Removes a child from the shared focus list; on a root it does nothing.
				if(parent != null) {
					focusList.remove(this);
				}
				result = null;
				break;
			case -1704881250: {
				Value list = scratchArgs[0].deref();
				returnValue.copyFrom(list.type == 5 ? (Value) ((ObjectList) list.value).peek() : null);
				result = returnValue;
				break;
			}
			case -907012468:
				returnValue.copyFrom(scratchArgs[0].deref().popElement());
				result = returnValue;
				break;
			case -906673664:
			case -906673663:
			case -906673662:
			case -906673661:
			case -906673660:
			case -906673659:
			case -906673658:
			case -906673657:
			case -906673656:
				// Starts a child running the function named by the first argument and returns it;
				// its life is not tied to the caller's frame.
				returnValue.setObject(spawnChild(groupName, scratchArgs));
				result = returnValue;
				break;
			case -791767488:
			case -791767487:
			case -791767486:
			case -791767485:
			case -791767484:
			case -791767483:
			case -791767482:
			case -791767481:
			case -791767480: {
				ScriptInstance subInstance = spawnChild(groupName, scratchArgs);
				// Like the previous group, but the child is pushed onto frameThreads so returning
				// from the current frame destroys it if it is still alive.
				frameThreads.push(subInstance);
				returnValue.setObject(subInstance);
				result = returnValue;
				break;
			}
			case -771474776:
				// Resumes every other registered instance that has the same host; the next case
				// resumes one given instance.
				for(int i = 0; i < allInstances.size(); i++) {
					ScriptInstance other = (ScriptInstance) allInstances.get(i);
					if(other.host == host && other != this) {
						other.resume();
					}
				}
				result = null;
				break;
			case -771474775:
				((ScriptInstance) scratchArgs[0].getValue()).resume();
				result = null;
				break;
			case -615940233:
				// Stops every other registered instance with the same host; the next case stops
				// one given instance.
				for(int i = 0; i < allInstances.size(); i++) {
					ScriptInstance other = (ScriptInstance) allInstances.get(i);
					if(other.host == host && other != this) {
						other.stop();
					}
				}
				result = null;
				break;
			case -615940232:
				((ScriptInstance) scratchArgs[0].getValue()).stop();
				result = null;
				break;
			case -611829181:
				returnValue.setString(scratchArgs[0].typeName());
				result = returnValue;
				break;
			case -526561474:
				// Strings are returned as they are; any other type is returned as its integer
				// value in decimal.
				if(scratchArgs[0].getType() != 3) {
					returnValue.setString(String.valueOf(scratchArgs[0].getInt()));
				} else {
					returnValue.setString(scratchArgs[0].getString());
				}
				result = returnValue;
				break;
			case -448178345: {
				Value list = scratchArgs[0].deref();
				Value index = scratchArgs[1];
				// Removes the element at the given index and returns it.
				returnValue.copyFrom(list.type == 5 ? (Value) ((ObjectList) list.value).removeAt(index.intValue) : null);
				result = returnValue;
				break;
			}
			case -335570487: {
				Value list = scratchArgs[0].deref();
				Value nextElem = scratchArgs[1];
				// A non-list target is turned into an empty list with no constants binding
				// (intValue -1) before the insert at the front.
				if(list.type != 5) {
					list.type = 5;
					list.intValue = -1;
					list.value = new ObjectList();
				}
				((ObjectList) list.value).insert(0, new Value(nextElem));
				returnValue.copyFrom(scratchArgs[1]);
				result = returnValue;
				break;
			}
			case -240364744:
				// Moves this instance to the focus position unless it is already there.
				if(this != focusList.peek()) {
					focusList.remove(this);
					focusList.push(this);
				}
				result = null;
				break;
			case -232486942:
				returnValue.setString(describeState());
				result = returnValue;
				break;
			case 86957174:
				// Non-integers are parsed as decimal text, so text that is not a number makes
				// Integer.parseInt throw NumberFormatException.
				if(scratchArgs[0].getType() != 2) {
					returnValue.setInt(Integer.parseInt(scratchArgs[0].getString()));
				} else {
					returnValue.setInt(scratchArgs[0].getInt());
				}
				result = returnValue;
				break;
			case 168237322:
				// Sizes for the next child, raised to the defaults 6, 12 and 24 when smaller.
				initialFrameCount = Math.max(scratchArgs[0].getInt(), 6);
				initialCellCount = Math.max(scratchArgs[1].getInt(), 12);
				initialLocalCount = Math.max(scratchArgs[2].getInt(), 24);
				result = null;
				break;
			case 205528677: {
				String fileName = scratchArgs[0].getString();
				// Loads a file without replacing built-ins, then any override file named by a
				// global keyed by that file name.
				loadSource(fileName, false);
				Value overrideName = findGlobal(fileName);
				if(overrideName != null && overrideName.getString() != null) {
					loadSource(overrideName.getString(), true);
				}
				result = null;
				break;
			}
			case 464674174:
				if(scratchArgs[0].getValue() instanceof ScriptInstance) {
					((ScriptInstance) scratchArgs[0].getValue()).destroy();
				}
				result = null;
				break;
			case 557520195:
				// Adds a constants set built from the two string arguments unless indexOf finds
				// the first argument.
				if(constants.indexOf(scratchArgs[0].getString()) == -1) {
					constants.add(new NamedConstants(scratchArgs[0].getString(), scratchArgs[1].getString()));
				}
				result = null;
				break;
			case 606431309: {
				Value list = scratchArgs[0].deref();
				Value index = scratchArgs[1];
				Value nextElem = scratchArgs[2];
				if(list.type != 5) {
					list.type = 5;
					list.intValue = -1;
					list.value = new ObjectList();
				}
				((ObjectList) list.value).insert(index.intValue, new Value(nextElem));
				returnValue.copyFrom(nextElem);
				result = returnValue;
				break;
			}
			case 1145431326: {
				Value list = scratchArgs[0].deref();
				ObjectList elements;
				// Removes and returns the first element, or null for an empty list or a non-list.
				returnValue.copyFrom(list.type == 5 ? (Value) ((elements = (ObjectList) list.value).count > 0 ? elements.removeAt(0) : null) : null);
				result = returnValue;
				break;
			}
			case 1252859529:
				waitTicks = 1;
				result = null;
				break;
			case 1252859530:
				waitTicks = scratchArgs[0].getInt();
				result = null;
				break;
			case 1256577949:
				if(scratchArgs[0].getInt() != -1) {
					// Returns the name of the constants set at that index, or "none" for -1.
					returnValue.setString(((NamedConstants) constants.get(scratchArgs[0].getInt())).name);
				} else {
					returnValue.setString("none");
				}
				result = returnValue;
				break;
			case 1261970595: {
				Value list = scratchArgs[0].deref();
				Value nextElem = scratchArgs[1];
				if(list.type != 5) {
					list.type = 5;
					list.intValue = -1;
					list.value = new ObjectList();
				}
				((ObjectList) list.value).push(new Value(nextElem));
				returnValue.copyFrom(scratchArgs[1]);
				result = returnValue;
				break;
			}
			case 1264181185:
				returnValue.setBoolean(functionTable.get(scratchArgs[0].getString()) != null);
				result = returnValue;
				break;
			case 1346376399: {
				Value list = scratchArgs[0].deref();
				if(list.type == 5) {
					((ObjectList) list.value).clear();
				}
				result = null;
				break;
			}
			case 1541639476:
				// Rounds PerSecondFrame times the argument over 1000 to the nearest tick: 30 and
				// 250 give (7500 + 500) / 1000 = 8 ticks.
				waitTicks = (Config.getInt("PerSecondFrame") * scratchArgs[0].getInt() + 500) / 1000;
				result = null;
				break;
			case 1600144837: {
				Value list = scratchArgs[0].deref();
				String constantsName = scratchArgs[1].getString();
				int idx = constants.indexOf(constantsName);
				if(list.type != 5) {
					list.type = 5;
					list.value = new ObjectList();
				}
				// Binds the list to a constants set; a name not found stores -1 and leaves it
				// unbound.
				list.intValue = idx;
				result = null;
				break;
			}
			case 2001045816: {
				Value operand = scratchArgs[0];
				int length;
				switch(operand.type) {
					case 3:
						length = ((String) operand.value).length();
						break;
					case 5:
						length = ((ObjectList) operand.value).size();
						break;
					default:
						// Values other than strings and lists report length 0.
						length = 0;
						break;
				}
				returnValue.setInt(length);
				result = returnValue;
				break;
			}
			case 2004637079: {
				String fileName = scratchArgs[0].getString();
				// Names are gathered first and removed afterwards, so the table is not changed
				// while being enumerated; each removal returns 44 units.
				if(classCache.get(fileName) != null) {
					Enumeration e = functionTable.elements();
					ObjectList removed = new ObjectList();
					while(e.hasMoreElements()) {
						FunctionDef info = (FunctionDef) e.nextElement();
						if(info.scriptName != null && info.scriptName.equals(fileName)) {
							removed.add(info.name);
						}
					}
					for(int i = 0; i < removed.size(); i++) {
						memoryUsage -= 44;
						MemoryManager.adjustFree(44);
						functionTable.remove(removed.get(i));
					}
					System.gc();
				}
				result = null;
				break;
			}
			default:
				if(host != null) {
					// Names unknown here go to the host; with no host the call yields null.
					result = host.invoke(this, groupName, scratchArgs);
					break;
				}
				result = null;
				break;
		}
		// Each built-in leaves one value on the stack; returning null tells the caller no frame is
		// needed.
		stack[stackTop].copyFrom(result);
		stackTop++;
		return null;
	}

	// Runs until the script waits or its code ends; true when the code has ended.
	private boolean runStep() {
		while(waitTicks == 0 && pc < code.length) {
			instructionCount++;
			// Low 5 bits are the opcode and the high 11 bits the operand biased by 1024: token
			// 32866 gives opcode 2 and operand 1027 - 1024 = 3.
			int token = code[pc++] & 0xFFFF;
			int opcode = token & 31;
			int operand = (token >> 5) - 1024;
			switch(opcode) {
				case 0x01:
					stack[stackTop].setBoolean(operand != 0);
					stackTop++;
					break;
				case 0x02:
					// The operand is a small integer literal in the range -1024 to 1023.
					stack[stackTop].setInt(operand);
					stackTop++;
					break;
				case 0x03:
					stack[stackTop].setInt(ints[operand]);
					stackTop++;
					break;
				case 0x04:
					stack[stackTop].setString(names[operand]);
					stackTop++;
					break;
				case 0x05: {
					int location = operand;
					Value variable = locals[localBase + location].deref();
					stack[stackTop].copyFrom(variable);
					stackTop++;
					break;
				}
				case 0x06: {
					Value value = popArguments(operand);
					stack[stackTop].copyFrom(value);
					stackTop++;
					break;
				}
				case 0x07: {
					stackTop--;
					int location = operand;
					Value value = stack[stackTop];
					Value lhs = locals[localBase + location];
					// A local holding a reference is written through unless the stored value is
					// itself a reference, which replaces it.
					if(lhs.type == 6 && value.type != 6) {
						lhs = lhs.deref();
					}
					lhs.copyFrom(value);
					break;
				}
				case 0x08: {
					int location = operand;
					Value rhs = stack[stackTop - 1];
					// Stack holds indices, their count and the value, with the value on top.
					int count = stack[stackTop - 2].intValue;
					stackTop -= 2 + count;
					int base = stackTop;
					Value lhs;
					if(location < 0) {
						ChainedHashMap table = location == -1 ? globalVars : sharedGlobals;
						lhs = getOrCreate(table, (String) stack[base].value).deref();
						if(count == 1) {
							lhs.copyFrom(rhs);
							break;
						}
						base++;
						count--;
					} else {
						lhs = locals[localBase + location].deref();
					}
					applyOperands(lhs, base, count).copyFrom(rhs);
					break;
				}
				case 0x09:
					stackTop--;
					break;
				case 0x0A:
					stack[stackTop].clear();
					stackTop++;
					break;
				case 0x0B:
					stackTop -= 2;
					// Stack holds the right-hand value and then the operator id.
					locals[localBase + operand].deref()
						.applyOperator(stack[stackTop], stack[stackTop + 1].intValue);
					break;
				case 0x0C: {
					int location = operand;
					int operatorId = stack[stackTop - 1].intValue;
					Value rhs = stack[stackTop - 2];
					// Stack holds indices, their count, the value and the operator id, with the id
					// on top.
					int count = stack[stackTop - 3].intValue;
					stackTop -= 3 + count;
					int base = stackTop;
					Value lhs;
					if(location < 0) {
						ChainedHashMap table = location == -1 ? globalVars : sharedGlobals;
						lhs = getOrCreate(table, (String) stack[base].value).deref();
						if(count == 1) {
							lhs.applyOperator(rhs, operatorId);
							break;
						}
						base++;
						count--;
					} else {
						lhs = locals[localBase + location].deref();
					}
					applyOperands(lhs, base, count).applyOperator(rhs, operatorId);
					break;
				}
				case 0x0D: {
					stackTop--;
					// The top slot is the caller's frame size, used to place the callee's locals
					// after the caller's.
					int frameSize = stack[stackTop].intValue;
					String name = names[operand];
					int argCount = lastDigit(name);
					String mangled = mangleName(name, argCount);
					if(mangled != null) {
						name = mangled;
						argCount--;
					}
					log.push(name);
					FunctionDef function = dispatchBuiltin(name, argCount);
					if(function == null) {
						log.pop();
						break;
					}
					try {
						CallFrame frame = callFrames[frameIndex];
						frame.function = currentFunction;
						frame.pc = pc;
						frame.localBase = localBase;
						// Arguments stay on the stack above this base for the callee to take.
						frame.stackBase = stackTop - argCount;
						frameIndex++;
					} catch(IndexOutOfBoundsException e) {
						throw new ScriptException("Function stack overflow");
					}
					currentFunction = function;
					localBase += frameSize;
					names = currentFunction.names;
					ints = currentFunction.ints;
					code = currentFunction.code;
					pc = 0;
					// The null marks where this frame's tied children begin in frameThreads.
					frameThreads.push(null);
					break;
				}
				case 0x0E: {
					// A return from the outermost function ends the code.
					if(frameIndex <= 0) {
						pc = code.length;
						break;
					}
					log.pop();
					CallFrame frame = callFrames[--frameIndex];
					currentFunction = frame.function;
					localBase = frame.localBase;
					pc = frame.pc;
					// The return value replaces the arguments: with stackBase 4 and stackTop 7,
					// stack[6] moves to slot 4 and stackTop becomes 5.
					int resultIdx = frame.stackBase + 1;
					if(stackTop != resultIdx) {
						stack[resultIdx - 1].copyFrom(stack[stackTop - 1]);
					}
					stackTop = resultIdx;
					names = currentFunction.names;
					ints = currentFunction.ints;
					code = currentFunction.code;
					ScriptInstance x;
					// A child that already ended on its own was destroyed by tickAll.
					while((x = (ScriptInstance) frameThreads.pop()) != null) if(x.alive) x.destroy();
					break;
				}
				case 0x0F:
					stackTop--;
					if(!stack[stackTop].asCondition()) {
						// Jump targets are the raw high bits, without the 1024 bias used for
						// operands.
						pc = token >> 5;
					}
					break;
				case 0x10:
					pc = token >> 5;
					break;
				case 0x11:
					// On a match both values are popped and the jump taken; otherwise only the top
					// is popped, keeping the compared value for the next test.
					if(stack[stackTop - 1].equals(stack[stackTop - 2])) {
						stackTop -= 2;
						pc = token >> 5;
					} else {
						stackTop--;
					}
					break;
				case 0x12: {
					int operatorId = operand;
					Value value = stack[stackTop - 1];
					// Operator 10 negates a boolean and turns a value of type 0 into true;
					// operator 15 negates an integer. Anything else throws.
					if(operatorId == 10 && value.type == 1) {
						value.intValue = value.intValue != 0 ? 0 : 1;
					} else if(operatorId == 10 && value.type == 0) {
						value.type = 1;
						value.intValue = 1;
					} else if(operatorId == 15 && value.type == 2) {
						value.intValue = -value.intValue;
					} else {
						throw new ScriptException("Invalid operation " + Value.operatorName(operatorId));
					}
					break;
				}
				case 0x13:
					stackTop--;
					stack[stackTop - 1].applyOperator(stack[stackTop], operand);
					break;
				case 0x14:
					stack[stackTop].setReference(locals[localBase + operand]);
					stackTop++;
					break;
				case 0x15: {
					Value value = popArguments(operand);
					stack[stackTop].setReference(value);
					stackTop++;
					break;
				}
				case 0x16:
					stackTop--;
					// Stores straight into the slot without following a reference, so a reference
					// held there is overwritten.
					locals[localBase + operand].copyFrom(stack[stackTop]);
					break;
				case 0x17: {
					int location = operand;
					Value variable = locals[localBase + location];
					ObjectList list = variable.getArray();
					if(list == null) {
						list = new ObjectList();
						variable.setArray(list);
					}
					// Appends a Value built from the popped one to the local's array, creating the
					// array first if needed.
					list.add(new Value(stack[--stackTop]));
					break;
				}
				case 0x18:
					// Unlike 0x0F, this and 0x19 leave the tested value on the stack when jumping.
					if(stack[stackTop - 1].asCondition()) {
						pc = token >> 5;
					}
					break;
				case 0x19:
					if(!stack[stackTop - 1].asCondition()) {
						pc = token >> 5;
					}
					break;
				default:
					throw new ScriptException("Invalid command " + opcode);
			}
		}
		if(pc >= code.length) {
			return true;
		} else {
			return false;
		}
	}
	
	public Value callFunction(String groupName, Value[] operands) {
		// Locking sharedInstance lets only one synchronous call use it at a time.
		synchronized(sharedInstance) {
			sharedInstance.host = this.host;
			sharedInstance.functionTable = this.functionTable;
			sharedInstance.globalVars = this.globalVars;
			sharedInstance.selectFunction(groupName);
			sharedInstance.copyArgs(lastDigit(groupName), operands);
			activeContext = this;
			// A synchronous call does not wait for frames: a wait in it is dropped and the call
			// runs on.
			while(sharedInstance.runStep() == false) sharedInstance.waitTicks = 0;
			activeContext = null;
			// An empty stack gives a cleared result rather than a stale value.
			if(sharedInstance.stackTop > 0) {
				tempResult.copyFrom(sharedInstance.stack[sharedInstance.stackTop - 1]);
			} else {
				tempResult.clear();
			}
			// The borrowed host and tables are released so the next caller starts from its own.
			sharedInstance.host = null;
			sharedInstance.functionTable = null;
			sharedInstance.globalVars = null;
			return tempResult;
		}
	}
	
	public void stop() {
		for(int i = 0; i < subContexts.count; i++) {
			ScriptInstance subInstance = (ScriptInstance) subContexts.elements[i];
			subInstance.stop();
		}
		stopped = true;
		// Raising waitTicks stops a runStep loop in progress on this instance.
		waitTicks++;
	}
	
	public void resume() {
		for(int i = 0; i < subContexts.count; i++) {
			ScriptInstance subInstance = (ScriptInstance) subContexts.elements[i];
			subInstance.resume();
		}
		// waitTicks is not lowered here; tickAll counts a raised value down on the first ticks
		// after resuming before code runs again.
		stopped = false;
	}
}
