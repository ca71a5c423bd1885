/*
 * Static registry of bookmark factories, filled once in the static block; get returns a read-only
 * view of the set.
 */
package de.galbevo.firstspirit.server.bookmark;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BookmarkFactories
{
	private static final Set<BookmarkFactory> _factories = new HashSet<BookmarkFactory>();

	static
	{
		_factories.add(new IDProviderBookmarkFactory());
	}

	private BookmarkFactories()
	{
	}

	public static Set<BookmarkFactory> get()
	{
		return Collections.unmodifiableSet(_factories);
	}
}
