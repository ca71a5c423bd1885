/*
 * Orders commands by getSortOrder, lower first; when two sort orders are equal, their hashCode
 * values decide.
 */
package de.galbevo.or.impl;

public abstract class AbstractCommand implements Command
{
	public int compareTo(final Command o)
	{
		final int order = getSortOrder();
		final int otherOrder = o.getSortOrder();
		if (order == otherOrder)
		{
			return compare(this.hashCode(), o.hashCode());
		}
		return compare(order, otherOrder);
	}

	static int compare(final int x, final int y)
	{
		return x < y ? -1 : x == y ? 0 : 1;
	}
}
