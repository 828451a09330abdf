/*
 * Tagged dynamic value for the script interpreter, where type selects what intValue and value
 * mean, following the table above. Setters reset the other field only when the type actually
 * changes. applyOperator evaluates a binary operator in place and leaves the result in this
 * object. Arrays keep their elements as Values in an ObjectList and can be bound, through
 * intValue, to a NamedConstants entry so that elements are reachable by field name.
 */
package unnamed;

/*
Type:
0:null
1:boolean
2:number
3:string
4:object
5:array
6:reference
*/
public final class Value
{
    /**
     * Holds a String, an ObjectList, a referenced Value or any other object, depending on type; it
     * is null for numbers and booleans.
     */
    public Object value;
    /**
     * Holds the number, or 0/1 for booleans. For arrays it is an index into the constant map used
     * by getElement, and -1 while unbound.
     */
    public int intValue;
    public int type;

    /**
     * Turns a non-array into an empty unbound array, pads it with null Values until the index
     * exists, then resets that element to null. For example, with count 2 and index 4, gap 2 runs
     * the loop for 2, 1 and 0, adding three elements so count becomes 5.
     */
    public final void growArrayTo(Value index)
    {
        if (this.type != 5)
        {
            this.type = 5;
            this.intValue = -1;
            this.value = new ObjectList();
        }
        ObjectList list = (ObjectList)this.value;
        int gap = index.intValue - list.count;
        while (gap-- >= 0)
        {
            list.add(new Value((byte)0));
        }
        ((Value)list.elements[index.intValue]).copyFrom(null);
    }

    /**
     * Follows one level only, and setReference keeps chains at most one level deep.
     */
    public final Value deref()
    {
        if (type == 6)
        {
            return (Value)value;
        }
        return this;
    }

    /**
     * Agrees with equals: null hashes to 0, booleans and numbers hash to intValue, and all other
     * types use the held object.
     */
    public final int hashCode()
    {
        switch (type)
        {
            case 0:
                return 0;
            case 1:
            case 2:
                return intValue;
        }
        return value.hashCode();
    }

    public final Object getValue()
    {
        return value;
    }

    /**
     * Types must match exactly, so number 1 and boolean true are not equal.
     */
    public final boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof Value))
        {
            return false;
        }
        Value o = (Value)other;
        if (type != o.type)
        {
            return false;
        }
        switch (type)
        {
            case 0:
                return true;
            case 1:
            case 2:
                return intValue == o.intValue ? true : false;
        }
        return value.equals(o.value);
    }

    public final String getString()
    {
        return (String)value;
    }

    public final void setObject(Object obj)
    {
        if (type != 4)
        {
            type = 4;
            intValue = 0;
        }
        value = obj;
    }

    public final int getType()
    {
        return type;
    }

    public Value()
    {
        setInt(0);
    }

    /**
     * Dropping value on a type change stops a number from keeping a stale object.
     */
    public final void setInt(int number)
    {
        if (type != 2)
        {
            type = 2;
            value = null;
        }
        intValue = number;
    }

    /**
     * intValue -1 marks the array as not bound to any named constants.
     */
    public final void setArray(ObjectList list)
    {
        if (type != 5)
        {
            type = 5;
            intValue = -1;
        }
        value = list;
    }

    public final void setString(String str)
    {
        if (type != 3)
        {
            type = 3;
            intValue = 0;
        }
        value = str;
    }

    public final String toString()
    {
        switch (type)
        {
            case 0:
                return "jsnull";
            case 2:
                return String.valueOf(intValue);
            case 1:
                return intValue == 0 ? "false" : "true";
            // Elements are joined by commas without spaces, for example [1,true,abc].
            case 5:
            {
                StringBuffer buf = new StringBuffer();
                buf.append('[');
                ObjectList list = (ObjectList)value;
                int n = list.count;
                for (int i = 0; i < n; ++i)
                {
                    buf.append(list.elements[i].toString());
                    if (i < n - 1)
                    {
                        buf.append(',');
                    }
                }
                buf.append(']');
                return buf.toString();
            }
        }
        // Strings, objects and references fall back to the held object's toString.
        return value.toString();
    }

    /**
     * A null source yields a null Value through copyFrom.
     */
    public Value(Value source)
    {
        copyFrom(source);
    }

    /**
     * Maps operator ids to symbols for error messages. Ids 12 and 15 both print as minus, and
     * unknown ids get a fixed placeholder.
     */
    public static String operatorName(int id)
    {
        switch (id)
        {
            case 2:
                return ">";
            case 3:
                return "<";
            case 4:
                return "==";
            case 5:
                return "<=";
            case 6:
                return ">=";
            case 7:
                return "!=";
            case 8:
                return "||";
            case 9:
                return "&&";
            case 10:
                return "!";
            case 11:
                return "+";
            case 12:
            case 15:
                return "-";
            case 13:
                return "*";
            case 14:
                return "/";
            case 16:
                return "%";
            case 17:
                return "|";
            case 18:
                return "&";
            case 19:
                return "<<";
            case 20:
                return ">>";
        }
        return "unknow";
    }

	/**
	 * Leaves every field at its default, giving a null-typed Value without going through any
	 * setter.
	 */
	public Value(byte dummy)
	{
	}

    public final Value popElement()
    {
        if (type == 5)
        {
            return (Value)((ObjectList)value).pop();
        }
        return null;
    }

    /**
     * Turns this Value into the result. Checks run in order. First come boolean || and &&. Next
     * are number comparisons, which turn this into a boolean, and number arithmetic or bit
     * operations, where / and % by zero throw ArithmeticException. Then come == and != for any
     * types, then null operands, then + as string concatenation. Anything else throws
     * ScriptException.
     */
    public final void applyOperator(Value source, int id)
    {
        if (type == 1 && source.type == 1)
        {
            switch (id)
            {
                case 8:
                    intValue = intValue == 0 && source.intValue == 0 ? 0 : 1;
                    return;
                case 9:
                    intValue = intValue != 0 && source.intValue != 0 ? 1 : 0;
                    return;
            }
        }
        if (type == 2 && source.type == 2)
        {
            switch (id)
            {
                case 2:
                    type = 1;
                    intValue = intValue > source.intValue ? 1 : 0;
                    return;
                case 3:
                    type = 1;
                    intValue = intValue < source.intValue ? 1 : 0;
                    return;
                case 6:
                    type = 1;
                    intValue = intValue >= source.intValue ? 1 : 0;
                    return;
                case 5:
                    type = 1;
                    intValue = intValue <= source.intValue ? 1 : 0;
                    return;
                case 12:
                    intValue -= source.intValue;
                    return;
                case 11:
                    intValue += source.intValue;
                    return;
                case 13:
                    intValue *= source.intValue;
                    return;
                case 17:
                    intValue |= source.intValue;
                    return;
                case 14:
                    intValue /= source.intValue;
                    return;
                case 16:
                    intValue %= source.intValue;
                    return;
                case 19:
                    intValue <<= source.intValue;
                    return;
                case 20:
                    intValue >>= source.intValue;
                    return;
                case 18:
                    intValue &= source.intValue;
                    return;
            }
        }
        // Differing types are never equal, so number 1 == boolean true gives false. Two nulls give
        // true, and != inverts the result.
        if (id == 4 || id == 7)
        {
            if (type == source.type)
            {
                switch (type)
                {
                    case 0:
                        type = 1;
                        intValue = 1;
                        break;
                    case 2:
                    case 1:
                        type = 1;
                        intValue = intValue == source.intValue ? 1 : 0;
                        break;
                    default:
                        type = 1;
                        intValue = value.equals(source.value) ? 1 : 0;
                        break;
                }
            }
            else
            {
                type = 1;
                intValue = 0;
            }
            if (id == 7)
            {
                intValue = intValue == 0 ? 1 : 0;
            }
            return;
        }
        // With null on the left, arithmetic takes the right side's value, so null + 5 becomes 5;
        // comparisons and logic give false.
        if (type == 0)
        {
            switch (id)
            {
                case 12:
                case 11:
                case 14:
                case 13:
                case 16:
                    copyFrom(source);
                    return;
                case 2:
                case 8:
                case 9:
                case 3:
                case 6:
                case 5:
                    setBoolean(false);
                    return;
            }
        }
        // With null on the right, comparisons and logic give false, and any remaining operator
        // leaves this unchanged.
        if (source.type == 0)
        {
            switch (id)
            {
                case 2:
                case 8:
                case 9:
                case 3:
                case 6:
                case 5:
                    setBoolean(false);
                    return;
            }
            return;
        }
        // Any other + joins both sides through toString, so number 1 + string "a" gives "1a" and
        // boolean true + false gives "truefalse".
        if (id == 11)
        {
            setString((new StringBuffer()).append(toString()).append(source.toString()).toString());
            return;
        }
        throw new ScriptException("Invalid operation: " + typeName() + " " + operatorName(id) + " " + source.typeName());
    }

    /**
     * Any non-array, including one holding a string, is replaced by an empty unbound array and its
     * old content is dropped.
     */
    public final ObjectList getArray()
    {
        if (type != 5)
        {
            type = 5;
            value = new ObjectList();
            intValue = -1;
        }
        return (ObjectList)value;
    }

    public final int getInt()
    {
        return intValue;
    }

    public Value(String value)
    {
        setString(value);
    }

    /**
     * Lenient test in which anything but a true boolean, null included, counts as false;
     * asCondition is the strict variant.
     */
    public final boolean isTrue()
    {
        if (type == 1)
        {
            return intValue != 0;
        }
        return false;
    }

    /**
     * Only booleans and null are accepted as conditions; numbers, strings and everything else
     * throw.
     */
    public final boolean asCondition()
    {
        if (type == 1)
        {
            return intValue != 0;
        }
        if (type == 0)
        {
            return false;
        }
        throw new ScriptException("Condition not boolean");
    }

    public final void setBoolean(boolean b)
    {
        if (type != 1)
        {
            type = 1;
            value = null;
        }
        intValue = b ? 1 : 0;
    }

    public final String typeName()
    {
        switch (type)
        {
            case 2:
                return "number";
            case 0:
                return "null";
            case 3:
                return "string";
            case 5:
                return "arrays";
            case 1:
                return "boolean";
            case 6:
                return "refers";
        }
        return "object";
    }

    /**
     * If other is itself a reference, its target is stored instead, so c.setReference(a) with a
     * referring to b makes c refer to b. Pointing a Value at itself throws, which blocks a
     * one-step cycle.
     */
    public final void setReference(Value other)
    {
        if (type != 6)
        {
            type = 6;
            intValue = 0;
        }
        if (other.type == 6)
        {
            other = (Value)other.value;
        }
        if (other == this)
        {
            throw new ScriptException("Self refer error");
        }
        value = other;
    }

    public final void clear()
    {
        type = 0;
        intValue = 0;
        value = null;
    }

    /**
     * Shallow copy that shares the held object, so copying an array leaves both Values on the same
     * ObjectList. A null source clears this to the null type.
     */
    public final void copyFrom(Value rhs)
    {
        if (rhs != null)
        {
            type = rhs.type;
            intValue = rhs.intValue;
            value = rhs.value;
            return;
        }
        clear();
    }

    /**
     * Non-arrays yield null. A string key is resolved to an index through the NamedConstants entry
     * at intValue in constMap, which must be bound first. A numeric key is used directly. Indexes
     * at or past count yield null rather than growing the array.
     */
    public final Value getElement(Value nameRef, ObjectList constMap)
    {
        if (type != 5)
        {
            return null;
        }
        int index;
        ObjectList dest = (ObjectList)value;
        if (nameRef.type == 3)
        {
            if (intValue < 0)
            {
                throw new ScriptException("No yet bind struct :" + (String)nameRef.value);
            }
            index = ((NamedConstants)constMap.elements[intValue]).getIndex((String)nameRef.value);
        }
        else
        {
            index = nameRef.intValue;
        }
        if (index >= dest.count)
        {
            return null;
        }
        return (Value)dest.elements[index];
    }
}
