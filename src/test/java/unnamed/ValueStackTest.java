/*
 * Tests the Lua-style stack machinery. ValueStack is a window at offset base onto the stack array
 * owned by a LuaState. The tests cover a call through a function stored in the globals, vararg and
 * fixed frame setup by adjustForVarargs, AttributeMap's array size rule, and open upvalues
 * (SlotRef) that alias stack slots until they are closed and keep their own value.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ValueStackTest {
    /** A caller stores a function in the globals and calls it on a stack window above slot 0. */
    @Test
    public void callerCallsFunctionFromGlobals() {
        AttributeMap globals = new AttributeMap();
        globals.put("sum", new ResourceAttributes(new RouteResolver() {
            // Arguments are read at window slots 0 and 1, and the return value of pushObject is
            // passed back as the result count, which select reports as 1.
            public int resolve(ValueStack stack) {
                int a = ((Integer)stack.getValue(0)).intValue();
                int b = ((Integer)stack.getValue(1)).intValue();
                return stack.pushObject(new Integer(a + b));
            }
        }));
        LuaState state = new LuaState(globals);
        // Slot 0 holds the caller's value, and base 1 places the call's window above it: the
        // arguments land at absolute slots 1 and 2, the sum at 3, and top becomes 4.
        state.setTop(1);
        state.stack[0] = "caller";
        ValueStack call = new ValueStack(state);
        call.base = 1;
        call.pushObject(new Integer(2));
        call.pushObject(new Integer(3));
        RouteSelector sum = (RouteSelector)call.getEnvironment().getByKey("sum");
        assertEquals(1, sum.select(call, 2));
        assertEquals(new Integer(5), state.stack[3]);
        assertEquals(4, state.top);
        assertEquals("caller", state.stack[0]);
        // Shrinking the top nulls what it gives up.
        call.setTop(0);
        assertNull(state.stack[1]);
        assertEquals("caller", state.stack[0]);
    }

    /** Indexed entries count from 1 up to the first hole. */
    @Test
    public void sizeStopsAtFirstHole() {
        AttributeMap map = new AttributeMap();
        map.setAt(1, "a");
        map.setAt(2, "b");
        map.setAt(4, "d");
        // Entries 1 and 2 count, the hole at 3 ends the count and key 4 is ignored; once entry 2
        // is nulled the size drops to 1.
        assertEquals(2, map.size());
        assertEquals(new Integer(2), map.lookup(new Integer(1)));
        assertNull(map.lookup(new Integer(2)));
        map.setAt(2, null);
        assertEquals(1, map.size());
    }

    private static ValueStack called(LuaState state, Definition def, Object[] args) {
        // The arguments are copied to absolute slots 0 upward before the frame is fixed up. In
        // these cases top ends at the new base plus Definition's third number: 4 + 4 = 8, and 0 +
        // 40 = 40.
        state.setTop(args.length);
        System.arraycopy(args, 0, state.stack, 0, args.length);
        ValueStack stack = new ValueStack(state);
        stack.size = args.length;
        stack.frame = new ObjectInstance(def, new AttributeMap());
        stack.adjustForVarargs();
        return stack;
    }

    @Test
    public void varargFrameMovesBasePastArguments() {
        LuaState state = new LuaState(null);
        ValueStack stack = called(state, new Definition(2, true, 4, 0), new Object[] {"a", "b", "c", "d"});
        // With four arguments and a vararg definition, base moves past all of them to 4. The two
        // parameters are copied to registers 0 and 1, register 2 is null, and the extras c and d
        // stay below base.
        assertEquals(4, stack.base);
        assertEquals(8, state.top);
        assertEquals("a", stack.getValue(0));
        assertEquals("b", stack.getValue(1));
        assertNull(stack.getValue(2));
        // Extra arguments stay below base: all of them, growing the top ...
        stack.moveRegisters(3, -1);
        assertEquals("c", stack.getValue(3));
        assertEquals("d", stack.getValue(4));
        assertEquals(5, stack.getTopIndex());
        // ... or a wanted count, padded with null.
        stack.setValue(1, "x");
        // Asking for 3 with only two extras fills registers 0 and 1 with c and d, overwriting "x",
        // and pads register 2 with null.
        stack.moveRegisters(0, 3);
        assertEquals("c", stack.getValue(0));
        assertEquals("d", stack.getValue(1));
        assertNull(stack.getValue(2));
    }

    @Test
    public void varargFrameWithFewerArgumentsThanParameters() {
        LuaState state = new LuaState(null);
        ValueStack stack = called(state, new Definition(3, true, 3, 0), new Object[] {"a"});
        // One argument for three parameters puts base at 1, leaves the second parameter null, and
        // leaves no extras, so moveRegisters(0, 2) yields two nulls.
        assertEquals(1, stack.base);
        assertEquals("a", stack.getValue(0));
        assertNull(stack.getValue(1));
        stack.moveRegisters(0, 2);
        assertNull(stack.getValue(0));
        assertNull(stack.getValue(1));
    }

    @Test
    public void fixedFrameKeepsBase() {
        LuaState state = new LuaState(null);
        ValueStack stack = called(state, new Definition(2, false, 40, 0), new Object[] {"a", "b"});
        assertEquals(0, stack.base);
        assertEquals(40, state.top);
        assertEquals("b", stack.getValue(1));
    }

    @Test
    public void upvaluesStaySortedAndCloseFromTheTop() {
        LuaState state = new LuaState(null);
        state.setTop(10);
        ValueStack stack = new ValueStack(state);
        // With base 2, registers 3, 1 and 5 are absolute slots 5, 3 and 7. The open list stays
        // sorted by absolute index whatever the lookup order, and asking for the same register
        // again returns the same SlotRef.
        stack.base = 2;
        SlotRef five = stack.findUpvalue(3);
        SlotRef three = stack.findUpvalue(1);
        SlotRef seven = stack.findUpvalue(5);
        assertSame(five, stack.findUpvalue(3));
        assertEquals(3, state.openUpvalues.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(3 + 2 * i, ((SlotRef)state.openUpvalues.elementAt(i)).index);
        }
        five.setValue("v5");
        state.stack[7] = "v7";
        assertEquals("v5", state.stack[5]);
        assertEquals("v7", seven.getValue());

        // Closing from register 2 (absolute 4) detaches five and seven: they keep their last
        // values apart from the stack. three, at absolute 3, stays open and still writes through
        // to slot 3.
        stack.closeUpvalues(2);
        assertEquals(1, state.openUpvalues.size());
        assertSame(three, state.openUpvalues.elementAt(0));
        state.stack[5] = "later";
        assertEquals("v5", five.getValue());
        seven.setValue("closed");
        assertEquals("v7", state.stack[7]);
        assertEquals("closed", seven.getValue());
        three.setValue("open");
        assertEquals("open", state.stack[3]);
        // A slot asked for again after closing gets a new open entry.
        assertNotSame(five, stack.findUpvalue(3));
    }
}
