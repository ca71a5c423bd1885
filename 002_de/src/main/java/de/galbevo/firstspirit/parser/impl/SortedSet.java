/*
 * Tree set ordered by FailSafeComperator.instance; set literals evaluate into it.
 */
package de.galbevo.firstspirit.parser.impl;

import java.util.TreeSet;

@SuppressWarnings({"rawtypes", "serial"})
class SortedSet extends TreeSet<Object>
{
	public SortedSet()
	{
		super(FailSafeComperator.instance);
	}
}
