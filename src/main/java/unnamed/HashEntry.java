/*
 * Node of a singly linked hash chain holding a key, its value and the key's cached hash. Two
 * entries are equal when both key and value match, with null matching null.
 */
package unnamed;

final class HashEntry
{
	public HashEntry next;
	public final Object key;
	public Object value;
	public final int hash;

	HashEntry(int h, Object k, Object v, HashEntry n)
	{
		hash = h;
		key = k;
		value = v;
		next = n;
	}

	/**
	 * The cast is unchecked, so a non-entry argument throws ClassCastException, and hash takes no
	 * part in the comparison.
	 */
	public final boolean equals(Object obj)
	{
		HashEntry other = (HashEntry)obj;
		Object ownKey = key;
		Object otherKey = other.key;
		if (ownKey == otherKey || (ownKey != null && ownKey.equals(otherKey)))
		{
			Object ownValue = value;
			Object otherValue = other.value;
			if (ownValue == otherValue || (ownValue != null && ownValue.equals(otherValue)))
			{
				return true;
			}
		}
		return false;
	}
}
