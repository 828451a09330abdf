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
	 * Entries are equal when both key and value match, with null-aware comparison. The argument
	 * must be a HashEntry, or the cast fails.
	 */
	public final boolean equals(Object obj)
	{
		HashEntry e = (HashEntry)obj;
		Object k1 = key;
		Object k2 = e.key;
		if (k1 == k2 || (k1 != null && k1.equals(k2)))
		{
			Object v1 = value;
			Object v2 = e.value;
			if (v1 == v2 || (v1 != null && v1.equals(v2)))
			{
				return true;
			}
		}
		return false;
	}
}
